/*
 * Hosts a set of in-app web view tabs for browsing saved or online pages, and wires the options
 * menu, volume-key scrolling, in-page search, external viewers for downloaded files, and a chrome
 * client that handles titles, full-screen custom views and popup windows. Only one tab is attached
 * to the webViewContainer layout at a time, and many handlers read that shared currentTab;
 * switchTab changes the field and the attached view together. The intent action captured in
 * onCreate selects plain, search or credentials mode, which changes the menu and what closing or
 * the download item returns to the caller. The database is opened in onCreate and onResume and
 * closed in onPause, onStop and onDestroy, so it is open only between resume and pause.
 */
package it.bridelin.offline.common;

import app.download.AnimIds;
import app.download.ColorIds;
import app.download.DimenIds;
import app.download.DownloadSettings2;
import app.download.DrawableIds;
import app.download.OfflineClasses;
import app.download.ProUpgradeHelper;
import app.download.StringIds;
import app.download.ViewIds;

import offline.cache.LinkDatabase;

import offline.net.ActivityUtils;
import offline.net.ChoiceDialog;
import offline.net.FileUtils;
import offline.net.NetworkUtil;
import offline.net.ResultListener;
import offline.net.StringUtils;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import it.bridelin.offline.common.list.OffLine;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements ResultListener so that prompt results (the recording-name prompt started from the
 * record menu item) come back through onResult.
 */
public class ViewLinkContainer extends Activity implements ResultListener {

