/*
 * Shows saved copies of web pages stored per record and can record new pages while the user
 * browses, with local files standing in for the network. initialize(extras) reads the record
 * settings and configures the WebView and its client, and loadCurrent then picks the first page:
 * the saved last page, an unzipped archive, an online link or the cached start page. Link clicks
 * go through shouldOverrideUrlLoading, which loads a local file, asks the user, queues the URL for
 * later download or lets the network load it. Resource requests go through interceptRequest, which
 * maps each URL to a file under baseFilePath or, while recording, downloads the missing file in
 * the background. The fields onlineMode, deferredLoad, recording, historyDepth, lastLoadedUrl and
 * indexFilePath carry state between these paths, so initialize must run before loadCurrent or any
 * navigation.
 */
package it.bridelin.offline.common;

import app.download.DownloadSettings2;
import app.download.DownloadRequest;
import app.download.StringIds;
import app.download.ViewIds;

import app.offline.page.PageRewriter;

import offline.cache.LinkDatabase;

import offline.net.ContentTypes;
import offline.net.FileUtils;
import offline.net.NetworkUtil;
import offline.net.StringUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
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
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import it.bridelin.offline.common.list.OffLine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * One instance per tab. The container passed in serves as its Context and owning activity, and
 * supplies the database, the options menu and the tab factory.
 */
public class OfflineWebView extends WebView {

    /**
     * Hosting activity, used for dialogs, toasts, preferences, the link database, the options menu
     * and new tabs.
     */
    private ViewLinkContainer container;
    /**
     * Always this same view, set in the constructor; inner runnables and the client call through
     * it in place of OfflineWebView.this.
     */
    private OfflineWebView webView;

    /**
     * Decides what happens to pages that are not on disk: 0 asks through showOptionsDialog, 1 lets
     * the network load them, 2 only shows a toast, 3 queues them in deferredUrls, 4 loads them so
     * they are downloaded while recording.
     */
    protected int onlineMode = 0;
    /**
     * Set by releaseView; from then on interceptRequest answers every request with an empty body.
     */
    private boolean destroyed;
    /**
     * Starts true and is cleared by onPageFinished once the last loaded URL ends with "_h_.html".
     */
    private boolean firstLoad;
    public String tabTitle;




    /**
     * The container must also be the activity the view lives in. initialize must be called after
     * construction, because deferredUrls, viewStates and the client are created only there.
     */
    public OfflineWebView(ViewLinkContainer container) {
        super(container);
        this.container = container;
        this.webView = this;
        this.destroyed = false;
        this.firstLoad = true;
    }


    /**
     * Download settings parsed from the record's "options" string, in initialize or from an
     * archive's _h_.cfg. They decide JavaScript, the user agent, deferredLoad and which URLs are
     * followed or filtered.
     */
    protected DownloadSettings2 options = null;
    /**
     * True when the extras carried an online_link. Such a tab behaves like a normal browser:
     * network loads stay enabled, link clicks return false, and scroll, scale and last-page
     * bookkeeping are skipped.
     */
    public boolean hasOnlineLink = false;
    /**
     * Set when loadCurrent opens a ".zip" external link.
     */
    private boolean archiveLoaded = false;
    /**
     * Path or file URL of content outside the record directory, from the extras or handleIntent. A
     * ".zip" suffix makes loadCurrent unzip it; unzipArchive then replaces it with indexFilePath.
     */
    protected String externalLink = null;
    protected String linkUrl = null;
    /**
     * Live URL for online tabs; when set, initialize turns on hasOnlineLink and onlineMode 1 and
     * loadCurrent loads it through loadOnlineUrl.
     */
    protected String onlineLink = null;
    /**
     * Base for resolving relative links to file names in toBaseFileUrl; shouldOverrideUrlLoading
     * moves it to each clicked URL before mapping.
     */
    protected URL baseUrl;
    /**
     * Database id of the record shown; it selects the cache directory, the deferred.txt file and
     * the row for mime type lookups.
     */
    protected long rowId;
    /**
     * Database id that downloads are filed under while recording; null when not recording.
     */
    protected Long recordId;
    /**
     * Copy of options.isAllowOthers(). When true, pages are loaded by their web URLs and answered
     * from files through interception, and missing pages can be downloaded or queued.
     */
    public boolean deferredLoad;
    /**
     * When true together with a non-null recordId, interceptRequest hands requests to
     * interceptCachedRequest, which saves missing files.
     */
    public boolean recording;
    /**
     * URL whose fate the options dialog is waiting to decide; every choice in the dialog reads it.
     */
    protected String pendingUrl;
    /**
     * URLs to download next time, persisted as lines of deferred.txt in the record directory by
     * saveDeferredList and reloaded by loadDeferredList.
     */
    protected ArrayList deferredUrls;
    /**
     * URL of the page being loaded, set in onPageStarted and loadOnlineUrl; startRecording uses it
     * as the new record's start URL.
     */
    public String currentUrl;
    private boolean contextMenuRegistered;
    /**
     * File URL prefix of the record directory, ending in "/", from updateBasePath; toBaseFileUrl
     * prepends it to every mapped name. It is set to "" for external links.
     */
    protected String baseFilePath;
    /**
     * Last URL navigated to. Navigation code compares against it to avoid counting the same page
     * twice in historyDepth, and onPageFinished stores it as the record's last page.
     */
    public String lastLoadedUrl="";
    /**
     * True from onPageStarted to onPageFinished in offline tabs; while set,
     * shouldOverrideUrlLoading returns false at once and the WebView loads the URL itself.
     */
    private boolean loadingPage=false;
    /**
     * Start URL of the record; toBaseFileUrl maps it, with or without query or trailing slash, to
     * "_h_.html", and handleBack reloads it when the count reaches the first page.
     */
    private String  indexFilePath=null;
    /**
     * Own count of navigation steps kept beside the WebView history. handleBack decrements it and
     * onPageFinished clears the WebView history when it is 1.
     */
    protected int historyDepth;

    /**
     * True when loadCurrent reopened the saved last page; handleBack then may go back to the start
     * page at depth 1 even though the WebView has no history.
     */
    private boolean restoredFromHistory = false;
    /**
     * Time of the last back step (or of initialize); loadPageInto counts a new step only when more
     * than 500 ms have passed since, so the load a back step triggers is not counted again.
     */
    private long lastNavigationTime = 0;

    /**
     * URL to int[3] {scrollX, scrollY, scale percent}, filled only when rememberScroll is set.
     */
    private HashMap viewStates;

