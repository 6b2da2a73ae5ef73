/*
 * Shows saved web pages inside a WebView and answers every page and resource request from local
 * storage, from the network, or with an empty body. init reads the link's Bundle, picks the mode
 * (pure offline, deferred, online or recording), configures WebSettings and installs
 * OfflineWebViewClient; caricaLaPrimaPagina then picks the first page to show. Every request
 * passes through myShouldInterceptRequest, which maps http URLs to files with fromHttpToFile and
 * getFileFromUrl. Link clicks go through shouldOverrideUrlLoading and the fileNotFoundAction
 * choice. The fields deepUrl, lastUrl and firstUrl are shared by all loaders and drive
 * pleaseGoBack. init must run before caricaLaPrimaPagina or addDeferred, because it creates
 * elencoNextTime, posizioniLink, fileBaseUrl and the client.
 */
package it.bridelin.offline.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import it.bridelin.offline.common.list.NotesDbAdapter;
import it.bridelin.offline.common.list.OffLine;
import it.bridelin.offline.common.parser.ImgParser;
import it.bridelin.offline.common.util.DiskUtil;
import it.bridelin.offline.common.util.Formatta;
import it.bridelin.offline.common.util.MyUrlEncoder;
import it.bridelin.offline.common.util.WebUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The WebView itself; container is the hosting screen that supplies dialogs, progress bars, the
 * options menu, tabs, the database helper and the chrome client used throughout.
 */
public class ViewLinkFragment extends WebView {

    /**
     * Bundle keys read in init; a non-null KEY_ONLINE value switches the view to online mode with
     * OPEN_ONLINE, and KEY_EXTERNAL names a local file or zip to open instead of the link's own
     * folder.
     */
    public final static String KEY_ONLINE = "online_link";
    public final static String KEY_EXTERNAL = "external_link";

    /**
     * Context menu item ids, consecutive from Menu.FIRST, dispatched by the single listener built
     * in onCreateContextMenu.
     */
    private final static int MENU_ID_DOWNLOAD_NOW = Menu.FIRST;
    private final static int MENU_ID_DOWNLOAD_NEXT = Menu.FIRST + 1;
    private final static int MENU_ID_DOWNLOAD_NOW_NEW_TAB = Menu.FIRST + 2;
    private final static int MENU_ID_OPEN = Menu.FIRST + 3;
    private final static int MENU_ID_NEW_TAB = Menu.FIRST + 4;

    /**
     * Values for fileNotFoundAction, deciding what a click on a link without a local file does;
     * ask() stores DOWNLOAD_NOW for both of its download choices.
     */
    protected final static int ASK = 0;
    protected final static int OPEN_ONLINE = 1;
    protected final static int DONT_OPEN_EXTERNAL = 2;
    protected final static int DOWNLOAD_NEXT_TIME = 3;
    protected final static int DOWNLOAD_NOW = 4;
    protected final static int DOWNLOAD_NOW_NEW_TAB = 5;

    /**
     * Taken from LinkOptions; when true, http URLs are mapped to files under fileBaseUrl, missing
     * ones can be queued in elencoNextTime, and network loads stay enabled.
     */
    public boolean allowDeferred;
    public String title;
    public boolean online = false;
    /**
     * Together with a non-null recId, routes every non-data request to recordResource, which
     * stores missing resources on disk.
     */
    public boolean isRecording;
    public String currentPageTitle; //Used in Tabs if title empty
    /**
     * Set by onPageStarted and loadOnline; initRecording records this URL and dereferences it
     * without a null check, so a page must have started loading first.
     */
    public String lastPageStartedToLoad;


    /**
     * Toggled only by putInForeground and putInBackground, which both return early when already in
     * the wanted state, so the context menu is registered at most once.
     */
    private boolean mInForeground;

    protected URL baseUrl;
    protected String fileBaseUrl;

    private boolean isZip = false;
    protected String externalFileName = null;
    protected String urlLink = null;
    protected String urlOnline = null;
    /**
     * Database row of the link being shown; selects the local folder and the row used for stored
     * mime types.
     */
    protected long mRowId;
    protected int fileNotFoundAction = ASK;
    protected String urlEsternoDaCaricare; //when external file does not exists
    /**
     * Updated on each navigation; keys savePosition, is compared against to avoid counting reloads
     * in deepUrl, and is saved as the last page in onPageFinished.
     */
    public String lastUrl = ""; //Action Bar back/forward standard
    /**
     * Per-link options; stays null until init or loadZipFile creates it, and the interception code
     * calls lo.isValidLink when downloading now or deferring.
     */
    protected LinkOptions lo = null;

    /**
     * Holds decoded URLs without duplicates; mettiInPausa writes it to "deferred.txt" and riprendi
     * replaces it from that file.
     */
    protected ArrayList<String> elencoNextTime; //elenco link da scaricare la prossima volta
    /**
     * True between onPageStarted and onPageFinished in offline mode; while true,
     * shouldOverrideUrlLoading lets the WebView follow the navigation without handling it.
     */
    private boolean loading = false;

    /**
     * URL of the entry page; fromHttpToFile maps it to "_h_.html", and pleaseGoBack reloads it at
     * depth 1.
     */
    private String firstUrl = null;
    /**
     * caricataLastPage lets a back at depth 1 return to firstUrl even without WebView history;
     * timeLastPage is the moment of the last back or init, used by caricaPagina's 500 ms rule;
     * caricaLastPage is the stored last page, or null.
     */
    private boolean caricataLastPage = false; //indica se ho caricato l'ultima pagina visitata
    private long timeLastPage = 0;
    private String caricaLastPage = null;

    /**
     * Set when the Bundle has no title; onPageFinished then does not store the last page for this
     * view.
     */
    private boolean isFiglio = false; //per non caricare le last page sui link caricati all'inteno della pagina

    /**
     * Navigation depth: new pages increment it, pleaseGoBack decrements it, and at depth 1
     * onPageFinished clears the WebView history.
     */
    protected int deepUrl;

    protected Long recId; //correntRecordingId
    /**
     * URL to {scrollX, scrollY, zoom percent} saved before leaving a page; resetZoom reads it on
     * page start and resetPosition removes it after scrolling.
     */
    private HashMap<String, int[]> posizioniLink; //x (0), y (1), zoom (2)
    /**
     * Starts true and is cleared once onPageFinished sees a "_h_.html" page while storing the last
     * page.
     */
    private boolean takeThumbnail;
    /**
     * Set only by distruggi; once true, every intercepted request gets an empty response.
     */
    private boolean stopped; //true dopo distruggi(): blocca le richieste

    /**
     * The "q" parameter of the last online Google request; initRecording uses it to rebuild a
     * search URL.
     */
    private String googleQuery = null; //query dell'ultima ricerca google

    private ViewLinkContainer container;
    /**
     * Always this view; kept as a field so inner classes and runnables can reach it.
     */
    private ViewLinkFragment mWebView;

    /**
     * Only stores the container and initial flags; all per-link state is set later by init.
     */
    public ViewLinkFragment(ViewLinkContainer context) {
        super(context);

        container = context;
        mWebView = this;
        stopped = false;
        takeThumbnail = true;

    }