    public static final android.widget.FrameLayout.LayoutParams FILL_LAYOUT =
            new android.widget.FrameLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT);

    private static final android.widget.FrameLayout.LayoutParams BOTTOM_LAYOUT =
            new android.widget.FrameLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM);
    /**
     * Used when the full-screen custom view from the chrome client is added to
     * customViewContainer, so it fills the container and is centred.
     */
    static final FrameLayout.LayoutParams CENTER_LAYOUT =
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER);


    /**
     * Created in initViews before the first tab exists; stays null if its construction fails
     * there.
     */
    public ViewChromeClient chromeClient;
    /** Active tab. */
    private OfflineWebView currentTab;
    /**
     * Holds OfflineWebView instances in opening order; closing a tab switches to the last element,
     * so the most recently opened remaining tab becomes current.
     */
    private ArrayList tabs;
    /**
     * Opened in onCreate and onResume, closed and set to null in onPause, so it must not be used
     * while the activity is paused.
     */
    public LinkDatabase database;
    protected ProUpgradeHelper adManager;

    /**
     * At most one dialog at a time: showProgress reuses it and dismissProgress clears it.
     */
    protected ProgressDialog progressDialog = null;
    /**
     * Orientation preference values: 0 leaves rotation to the system, 1 forces portrait, and
     * onCreate treats any other value as landscape.
     */
    private static final int ORIENTATION_AUTO = 0;
    private static final int ORIENTATION_PORTRAIT = 1;
    /**
     * Pixels scrolled per volume-key press when scrollMode is "L".
     */
    private static final int SCROLL_LINE_PX    = 20;

    private int orientationMode = 0;
    // Volume-key scrolling: "N" off, "S" by page, "L" by line.
    private String scrollMode = "N";
    /**
     * Loaded from the remember-scroll preference in onCreate.
     */
    public  boolean rememberScroll = false;
    /**
     * From the full-screen preference; when true the action bar is hidden on create and on each
     * resume, and all menu items are moved to the overflow.
     */
    boolean fullScreen = false;
    /**
     * Intent action captured in onCreate; compared against the view, search and credentials action
     * strings in closing, menu creation and the download item.
     */
    String action = "";

    /**
     * Callback of the custom view currently shown; onHideCustomView notifies it before removing
     * the view.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Non-null exactly while a custom view is shown; onShowCustomView uses this to refuse a second
     * one and onHideCustomView to skip when nothing is shown.
     */
    public View customView;
    public FrameLayout customViewContainer;
    /**
     * Null until onCreateOptionsMenu runs; kept so later code can toggle item visibility.
     */
    public Menu optionsMenu;
    /**
     * Text of the last search run on the current tab; findInPage compares against it to choose
     * between stepping through matches and starting a new search.
     */
    private String lastSearchText = null;
    private EditText searchField = null;

    // Popup-window choice: -1 = ask the user, 0 = let the page handle it, 1 = open in a new tab.
    private int pendingWindowAction = -1;

    // ==================== Lifecycle ====================

    @Override
    public void onCreate(Bundle data)  {
        // Reset on every creation, so the popup question is asked again for a new activity
        // instance.
        pendingWindowAction = -1;
        Log.d("OffLine", "ViewLinkContainer.onCreate");


        // Opens the database only if no instance is held yet, the same guard onResume uses.
        if (database == null) {
            database = new LinkDatabase(this);
            database.open();
        }
        if (tabs == null) {
            tabs = new ArrayList();
        }
        orientationMode = FileUtils.getPrefInt(this,getString(StringIds.prefOrientation),0);
        // Any failure reading the preference falls back to "N", leaving the volume keys to change
        // volume.
        try {
            scrollMode = FileUtils.getPrefString(this,getString(StringIds.prefScrollKeys),"N");
        } catch(Exception ex) {
            scrollMode = "N";
        }

        rememberScroll = FileUtils.getPrefBoolean(this, getString(StringIds.prefRememberScroll), false);
        // Example: mode 1 locks portrait, mode 2 (or any value other than 0 and 1) locks
        // landscape, mode 0 requests nothing.
        if (orientationMode != ORIENTATION_AUTO) {
            if (orientationMode == ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        fullScreen = FileUtils.getPrefBoolean(this,getString(StringIds.prefFullscreen),false);
        ActionBar actionBar = null;
        // If getActionBar returns null, the first setter throws, the error is logged and actionBar
        // stays null, which triggers the no-title fallback below.
        try {
            actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setIcon(null);
        } catch (Throwable tr) {
            Log.e("OffLine", "Error in action bar:" + tr.toString());
        }
        if (actionBar == null) {
            try {
                // requestWindowFeature has to happen before setContentView, which is why it sits
                // ahead of the layout inflation.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Throwable tr1) {
                Log.e("error in action bar", tr1.toString());
            }
        }

        // Applied before the layout is set; on each resume it is applied again when fullScreen is
        // true.
        setFullScreen(fullScreen);
        setContentView(DimenIds.viewLink);
        // The extra panel starts hidden and is shown only in the free-version branch at the end of
        // onCreate.
        findViewById(ViewIds.extraPanel).setVisibility(View.GONE);

        Bundle extras = null;

        // Only the three listed actions hand their extras to the first tab; for any other action
        // the tab is initialized with null extras.
        if ("OFFLINE_ACTION_VIEW".equals((action = getIntent().getAction()))
              || "OFFLINE_ACTION_VIEW_SEARCH".equals((action = getIntent().getAction())) ||
             "OFFLINE_ACTION_VIEW_CREDENTIALS".equals((action = getIntent().getAction())) ) {
            extras = getIntent().getExtras();
        }

        // Looks up the custom view container and builds chromeClient before the first tab is
        // constructed.
        initViews();
        currentTab = new OfflineWebView(this);
        currentTab.initialize(extras);
        // Clears the WebView resource cache, disk files included, before the first page is loaded.
        currentTab.clearCache(true);
        tabs.add(currentTab);

        LinearLayout tabcontent = (LinearLayout) findViewById(ViewIds.webViewContainer);
        // The tab fills the container; switchTab later replaces this child when another tab
        // becomes current.
        tabcontent.addView(currentTab, new android.view.ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (actionBar != null) {
            // Title gets a leading space; it is set only when an action bar exists to show it.
            setTitle(" "+currentTab.tabTitle);
        }
        // The search bar's close button hides it, while next and previous both go through
        // findInPage with the direction flag.
        searchField = (EditText) findViewById(ViewIds.searchText);
        findViewById(ViewIds.searchClose).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setSearchVisible(false);
                    }
                });
        findViewById(ViewIds.searchNext).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        findInPage(true);
                    }
                });
        findViewById(ViewIds.searchPrevious).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        findInPage(false);
                    }
                });


        // Creates the cookie sync instance that onPause and onResume later fetch with getInstance,
        // so it must run before either.
        CookieSyncManager.createInstance(this);
        // The intent is handed to the tab first; the page is loaded only on a fresh start, since a
        // recreated activity gets its tab state back through onRestoreInstanceState.
        currentTab.handleIntent(getIntent());
        if (data == null) {
            currentTab.loadCurrent();
        }
        super.onCreate(data);

        // In the free build the extra panel is shown unless hideRenameItem is set, and the pro
        // label is set up.
        if (OffLine.isFree) {
            if (!OffLine.hideRenameItem) {
                findViewById(ViewIds.extraPanel).setVisibility(View.VISIBLE);
            }
            ProUpgradeHelper.setupProLabel(this);
        }
    }

    /**
     * In search mode, the current URL is returned with result code 4 and closing continues as
     * normal. In credentials mode, the row id is returned with RESULT_CANCELED and the activity
     * finishes at once, however many tabs are open.
     */
    private void closeCurrentTab(){
        if ("OFFLINE_ACTION_VIEW_SEARCH".equals(action)) {
            Intent intent = new Intent();
            Log.d("OffLine", "pressedCloseButton: lastPageStartedToLoad: " + currentTab.currentUrl);
            intent.putExtra("value", currentTab.currentUrl);
            setResult(4, intent);
        } else if ("OFFLINE_ACTION_VIEW_CREDENTIALS".equals(action)) {
            Intent intent = new Intent();
            intent.putExtra("value", currentTab.getRowId());
            setResult(RESULT_CANCELED, intent);
            finish();
            return;
        }

        // Example: tabs [A, B, C] with B current: B is released and removed, leaving [A, C], and C
        // becomes current; with two or more tabs left the tabs item stays visible, with one it is
        // hidden. Closing the only tab finishes the activity.
        if (tabs != null && tabs.size() > 0) {
            currentTab.releaseView();
            tabs.remove(currentTab);
            if (tabs.size() > 0) {
                switchTab((OfflineWebView) tabs.get(tabs.size() - 1));
                if (tabs.size() < 2) {
                    optionsMenu.findItem(ViewIds.menuTabs).setVisible(false);
                }
            } else {
                finish();
            }
        }  else {
            finish();
        }

    }

    /**
     * Only a true value does anything; false never restores the action bar or system UI. Errors,
     * such as a missing action bar, are logged.
     */
    private void setFullScreen(boolean value) {
        if (value) {
            try {
                getActionBar().hide();
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            } catch (Throwable th) {
                Log.e("OffLine", th.toString());
            }
        }
    }

    /**
     * Any failure is logged, in which case chromeClient may stay null.
     */
    private void initViews() {

        customViewContainer = (FrameLayout) findViewById(ViewIds.customViewContainer);

        try {


            customViewContainer = (FrameLayout) findViewById(ViewIds.customViewContainer);

            chromeClient = new ViewChromeClient();
        } catch (Throwable tr) {
            Log.e("OffLine",tr.toString());
        }
    }



    /**
     * Sends the URL typed as text/html through a chooser so the user picks the app; any failure is
     * logged and a short toast is shown.
     */
    private void openInExternalBrowser(String url) {

        try {
            Log.d("OffLine", "url: " + url);

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(url), "text/html");
            startActivity(Intent.createChooser(i, "Open link"));
        } catch (Exception ex) {
            Log.e("OffLine", "error: " + ex.toString());
            Toast.makeText(this, StringIds.errorOpenLink, Toast.LENGTH_SHORT).show();

        }
    }

    /** Open a downloaded/local file in an external viewer. Uses raw
     *  file:// URIs before Android 7 and FileProvider content:// URIs
     *  from Android 7 on.
     */
    private void openFileWithIntent(final String urlString, final String mimeType, final String errorMsg) {
        // The same ACTION_VIEW intent is used for both branches; only the data URI and the read
        // grant differ.
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            // Android 6 and earlier: file:// URIs can be opened directly
            openIntent.setDataAndType(Uri.parse(urlString), mimeType);
        } else {
            // Android 7+: use FileProvider to avoid FileUriExposedException
            Uri uri = Uri.parse(urlString);
            // The file path comes from the parsed URI, so urlString must be a file URI; if the
            // file is missing a toast is shown and nothing is launched.
            File file = new File(uri.getPath());
            if (!file.exists()) {
                Toast.makeText(this, "File not found: " + file.getName(), Toast.LENGTH_LONG).show();
                return;
            }
            Log.d("OffLine", "FileProvider: " + (getPackageName() + ".fileprovider"));
            // The authority must match a FileProvider declared for this package, and getUriForFile
            // throws if the file lies outside its configured paths; that exception is not caught
            // in this method.
            Uri contentUri = FileProvider.getUriForFile(
                    getApplicationContext(), getPackageName() + ".fileprovider", file);
            openIntent.setDataAndType(contentUri, mimeType);
            openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // NO_HISTORY keeps the viewer activity out of the back stack once the user leaves it.
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            startActivity(openIntent);
        } catch (ActivityNotFoundException error) {
            Log.e("OffLine", "Error opening: " + error);
            Toast.makeText(this, errorMsg + error.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /** Show a picker listing all open tabs.
     *  Selecting an entry switches to that tab. */
    private void showTabSwitcher() {
        // Keys are the list indices as strings, so selecting key "2" switches to tabs.get(2);
        // labels are "> " plus the title cut to 80 characters, or "..." when the title is null.
        // Picking the current tab does nothing because switchTab ignores it.
        if (tabs == null || tabs.size() <= 0) return;
        ChoiceDialog picker = new ChoiceDialog(this, "Select ");
        ArrayList labels = new ArrayList();
        ArrayList keys = new ArrayList();
        int idx = 0;
        for (Object o : tabs) {
            OfflineWebView t = (OfflineWebView) o;
            String title = t.getTabTitle();
            if (title == null) title = "...";
            if (title.length() > 80) title = title.substring(0, 80);
            labels.add("> " + title);
            keys.add("" + idx);
            idx++;
        }
        picker.show(labels, keys, new ChoiceDialog.ChoiceListener() {
            @Override
            public void onSelect(String key, String label) {
                switchTab((OfflineWebView) tabs.get(Integer.parseInt(key)));
            }
            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Does nothing without a current tab, and ignores every request type other than the
     * recording-name prompt.
     */
    @Override
    public void onResult(int requestType, Long rowid, String link) {

        if (currentTab == null) return;

        // DIALOG_RET_RECORDING_NAME is the code passed to showPromptDialog when recording starts
        // without a record id. Depth 0 combined with recursion is the recording preset, capped at
        // 500 pages and 1000 images or assets.
        if (requestType == ActivityUtils.DIALOG_RET_RECORDING_NAME) {

            DownloadSettings2 sett = new DownloadSettings2();
            sett.setAllowOthers(true);
            sett.setExternalLinks( false );
            sett.setCheckEnabled( false  );
            sett.setCookieBlocking( false  );
            sett.setDepth( 0  );
            sett.setFlashEnabled( false );
            sett.setImages(true);
            sett.setJavascript(true);
            sett.setUpdateEnabled( false );
            sett.setMaxImages( 1000 );
            sett.setMaxPages( 500 );
            sett.setMaxAssets( 1000 );
            sett.setRecursive(true);
            // The row id and link from the prompt are passed straight to the tab along with the
            // preset.
            currentTab.startRecording(sett, rowid, link);

        }
    }

    /**
     * Showing the bar focuses the search field; hiding it keeps lastSearchText, so reopening with
     * the same text and pressing next continues from the previous match.
     */
    protected void setSearchVisible(boolean visible) {
        try {
            findViewById(ViewIds.searchBar).setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                findViewById(ViewIds.searchText).requestFocus();
            }
        } catch (Exception e) {
            Log.e("OffLine","Error in showSearch: "+e);
        }
    }

    /**
     * The helper is needed when OffLine.isFeatureEnabled() and either an allowed network is active
     * or the current tab has an online link, is in online mode 1, or NetworkUtil.shouldSample(5)
     * returns true. It is created once and then resumed on every call, including calls where the
     * condition is false.
     */
    public void updateAds() {
        boolean featureWillBeUsed = OffLine.isFeatureEnabled()
                && (NetworkUtil.isAllowedNetworkActive(this)
                    || (currentTab != null && (currentTab.hasOnlineLink || currentTab.onlineMode == 1
                        || NetworkUtil.shouldSample(5))));

        if (featureWillBeUsed && adManager == null) {
            Log.d("OffLine", "Uso vrstione senza AD in LinkContainer");
            adManager = new ProUpgradeHelper(this);
        }
        if (adManager != null) {
            adManager.onResume();
        }
    }

    /**
     * The old tab is only detached and has its context menu unregistered, not released, so it
     * keeps its page for switching back. The search text is reset because matches belong to the
     * previous page, and the title falls back to fallbackTitle when tabTitle is blank.
     */
    public void switchTab(OfflineWebView t) {
        // Sanity check: if it is not a known tab, do not proceed
        if (tabs.indexOf(t) < 0 || t == currentTab) {
            return;
        }

        if (currentTab != null) {
            currentTab.unregisterContextMenu();
        }
        currentTab = t;
        lastSearchText = null;

        LinearLayout tabcontent = (LinearLayout) findViewById(ViewIds.webViewContainer);

        tabcontent.removeAllViews();
        tabcontent.addView(currentTab, new android.view.ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setTitle(StringUtils.isBlank(currentTab.tabTitle) ? currentTab.fallbackTitle : currentTab.tabTitle);
        currentTab.registerContextMenu();

    }


    /**
     * Checks run in order: PDF, audio, video, then document types. Returns true when a PDF, audio
     * or video viewer was launched, and false otherwise, including for a null link. Any exception,
     * such as one from FileProvider, is logged and shown as a long toast.
     */
    public boolean handleFileUrl(String link, String type) {

        if (link == null) return false;
        try {

            // A null type becomes empty so only the link checks apply; example: type "audio/mpeg"
            // opens an audio player even when the link has no extension, and "REPORT.PDF" matches
            // ".pdf" after lowercasing.
            String localType = type == null ? "" : type.toLowerCase();
            String linkType = link.toLowerCase();

            if (linkType.endsWith(".pdf") ||
                    localType.toLowerCase().contains("pdf")) {
                openFileWithIntent(link, "application/pdf", "No PDF Viewer Installed: ");
                return true;
            } else if (NetworkUtil.isAudioFile(link)  ||
                    localType.contains("audio")) {
                openFileWithIntent(link, "audio/*", "No Mp3 player Installed: ");
                return true;
            }
            else if (NetworkUtil.isVideoFile(link)  ||
                  localType.contains("video")) {
               openFileWithIntent(link, "video/*", "No Video Viewer Installed: ");
                return true;
            }

            else if (NetworkUtil.isDocumentUrl(link)) {
                     openDocument(link);
            }


        } catch (Exception ex) {
            Log.e("OffLine", "Error opening: " + ex +"STACKTRACE: \n" + Log.getStackTraceString(ex));
            Toast.makeText(this, "Error opening file: " + ex.toString(), Toast.LENGTH_LONG).show();
        }

        return false;

        }


    /**
     * Highlights every match asynchronously; any error is logged and the search simply has no
     * effect.
     */
    protected void findAll(String searchText) {
        try {
            currentTab.findAllAsync(searchText);
        } catch (Throwable tr) {
            Log.d("OffLine", "findAllAsync: " + tr);
        }
    }

    /**
     * Leaves the full-screen custom view; nothing happens when none is shown, because
     * onHideCustomView returns early.
     */
    public void hideCustomViewNow() {
        chromeClient.onHideCustomView();
    }

    /** Create a new tab.
     *  @param id        cache-item id
     *  @param rootLink  root link of the item
     *  @param link      webpage URL to open
     *  @param options   download settings, may be null
     *  @param onlineOnly if true, link is also passed as the online link
     */
    public OfflineWebView newTab(long id, String rootLink, String link,
                                 DownloadSettings2 options, boolean onlineOnly) {
        // Builds the same extras keys the tab's initialize reads; "options" is stored in its
        // serialized string form and "online_link" only for onlineOnly tabs.
        Bundle extras = new Bundle();
        extras.putLong("_id", id);
        extras.putString("link", rootLink);
        extras.putString("lastpage", link);
        if (options != null) {
            extras.putString("options", options.serialize());
        }
        if (onlineOnly) {
            extras.putString("online_link", link);
        }
        OfflineWebView t = new OfflineWebView(this);
        t.initialize(extras);
        tabs.add(t);
        // The new tab becomes current at once; the tabs item is shown again, undoing
        // closeCurrentTab hiding it when fewer than two tabs remained.
        switchTab(t);
        if (optionsMenu != null) {
            optionsMenu.findItem(ViewIds.menuTabs).setVisible(true);
        }
        return t;
    }

    /**
     * Example: typing "cat" and pressing next runs findAll("cat"); pressing next again calls
     * findNext(true); changing the text to "dog" starts a new findAll. Blank text is ignored and
     * leaves lastSearchText unchanged.
     */
    protected void findInPage(boolean forward) {
        final String text = searchField.getText().toString();
        if (!StringUtils.isBlank(text)) {
            if (lastSearchText != null && text.equals(lastSearchText)) {
                currentTab.findNext(forward);
            } else {
                findAll(text);
            }
            lastSearchText = text;
        }
    }

    /**
     * With a fixed mode the reported orientation is overwritten before it is applied, so mode 1
     * always reports portrait and mode 2 landscape, while mode 0 keeps what the system reported.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        if (orientationMode == ORIENTATION_PORTRAIT) {
            newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
        } else if (orientationMode == 2) {
            newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        ActivityUtils.applyConfiguration(this, newConfig);
        super.onConfigurationChanged(newConfig);
        if (adManager != null) {
            adManager.onResume();
        }
    }


    // ==================== Touch / Key handling ====================

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {

        // Back first lets the tab handle it; only if the tab does not consume it is the tab
        // closed. Volume keys scroll only in "S" (a page) or "L" (20 px) mode; in "N" they fall
        // through to super and change the volume.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (currentTab.handleBack()) {
                    return true;
                }
                closeCurrentTab();
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if ("S".equals(scrollMode)) {
                    currentTab.pageUp(false);
                    return true;
                } else if ("L".equals(scrollMode)) {
                    // At the top of the page the up press is still consumed but does not scroll.
                    if (currentTab.getScrollY() > 0) {
                        currentTab.scrollBy(0, -SCROLL_LINE_PX);
                    }
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if ("S".equals(scrollMode)) {
                    currentTab.pageDown(false);
                    return true;
                } else if ("L".equals(scrollMode)) {
                    currentTab.scrollBy(0, SCROLL_LINE_PX);
                    return true;
                }
                break;
        }

        return super.onKeyDown(keyCode, e);
    }

    /**
     * Releases must be consumed in the same modes as presses, otherwise the release would still
     * reach the system volume handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent e) {
        // Consume volume key releases when volume-as-scroll mode is active.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if ("S".equals(scrollMode) || "L".equals(scrollMode)) {
                    return true;
                }
                break;
        }
        return super.onKeyUp(keyCode, e);

    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        currentTab.getSettings().getDefaultZoom();
        // Text size is read once before the branches, so the text steps below move one enum
        // position from this value.
        WebSettings.TextSize currentTextSize = currentTab.getSettings().getTextSize();

        int id = item.getItemId();
        boolean result = true;
        // getScale() times 100 gives a percent: scale 1.5 becomes 150, zoom in sets 160 (capped at
        // 500) and zoom out sets 140 (floored at 0).
        if (id == ViewIds.menuZoomIn) {
            float newScale = Math.min((currentTab.getScale() * 100) + 10, 500);
            currentTab.setInitialScale((int) newScale);
        } else if (id == ViewIds.menuZoomOut) {
            float newScale = Math.max((currentTab.getScale() * 100) - 10, 0);
            currentTab.setInitialScale((int) newScale);
        } else if (id == ViewIds.menuSearch) {
            setSearchVisible(true);

        } else if (id == ViewIds.menuTextBigger) {
            // Moves one position in the TextSize enum, for example NORMAL to LARGER; at LARGEST
            // bigger does nothing, and at SMALLEST smaller does nothing.
            if (currentTextSize != WebSettings.TextSize.LARGEST) {
                currentTab.getSettings().setTextSize(WebSettings.TextSize.values()[currentTextSize.ordinal() + 1]);
            }

        }
        else if (id == ViewIds.menuTextSmaller) {
            if (currentTextSize != WebSettings.TextSize.SMALLEST) {
                currentTab.getSettings().setTextSize(WebSettings.TextSize.values()[currentTextSize.ordinal() - 1]);
            }

        } else if (id == ViewIds.menuClose) {

            Log.d("OffLine","ViewLinkContainer -> close button ");
            closeCurrentTab();

        } else if (id == ViewIds.menuBack) {

            // The result of handleBack is ignored here, unlike the back key, which closes the tab
            // when the tab does not consume it.
            currentTab.handleBack();

        } else if (id == ViewIds.menuForward) {
            Log.d("OffLine","menu_forward");
            currentTab.handleForward();
        }
        else if (id == ViewIds.menuSelectText) {
            selectText();
        }
        else if (id == ViewIds.menuOpenBrowser) {
            openInExternalBrowser(currentTab.currentUrl);
        }


        else if (id == ViewIds.menuDownload) {
            // In credentials mode the tab's row id is returned with RESULT_OK and the activity
            // finishes; otherwise the note edit screen opens for the current URL with request code
            // 4, which the startActivityForResult override also stores as an extra.
            Log.d("OffLine", "clicked Download");
            try {
                if ("OFFLINE_ACTION_VIEW_CREDENTIALS".equals(action)) {

                    // We are in password managing mode
                    Intent intent = new Intent();
                    intent.putExtra("value", currentTab.getRowId());
                    setResult(Activity.RESULT_OK, intent);
                    finish();

                } else {

                    String link = currentTab.currentUrl;
                    Log.d("OffLine", "Link Container: link to download: " + link);
                    Intent returnIntent = new Intent(this, OfflineClasses.getNoteEditClass());
                    returnIntent.putExtra("link", link);
                    startActivityForResult(returnIntent, 4);
                    result = false;
                }
            } catch (Exception ex) {
                Log.e("OffLine", "add download error: " + ex.toString());
                result = false;
            }
        } else if (id == ViewIds.menuRecord) {

            // Without a record id, the user is asked first; the code passed here is the type
            // onResult acts on. With one, recording starts and the stop item replaces the
            // start item.
            if (currentTab.recordId == null) {
                ActivityUtils.showPromptDialog(this, getString(StringIds.recordTitle),
                        getString(StringIds.recordMessage), "REC_",ActivityUtils.DIALOG_RET_RECORDING_NAME);
                // Download stays hidden while the name prompt is pending; the stop item shows it
                // again.
                optionsMenu.findItem(ViewIds.menuDownload).setVisible(false);
            } else {
                currentTab.recording = true;
                optionsMenu.findItem(ViewIds.menuStopRecord).setVisible(true);
                optionsMenu.findItem(ViewIds.menuRecord).setVisible(false);
                Toast.makeText(this, StringIds.recordingStarted, Toast.LENGTH_SHORT).show();
            }
            result = false;
        }
        else if(id == ViewIds.menuStopRecord) {

            // Swaps the record items back, re-shows download, stops recording and resets the tab's
            // online mode to 0.
            optionsMenu.findItem(ViewIds.menuStopRecord).setVisible(false);
            optionsMenu.findItem(ViewIds.menuRecord).setVisible(true);
            optionsMenu.findItem(ViewIds.menuDownload).setVisible(true);
            currentTab.recording = false;
            Toast.makeText(this, StringIds.recordingStopped, Toast.LENGTH_SHORT).show();
            currentTab.onlineMode = 0;
            result = false;
        }
        else if (id == ViewIds.menuTabs) {
            showTabSwitcher();
            result = false;
        }
          else {
            Log.d("OffLine","Menu id not found" + id);
            result = false;
        }
        // Any branch that left result false also gives the superclass a chance to handle the item,
        // and its answer is returned.
        if (!result) {
            result = super.onMenuItemSelected(featureId, item);
        }
        return result;
    }

    /**
     * Cookie sync stops, any progress dialog is dismissed, and the database is closed and set to
     * null so onResume opens a fresh one; the tab's deferred list is saved before the superclass
     * pauses.
     */
    @Override
    protected void onPause() {
        Log.d("OffLine", "linkContainer.onPause");
        CookieSyncManager.getInstance().stopSync();
        dismissProgress();
        database.close();
        database = null;

        if (adManager != null) {
            adManager.onPause();
        }
        currentTab.saveDeferredList();
        super.onPause();

    }

    /**
     * Pairs with onSaveInstanceState; only the tab that was current when state was saved writes
     * into the bundle, so that tab is the one restored.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentTab.restoreViewState(savedInstanceState);
    }

    /**
     * Full screen is applied again on every resume; the database is reopened only if onPause
     * cleared it, and the deferred list saved in onPause is loaded back before updateAds.
     */
    @Override
    protected void onResume() {
        Log.d("OffLine", "linkContainer.onResume");

        if (fullScreen) {
            setFullScreen(fullScreen);
        }
        super.onResume();
        CookieSyncManager.getInstance().startSync();
        if (database == null) {
            database = new LinkDatabase(this);
            database.open();
        }

        currentTab.loadDeferredList();
        updateAds();
    }

    /**
     * Adds the current tab's state to the bundle after the superclass has saved its own.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        currentTab.saveInstanceState(outState);
    }

    /**
     * The counter grows by one each time this activity is destroyed. Each tab is released inside
     * its own try, so one failure does not stop the others from being released.
     */
    @Override
    protected void onDestroy() {

        OffLine.interstitialCounter++;
        Log.d("OffLine", "ViewLinkContainer.onDestroy. CountIntestitial: " + OffLine.interstitialCounter);

        Iterator tabIterator = tabs.iterator();
        while(tabIterator.hasNext()) {

            try {
                OfflineWebView t=(OfflineWebView) tabIterator.next();
                Log.d("OffLine", "Destroy webview");
                t.releaseView();

            } catch (Throwable tr) {

                Log.d("OffLine", "ERR: " + tr);
            }
        }


        dismissProgress();



        // The database may already be null after onPause, or closed after onStop, hence both
        // checks.
        if (database != null && database.isOpen()) {
            database.close();
        }

        if (adManager != null) {
            adManager.detach();
        }
        super.onDestroy();
    }

    /**
     * Closes the database if still open and stops the current tab's loading; the field is not
     * cleared here, so onResume reopens only when onPause has set it to null.
     */
    @Override
    public void onStop() {
        Log.d("OffLine", "ViewLinkContainer.onStop");
        super.onStop();
        dismissProgress();
        if (database != null && database.isOpen()) {
            database.close();
        }
        currentTab.stopLoading();
    }

    /**
     * Download and record appear for tabs with an online link; for a tab with only an external
     * link, only download appears. The mode blocks then adjust items, with errors from missing
     * items logged.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(AnimIds.viewLink, menu);

        if (currentTab.hasOnlineLink && menu.findItem(ViewIds.menuDownload) != null) {
            menu.findItem(ViewIds.menuDownload).setVisible(true);
            menu.findItem(ViewIds.menuRecord).setVisible(true);
        } else if (currentTab.externalLink != null && menu.findItem(ViewIds.menuDownload) != null) {
                menu.findItem(ViewIds.menuDownload).setVisible(true);
        }

        // Per-mode menu customisations.
        try {
            if ("OFFLINE_ACTION_VIEW_SEARCH".equals(action)) {
                menu.findItem(ViewIds.menuSearch).setVisible(false);
                menu.findItem(ViewIds.menuTabs).setVisible(false);
                menu.findItem(ViewIds.menuRecord).setVisible(false);
                menu.findItem(ViewIds.menuClose).setIcon(DrawableIds.closeIcon);
                menu.findItem(ViewIds.menuDownload).setVisible(false);
            } else if ("OFFLINE_ACTION_VIEW_CREDENTIALS".equals(action)) {
                // In credentials mode download stays visible as an action, since that item returns
                // the selected row to the caller.
                menu.findItem(ViewIds.menuDownload).setVisible(true).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.findItem(ViewIds.menuSearch).setVisible(false);
                menu.findItem(ViewIds.menuTabs).setVisible(false);
                menu.findItem(ViewIds.menuSelectText).setVisible(false);
                menu.findItem(ViewIds.menuRecord).setVisible(false);
                menu.findItem(ViewIds.menuOpenBrowser).setVisible(false);
            }
        } catch (Exception e) {
            Log.e("OffLine", e.toString());
        }

        // Tint the menu icons with the accent colour, except the two
        // record items (menuRecord and menuStopRecord).
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            Drawable d = mi.getIcon();
            if (d != null
                    && mi.getItemId() != ViewIds.menuRecord
                    && mi.getItemId() != ViewIds.menuStopRecord) {
                d.mutate();
                d.setColorFilter(getResources().getColor(ColorIds.menuIconTint), PorterDuff.Mode.SRC_ATOP);
            }
        }

        // Stored after the menu is built, so later visibility changes act on the final items.
        optionsMenu = menu;

        // With the action bar hidden in full screen, every item is set to never show as an action
        // and so goes to the overflow.
        if (fullScreen) {
            for (int i = 0; i < optionsMenu.size(); i++) {
                MenuItem item = menu.getItem(i);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
        return true;
    }



    /**
     * We haven't found any other way to perform a select all and copy in the webview component
     */
    public void selectText() {
        // Calls a public WebView method named selectText by reflection; if it is missing or fails,
        // a left-shift key press is dispatched to the activity instead.
        try {
            Method m = WebView.class.getMethod("selectText");
            m.invoke(currentTab);
        } catch (Exception e) {
            KeyEvent shiftPressEvent = new KeyEvent(0,0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT,0,0);
            shiftPressEvent.dispatch(this);
        }
    }

    /**
     * Every intent started for a result carries its request code under the extra "requestcode", so
     * the launched screen can read it.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        intent.putExtra("requestcode",requestCode);
        super.startActivityForResult(intent, requestCode);

    }

    /**
     * Hides the built-in on-screen zoom buttons of the given view; failures are logged.
     */
    public void updateZoomControls(WebView wv) {

        try {
            wv.getSettings().setDisplayZoomControls(false);
        } catch (Throwable tr) {
            Log.e("OffLine", "setZoomControlGone: " + tr.toString());
        }


    }

    /**
     * Shows an indeterminate, cancelable dialog only when none exists; later calls return the
     * existing dialog, keeping its original title.
     */
    public ProgressDialog showProgress(String title) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, title, "please wait", true, true);
        }

        return progressDialog;
    }

    /**
     * Clears the field even when the dialog is no longer showing, so the next showProgress creates
     * a new one; repeated calls do nothing after the first.
     */
    public void dismissProgress() {

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    public void openDocument(String url) {

        if (url.contains(".doc") || url.contains(".docx")) {
            // Word document
            openFileWithIntent(url, "application/msword", "No Doc Viewer Installed: ");
        } else if (url.contains(".ppt") || url.contains(".pptx")) {
            // Powerpoint file
            openFileWithIntent(url, "application/vnd.ms-powerpoint", "No ppt Viewer Installed: ");
        } else if (url.contains(".xls") || url.contains(".xlsx")) {
            // Excel file
            openFileWithIntent(url, "application/vnd.ms-excel", "No excel Viewer Installed: ");
        } else if (url.contains(".zip") || url.contains(".rar")) {
            // ZIP or RAR archive
            openFileWithIntent(url, "application/zip", "No ZIP Viewer Installed: ");
        } else if (url.contains(".rtf")) {
            // RTF file
            openFileWithIntent(url, "application/rtf", "No RTF Viewer Installed: ");
        } else if (url.contains(".apk")) {
            // Android package file
            openFileWithIntent(url, "application/vnd.android.package-archive", "No APK Viewer Installed: ");
        } else {
            // Unknown type: Android lets the user choose among all installed applications
            openFileWithIntent(url, "*/*", "No Viewer Installed: ");
        }
    }

    // ==================== Inner: ViewChromeClient ====================

    class ViewChromeClient extends WebChromeClient {

        /**
         * Built only by initViews, and it reads and writes the enclosing activity's custom view
         * fields and current tab.
         */
        private ViewChromeClient() {
        }

        /**
         * Returning true marks each console message as handled, so WebView does not report it
         * itself.
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            return true;
        }

        /**
         * The callback is never invoked, so no location permission is granted to any origin.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        }

        /**
         * The fallback title is always updated, but the activity title changes only when the tab
         * has no explicit tabTitle; the helper is tagged with the same title.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            try {
                OfflineWebView localTab = (OfflineWebView)view;
                if (StringUtils.isBlank(localTab.tabTitle)) {
                    ViewLinkContainer.this.setTitle(title);
                }
                localTab.fallbackTitle = title;
                if (adManager != null) {
                    adManager.setTag(title);
                }
            } catch (Exception tr) {
                Log.e("OffLine",">onReceivedTitle error: " + tr);
            }
        }

        /**
         * Grants twice the estimated size; for example, an estimate of 5 MB raises the quota to 10
         * MB.
         */
        @Override
        public void onExceededDatabaseQuota(
                String url,
                String databaseIdentifier,
                long currentQuota,
                long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Only FrameLayout views are handled and others are ignored. For the first view, its
         * callback is stored, the current tab is hidden, and the view is added centred to the
         * container, which is brought to the front.
         */
        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            Log.d("OffLine", "here in on ShowCustomView");
            if (view instanceof FrameLayout) {
                // A custom view is already shown — ignore the second request.
                if (customView != null) {
                    callback.onCustomViewHidden();
                } else {
                    customViewCallback = callback;
                    currentTab.setVisibility(View.GONE);
                    customViewContainer.addView(view, CENTER_LAYOUT);
                    customView = view;
                    customViewContainer.setVisibility(View.VISIBLE);
                    customViewContainer.bringToFront();
              }
            }
        }

        /**
         * Reverses onShowCustomView: the page is notified, the view is removed and customView
         * cleared, the container is hidden, and the current tab is shown and reloaded.
         */
        @Override
        public void onHideCustomView() {
            try {
                if (customView == null) {
                    return;
                }

                customViewCallback.onCustomViewHidden();

                // Hide the custom view.
                customView.setVisibility(View.GONE);

                // Remove the custom view from its container.
                customViewContainer.removeView(customView);
                customView = null;
                customViewContainer.setVisibility(View.GONE);

                currentTab.setVisibility(View.VISIBLE);
                currentTab.reload();


            } catch (Throwable th) {
                Log.e("OffLine", "onHideCustomView: " +th);
            }

        }

        /**
         * The choice persists for the life of this activity: once the user answers, later popups
         * follow it without asking. A pending action of 0 fails the check, so false is returned.
         * The dialog cannot be cancelled, so one of the two buttons always runs; returning true
         * means the window request is answered later through resultMsg.
         */
        @Override
        public boolean onCreateWindow(final WebView view, final boolean isDialog,
                                      final boolean isUserGesture, final Message resultMsg) {
            // Popups are intercepted only for tabs with the flag set and while
            // the user has not chosen to let the page handle them.
            if (((OfflineWebView) view).isContextMenuRegistered() && pendingWindowAction != 0) {

                if (pendingWindowAction == 1) {
                    openNewWindow(isDialog, resultMsg);
                    return true;
                }

                final DialogInterface.OnClickListener openInTab = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pendingWindowAction = 1;
                        openNewWindow(isDialog, resultMsg);
                    }
                };

                final DialogInterface.OnClickListener openInBrowser = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pendingWindowAction = 0;
                        resultMsg.sendToTarget();
                    }
                };
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ViewLinkContainer.this)
                        .setMessage(StringIds.newWindowQuestion)
                        .setPositiveButton(StringIds.newTab, openInTab)
                        .setNegativeButton(StringIds.browser, openInBrowser)
                        .setCancelable(false);
                dialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                dialogBuilder.create().show();
                return true;

            }
            return false;
        }

        /**
         * Opens a tab with the same row id, options and online flag as the current one but no
         * links; the transport hands the new view to WebView, which loads the popup into it once
         * the message is sent.
         */
        private void openNewWindow(final boolean isDialog, final Message resultMsg) {
            OfflineWebView t = newTab(currentTab.rowId, null, null,
                    currentTab.options, currentTab.hasOnlineLink);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(t);
            resultMsg.sendToTarget();
        }


    }

}