    /**
     * Opens url from the record's cache, or the external link when one is set; any exception is
     * only logged and leaves historyDepth and lastLoadedUrl unchanged.
     */
    private void loadLocalPage(String url){
        try {
            String fileUrl;
            // Without an external link, the URL is mapped to the cached file of record rowId.
            if (externalLink == null) {
                fileUrl = NetworkUtil.getCacheFileUrl(container, rowId, url);
                File file = NetworkUtil.getCacheFile(container, rowId, url);
                // When the container takes over the file URL itself, the method returns before
                // counting a step or setting lastLoadedUrl.
                boolean handled = container.handleFileUrl(fileUrl, null);
                if (handled){
                    return;
                }
                // Files over 100000 bytes get a progress dialog, which onPageFinished dismisses.
                if (file != null && file.length() > 100000) {
                    container.showProgress("Loading big file...");
                }
                // In deferred mode, web pages are loaded by their own URL so interceptRequest
                // serves them from files; media URLs, and all URLs otherwise, load the file
                // directly.
                if (deferredLoad && !NetworkUtil.isMediaUrl(url)){
                    webView.loadUrl(url);
                } else {
                    Log.d("OffLine", "Load File: " + fileUrl);
                    loadFileUrl(webView, stripFileScheme(fileUrl));
                }
            } else {
                fileUrl = externalLink;
                if (!fileUrl.startsWith("file:")) {
                    fileUrl = "file://" + externalLink;
                }
                // An empty base makes toBaseFileUrl produce names relative to the loaded file.
                baseFilePath = "";
                loadFileUrl(webView, stripFileScheme(fileUrl));
            }
            historyDepth++;
            lastLoadedUrl = fileUrl;
        } catch (Exception e) {
            Log.e("OffLine", e.toString());
        }
    }