    //Chiede all utente cosa fare nel caso che richieda un link non disponibile.
    private void ask() {


        // Shows a list dialog whose chosen index sets fileNotFoundAction and acts on
        // urlEsternoDaCaricare; for example index 2 sets DOWNLOAD_NOW and downloads in the same
        // tab through downloadNow(url, false).
        AlertDialog.Builder builder = new AlertDialog.Builder(container);

        builder.setTitle(R.string.msg_page_not_found_action);

        final CharSequence[] items = {
                container.getString(R.string.dialog_no_action),
                container.getString(R.string.dialog_download_next_time),
                container.getString(R.string.dialog_download_now),
                container.getString(R.string.dialog_download_now_new_tab),
                container.getString(R.string.dialog_go_online)
        };

        // With this three-entry list, used when OffLine.CUSTOM_TYPE is 5, only cases 0 to 2 can be
        // picked.
        final CharSequence[] itemsZipped = {
                "No action",
                "Download next time",
                "Download now"};

        builder.setItems((OffLine.CUSTOM_TYPE == 5) ? itemsZipped : items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        Toast.makeText(container, "No action", Toast.LENGTH_SHORT).show();
                        fileNotFoundAction = DONT_OPEN_EXTERNAL;
                        dialog.cancel();
                        break;
                    case 1:
                        Toast.makeText(container, "Download next time", Toast.LENGTH_SHORT).show();
                        fileNotFoundAction = DOWNLOAD_NEXT_TIME;
                        // urlEsternoDaCaricare was stored by shouldOverrideUrlLoading just before
                        // it called ask().
                        addDeferred(urlEsternoDaCaricare);
                        break;
                    case 2:
                        fileNotFoundAction = DOWNLOAD_NOW;
                        container.setTitle(" ONLINE - Download");
                        downloadNow(urlEsternoDaCaricare, false);
                        break;
                    case 3:
                        fileNotFoundAction = DOWNLOAD_NOW;
                        container.setTitle(" ONLINE - Download");
                        downloadNow(urlEsternoDaCaricare, true);
                        break;
                    case 4:
                        Toast.makeText(container, "Go online", Toast.LENGTH_SHORT).show();
                        fileNotFoundAction = OPEN_ONLINE;
                        container.setTitle(" ONLINE");
                        goingOnline(urlEsternoDaCaricare);
                        break;
                }

            }
        });


        AlertDialog alert = builder.create();
        // Ties the dialog to the hosting screen so it is shown over it.
        alert.setOwnerActivity(container);
        alert.show();

    }


    //Controlla se esiste il file corrispondente all'url
    private boolean existDefFile(String url) {

        // Maps the URL to a local path the same way the interceptor does, so a true result means
        // the deferred page can be served from disk.
        if (url == null) return false;
        //0.Trasformo in file

        String urlFile = fromHttpToFile(url);

        //1.controllo che esista...

        String fileName = getFileFromUrl(urlFile);

        File fullPath = new File(fileName);

        //3.controllo che esista...
        return fullPath.exists();

    }


    private String fromHttpToFile(String url) {
        if (url == null) return url;

        String startUrl = WebUtil.removeLastSlash(firstUrl);
        String trimmedUrl = WebUtil.removeLastSlash(url);
        //Fix per un sito cliente
        if (OffLine.isCustom(4) && trimmedUrl.endsWith("client-site.example") && (startUrl != null)) {
            trimmedUrl = startUrl;
        }


        //Gestione primo indirizzo
        if (trimmedUrl.equalsIgnoreCase(startUrl)) {
            return fileBaseUrl + "_h_.html";
        }
        String resp;
        try {

            resp = fileBaseUrl +
                    ImgParser.transformUrlGeneric(new URL(baseUrl, url));

        } catch (Exception e) {
            Log.e("OffLine", "error fromHttpToFile " + e.toString() + " uso: " + url);
            resp = url;
        }

        return resp;
    }

    private String getFileFromUrl(String url) {
        //Da "file://pippo/pluto..." a "pippo/pluto..."
        if (url == null) return null;
        String resp = url.substring(7);
        // The result is passed through Formatta.filtraChar with "#" unless it contains "google".
        if (!resp.contains("google")) { //cosi tengo # per layout
            resp = Formatta.filtraChar(resp, "#");
        }


        return resp;
    }


    //Carica il file locale o esterno
    private void loadFile(String url) {
        // Loads a page from disk: with no external file, the link's home URL and file come from
        // WebUtil for mRowId; multimedia is handed to the container, and files over 100000 bytes
        // show a progress bar that onPageFinished stops. With an external file, that file is
        // loaded directly.
        try {
            String webUrl;
            if (externalFileName == null) {

                webUrl = WebUtil.getLocalHomeUrl(container, mRowId, url); //Restituisce file base url (es. file://Offine/...index.html)
                File fullPath = WebUtil.getLocalHomeFile(container, mRowId, url);//Restituisce full file path (es. Offline/../index.html)

                if (container.checkAndOpenMultimedia(webUrl, null))
                    return;

                //Mostra dialog progressdialog
                if ((fullPath != null) && (fullPath.length() > 100000)) {

                    //Mostro una progress per mostrare all'utente che sta lavorando...
                    container.startProgressBar("Loading big file...");

                }

                // A deferred link loads the http URL itself so the interceptor maps it to disk;
                // otherwise the disk path is loaded through newLoadUrl.
                if (allowDeferred && !WebUtil.isMultimedia(url)) {
                    //Il link non e' un multimedia ed ha allowDeferred
                    mWebView.loadUrl(url);

                } else {

                    //E' un multimedia e lo carichiamo dal disco...
                    Log.d("OffLine", "Load File: " + webUrl);
                    newLoadUrl(mWebView, getFileFromUrl(webUrl));

                }

            } else {

                //Carico da esterno:
                webUrl = externalFileName;
                if (!webUrl.startsWith("file:")) {
                    webUrl = "file://" + externalFileName;
                }
                // Cleared after the external URL is built, so later fromHttpToFile results carry
                // no folder prefix.
                fileBaseUrl = ""; //Nel caso di esterno non posso avere url relativi

                newLoadUrl(mWebView, getFileFromUrl(webUrl));

            }

            // Counted even though loading is asynchronous; the multimedia early return and
            // exceptions skip both updates.
            deepUrl++;
            lastUrl = webUrl;

        } catch (Exception e) {

            Log.e("OffLine", e.toString());
        }
    }

    /**
     * Unzips an archive on a worker thread, then on the UI thread loads "_h_.html" from the
     * unpacked folder. If "_h_.cfg" exists and its options allow deferred loading, it loads the
     * original link instead, with fileBaseUrl pointing at the folder.
     */
    private void loadZipFile(String url, final String urlLink) {


        final String urlF = url.replace("file://", "");
        //home/..../index.html
        final ProgressDialog pb = container.startProgressBar("Unzipping");


        firstUrl = DiskUtil.getTmpDir(container) + "/_h_.html";

        Log.d("OffLine", "Unzip File: " + urlF);

        // The archive is unzipped off the UI thread; the page is then loaded on it.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Progress is touched only if the dialog is still showing.
                if ((pb != null) && (pb.isShowing())) pb.setProgress(5);

                final String dirFolderPath = DiskUtil.unzipNew(container, new File(urlF));
                // The WebView may only be driven on the UI thread, so the result of the unzip is
                // handled in a runnable posted to the view.
                mWebView.post(new Runnable() {
                @Override
                public void run() {

                    Log.d("OffLine", "Dir folder: " + dirFolderPath);


                    String htmlPath = dirFolderPath + "/_h_.html";
                    File html = new File(htmlPath);
                    File cfgFile = new File(dirFolderPath + "/_h_.cfg");
                    container.stopProgressBar();
                    if (cfgFile.exists()) {
                        Log.d("OffLine", "cfgFile exists");
                        String linkProperties = DiskUtil.leggiFile(cfgFile);
                        // The config holds link properties parsed into keys; "link" is the
                        // original address and "options" the LinkOptions string.
                        TreeMap<String, String> ris = NotesDbAdapter.parseLink(linkProperties);

                        String originalLink = ris.get("link");

                        String optionsStr = ris.get("options");
                        lo = new LinkOptions(optionsStr);
                        allowDeferred = lo.isAllowDeferred();
                        if (allowDeferred) {
                            //è un link con gli asset!
                            String realUrl = originalLink;

                            if ((realUrl != null) && (!realUrl.toLowerCase().startsWith("http")) && !realUrl.toLowerCase().startsWith("file:")) {
                                realUrl = "http://" + realUrl;
                            }

                            try {
                                baseUrl = WebUtil.getBaseUrl(new URL(realUrl));

                            } catch (Exception e) {
                                Log.e("OffLine", "Error getting base url: " + realUrl + " : " + e.toString());

                            }

                            Log.d("OffLine", "load deferred File: " + realUrl);
                            // firstUrl becomes the original link, so fromHttpToFile maps it to
                            // "_h_.html" inside the unpacked folder and the interceptor serves it
                            // from there.
                            firstUrl = realUrl;
                            fileBaseUrl = "file://" + dirFolderPath + "/";
                            mWebView.loadUrl(realUrl);

                        } else {
                            Log.d("OffLine", "load File: " + html.toString());
                            newLoadUrl(mWebView, html.toString());

                        }
                    } else {
                        Log.d("OffLine", "Open first archive File: " + html.toString() + "defer:" + allowDeferred + "url: " + urlLink);
                        newLoadUrl(mWebView, html.toString());

                    }


                }
                });
            }
        }).start();
        deepUrl++;
        externalFileName = firstUrl;

    }


    //Si occupa di costruire l'URL corretto (passandogli i parametri giusti per il caricamento corretto fori dalla memoria
    private void newLoadUrl(WebView webView, String url) {

        try {

            webView.loadUrl("file://" + url, WebUtil.getAdditionalHeaderPerCaricaPagina(url));

        } catch (Exception e) {
            android.util.Log.e("OffLine", e.toString());
        }

    }

    /**
     * Synchronized with mettiInPausa and riprendi, which save and replace the same list. The URL
     * is decoded first; empty values, duplicates and URLs rejected by WebUtil.checkNoAdsUrl are
     * dropped. elencoNextTime must exist, so init has to run first.
     */
    public synchronized void addDeferred(String elemento) {
        //Add an element to the defered download

        String temp = MyUrlEncoder.urlDecode(elemento);

        if (!Formatta.isEmpty(temp) && !elencoNextTime.contains(temp) && WebUtil.checkNoAdsUrl(temp)) {
            elencoNextTime.add(temp);
        }

    }

    /**
     * Routes every request and navigation of this view between disk, network and an empty
     * response.
     */
    private class OfflineWebViewClient extends WebViewClient {

        /**
         * Both overloads feed myShouldInterceptRequest; headers are always null, and the String
         * overload assumes GET.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request) {

            return myShouldInterceptRequest(
                    view, request.getUrl().toString(), request.getMethod(), null);

        }


        @Override
        public WebResourceResponse shouldInterceptRequest(
                WebView view, String url) {

            return myShouldInterceptRequest(view, url, "GET", null);

        }


        /**
         * Checks in order: stopped or an ad URL while offline gives an empty body; recording goes
         * to recordResource; "file:" URLs are streamed if present; online or "data:" URLs return
         * null so the WebView fetches them; any other URL is mapped to a file and served, or
         * handled as a deferred miss. Exceptions give an empty body.
         */
        public WebResourceResponse myShouldInterceptRequest(
                WebView view, String urlString, String httpMethod, Map<String, String> headers) {


            if (stopped) return returnBlocked();

            if (!WebUtil.checkNoAdsUrl(urlString) && !online)
                return returnBlocked();


            try {
                //http://entrambi/image.png => file://h...
                //file://image.png => file://os../link/image.png
                if ((isRecording) && (recId != null) && !urlString.startsWith("data:")) {

                    // In DOWNLOAD_NOW mode only URLs accepted by lo.isValidLink are recorded and
                    // the rest get an empty body; every other mode records all requests.
                    if (fileNotFoundAction != DOWNLOAD_NOW || (lo.isValidLink(urlString))) {
                        return recordResource(view, urlString, httpMethod, headers);
                    }

                    return returnBlocked();

                } else if (urlString.startsWith("file:")) {
                    //Caricamento file dal disco
                    File file = new File(getFileFromUrl(urlString));
                    if (file.exists()) {

                        String[] tempMimeType = myGetMimeType(urlString, file);


                        // The file is opened through the ContentResolver using the file URI, with
                        // type and encoding from myGetMimeType.
                        return createWebResourceResponse(tempMimeType[0], tempMimeType[1], view.getContext().
                                getContentResolver().openInputStream(Uri.parse(urlString)));
                    }

                    // Null hands a missing local file back to the WebView's own loading.
                    return null;
                } else {

                    if ((online) || (urlString.startsWith("data:"))) {
                        //TODO: controllo se e' tipo google e metto il suggested

                        if (online && urlString.contains("google") && urlString.contains("&q=")) {
                            saveGoogleQuery(urlString);


                        }

                        return null;

                    } else {

                        String url2File = fromHttpToFile(urlString);
                        if (url2File == null) return returnBlocked();
                        File file = new File(getFileFromUrl(url2File));

                        if (!file.exists()) {
                            //Se non esiste cerco di vedere se esiste il file senza la parte dopo il ?
                            if (urlString.contains("?format=")) { //Adattamento specifico per WIX

                                String urlStringNoFormat = urlString.substring(0, urlString.indexOf("?"));
                                String url2FileNoFormat = fromHttpToFile(urlStringNoFormat);
                                File fileNoFormat = new File(getFileFromUrl(url2FileNoFormat));
                                if (fileNoFormat.exists()) {
                                    urlString = urlStringNoFormat;
                                    url2File = url2FileNoFormat;
                                    file = fileNoFormat;
                                }

                            }
                        }

                        if (file.exists()) {
                            //file://offline/7/images/...
                            Uri uri = Uri.parse(url2File);

                            // A "?snip=yes" request returns the whole file read into memory as
                            // "text" and counts as a new depth level.
                            if (urlString.contains("?snip=yes")) {
                                deepUrl++;
                                return returnStringInputStream(url2File);

                            } else {

                                String[] tempMimeType = myGetMimeType(url2File, file);

                                String mimeType = tempMimeType[0];
                                String encoding = tempMimeType[1];
                                // Under custom type 4, a text type with no known encoding is
                                // served as UTF-8.
                                if ((OffLine.CUSTOM_TYPE == 4) && (mimeType != null) && (mimeType.startsWith("text")) && (encoding == null)) {
                                    encoding = "UTF-8";


                                }

                                return createWebResourceResponse(mimeType, encoding, view.getContext().
                                        getContentResolver().openInputStream(uri));

                            }
                        } else {
                            //DEFFERRED FILE
                            if (fileNotFoundAction == OPEN_ONLINE) {
                                // Null lets the WebView fetch the missing file from the network.
                                return null; //lasciamo andare online il file
                            }
                            if (allowDeferred) {
                                URL url = new URL(urlString);
                                // Queued when the mode is DOWNLOAD_NEXT_TIME or lo accepts the
                                // URL, except under custom type 4; an empty body is returned
                                // either way.
                                if (((fileNotFoundAction == DOWNLOAD_NEXT_TIME) || (lo.isValidLink(url))) && (OffLine.CUSTOM_TYPE != 4)) {
                                    addDeferred(urlString);
                                }

                            }

                            //Nessun recupero: ritorno vuoto

                            return returnBlocked();
                        }

                    }
                }
            } catch (Exception e) {
                Log.e("OffLine", "error shouldInterceptRequest " + e.toString());
                return returnBlocked();

            }
        }

        /**
         * POST requests and URLs failing WebUtil.isValidHtmlLink return null and go to the network
         * unrecorded. A missing file is downloaded on a worker thread with the URL's cookies,
         * while this request also returns null and loads from the network. An existing file is
         * served, with its type found by extension, a "text/html" fallback, then the database.
         */
        private WebResourceResponse recordResource(WebView view, String urlString, String httpMethod, Map<String, String> headers) {

            if ("POST".equals(httpMethod)) return null; //Cant' record

            String url2File = fromHttpToFile(urlString);
            try {

                //Cerco se ho gia fatto il download
                if (!WebUtil.isValidHtmlLink(urlString)) return null;
                final File file = new File(getFileFromUrl(url2File));

                if (!file.exists()) {

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String cookie = CookieManager.getInstance().getCookie(urlString);
                                // The PoolLink carries the target file, options, recording id,
                                // cookie, firstUrl and lastUrl; the method is copied over so the
                                // download repeats the same request type.
                                PoolLink poolLink = new PoolLink(new URL(urlString), file, lo, recId.intValue(), null, 1, cookie, firstUrl, lastUrl);
                                poolLink.httpMethod = httpMethod;
                                WebUtil.downloadCachedImage(poolLink, container);

                            } catch (Exception e) {
                                Log.e("OffLine", e.toString());

                            }
                        }
                    }).start();


                    return null;
                } else {

                    String mimeType = null;
                    String encoding = null;
                    Uri uri = Uri.parse(url2File);
                    mimeType = WebUtil.getMimeType(url2File);
                    if ((mimeType == null) && ((WebUtil.removeLastSlash(urlString).endsWith(".com")) || urlString.endsWith(".html") || urlString.endsWith(".htm"))) {
                        mimeType = "text/html";
                    }


                    if (mimeType == null) {

                        if (container.mDbHelper != null) {
                            // Column 1 of the stored row holds the mime type and column 0 the
                            // encoding, as also read in myGetMimeType.
                            Cursor cursor = container.mDbHelper.fetchUrl(mRowId, file.getName());
                            if (cursor != null) {
                                mimeType = cursor.getString(1);
                                encoding = cursor.getString(0);
                                cursor.close();
                            }
                        }
                    }
                    return createWebResourceResponse(mimeType, encoding, view.getContext().
                            getContentResolver().openInputStream(uri));


                }

            } catch (Exception e) {
                Log.e("OffLine", "error shouldInterceptRequest " + e.toString());
                return returnBlocked();

            }

        }

        /**
         * Parse errors are only logged, leaving googleQuery unchanged.
         */
        private void saveGoogleQuery(String urlString) {
            try {

                Uri uri = Uri.parse(urlString);

                googleQuery = uri.getQueryParameter("q");
            } catch (Exception ef) {
                Log.e("OffLine", ef.toString());

            }

        }


        /**
         * In offline mode, marks a load in progress and applies any saved zoom for this URL before
         * the page renders; online pages skip both.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);

            lastPageStartedToLoad = url;

            if (online) {
                return;
            } else {
                loading = true;
            }

            resetZoom(url);

        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.d("OffLine", "shouldOverrideUrlLoading:" + url);
            if (url.startsWith("mailto:")) {
                // compose email

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                container.startActivity(intent);
                return true;

            } else if (url.startsWith("tel:")) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                container.startActivity(intent);
                return true;
            } else if (url.startsWith("intent://")) {

                return true;
            } else if (online) {

                //Keep track of url history
                if (WebUtil.isValidHtmlLink(url)) {
                    lastUrl = url;
                }
                return false;
            }

            try {
                //Tengo traccia del url base per le immagini di partenza relative
                baseUrl = WebUtil.getBaseUrl(new URL(baseUrl, url));

            } catch (Exception e) {
                Log.e("OffLine", "error getting baseUrl: " + e.toString());
            }


            //Ok salvo la posizione per riusarla dopo
            if (loading) {
                Log.d("OffLine", "   lo salto...");
                return false;

            } else {

                try {

                    if (lastUrl != null) { //solo se presente il precedente!

                        savePosition(lastUrl);
                    }

                    if (url.startsWith("file:")) {
                        //file://offline/7/images/...
                        //-> file:///mnt/sdcard/....

                        String fileName = getFileFromUrl(url);

                        File file = new File(fileName);

                        if (file.exists()) {
                            // caricaPagina starts the load itself, so the method falls to return
                            // true and the WebView does not load the URL a second time.
                            caricaPagina(view, url, fileName);
                        } else {

                            // Retries with the path passed through Formatta.filtraChar on "?", for
                            // files saved without their query string.
                            fileName = Formatta.filtraChar(fileName, "?");
                            file = new File(fileName);
                            if (file.exists()) {
                                caricaPagina(view, url, fileName);
                            } else {
                                Toast.makeText(container, R.string.msg_file_not_found, Toast.LENGTH_SHORT).show();

                                return true;
                            }
                        }


                    } else if (allowDeferred) {
                        //0.Trasformo in file

                        String urlFile = fromHttpToFile(url);


                        //1.controllo che esista...

                        String fileName = getFileFromUrl(urlFile);

                        File file = new File(fileName);

                        //2.controllo che esista...

                        if (file.exists()) {

                            String[] tempMimeType = myGetMimeType(urlFile, file);


                            String mimeType = tempMimeType[0];
                            String encoding = tempMimeType[1];
                            // A multimedia file opened by the container cancels the WebView load.
                            if (container.checkAndOpenMultimedia(urlFile, mimeType)) {
                                return true;
                            }

                            // Depth grows only when the URL differs from lastUrl, so reloading the
                            // same page does not deepen history.
                            if (!url.equals(lastUrl)) {
                                deepUrl++;
                            }

                            lastUrl = url;

                            return false;

                        } else {

                            Log.d("OffLine", " file non trovato: " + file);
                            // Stores the URL and shows the dialog; the method then returns true,
                            // so nothing loads until a choice calls downloadNow, goingOnline or
                            // addDeferred.
                            if (fileNotFoundAction == ASK) {
                                urlEsternoDaCaricare = url;
                                ask();

                            } else if (fileNotFoundAction == OPEN_ONLINE) {


                                if (!url.equals(lastUrl)) {
                                    deepUrl++;
                                }

                                lastUrl = url;

                                return false;

                            } else if (fileNotFoundAction == DOWNLOAD_NEXT_TIME) {
                                addDeferred(url);
                                Toast.makeText(container, R.string.msg_external_next_time, Toast.LENGTH_SHORT).show();

                            } else if (fileNotFoundAction == DOWNLOAD_NOW) {


                                if (!url.equals(lastUrl)) {
                                    deepUrl++;
                                }

                                lastUrl = url;

                                return false;

                            } else {


                                // Any other mode, such as DONT_OPEN_EXTERNAL, only shows a
                                // message; under custom type 4 the message includes the URL.
                                if (OffLine.CUSTOM_TYPE == 4) {
                                    Toast.makeText(container, container.getString(R.string.msg_external_no_action, url), Toast.LENGTH_SHORT).show();

                                } else {
                                    Toast.makeText(container, container.getString(R.string.msg_external_no_action, ""), Toast.LENGTH_SHORT).show();

                                }

                                return true;
                            }
                        }
                    } else {

                        Toast.makeText(container, R.string.msg_file_not_found, Toast.LENGTH_SHORT).show();
                    }

                    return true;
                } catch (Exception e) {
                    Log.e("OffLine", e.toString());
                    return true;
                }

            }
        }

        /**
         * Neither message is sent, so a form is never posted a second time.
         */
        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            //Non reinvia i form
        }

        /**
         * Loads a disk file for a clicked link. Depth grows only for a new URL loaded more than
         * 500 ms after timeLastPage; for example, a back at t=1000 followed by a link at t=1300
         * keeps the depth, while one at t=1600 increments it.
         */
        private void caricaPagina(WebView view, String url, String fileName) {

            Log.d("OffLine", "caricaPagina: " + url);
            if (container.checkAndOpenMultimedia(url, null)) return;

            newLoadUrl(view, fileName);

            if (!url.equals(lastUrl)) {
                long now = System.currentTimeMillis();
                if ((now - timeLastPage) > 500) { //Link generati troppo vicini all'ultima pagina non aumentano la profondita
                    deepUrl++;
                }
            }

            lastUrl = url;

        }

        private WebResourceResponse createWebResourceResponse(String mimeType, String encoding, InputStream data) {
            // Every served file is reported as HTTP 200 "OK" with the headers from
            // WebUtil.getOriginHeader.
            return new WebResourceResponse(mimeType, encoding, HttpURLConnection.HTTP_OK, "OK", WebUtil.getOriginHeader(), data);
        }

        //Per evitare la maggior parte della pubblicita
        WebResourceResponse returnBlocked() {

            // An empty text body; used for ads, after distruggi, for failures and for missing
            // offline files.
            return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
        }

        //Per recuperare lo snippet
        WebResourceResponse returnStringInputStream(String url) {

            // Reads the whole file into a String before wrapping it in a stream.
            File s = new File(getFileFromUrl(url));
            String str = DiskUtil.leggiFile(s);

            return createWebResourceResponse("text", "utf-8", new ByteArrayInputStream(str.getBytes()));
        }


        /**
         * Updates the back and forward arrows and stops any progress bar. In offline mode it also
         * restores the saved scroll, ends the loading state, clears history at depth 1 and stores
         * lastUrl as the link's last page, unless recording or in a child view. Desktop user
         * agents get a 1024 px viewport scaled to the screen: a clientWidth of 512 gives
         * initial-scale 0.5.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            try {

                super.onPageFinished(view, url);


                setBackForwardMenu();

                container.stopProgressBar(); //Stoppo se e' partita...

                if (!online) {
                    resetPosition(url);
                    loading = false;

                    if ((deepUrl == 1) && (!online)) {
                        view.clearHistory(); // evita il onBack alla prima pagina
                    }


                    if ((!online) && (!isRecording) && (!isFiglio)) {

                        // mDbHelper can be null during a reload, in which case the last page is
                        // not stored.
                        if (container.mDbHelper != null) { //Nel caso reload

                            container.mDbHelper.updateLastPage(mRowId, lastUrl);

                            if ((takeThumbnail) && lastUrl.endsWith("_h_.html")) {
                                takeThumbnail = false;
                            }

                        }
                    }

                    //Resize viewport in desktop mode
                    if ((lo != null) && (lo.getUserAgent() != null) && (lo.getUserAgent().contains("Desktop"))) {
                        view.evaluateJavascript("document.querySelector('meta[name=\"viewport\"]').setAttribute('content', 'width=1024px, initial-scale=' + " +
                                "(document.documentElement.clientWidth / 1024));", null);
                    }
                }

            } catch (Exception e) {
                Log.e("OffLine", e.toString());
            }
        }

    }

    /**
     * Resets all per-link state, reads the link's Bundle, installs OfflineWebViewClient and
     * configures WebSettings, then registers the context menu through putInForeground. Must run
     * before caricaLaPrimaPagina.
     */
    public void init(Bundle extras) {

        isZip = false;
        online = false;
        allowDeferred = false;
        isRecording = false;
        recId = null;
        title = "";
        urlEsternoDaCaricare = null;
        elencoNextTime = new ArrayList<>();
        timeLastPage = System.currentTimeMillis();
        posizioniLink = new HashMap<>();
        deepUrl = 0;
        // The preference defaults to 8; only a different value is applied to the settings below.
        int minFontSize = DiskUtil.getSharedPreferenceIntValue(container, container.getString(R.string.pref_minfontsize_key), 8);
        fileNotFoundAction = ASK;

        if (OffLine.CUSTOM_TYPE == 4) fileNotFoundAction = DONT_OPEN_EXTERNAL;


        if (extras != null) {

            mRowId = (extras.getLong("_id"));

            urlLink = (extras.getString("link"));
            try {

                //Base url resetted at every page opened
                if ((urlLink != null) && (!urlLink.toLowerCase().startsWith("http")) && !urlLink.toLowerCase().startsWith("file:")) {
                    urlLink = "http://" + urlLink;
                }
                baseUrl = WebUtil.getBaseUrl(new URL(urlLink));

            } catch (Exception e) {
                Log.e("OffLine", "Error getting base url: " + urlLink + " : " + e.toString());

            }

            externalFileName = (extras.getString(KEY_EXTERNAL));

            urlOnline = (extras.getString(KEY_ONLINE));

            title = (extras.getString("title"));
            // A missing title marks a child view, whose pages are never saved as the link's last
            // page.
            if (title == null) {
                title = "";
                isFiglio = true;
            }

            // An online URL switches to online mode, where missing files always load from the
            // network.
            if (urlOnline != null) {
                online = true;
                fileNotFoundAction = OPEN_ONLINE;
            }
            String options = extras.getString("options");
            this.lo = new LinkOptions(options);

            caricaLastPage = extras.getString("lastpage");
            // An empty last page, or one that is the entry page, is dropped so caricaLaPrimaPagina
            // uses its other paths.
            if (Formatta.isEmpty(caricaLastPage) || caricaLastPage.contains("_h_.html")) {
                caricaLastPage = null;
            }


            // fileBaseUrl is computed from mRowId only when a Bundle is present; without one,
            // fromHttpToFile has no folder prefix.
            allowDeferred = this.lo.isAllowDeferred();
            calcolaFileBaseUrl(mRowId);

        }
        /*FragmentConfig Settings*/


        mWebView.setWebViewClient(new OfflineWebViewClient());


        WebSettings webSettings = mWebView.getSettings();
        webSettings.setAllowContentAccess(true);

        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);


        webSettings.setAllowFileAccess(true);
        try {
            WebSettings.LayoutAlgorithm newAlgo = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING;

            webSettings.setLayoutAlgorithm(newAlgo);

        } catch (Exception e) {
            android.util.Log.e("OffLine", "Failed to set layoutAlgorithm: " + e);
        }

        webSettings.setBuiltInZoomControls(true);

        if (DiskUtil.getSharedPreferenceBoolValue(container, container.getString(R.string.pref_builtinzoom_key), false)) {
            container.setZoomControlGone(mWebView);
        }

        webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM); //Deafult 160 dpi: (http://developer.android.com/guide/practices/screens_support.html)

        webSettings.setUseWideViewPort(true);

        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);


        if (minFontSize != 8) {
            webSettings.setMinimumFontSize(minFontSize);
            webSettings.setMinimumLogicalFontSize(minFontSize);
        }

        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setLoadWithOverviewMode(true);

        // A purely offline link, neither online nor deferred, gets network loads blocked outright
        // in addition to the interceptor.
        if ((fileNotFoundAction != OPEN_ONLINE) && !allowDeferred) {
            webSettings.setBlockNetworkLoads(true);
        }


        // JavaScript follows the link options and is on when no options exist.
        if (lo != null) {

            webSettings.setJavaScriptEnabled(lo.isEnableJavascript());
        } else
            webSettings.setJavaScriptEnabled(true);

        webSettings.setSupportMultipleWindows(true);

        if (lo != null && (lo.getUserAgentString() != null))
            webSettings.setUserAgentString(lo.getUserAgentString());


        mWebView.setWebChromeClient(container.mWebChromeClient);

        // Registers the context menu, shows the arrows, and resets fileNotFoundAction to ASK for
        // offline links.
        putInForeground();


    }

    /**
     * Starts recording the current page as a new database link. A Google page carrying
     * "complete=0" is first replaced by a search URL built from googleQuery. On a positive id it
     * enters recording mode, swaps the menu items, points fileBaseUrl at the new link's folder,
     * clears the cache and reloads so every resource passes through recordResource.
     */
    public void initRecording(LinkOptions options, Long rowid, String linkName) {

        if (lastPageStartedToLoad.contains("www.google.com?complete=0") && (googleQuery != null)) { //Per provare a inserire a mano la query nella stringa
            try {
                lastPageStartedToLoad = "https://www.google.com/search?q=" + URLEncoder.encode(googleQuery, "UTF-8");
            } catch (Throwable e) {
                Log.e("OffLine", e.toString());
            }
        }

        try {

            // A non-positive id leaves recording off with no message; exceptions show a short
            // error message.
            long recordingId = container.mDbHelper.createLink(lastPageStartedToLoad, options.getOptionString(), linkName, null);//Cosi resta quando ritornato su
            if (recordingId > 0) {
                recId = recordingId;
                isRecording = true;
                container.myMenu.findItem(R.id.menu_stop_record).setVisible(true);
                container.myMenu.findItem(R.id.menu_record).setVisible(false);
                Toast.makeText(container, R.string.msg_recording, Toast.LENGTH_SHORT).show();
                mWebView.clearCache(true);
                firstUrl = lastPageStartedToLoad; //Posso usarla come firstUrl
                calcolaFileBaseUrl(recId);
                loadUrl(lastPageStartedToLoad);
                requestFocus();

            }

        } catch (Exception e) {
            Toast.makeText(container, "Error init recording", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * The online URL becomes both firstUrl and the recording candidate, and counts as one depth
     * level.
     */
    protected void loadOnline(String onlineUrl) {
        try {
            lastPageStartedToLoad = onlineUrl;
            firstUrl = onlineUrl;
            Log.d("OffLine", "Load online: " + onlineUrl);

            mWebView.loadUrl(onlineUrl);
            deepUrl++;
            lastUrl = onlineUrl;

        } catch (Exception e) {
            Log.e("OffLine", e.toString());
        }


    }


    /**
     * Shows the back arrow only when the WebView can go back and the forward arrow only when it
     * can go forward; it returns early before the menu exists, and runs on the UI thread because
     * menu and WebView calls need it.
     */
    public void setBackForwardMenu() {

        Log.d("OffLine", "setBackForwardMenu ");


        ///////Switcho lo state delle frecce avanti/dietro se in front
        if (mWebView == null || container.myMenu == null) return;


        container.runOnUiThread(new Runnable() {
            @Override
            public void run() {


                //Switcho lo state delle frecce avanti/dietro se in front
                boolean canGoBack = mWebView.canGoBack();

                boolean canGoForward = mWebView.canGoForward();

                container.myMenu.findItem(R.id.menu_back).setVisible(canGoBack);
                container.myMenu.findItem(R.id.menu_forward).setVisible(canGoForward);

            }
        });


    }

    boolean inForeground() {
        return mInForeground;

    }


    /**
     * Unregisters the context menu so a view in the background does not receive long presses.
     */
    void putInBackground() {

        if (!mInForeground) {
            return;
        }


        mInForeground = false;


        container.unregisterForContextMenu(mWebView);


    }

    /**
     * fileNotFoundAction is reset only for offline links; online views keep OPEN_ONLINE.
     */
    public void putInForeground() {
        if (mInForeground) {
            return;
        }

        container.registerForContextMenu(mWebView);

        if (!online)
            fileNotFoundAction = ASK; //Reset altrimenti destroy / create fattni con la rotazione salvano lo stato


        mInForeground = true;
        setBackForwardMenu();
        // Multiple windows stay enabled even for child views.
        mWebView.getSettings().setSupportMultipleWindows(true); //sempre attivo nel caso fosse un figlio

    }

    /**
     * An empty title, as for child views, falls back to the title of the current page.
     */
    public String getTabTitle() {

        if (!Formatta.isEmpty(title)) {
            return title;

        } else {

            return currentPageTitle;
        }
    }

    /**
     * Stored only when rememberPosition is on; zoom is kept as a percentage, so a scale of 1.25
     * becomes 125. A later save for the same URL overwrites the earlier one.
     */
    public void savePosition(String url) {

        if (!container.rememberPosition) return;
        int[] lastInfo = new int[3];

        int zoomPercentage = Math.round(mWebView.getScale() * 100);
        lastInfo[0] = mWebView.getScrollX();
        lastInfo[1] = mWebView.getScrollY();
        lastInfo[2] = zoomPercentage;
        posizioniLink.put(url, lastInfo);

    }



    /**
     * Scrolls to the saved position 250 ms after the call and then removes the entry, so each
     * saved position is restored once; errors are ignored.
     */
    public void resetPosition(String url) {

        if (container.rememberPosition) {
            try {
                final int[] pos = posizioniLink.get(url);
                final String urlF = url;
                if (pos != null)
                    new Handler().postDelayed(new Runnable() {
                        public void run() { //Non perfetto ma funziona anche se arriva a 80 remota...
                            //TODO: rimuovere ritorno indietro...
                            mWebView.scrollTo(pos[0], pos[1]);
                            posizioniLink.remove(urlF);
                        }
                    }, 250);
            } catch (Throwable t) {
                //Ignora errori nel ripristino della posizione
            }
        }
    }

    /**
     * setInitialScale takes a percentage, matching the value stored by savePosition; the entry is
     * left for resetPosition.
     */
    public void resetZoom(String url) {

        if (container.rememberPosition) {
            try {
                final int[] pos = posizioniLink.get(url);
                if (pos != null)
                    mWebView.setInitialScale(pos[2]);
            } catch (Throwable t) {
                //Ignora errori nel ripristino dello zoom
            }
        }
    }


    public void processIntentData(Intent intent) {

        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {

            String link = intent.getDataString();

            if (link != null && link.startsWith("content://")) {

                int slashIndex = link.indexOf('/', 10);


                if (slashIndex > 0) {
                    link = link.substring(slashIndex);
                }
            }

            Log.d("OffLine", "Link: " + link);

            externalFileName = link;
        }

    }

    /**
     * Returns true when it handled the back press. A full-screen custom view is hidden first.
     * Otherwise depth drops by one; offline, a back is allowed with history or a resumed last page
     * at depth 1, while depth stays non-negative and the page is not the entry page. Example:
     * depth 2 becomes 1, then 0, and loadFile(firstUrl) brings it back to 1.
     */
    public boolean pleaseGoBack() { //affidato a activity
        if (container.mCustomView == null) {

            deepUrl--;
            Log.d("OffLine", "-back: can go:" + mWebView.canGoBack() + " deep: " + deepUrl);
            if (!online) { //Il back dipende dal deepurl

                if ((mWebView.canGoBack() || (caricataLastPage && (deepUrl == 1))) && (deepUrl >= 0) && !lastUrl.contains("_h_.html")) {

                    timeLastPage = System.currentTimeMillis();

                    if ((deepUrl == 1) && (firstUrl != null)) {

                        deepUrl--;
                        loadFile(firstUrl);

                        return true;
                    } else {

                        mWebView.goBack();


                    }
                    // Online pages use plain WebView history; when false is returned, the
                    // decremented depth is kept and the caller handles the press.
                    return true;
                }
            } else {
                if (mWebView.canGoBack()) {

                    mWebView.goBack();
                    return true;
                }
            }
            setBackForwardMenu();
            return false;
        } else {
            container.hideCustomView();
            return true;
        }

    }


    /**
     * Depth rises by one for each forward step so pleaseGoBack stays in step.
     */
    public boolean pleaseGoForward() {
        if (mWebView.canGoForward()) {
            deepUrl++;
            mWebView.goForward();
            setBackForwardMenu();
            return true;

        }

        return false;
    }


    /**
     * Stops current and future loads: stopped makes the interceptor return empty bodies, then the
     * view is cleared.
     */
    public void distruggi() {

        Log.d("OffLine", "viewLinkFragment.Distruggi");
        stopped = true;
        mWebView.stopLoading();
        //evito che carichi video dopo un back
        myClearView();


    }

    public void myClearView() {
        Log.d("OffLine", "myClearView");
        // On Kindle devices other than Huawei, pending callbacks on the view's handler are
        // removed; elsewhere a blank page replaces the content.
        if (OffLine.IS_KINDLE && !OffLine.IS_HUAWEi) {

            //Su kindle rimuovo gli handler invece di caricare una pagina vuota
            Handler mHandler = getHandler();
            if (mHandler != null) {
                Log.d("OffLine", "Remove handlers");
                mHandler.removeCallbacksAndMessages(null);
            }

        } else {

            Log.d("OffLine", "ClearView");
            loadUrl("about:blank");

        }
    }

    /**
     * Saves the deferred list to "deferred.txt" in the link's folder, only for deferred links;
     * errors are logged.
     */
    public synchronized void mettiInPausa() {
        loading = false;
        if (allowDeferred) {
            //Salva deferred
            File deferredListFile;
            try {
                deferredListFile = new File(WebUtil.getLocalHomeDir(container, mRowId), "deferred.txt");
                DiskUtil.scriviElencoSuFile(deferredListFile, elencoNextTime);
            } catch (Exception e) {
                Log.e("OffLine", e.toString(), e);
            }

        }


    }

    /**
     * Replaces the in-memory list with the saved file when it exists; nothing is merged.
     */
    public synchronized void riprendi() {
        if (allowDeferred) {
            try {
                File deferredListFile = new File(WebUtil.getLocalHomeDir(container, mRowId), "deferred.txt");
                if (deferredListFile.exists()) {
                    elencoNextTime = DiskUtil.leggiElencodaFile(deferredListFile);
                }
            } catch (Exception e) {
                Log.e("OffLine", e.toString(), e);
            }
        }
    }


    public void restoreWebView(Bundle map) {
        int scaleP = map.getInt("OFFLINE_SCALE", 0);
        int x = map.getInt("OFFLINE_X", 0);
        int y = map.getInt("OFFLINE_Y", 0);
        if (mWebView != null) {
            mWebView.restoreState(map);
        }
    }

    /**
     * Saves the zoom percentage and scroll offsets under the OFFLINE_ keys along with the
     * WebView's own state.
     */
    public void saveWebView(Bundle map) {

        if (mWebView != null) {
            int zoomPercentage = Math.round(mWebView.getScale() * 100);
            int x = mWebView.getScrollX();
            int y = mWebView.getScrollY();
            map.putInt("OFFLINE_SCALE", zoomPercentage);
            map.putInt("OFFLINE_X", x);
            map.putInt("OFFLINE_Y", y);
            mWebView.saveState(map);

        }
    }

    protected void calcolaFileBaseUrl(long rowId) {
        try {

            //file://Offline/../index.html
            this.fileBaseUrl = WebUtil.getLocalHomeUrl(container, rowId, null);
            //file://Offline/../index.html -> file://Offline/.../
            this.fileBaseUrl = this.fileBaseUrl.replace("_h_.html", "");

        } catch (Exception e) {
            Log.e("OffLine", "Error: " + e.toString());
        }

    }

    /**
     * Finds the local file behind a link for the context menu. "file:" URLs return the file, or
     * its copy without a query string, only if it exists. Deferred http URLs return the mapped
     * file without checking it exists. Other URLs, a null URL or any exception give null.
     */
    public File getFullFileToDownload(String url) {

        try {


            if (url.startsWith("file:")) {
                //offline
                //url di tipo file
                String fileName = getFileFromUrl(url);

                File f = new File(fileName);
                if (f.exists()) return f;

                //Gestione immagini con ?
                if (fileName.indexOf("?") > 0) {
                    fileName = Formatta.filtraChar(fileName, "?");
                    f = new File(fileName);
                    if (f.exists())
                        return f;
                    else
                        return null;
                } else {
                    return null;
                }
            } else {
                //url http
                if (allowDeferred) {
                    String fileName = fromHttpToFile(url);
                    return new File(getFileFromUrl(fileName));
                } else {
                    return null;
                }

            }

        } catch (Exception e) {
            Log.e("OffLine", e.toString());
            return null;
        }
    }

    /**
     * Both paths set the recording id to this link's row, so downloaded resources go into the
     * link's own folder; the new-tab path opens a tab in offline mode and starts it with
     * caricaLaPrimaPagina.
     */
    public void downloadNow(String url, boolean newTab) {

        Toast.makeText(container, "Downloading Now...", Toast.LENGTH_SHORT).show();

        if (newTab) {
            ViewLinkFragment newTabFragment = container.newTab(mRowId, urlLink, url, lo, false);
            newTabFragment.isRecording = true;
            newTabFragment.recId = mRowId;
            newTabFragment.caricaLaPrimaPagina();

        } else {
            isRecording = true;
            recId = mRowId;

            goingOnline(url);

        }
    }

    /**
     * Loads the URL over the network and counts it as a new level only if it differs from lastUrl;
     * the container's ads check runs even when the URL is null.
     */
    protected void goingOnline(String urlEsternoDaCaricare) {

        if (urlEsternoDaCaricare != null) {

            if (!urlEsternoDaCaricare.equals(lastUrl)) {
                deepUrl++;
            }
            lastUrl = urlEsternoDaCaricare;

            mWebView.loadUrl(urlEsternoDaCaricare);
        }
        //Go online -> attivo banner
        container.activateAdsIfNeeded();
    }

    /**
     * Tries, in order: a resumed last page on disk for non-deferred links, a deferred last page
     * whose file exists (or any while recording), an external zip, an online URL, and finally the
     * link's own files. A resumed page counts as depth 2, so the first back reloads firstUrl.
     */
    public void caricaLaPrimaPagina() {
        firstUrl = urlLink;
        caricataLastPage = false;

        if (!allowDeferred && DiskUtil.existFile(getFileFromUrl(caricaLastPage))) {
            deepUrl++;

            newLoadUrl(mWebView, getFileFromUrl(caricaLastPage));
            deepUrl++;
            lastUrl = caricaLastPage;
            caricataLastPage = true;

        } else if ((allowDeferred && (existDefFile(caricaLastPage) || isRecording))) {

            deepUrl++;
            mWebView.loadUrl(caricaLastPage); //RESTART FROM LAST PAGE IF FILE EXISTS
            deepUrl++;
            lastUrl = caricaLastPage;

            caricataLastPage = true;

        } else if ((externalFileName != null) && (externalFileName.endsWith(".zip"))) {

            isZip = true;

            loadZipFile(externalFileName, urlLink);


        } else if (urlOnline != null) {
            loadOnline(urlOnline);
        } else {
            //Caricamento file dal disco
            loadFile(urlLink);


        }

    }

    public long getRowId() {

        return mRowId;
    }

    /**
     * Uses reflection to read WebView's private field "mWebViewCore" and call its
     * "nativeRegisterURLSchemeAsLocal" for "http" and "https"; any failure, such as a missing
     * field, is only logged.
     */
    public void enablecrossdomain() { //permette di caricare file da file
        /*
        Reflection solution:
        Invoke webview internal WebViewCore nativeRegisterURLSchemeAsLocal function to disable cross domain restriction
        */


        try {


            Field webviewCoreField = WebView.class.getDeclaredField("mWebViewCore");

            webviewCoreField.setAccessible(true);

            Object webviewCore = webviewCoreField.get(this);


            Method method = webviewCore.getClass().getDeclaredMethod("nativeRegisterURLSchemeAsLocal", String.class);

            method.setAccessible(true);


            method.invoke(webviewCore, "http");
            method.invoke(webviewCore, "https");

        } catch (Exception e) {
            Log.e("OffLine", "enablecrossdomain error: " + e.toString());
        }

    }

    /**
     * Same registration reached through the private "mProvider" object, passing its "mNativeClass"
     * value as the first argument; any failure is only logged.
     */
    public void enablecrossdomain41() {

        try {

            Field mProviderField = WebView.class.getDeclaredField("mProvider");
            mProviderField.setAccessible(true);
            Object webkit = mProviderField.get(this);


            Field webviewCoreField = webkit.getClass().getDeclaredField("mWebViewCore");

            webviewCoreField.setAccessible(true);

            Object webviewCore = webviewCoreField.get(webkit);

            Field nativeClassField = webkit.getClass().getDeclaredField("mNativeClass");
            nativeClassField.setAccessible(true);

            Object nativeClass = nativeClassField.get(webkit);

            Method method = webviewCore.getClass().getDeclaredMethod("nativeRegisterURLSchemeAsLocal", int.class, String.class);

            method.setAccessible(true);


            method.invoke(webviewCore, nativeClass, "http");
            method.invoke(webviewCore, nativeClass, "https");

        } catch (Exception e) {
            Log.e("OffLine", "enablecrossdomain error: " + e.toString());
        }

    }

    /**
     * Builds a context menu only for image and link hits, titled with the first 30 characters of
     * the target. Offline targets without a local file offer download choices only for deferred
     * links; others offer open choices, plus refresh choices for deferred links. Refresh reuses
     * the download ids, so the same listener handles it.
     */
    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);


        final WebView.HitTestResult WVHTR = mWebView.getHitTestResult();
        //il menu, es ERROR_UNKNOWN per il testo e SRC_ANCHOR_TYPE per l'url
        //getExtra: null testo, url img, url link

        final String selectedUrl = WVHTR.getExtra();

        MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // handle menu item click here

                switch (item.getItemId()) {


                    case MENU_ID_DOWNLOAD_NOW:
                        downloadNow(selectedUrl, false);

                        break;
                    case MENU_ID_DOWNLOAD_NEXT:

                        addDeferred(selectedUrl);
                        break;


                    case MENU_ID_DOWNLOAD_NOW_NEW_TAB:
                        downloadNow(selectedUrl, true);
                        break;

                    case MENU_ID_OPEN:
                        openUrl(selectedUrl, false);

                        break;
                    case MENU_ID_NEW_TAB:
                        openUrl(selectedUrl, true);

                        break;
                }

                return true;
            }
        };

        int type = WVHTR.getType();
        if (type == WebView.HitTestResult.IMAGE_TYPE ||
                type == WebView.HitTestResult.ANCHOR_TYPE || type == WebView.HitTestResult.SRC_ANCHOR_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

            // Set the header of the context menu.
            menu.setHeaderTitle(Formatta.truncate(WVHTR.getExtra(), 30));

            File f = getFullFileToDownload(WVHTR.getExtra());

            if (((f == null) || (!f.exists())) && (!online)) {
                if (allowDeferred) {

                    menu.add(0, MENU_ID_DOWNLOAD_NOW, 0, "Download now")
                            .setOnMenuItemClickListener(handler);

                    menu.add(0, MENU_ID_DOWNLOAD_NEXT, 0, "Download next time")
                            .setOnMenuItemClickListener(handler);

                    menu.add(0, MENU_ID_DOWNLOAD_NOW_NEW_TAB, 0, "Dwnl & open new tab")
                            .setOnMenuItemClickListener(handler);

                }

            } else {


                menu.add(0, MENU_ID_OPEN, 0, "Open Link")
                        .setOnMenuItemClickListener(handler);

                menu.add(0, MENU_ID_NEW_TAB, 0, "Open in new tab")
                        .setOnMenuItemClickListener(handler);


                if (allowDeferred) {
                    //Tanto se non e presente scarica
                    menu.add(0, MENU_ID_DOWNLOAD_NOW, 0, "Refresh now")
                            .setOnMenuItemClickListener(handler);
                    menu.add(0, MENU_ID_DOWNLOAD_NEXT, 0, "Refresh next time")
                            .setOnMenuItemClickListener(handler);
                }

            }
        }


    }

    /**
     * A new tab keeps this link's row, options and online flag and loads its first page; otherwise
     * the URL loads here as a new depth level.
     */
    public void openUrl(String url, boolean newtab) {

        if (newtab) {

            ViewLinkFragment newTabFragment = container.newTab(mRowId, urlLink, url, lo, online); //file or html
            newTabFragment.caricaLaPrimaPagina();

        } else {

            deepUrl++;
            lastUrl = url;

            mWebView.loadUrl(url);
        }
    }

    public String[] myGetMimeType(String url2File, File file) {

        String mimeType = null;
        String encoding = null;
        try {
            mimeType = WebUtil.getMimeType(url2File);
            if ((mimeType == null) && ((WebUtil.removeLastSlash(url2File).endsWith(".com")) || url2File.endsWith(".html") || url2File.endsWith(".htm"))) {
                mimeType = "text/html";
            }


            if ((mimeType == null) || (mimeType.equalsIgnoreCase("text/html"))) {
                Cursor cursor = container.mDbHelper.fetchUrl(mRowId, file.getName());
                if (cursor != null) {
                    mimeType = cursor.getString(1);
                    encoding = cursor.getString(0);
                    cursor.close();
                }
            }
        } catch (Exception e) {
            //ignore
        }

        if ((mimeType == null) || (mimeType.length() == 0)) {
            mimeType = "text/html";
        }
        return new String[]{mimeType, encoding};
    }
}