    /**
     * Unzips the archive at link into a folder and opens its "_h_.html", following the link and
     * options in "_h_.cfg" when present; url is only logged.
     */
    private void unzipArchive(String link, String url) {
        link = link.replace("file://","");
        final String archivePath = link;
        ProgressDialog progress = container.showProgress("Unzipping");
        // Start URL set to the temp-dir index path before the worker starts; the config may later
        // replace it with the archive's link.
        indexFilePath = FileUtils.getTmpDir(container) + "/_h_.html";
        Log.d("OffLine", "Unzip File: " + link);
        // The archive is unzipped on a worker thread and the page loaded back on the UI thread,
        // after this method returns. The lines after it therefore see the temp-dir index path, not
        // the link the config may assign to indexFilePath.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (progress != null && progress.isShowing()) {
                    progress.setProgress(5);
                }
                // Runs off the UI thread; the result is the folder the archive was unpacked into.
                final String dirName = FileUtils.unzipToFolder(container, new File(archivePath));
                // Everything touching the view is posted back to the UI thread.
                webView.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("OffLine", "Dir folder: " + dirName);
                    File indexFile = new File(dirName + "/_h_.html");
                    File cfgFile = new File(dirName + "/_h_.cfg");
                    container.dismissProgress();
                    // The config holds a record in LinkDatabase format with "link" and "options"
                    // entries.
                    if (cfgFile.exists()) {
                        Log.d("OffLine", "cfgFile exists");
                        TreeMap map = LinkDatabase.parseRecord(FileUtils.readFileText(cfgFile));
                        String link = (String) map.get("link");
                        options = new DownloadSettings2((String) map.get("options"));
                        deferredLoad = options.isAllowOthers();
                        // Archives that allow other content are browsed under their original link,
                        // with baseFilePath pointed at the unpacked folder so interception serves
                        // the files from there.
                        if (deferredLoad) {
                            try {
                                if (link != null) {
                                    if (!link.toLowerCase().startsWith("http") && !link.toLowerCase().startsWith("file:"))
                                        link = "http://" + link;
                                }
                                baseUrl = NetworkUtil.normalizeBaseUrl(new URL(link));
                            } catch (Exception e) {
                                Log.e("OffLine", "Error getting base url: " + link + " : " + e.toString());
                            }
                            Log.d("OffLine", "load deferred File: " + link);
                            indexFilePath = link;
                            baseFilePath = "file://" + dirName + "/";
                            webView.loadUrl(link);
                        } else {
                            Log.d("OffLine", "load File: " + indexFile.toString());
                            loadFileUrl(webView, indexFile.toString());
                        }
                    } else {
                        Log.d("OffLine", "Open first archive File: " + indexFile.toString() + "defer:" + deferredLoad + "url: " + url);
                        loadFileUrl(webView, indexFile.toString());
                    }
                }
                });
            }
        }).start();
        historyDepth++;
        externalLink = indexFilePath;
    }

    private void loadFileUrl(WebView wv, String url){
        try {
            wv.loadUrl("file://" + url, NetworkUtil.htmlHeaders(url));
        } catch (Exception e) {
            Log.e("OffLine", e.toString());
        }
    }

    /**
     * Asks what to do with pendingUrl, a page that is not on disk; the chosen row index sets
     * onlineMode and so decides how later missing pages are handled without asking again.
     */
    private void showOptionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(container);
        builder.setTitle(StringIds.optionsDialogTitle);


        // The row order must match the switch cases below: the index of the tapped row is the case
        // number.
        CharSequence [] arr = new CharSequence[]{container.getString(StringIds.noAction), container.getString(StringIds.downloadNextTime), container.getString(StringIds.downloadNow), container.getString(StringIds.downloadNowNewTab), container.getString(StringIds.goOnline)};
        // In OffLine mode 5 only the first three rows exist, so cases 3 and 4 cannot be chosen
        // there.
        if (OffLine.currentMode == 5){
            arr = new CharSequence[]{"No action", "Download next time", "Download now"};
        }


        builder.setItems(arr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                switch (item) {
                    case 0:
                        Toast.makeText(container, "No action", Toast.LENGTH_SHORT).show();
                        // Mode 2: later missing pages only produce a "not downloaded" toast in
                        // shouldOverrideUrlLoading.
                        onlineMode = 2;
                        dialog.cancel();
                        break;
                    case 1:
                        Toast.makeText(container, "Download next time", Toast.LENGTH_SHORT).show();
                        // Mode 3: later missing pages are queued without asking, and
                        // interceptRequest queues missing resources without checking
                        // options.shouldFollow.
                        onlineMode = 3;
                        addDeferredUrl(pendingUrl);

                        break;
                    case 2:
                        // Mode 4 while recording: interceptRequest downloads only URLs that pass
                        // options.matchesFilters; others get an empty response.
                        onlineMode = 4;
                        container.setTitle(" ONLINE - Download");
                        downloadUrl(pendingUrl, false);
                        break;
                    case 3:
                        onlineMode = 4;
                        container.setTitle(" ONLINE - Download");
                        downloadUrl(pendingUrl, true);
                        break;
                    case 4:
                        Toast.makeText(container, "Go online", Toast.LENGTH_SHORT).show();
                        // Mode 1: missing pages and resources load from the network, because both
                        // shouldOverrideUrlLoading and interceptRequest hand them back to the
                        // WebView.
                        onlineMode = 1;
                        container.setTitle(" ONLINE");
                        navigateTo(pendingUrl);
                        break;
                }

            }
        });

        Dialog dialog = builder.create();
        dialog.setOwnerActivity(container);
        dialog.show();

    }


    /**
     * Checks whether the file a web URL maps to exists; null gives false.
     */
    private boolean isCached(String url){
        if (url == null) return false;
        url = toBaseFileUrl(url);
        File file = new File(stripFileScheme(url));
        return file.exists();
    }


    /**
     * Maps a web URL to its file URL inside the record directory (baseFilePath). Queries are
     * ignored when comparing with indexFilePath, and the comparison ignores case. If resolving or
     * naming fails, the input URL comes back unchanged. A trailing slash is ignored too, so
     * "http://site.com/" is the start page "http://site.com".
     */
    private String toBaseFileUrl(String url){
        if (url == null) return url;
        String startUrl = NetworkUtil.stripTrailingSlash(NetworkUtil.stripQuery(indexFilePath));
        String trimmedUrl = NetworkUtil.stripTrailingSlash(NetworkUtil.stripQuery(url));
        // In OffLine mode 4, a URL ending in this literal host name is treated as the start page
        // whenever a start URL is known.
        if (OffLine.isMode(4)) {
            if (trimmedUrl.endsWith("customer-site.example")) {
                if (startUrl != null) {
                    trimmedUrl = startUrl;
                }
            }
        }
        if (trimmedUrl.equalsIgnoreCase(startUrl)) {
            url = baseFilePath+"_h_.html";
        } else {
            try {
                // Other URLs are resolved against baseUrl, so relative links work, and named by
                // PageRewriter.fileNameFor inside the record directory.
                url = baseFilePath + PageRewriter.fileNameFor(new URL(baseUrl, url));
            } catch (Exception e) {
                Log.e("OffLine", "error fromHttpToFile " + e.toString() + " uso: " + url);
            }
        }
        return url;
    }

    private String stripFileScheme(String fileUrl){
        // Strip off the "file://" prefix; the fragment is kept for google urls
        if (fileUrl == null) return null;
        fileUrl = fileUrl.substring(7);
        if (!fileUrl.contains("google")){
            fileUrl = StringUtils.substringBeforeLast(fileUrl,"#");
        }
        return fileUrl;
    }

    /**
     * Finds the local file behind a link: file URLs are checked on disk, web URLs are mapped only
     * in deferred mode. A mapped web URL is returned without checking that it exists, so callers
     * test exists(); any exception, such as a null url, gives null.
     */
    public File getCachedFile(String url) {
        try {
            if (url.startsWith("file:")){
                String fileUrl = stripFileScheme(url);
                File target = new File(fileUrl);
                if (target.exists()) {
                    return target;
                }
                // A '?' after the first character is treated as a query; the path before the last
                // '?' is tried as a second file name.
                if (fileUrl.indexOf("?") > 0){
                    fileUrl = StringUtils.substringBeforeLast(fileUrl, "?");
                    target = new File(fileUrl);
                    if (target.exists()) {
                        return target;
                    }
                }
                return null;
            } else {
                if (deferredLoad){
                    String fileUrl = toBaseFileUrl(url);
                    return  new File(stripFileScheme(fileUrl));
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            Log.e("OffLine",e.toString());
        }
        return null;
    }

    /**
     * Loads linkUrl in this tab; null only refreshes the ads. A step is counted only when the URL
     * differs from lastLoadedUrl, so reloading a page does not deepen historyDepth.
     */
    protected void navigateTo(String linkUrl) {
        if (linkUrl == null){
            container.updateAds();
            return;
        }
        if (!linkUrl.equals(lastLoadedUrl)){
            historyDepth++;
        }
        lastLoadedUrl = linkUrl;
        webView.loadUrl(linkUrl);
        container.updateAds();
    }

    boolean isContextMenuRegistered() {
        return this.contextMenuRegistered;
    }




    /**
     * Resets the per-tab state, reads the record from the extras and configures the WebView; it
     * must run before loadCurrent, navigation or addDeferredUrl.
     */
    public void initialize(Bundle extras) {
        archiveLoaded=false;
        hasOnlineLink=false;
        deferredLoad=false;
        recording=false;
        recordId=null;
        tabTitle ="";
        pendingUrl=null;
        // Must exist before any addDeferredUrl call, which adds to it without a null check.
        deferredUrls = new ArrayList();
        this.lastNavigationTime = System.currentTimeMillis();
        this.viewStates = new HashMap();
        historyDepth=0;
        // The default of 8 means no change; only other values are applied to the settings below.
        int minFontSize = FileUtils.getPrefInt(container, container.getString(StringIds.prefMinFontSize), 8);
        onlineMode = 0;
        // OffLine mode 4 starts in mode 2, where missing pages are not asked about.
        if (OffLine.currentMode == 4){
            onlineMode = 2;
        }

        if (extras != null) {
            rowId = extras.getLong("_id");
            linkUrl = extras.getString("link");
            try {
                if (linkUrl != null && !linkUrl.toLowerCase().startsWith("http") && !linkUrl.toLowerCase().startsWith("file:")) {
                    linkUrl = "http://" + linkUrl;
                }
                baseUrl = NetworkUtil.normalizeBaseUrl(new URL(linkUrl));


            } catch (Exception e) {
                Log.e("OffLine", "Error getting base url: "+linkUrl+" : " + e.toString());
            }
            externalLink = extras.getString("external_link");
            onlineLink = extras.getString("online_link");
            tabTitle = extras.getString("title");
            if (tabTitle == null) {
                tabTitle = "";
                // A missing title also stops onPageFinished from saving the last page for this
                // record.
                titleMissing = true;
            }

            // An online link wins over the mode chosen above and keeps the network open.
            if (onlineLink != null) {
                hasOnlineLink = true;
                onlineMode = 1;
            }
            options = new DownloadSettings2(extras.getString("options"));
            lastPage = extras.getString("lastpage");
            // Blank values and the record's own index page are dropped, so loadCurrent does not
            // reopen them as the last page.
            if (StringUtils.isBlank(lastPage)){
                lastPage = null;
            } else if (lastPage.contains("_h_.html")){
                lastPage = null;
            }
            // Must be set before updateBasePath and loadCurrent, which branch on it.
            deferredLoad = options.isAllowOthers();
            updateBasePath(rowId);
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowContentAccess(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        // Pages get file access, but file pages may not read other file URLs or other origins;
        // resources are handed to them through interceptRequest instead.
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(true);
        try {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } catch (Exception e ){
            Log.e("OffLine", "Failed to set layoutAlgorithm: " + e);
        }
        webSettings.setBuiltInZoomControls(true);
        if (FileUtils.getPrefBoolean(container,container.getString(StringIds.prefHideZoomControls), false)) {
            container.updateZoomControls(webView);
        }
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webSettings.setUseWideViewPort(true);
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        if (minFontSize != 8) {
            webSettings.setMinimumFontSize(minFontSize);
            webSettings.setMinimumLogicalFontSize(minFontSize);
        }
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        // Records that are neither online nor deferred cannot reach the network at all; their
        // pages and resources come only from files.
        if (onlineMode != 1 && !deferredLoad){
            webSettings.setBlockNetworkLoads(true);
        }
        if (options!=null){
            // JavaScript follows the record's settings and stays on when there are none.
            webSettings.setJavaScriptEnabled(options.isJavascript());
        } else {
            webSettings.setJavaScriptEnabled(true);
        }

        webSettings.setSupportMultipleWindows(true);
        if (options!=null) {
            if (options.getBrowserUserAgent() != null) {
                webSettings.setUserAgentString(options.getBrowserUserAgent());
            }
        }
        // The client must be installed before any page loads, or requests would bypass the local
        // files.
        webView.setWebViewClient(new OfflineWebViewClient());
        webView.setWebChromeClient(container.chromeClient);
        registerContextMenu();

    }

    /**
     * Starts saving the page in view as a new record: the link is added to the database and, on a
     * positive id, the page is reloaded with recording on so interceptCachedRequest stores each
     * resource. currentUrl must be set, which onPageStarted does; a failed insert shows an error
     * toast.
     */
    public void startRecording(DownloadSettings2 recordOptions, Long linkId, String title) {
        // Replace the bare Google start page with a search for the last query seen
        if (currentUrl.contains("www.google.com?complete=0") && searchQuery != null) {
            try {
                // URLEncoder.encode uses form encoding, so the query "a b" becomes "a+b" in the
                // search URL.
                currentUrl = "https://www.google.com/search?q=" + URLEncoder.encode(searchQuery, "UTF-8");
            } catch (Throwable e) {
                Log.e("OffLine", e.toString());
            }
        }
        try {
            long newId = container.database.addLink(currentUrl, recordOptions.serialize(), title, null);
            if (newId > 0) {
                recordId = newId;
                recording = true;
                container.optionsMenu.findItem(ViewIds.menuStopRecord).setVisible(true);
                container.optionsMenu.findItem(ViewIds.menuRecord).setVisible(false);
                Toast.makeText(container, StringIds.recordingStarted, Toast.LENGTH_SHORT).show();
                webView.clearCache(true);
                // The recorded start URL becomes the index page "_h_.html" of the new record
                // directory set by updateBasePath.
                indexFilePath = currentUrl;
                updateBasePath(recordId);
                loadUrl(currentUrl);
                requestFocus();
            }
        } catch (Exception e) {
            Toast.makeText(container, "Error init recording", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Answers every navigation and resource request of this view from local files, the network or
     * a download, according to the tab's fields.
     */
    private class OfflineWebViewClient extends WebViewClient {

        /**
         * Empty body: neither dontResend nor resend is sent.
         */
        @Override
        public void onFormResubmission(WebView wv, Message dontResend, Message resend)
        {
        }

        /**
         * Both overloads go through interceptRequest; the older one has no method and is treated
         * as GET.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            String method = request.getMethod();
            return interceptRequest(view, url, method, null);
        }
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return interceptRequest(view, url, "GET", null);
        }
        /**
         * Blocks a request: unlike null, which lets the WebView fetch the URL itself, this answers
         * with an empty text body.
         */
        WebResourceResponse emptyResponse() {
            return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
        }

        /**
         * Every served file gets status 200 and the CORS headers from NetworkUtil.
         */
        private WebResourceResponse buildResponse(String mimeType, String encoding, InputStream data) {
            return new WebResourceResponse(mimeType, encoding, 200, "OK", NetworkUtil.getCorsHeaders(), data);
        }
        /**
         * Keeps the "q" parameter of a search URL so startRecording can rebuild the search page; a
         * parse error is only logged.
         */
        private void recordSearchQuery(String url) {
            try{
                android.net.Uri uri = Uri.parse(url);
                searchQuery = uri.getQueryParameter("q");
            }catch(Exception e)
            {
                Log.e("OffLine", e.toString());
            }
        }
        // Serves requests from the local copy; null lets the WebView load from the network
        public WebResourceResponse interceptRequest(WebView view, String url, String method, Map requestHeaders) {
            // After releaseView no file is opened and no download started.
            if (destroyed) return emptyResponse();

            // Requests that neither match NetworkUtil.isNotAdUrl nor belong to an online tab get the
            // empty response at the end.
            if (NetworkUtil.isNotAdUrl(url) || hasOnlineLink){

                try {

                    // Recording takes priority over every other branch, except data: URLs, which
                    // go to the final empty response.
                    if (recording && recordId !=null && !url.startsWith("data:")) {
                        // In mode 4 only URLs that pass the record's filters are saved; the rest
                        // fall through to the empty response.
                        if (onlineMode != 4 || options.matchesFilters(url)) {
                            return interceptCachedRequest(view, url, method);
                        }
                    } else {
                        // Direct file URLs are streamed with the guessed mime type, or left to the
                        // WebView when the file is absent.
                        if (url.startsWith("file:")) {
                            File f = new File(stripFileScheme(url));
                            if (f.exists()) {
                                String[] mimeAndEnc = resolveMimeAndEncoding(url, f);

                                return buildResponse(mimeAndEnc[0], mimeAndEnc[1], view.getContext().getContentResolver().openInputStream(Uri.parse(url)));
                            }
                            return null;
                        } else if (hasOnlineLink) {
                            if (url.contains("google") && url.contains("&q=")) {
                                recordSearchQuery(url);
                            }
                            return null;
                        } else if (url.startsWith("data:")){
                            return null;
                        }
                        String fileUrl = toBaseFileUrl(url);
                        // Null only comes back for a null url; toBaseFileUrl returns the input
                        // unchanged when mapping fails.
                        if (fileUrl == null) return emptyResponse();
                        File target = new File(stripFileScheme(fileUrl));
                        if (!target.exists() && url.contains("?format=")){
                            String plainUrl = url.substring(0,url.indexOf("?"));
                            String plainFileUrl = toBaseFileUrl(plainUrl);
                            File plainTarget = new File(stripFileScheme(plainFileUrl));
                            if (plainTarget.exists()) {
                                url = plainUrl;
                                fileUrl = plainFileUrl;
                                target = plainTarget;
                            }
                        }

                        if (target.exists()) {
                            android.net.Uri fileUri = Uri.parse(fileUrl);
                            // "?snip=yes" requests get the file text as a snippet and count as a
                            // navigation step.
                            if (url.contains("?snip=yes")){
                                historyDepth++;
                                return snippetResponse(fileUrl);
                            }
                            String[] mimeAndEnc = resolveMimeAndEncoding(fileUrl, target);
                            String encoding = mimeAndEnc[1];
                            String mimetype = mimeAndEnc[0];
                            // In OffLine mode 4, text files without a known encoding are served as
                            // UTF-8.
                            if (OffLine.currentMode == 4 && mimetype != null && mimetype.startsWith("text") && encoding == null){
                                encoding = "UTF-8";
                            }
                            return buildResponse(mimetype, encoding, view.getContext().getContentResolver().openInputStream(fileUri));
                        } else {
                            // Missing files in mode 1 are fetched by the WebView from the network.
                            if (onlineMode == 1) {
                                return null;
                            }
                            // In deferred mode a missing file is queued for later download when
                            // mode 3 is on or the record's options follow the URL, except in
                            // OffLine mode 4; the request itself gets the empty response. A URL
                            // that new URL rejects ends in the catch and also gets it.
                            if (deferredLoad) {
                                URL u = new URL(url);

                                if (onlineMode == 3 || options.shouldFollow(u)){

                                    if (OffLine.currentMode != 4) {
                                        addDeferredUrl(url);
                                    }

                                }
                            }

                        }
                    }
                } catch (Exception e) {
                    Log.e("OffLine", "error shouldInterceptRequest " + e.toString());
                }
            }
            return emptyResponse();

        }

        // While recording: serves the saved file, or downloads it in the background when missing
        private WebResourceResponse interceptCachedRequest(WebView view, final String url, final String method) {
            // POST requests always go to the network and are never saved.
            boolean isPost = "POST".equals(method);
            if (isPost) return null;
            String fileUrl = toBaseFileUrl(url);
            try {
                // Links NetworkUtil.isFetchableLink rejects go to the network unsaved.
                if (!NetworkUtil.isFetchableLink(url)) return null;

                final File target = new File(stripFileScheme(fileUrl));
                // A missing file is downloaded on a new thread with the page's cookies, while null
                // lets the WebView load this request from the network at the same time; the saved
                // copy serves later requests.
                if (!target.exists()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String cookies = CookieManager.getInstance().getCookie(url);
                                DownloadRequest req = new DownloadRequest(new URL(url), target, options, recordId.intValue(), null, 1, cookies, indexFilePath, lastLoadedUrl);
                                req.method = method;
                                NetworkUtil.downloadToFile(req, container);
                            } catch (Exception ex) {
                                Log.e("OffLine", ex.toString());
                            }
                        }
                    }).start();
                    return null;
                }
                android.net.Uri fileUri = Uri.parse(fileUrl);
                String mimetype = NetworkUtil.getMimeType(fileUrl);
                // Files without a known extension mime type are taken as HTML when the URL, query
                // removed, ends in ".com", or ends in ".html" or ".htm".
                if (mimetype == null && (NetworkUtil.stripQuery(url).endsWith(".com") || url.endsWith(".html") || url.endsWith(".htm"))){
                    mimetype = "text/html";
                }
                String encoding = null;
                // Otherwise the type and encoding stored for this file name under rowId are used,
                // with column 1 the mime type and column 0 the encoding.
                if (mimetype == null && container.database != null) {
                    Cursor res = container.database.queryUrl(rowId, target.getName());
                    if (res != null) {
                        mimetype = res.getString(1);
                        encoding = res.getString(0);
                        res.close();
                    }
                }
                return buildResponse(mimetype, encoding, view.getContext().getContentResolver().openInputStream(fileUri));
            } catch (Exception e) {
                Log.e("OffLine", "error shouldInterceptRequest " + e.toString());
            }
            return emptyResponse();
        }


        /**
         * Returns the whole text of the file as one in-memory body with mime type "text".
         */
        WebResourceResponse snippetResponse(String url) {
            String result = FileUtils.readFileText(new File(stripFileScheme(url)));
            return buildResponse("text", "utf-8", new ByteArrayInputStream(result.getBytes()));
        }

        /**
         * Returning true means the click is handled here and the WebView does not load the URL;
         * false lets the WebView load it, with interceptRequest supplying the content.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("OffLine", "shouldOverrideUrlLoading:" + url);
            // Mail and phone links go to whatever app handles ACTION_VIEW; without one the click
            // is only logged.
            if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    container.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("OffLine", "No app for " + url);
                }
                return true;
            }
            if (url.startsWith("intent://")) {
                return true;
            }
            // Online tabs follow every link; fetchable ones are remembered as the last loaded URL.
            if (hasOnlineLink) {
                if (NetworkUtil.isFetchableLink(url)) {
                    lastLoadedUrl = url;
                }
                return false;
            }

            try {
                baseUrl = NetworkUtil.normalizeBaseUrl(new URL(baseUrl, url));
            } catch (Exception e) {
                Log.e("OffLine", "error getting baseUrl: " + e.toString());
            }

            if (loadingPage) {
                Log.d("OffLine", "   lo salto...");
                return false;
            }

            try {
                // Scroll and scale of the page being left are kept so returning to it can restore
                // them.
                if (lastLoadedUrl != null) {
                    saveViewState(lastLoadedUrl);
                }
                // File links are opened directly, retrying with the query removed; if neither file
                // exists the click is blocked with a toast.
                if (url.startsWith("file:")) {
                    String path = stripFileScheme(url);
                    File f = new File(path);
                    if (f.exists()) {
                        loadPageInto(view, url, path);
                    } else {
                        path = StringUtils.substringBeforeLast(path, "?");
                        f = new File(path);
                        if (f.exists()) {
                            loadPageInto(view, url, path);
                        } else {
                            Toast.makeText(container, StringIds.linkNotAvailable, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    }
                } else {
                    // Deferred mode: a saved page loads by its web URL and interception serves the
                    // file, unless the container takes the file itself.
                    if (deferredLoad) {
                        String fileUrl = toBaseFileUrl(url);
                        String encoding = null;
                        String mimetype = null;
                        File target = new File(stripFileScheme(fileUrl));
                        if (target.exists()){
                            // find mimeType and encoding
                             String[] mimeAndEnc = resolveMimeAndEncoding(fileUrl, target);
                             mimetype = mimeAndEnc[0];
                             encoding = mimeAndEnc[1];
                            if (container.handleFileUrl(fileUrl, mimetype)) {
                                return true;
                            }
                            if (!url.equals(lastLoadedUrl)){
                                historyDepth++;
                            }
                            lastLoadedUrl = url;
                            return false;
                        } else {
                            Log.d("OffLine", " file non trovato: " + target);
                            // A missing page asks the user; after the dialog the click is blocked,
                            // and the chosen action loads the page if needed.
                            if (onlineMode == 0){
                                pendingUrl = url;
                                showOptionsDialog();
                            } else if (onlineMode == 1){
                                if (!url.equals(lastLoadedUrl)){
                                    historyDepth++;
                                }
                                lastLoadedUrl = url;
                                return false;
                            } else if (onlineMode == 3) {
                                addDeferredUrl(url);
                                Toast.makeText(container, StringIds.addedToDeferred, Toast.LENGTH_SHORT).show();
                            } else if (onlineMode == 4){
                                // handled in request
                                if (!url.equals(lastLoadedUrl)){
                                     historyDepth++;
                                }
                                lastLoadedUrl = url;
                                return false;
                            } else if (OffLine.currentMode == 4){
                                Toast.makeText(container, container.getString(StringIds.notDownloaded, url), Toast.LENGTH_SHORT).show();
                                return true;
                            }
                            else {
                                Toast.makeText(container, container.getString(StringIds.notDownloaded,""), Toast.LENGTH_SHORT).show();
                                return true;
                            }
                        }
                    } else {
                        Toast.makeText(container, StringIds.linkNotAvailable, Toast.LENGTH_SHORT).show();
                    }
                }

                return true;
            } catch (Exception e) {
                Log.e("OffLine", e.toString());
                return true;
            }
        }

        /**
         * Loads a file page at path and counts a step, unless the container handles url itself.
         */
        private void loadPageInto(WebView view, String url, String path) {
            Log.d("OffLine", "caricaPagina: " + url);
            boolean handled =  container.handleFileUrl(url, null);
            if (handled) {
                return;
            }
            loadFileUrl(view, path);
            // A load within 500 ms of a back step is not counted, so going back does not push
            // historyDepth up again.
            if (!url.equals(lastLoadedUrl) && System.currentTimeMillis() - lastNavigationTime > 500) {
                historyDepth++;
            }
            lastLoadedUrl = url;
        }


        @Override
        public void onPageStarted (WebView view, String url, Bitmap favicon){
            super.onPageStarted(view, url, favicon);
            currentUrl = url;
            if (hasOnlineLink) return;
            loadingPage = true;
            restoreScale(url);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                super.onPageFinished(view, url);
                updateNavigationButtons();
                container.dismissProgress();
                if (hasOnlineLink) return;
                restoreScrollPosition(url);
                loadingPage=false;

                // At depth 1 the WebView history is cleared, so canGoBack is false on the first
                // page and handleBack relies on historyDepth alone.
                if (historyDepth == 1 && !hasOnlineLink){
                    view.clearHistory();
                }
                // The last page is saved for reopening, but not while recording or when the tab
                // had no title.
                if (!hasOnlineLink && !recording && !titleMissing && container.database != null){
                    container.database.updateLastPage(rowId, lastLoadedUrl);
                    if (firstLoad){
                        if (lastLoadedUrl.endsWith("_h_.html")) {
                            firstLoad = false;
                        }
                    }
                }
                // Desktop user agents get a 1024-pixel-wide viewport scaled to fit, e.g. a
                // clientWidth of 412 gives an initial scale of about 0.402.
                if (options != null && options.getUserAgent() != null && options.getUserAgent().contains("Desktop")) {
                    view.evaluateJavascript("document.querySelector('meta[name=\"viewport\"]').setAttribute('content', 'width=1024px, initial-scale=' + (document.documentElement.clientWidth / 1024));", null);
                }

            } catch (Exception e) {
                Log.e("OffLine", e.toString());
            }
        }

    }

    // Helper method to identify the encoding/mimetype for a particular request
    public String[] resolveMimeAndEncoding(String fileUrl, File target) {
        // The mime type returned is never null or empty; the encoding may be null. Any exception,
        // for example from a null database, leaves the guesses made so far.
        String encoding = null;
        String mimetype = "text/html";
        try {
            // First guess from the file name's extension.
            mimetype = NetworkUtil.getMimeType(fileUrl);
            if (mimetype == null && (NetworkUtil.stripQuery(fileUrl).endsWith(".com") || fileUrl.endsWith(".html") || fileUrl.endsWith(".htm"))){
                mimetype = "text/html";
            }
            // HTML and unknown types may be replaced by the mime type and encoding stored for this
            // file name under rowId, for example to get a page's charset.
            if (mimetype == null || mimetype.equalsIgnoreCase("text/html")) {
                Cursor res = container.database.queryUrl(rowId, target.getName());
                if (res != null) {
                    mimetype = res.getString(1);
                    encoding = res.getString(0);
                    res.close();
                }
            }
        } catch (Exception e) {
        };

        // A missing or empty stored type falls back to HTML, so callers can rely on a mime type.
        if (mimetype == null || mimetype.length() == 0) {
            mimetype = "text/html";
        }

        return new String[]{mimetype, encoding};
    }


    /**
     * Opens url in a new tab for the same record and settings, or in this tab as a counted step.
     */
    public void openLink(String url,boolean newTab) {
        if (newTab) {
            container.newTab(rowId, linkUrl, url, options, hasOnlineLink).loadCurrent();
        } else {
            historyDepth++;
            lastLoadedUrl=url;
            webView.loadUrl(url);
        }
    }

    private boolean titleMissing = false;

    /**
     * Handles the back key and returns true when it consumed it. A custom view is closed first;
     * otherwise historyDepth drops by one on every call, even when nothing is done.
     */
    public boolean handleBack() {
        if (container.customView != null) {
            container.hideCustomViewNow();
            return true;
        } else {
            historyDepth--;
            Log.d("OffLine", "-back: can go:" + webView.canGoBack() + " deep: " + historyDepth);
            // Online tabs use only the WebView history.
            if (hasOnlineLink) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                } else {
                    updateNavigationButtons();
                }
            } else {
                // Offline tabs go back only while history exists, or from a restored last page at
                // depth 1, the count is not negative, and the index page is not showing.
                if ((webView.canGoBack() || (restoredFromHistory && historyDepth == 1))
                        && historyDepth >= 0 && !lastLoadedUrl.contains("_h_.html")) {
                    lastNavigationTime = System.currentTimeMillis();
                    // Example: reopening the last page makes loadCurrent count two steps; back
                    // drops to 1, this branch drops to 0 and reloads the start page, and
                    // loadLocalPage counts it back to 1.
                    if (historyDepth == 1 && indexFilePath != null) {
                        historyDepth--;
                        loadLocalPage(indexFilePath);
                    }
                    else {
                        webView.goBack();
                    }
                    return true;
                }
                else {
                    updateNavigationButtons();
                }
            }
        }
        return false;
    }

    /**
     * Moves forward in the WebView history and counts a step; false when there is nothing forward.
     */
    public boolean handleForward() {
        if (webView.canGoForward()) {
            historyDepth++;
            webView.goForward();
            updateNavigationButtons();
            return true;
        }
        return false;
    }

    /**
     * Takes the file to open from an ACTION_VIEW intent; only externalLink is set, and loadCurrent
     * uses it later.
     */
    public void handleIntent(Intent intent) {
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            String data = intent.getDataString();
            if (data != null && data.startsWith("content://")) {
                int idx = data.indexOf('/', 10);
                if (idx > 0) {
                    data = data.substring(idx);
                }
            }
            Log.d("OffLine", "Link: "+data);
            externalLink = data;
        }
    }

    /**
     * Does nothing when no menu is registered, so repeated calls are harmless.
     */
    void unregisterContextMenu() {
        if (!isContextMenuRegistered()) {
            return;
        }
        this.contextMenuRegistered = false;
        container.unregisterForContextMenu(webView);
    }

    /**
     * Registers only once. Each registration also resets onlineMode to 0 for tabs without an
     * online link and refreshes the back and forward items.
     */
    public void registerContextMenu() {
        if (isContextMenuRegistered()) {
            return;
        }
        container.registerForContextMenu(webView);
        if (!hasOnlineLink) {
            onlineMode = 0;
        }
        this.contextMenuRegistered = true;
        updateNavigationButtons();
        webView.getSettings().setSupportMultipleWindows(true);
    }

    /**
     * Title shown when tabTitle is blank.
     */
    public String fallbackTitle;

    /**
     * Scrolls back to the position saved for url after 250 ms and drops the entry, so each saved
     * state is used once. Nothing happens when the container does not remember scroll; any
     * Throwable, such as from the int[] cast, is ignored.
     */
    public void restoreScrollPosition(final String url) {
        if (!this.container.rememberScroll) return;
        try {
            final int [] state = (int[])viewStates.get(url);
            if (state != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.scrollTo(state[0], state[1]);
                        viewStates.remove(url);
                    }
                },250);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Applies the saved scale percent before the page lays out; the entry stays for
     * restoreScrollPosition, which removes it after the page finishes.
     */
    public void restoreScale(final String url) {
        if (!container.rememberScroll) return;
        try {
            final int [] state = (int[])viewStates.get(url);
            if (state != null) {
                webView.setInitialScale(state[2]);
            }
        } catch (Throwable t) {
        }
    }


    /**
     * Restores only the WebView's own saved history and state.
     */
    public void restoreViewState(Bundle savedInstanceState) {
        if (this.webView != null) {
            webView.restoreState(savedInstanceState);
        }
    }

    /**
     * Replaces the queue with the lines of deferred.txt when that file exists; a missing file
     * keeps the current list. Synchronized with addDeferredUrl and saveDeferredList.
     */
    public synchronized void loadDeferredList() {
        if (deferredLoad) {
            try{
                File f = new File(NetworkUtil.getItemDir(container, rowId), "deferred.txt");
                if (f.exists())
                    deferredUrls = FileUtils.readLines(f);
            } catch (Exception e) {
                Log.e("OffLine", e.toString(), e);
            }
        }
    }

    /**
     * Stores the scroll position and the scale as a percent for url, e.g. scale 1.5 is kept as
     * 150.
     */
    public void saveViewState(String url) {
        if (!container.rememberScroll) return;
        int [] state = new int[3];
        int savedScale = Math.round(webView.getScale() * 100);
        int x = webView.getScrollX();
        int y = webView.getScrollY();
        state[0] = x;
        state[1] = y;
        state[2] = savedScale;
        viewStates.put(url, state);
    }

    /**
     * Writes scale percent and scroll offsets under fixed keys and then the WebView's own state
     * into outState.
     */
    public void saveInstanceState(Bundle outState) {
        if (this.webView != null) {
            int savedScale = Math.round(webView.getScale() * 100);
            int x = webView.getScrollX();
            int y = webView.getScrollY();
            outState.putInt("OFFLINE_SCALE", savedScale);
            outState.putInt("OFFLINE_X", x);
            outState.putInt("OFFLINE_Y", y);
            webView.saveState(outState);
        }
    }


    /**
     * Shows back and forward items matching the WebView history; nothing happens before the
     * options menu exists, and the update runs on the UI thread.
     */
    public void updateNavigationButtons() {
        if (webView != null && container.optionsMenu != null) {
            container.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean canGoBack = webView.canGoBack();
                    boolean canGoForward = webView.canGoForward();
                    container.optionsMenu.findItem(ViewIds.menuBack).setVisible(canGoBack);
                    container.optionsMenu.findItem(ViewIds.menuForward).setVisible(canGoForward);
                }
            });
        }
    }

    public long getRowId() {
        return rowId;
    }
    /**
     * Last page saved for this record, from the extras; loadCurrent tries it before the start
     * page.
     */
    private String lastPage=null;

    public String getTabTitle() {
        if (!StringUtils.isBlank(tabTitle)) {
            return tabTitle;
        }
        return fallbackTitle;
    }

    /**
     * Builds a menu only for links and images: saved or online targets can be opened here or in a
     * new tab, and in deferred mode refreshed; unsaved targets in deferred mode can be downloaded
     * or queued.
     */
    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);

        final WebView.HitTestResult result = webView.getHitTestResult();
        // The target URL is read once here, so the handler acts on the item that was long-pressed.
        final String extra = result.getExtra();
        MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()) {

                    case 1: downloadUrl(extra, false);
                        break;
                    case 2: addDeferredUrl(extra);
                        break;
                    case 3: downloadUrl(extra, true);
                        break;

                    case 4: openLink(extra, false);
                        break;
                    case 5: openLink(extra, true);
                        break;

                    default:
                }
                return true;
            }
        };
        int type = result.getType();
        if (type != WebView.HitTestResult.IMAGE_TYPE
                && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
                && type != WebView.HitTestResult.ANCHOR_TYPE
                && type != WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            return;
        }
        menu.setHeaderTitle(StringUtils.truncate(result.getExtra(),30));

        // In deferred mode a web link maps to its expected file, which counts as saved only if it
        // exists.
        File f = getCachedFile(result.getExtra());
        if (((f !=null && f.exists()) || hasOnlineLink)){
            menu.add(0, 4, 0, "Open Link").setOnMenuItemClickListener(handler);
            menu.add(0, 5, 0, "Open in new tab").setOnMenuItemClickListener(handler);

            if (deferredLoad) {
                menu.add(0, 1, 0, "Refresh now").setOnMenuItemClickListener(handler);
                menu.add(0, 2, 0, "Refresh next time").setOnMenuItemClickListener(handler);
            }
            return;
        }

        if (deferredLoad) {
            menu.add(0, 1, 0, "Download now").setOnMenuItemClickListener(handler);
            menu.add(0, 2, 0, "Download next time").setOnMenuItemClickListener(handler);
            menu.add(0, 3, 0, "Dwnl & open new tab").setOnMenuItemClickListener(handler);
        }
    }

    /**
     * Queues url for the next download run in normalized form, so duplicates are compared after
     * ContentTypes.normalizeUrl. deferredUrls must exist, which initialize ensures.
     */
    public synchronized void addDeferredUrl(String url) {
        url = ContentTypes.normalizeUrl(url);
        if (!StringUtils.isBlank(url) && !deferredUrls.contains(url)) {
            // Blank and duplicate URLs are skipped, and only URLs accepted by NetworkUtil.isNotAdUrl
            // are queued.
            if (NetworkUtil.isNotAdUrl(url)) {
                deferredUrls.add(url);
            }
        }
    }


    /**
     * Last search query seen in a URL containing "google"; startRecording uses it.
     */
    private String searchQuery = null;

    /**
     * Points baseFilePath at the directory of record rowId: the cache URL of its index page with
     * "_h_.html" removed, keeping the trailing slash. Errors are only logged and keep the old
     * value.
     */
    protected void updateBasePath(long rowId){
        try {

            baseFilePath = NetworkUtil.getCacheFileUrl(container, rowId, null);
            baseFilePath = baseFilePath.replace("_h_.html","");
        } catch (Exception e) {
            Log.e("OffLine", "Error: " + e.toString());
        }
    }

    /**
     * Opens the first page of the tab. The saved last page comes first when it is on disk, or, in
     * deferred mode, when it maps to a saved file or recording is on; otherwise a zip archive, an
     * online link or the cached start page is loaded.
     */
    public void loadCurrent(){
        // The record's start URL becomes the page that maps to "_h_.html".
        indexFilePath = linkUrl;
        if (!deferredLoad && FileUtils.fileExists(stripFileScheme(lastPage))){
            // Two steps are counted for a restored page so one back step reaches depth 1, where
            // handleBack reloads the start page.
            historyDepth++;
            loadFileUrl(webView,stripFileScheme(lastPage));
            historyDepth++;
            lastLoadedUrl = lastPage;
            restoredFromHistory = true;
        } else if (deferredLoad && (isCached(lastPage) || recording)){
            historyDepth++;
            webView.loadUrl(lastPage);
            historyDepth++;
            lastLoadedUrl = lastPage;
            restoredFromHistory = true;
        } else {
            if (externalLink != null && externalLink.endsWith(".zip")) {
                archiveLoaded=true;
                unzipArchive(externalLink, linkUrl);
            } else if (onlineLink != null){
                loadOnlineUrl(onlineLink);
            } else {
                loadLocalPage(linkUrl);
            }
            restoredFromHistory = false;
        }
    }

    /**
     * Loads a live URL and marks it as both the start page and the last loaded page; errors are
     * only logged.
     */
    protected void loadOnlineUrl(String url){
        try {
            currentUrl=url;
            indexFilePath = url;
            Log.d("OffLine", "Load online: " + url);
            webView.loadUrl(url);
            historyDepth++;
            lastLoadedUrl = url;
        } catch (Exception e) {
            Log.e("OffLine", e.toString());
        }
    }


    /**
     * Writes the queue to deferred.txt in the record directory when deferred mode is on, and also
     * clears loadingPage. Synchronized with the other queue methods.
     */
    public synchronized void saveDeferredList() {
        loadingPage = false;
        if (deferredLoad) {
            try {
                FileUtils.writeLines(new File(NetworkUtil.getItemDir(container, rowId), "deferred.txt"), deferredUrls);
            } catch (Exception e) {
                Log.e("OffLine", e.toString(), e);
            }
        }
    }

    /**
     * Marks the view destroyed first, so requests raised while stopping get empty responses, then
     * clears the page.
     */
    public void releaseView(){
        Log.d("OffLine","viewLinkFragment.Distruggi");
        destroyed = true;
        webView.stopLoading();
        clearPage();
    }

    /**
     * Depending on the OffLine flags, either loads a blank page or drops pending callbacks on the
     * view's handler, which is null when the view is not attached.
     */
    public void clearPage() {
        if (!OffLine.hideRenameItem || OffLine.premiumFlag) {
            Log.d("OffLine","ClearView");
            loadUrl("about:blank");
        } else {
            Handler handler = getHandler();
            if (handler != null){
                Log.d("OffLine","Remove handlers");
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Downloads url into this record by turning recording on with rowId as the target id, so
     * interceptCachedRequest saves the missing files. With newTab the download runs in a new
     * non-online tab that loads through loadCurrent; otherwise this tab navigates to it.
     */
    public void downloadUrl(String url, boolean newTab) {
        Toast.makeText(container, "Downloading Now...", Toast.LENGTH_SHORT).show();
        if (newTab) {
            OfflineWebView wv = container.newTab(rowId, linkUrl, url, options, false);
            wv.recording = true;
            wv.recordId = rowId;
            wv.loadCurrent();
        } else {
            recording = true;
            recordId = rowId;
            navigateTo(url);
        }
    }

}
