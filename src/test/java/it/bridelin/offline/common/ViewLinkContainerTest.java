/*
 * Drives ViewLinkContainer, the tabbed offline viewer, through Robolectric. storeSite adds a row
 * and writes its start page and a stylesheet into the item directory as a download does, open
 * builds the viewer intent with that row's extras, and start builds the activity and returns its
 * newest tab. Tests then call the tab's WebViewClient or WebChromeClient directly, click menu
 * items through the activity shadow, and read the loaded URL, result, started intents, dialogs and
 * files. They cover cached loading, request interception, deferred links, other apps, result
 * modes, menu actions, recording, tabs, preferences, external files, archives and popups.
 */
package it.bridelin.offline.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import app.download.ViewIds;
import app.offline.page.PageRewriter;

import it.bridelin.offline.common.list.NoteEdit;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import offline.cache.LinkDatabase;
import offline.net.NetworkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewLinkContainerTest {

    /**
     * No trailing slash, so each path is appended with its own "/".
     */
    private static final String SITE = "http://127.0.0.1:9";
    /**
     * Differs from "V6;IMG1;DEP1;" only by ALO1; with it the viewer loads SITE itself and answers
     * requests from the cache instead of loading the start page's file URL.
     */
    private static final String DEFERRED = "V6;IMG1;DEP1;ALO1;";

    private Context context;
    private LinkDatabase database;
    private File dir;
    /**
     * Kept so a test can move the activity through later lifecycle steps such as pause.
     */
    private ActivityController<ViewLinkContainer> controller;
    private ViewLinkContainer screen;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        database = new LinkDatabase(context).open();
    }

    /** Stores the site and leaves its files in the cache as a download does. */
    private long storeSite(String options) throws Exception {
        // Sets the dir field that write uses, so write only works after this call.
        long id = database.addLink(SITE, options, "Cached site", null);
        dir = NetworkUtil.getItemDir(context, id);
        dir.mkdirs();
        write("_h_.html", "<html><a href=\"sub.html\">Sub</a></html>");
        // fileNameFor gives the file name the cache uses for that URL, so interception finds the
        // stylesheet under it.
        write(PageRewriter.fileNameFor(new URL(SITE + "/style.css")), "body{}");
        // Records the MIME type and charset that interception reports for the stylesheet.
        database.saveUrlMeta(id, PageRewriter.fileNameFor(new URL(SITE + "/style.css")), "text/css", "utf-8");
        return id;
    }

    private void write(String name, String text) throws Exception {
        try (FileWriter w = new FileWriter(new File(dir, name))) {
            w.write(text);
        }
    }

    private Intent open(String action, long id, String options) {
        return new Intent(context, ViewLinkContainer.class).setAction(action).putExtra("_id", id)
                .putExtra("link", SITE).putExtra("title", "Cached site").putExtra("options", options);
    }

    private OfflineWebView start(Intent intent) {
        // setup runs create, start and resume, so the tab exists on return.
        controller = Robolectric.buildActivity(ViewLinkContainer.class, intent).setup();
        screen = controller.get();
        return tab();
    }

    private OfflineWebView tab() {
        LinearLayout tabs = screen.findViewById(ViewIds.webViewContainer);
        // Tabs are children of the container and the newest is added last.
        return (OfflineWebView) tabs.getChildAt(tabs.getChildCount() - 1);
    }

    private WebViewClient client(OfflineWebView tab) {
        return shadowOf(tab).getWebViewClient();
    }

    private String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void opensTheCachedStartPage() throws Exception {
        long id = storeSite("V6;IMG1;DEP1;");
        OfflineWebView tab = start(open("OFFLINE_ACTION_VIEW", id, "V6;IMG1;DEP1;"));
        assertEquals("file://" + new File(dir, "_h_.html").getPath(), shadowOf(tab).getLastLoadedUrl());
        // Simulates the page finishing, when the viewer stores the page as the row's last page.
        client(tab).onPageFinished(tab, "file://" + new File(dir, "_h_.html").getPath());
        Cursor c = database.queryLinkById(id);
        assertTrue(c.getString(c.getColumnIndexOrThrow("lastpage")).endsWith("_h_.html"));
    }

    @Test
    public void requestsAreAnsweredFromTheCacheWithTheStoredMimeType() throws Exception {
        long id = storeSite(DEFERRED);
        OfflineWebView tab = start(open("OFFLINE_ACTION_VIEW", id, DEFERRED));
        assertEquals(SITE, shadowOf(tab).getLastLoadedUrl());
        // A request for the site root is answered with the cached start page.
        WebResourceResponse start = client(tab).shouldInterceptRequest(tab, SITE + "/");
        assertTrue(body(start).contains("sub.html"));
        WebResourceResponse css = client(tab).shouldInterceptRequest(tab, SITE + "/style.css");
        assertEquals("text/css", css.getMimeType());
        assertEquals("body{}", body(css));
    }

    @Test
    public void aMissingLinkAsksWhatToDoAndNextTimeGoesToTheDeferredList() throws Exception {
        long id = storeSite(DEFERRED);
        OfflineWebView tab = start(open("OFFLINE_ACTION_VIEW", id, DEFERRED));
        // The link is not cached, so the client consumes it and shows the choice dialog.
        assertTrue(client(tab).shouldOverrideUrlLoading(tab, SITE + "/missing.html"));
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the choice that defers the link to a later download.
        shadowOf(options).clickOnItem(1);
        // The deferred list is written to deferred.txt when the activity pauses.
        controller.pause();
        String deferred = new String(Files.readAllBytes(new File(dir, "deferred.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(deferred, deferred.contains(SITE + "/missing.html"));
    }

    @Test
    public void mailLinksGoToAnotherApp() throws Exception {
        long id = storeSite("V6;IMG1;DEP1;");
        OfflineWebView tab = start(open("OFFLINE_ACTION_VIEW", id, "V6;IMG1;DEP1;"));
        assertTrue(client(tab).shouldOverrideUrlLoading(tab, "mailto:me@example.com"));
        // A mailto link is handed to another app as a view intent with the same data.
        assertEquals("mailto:me@example.com", shadowOf(screen).getNextStartedActivity().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // No activity can take "tel:", yet the client still consumes the link.
        assertTrue("no app for the link", client(tab).shouldOverrideUrlLoading(tab, "tel:123"));
    }

    @Test
    public void aViewerStartedWithoutActionCloses() throws Exception {
        // Without an action the viewer opens, and closing it finishes the activity.
        start(new Intent(context, ViewLinkContainer.class));
        shadowOf(screen).clickMenuItem(ViewIds.menuClose);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void credentialsModeReturnsTheRowIdFromTheDownloadItem() throws Exception {
        long id = storeSite("V6;IMG1;DEP1;");
        // Credentials mode needs the online link besides the row extras.
        start(open("OFFLINE_ACTION_VIEW_CREDENTIALS", id, "V6;IMG1;DEP1;").putExtra("online_link", SITE + "/login"));
        shadowOf(screen).clickMenuItem(ViewIds.menuDownload);
        // The download item ends the screen with RESULT_OK and the row id in "value".
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getLongExtra("value", 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void searchModeReturnsTheUrlOnClose() throws Exception {
        OfflineWebView tab = start(new Intent(context, ViewLinkContainer.class).setAction("OFFLINE_ACTION_VIEW_SEARCH")
                .putExtra("online_link", "https://search.example/?q=x").putExtra("title", "Search"));
        // onPageStarted records the current URL that close returns.
        client(tab).onPageStarted(tab, "https://found.example/page", null);
        shadowOf(screen).clickMenuItem(ViewIds.menuClose);
        // Search mode closes with result code 4 and the last started URL in "value".
        assertEquals(4, shadowOf(screen).getResultCode());
        assertEquals("https://found.example/page", shadowOf(screen).getResultIntent().getStringExtra("value"));
    }

    @Test
    public void menuFindsZoomsSizesTextAndOpensTheEditorAndTheBrowser() throws Exception {
        long id = storeSite("V6;IMG1;DEP1;");
        OfflineWebView tab = start(open("OFFLINE_ACTION_VIEW", id, "V6;IMG1;DEP1;").putExtra("online_link", SITE + "/"));
        shadowOf(screen).clickMenuItem(ViewIds.menuSearch);
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.searchBar).getVisibility());
        screen.findViewById(ViewIds.searchClose).performClick();
        assertEquals(View.GONE, screen.findViewById(ViewIds.searchBar).getVisibility());
        // Text size is an enum, so one step bigger is one ordinal up and one step smaller returns
        // to the start.
        WebSettings.TextSize size = tab.getSettings().getTextSize();
        shadowOf(screen).clickMenuItem(ViewIds.menuTextBigger);
        assertEquals(size.ordinal() + 1, tab.getSettings().getTextSize().ordinal());
        shadowOf(screen).clickMenuItem(ViewIds.menuTextSmaller);
        assertEquals(size, tab.getSettings().getTextSize());
        // The download and browser items below both use this URL.
        client(tab).onPageStarted(tab, SITE + "/page.html", null);
        shadowOf(screen).clickMenuItem(ViewIds.menuDownload);
        Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The editor started is a direct subclass of NoteEdit.
        assertEquals(NoteEdit.class, Class.forName(edit.getComponent().getClassName()).getSuperclass());
        assertEquals(SITE + "/page.html", edit.getStringExtra("link"));
        shadowOf(screen).clickMenuItem(ViewIds.menuOpenBrowser);
        // The browser is reached through a chooser, so the real intent sits in EXTRA_INTENT.
        Intent browser = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(SITE + "/page.html", browser.getDataString());
    }

    @Test
    public void recordingAddsASiteFromTheNamePrompt() throws Exception {
        start(new Intent(context, ViewLinkContainer.class).setAction("OFFLINE_ACTION_VIEW")
                .putExtra("online_link", SITE + "/").putExtra("title", "Online"));
        // Row count before recording, compared with the count afterwards.
        int before = database.queryLinks(null, null).getCount();
        shadowOf(screen).clickMenuItem(ViewIds.menuRecord);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        // Accepts the prompt with the name it offers.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The insert runs after the click, so the looper is idled before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, database.queryLinks(null, null).getCount());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aCachedMediaLinkGoesToAnotherAppThroughTheFileProvider() throws Exception {
        long id = storeSite("V6;IMG1;DEP1;");
        // A media file inside the item directory.
        write("clip.mp4", "video");
        OfflineWebView tab = start(open("OFFLINE_ACTION_VIEW", id, "V6;IMG1;DEP1;"));
        assertTrue(client(tab).shouldOverrideUrlLoading(tab, "file://" + new File(dir, "clip.mp4").getPath()));
        Intent player = shadowOf(screen).getNextStartedActivity();
        // The player gets a content URI from the app's FileProvider with a generic video type, not
        // the file URL.
        assertEquals("video/*", player.getType());
        assertEquals("content", player.getData().getScheme());
        assertEquals("it.bridelin.offline.fileprovider", player.getData().getAuthority());
    }

    @Test
    public void aNewTabIsReachedThroughTheTabSwitcher() throws Exception {
        long id = storeSite("V6;IMG1;DEP1;");
        OfflineWebView first = start(open("OFFLINE_ACTION_VIEW", id, "V6;IMG1;DEP1;"));
        // The second argument opens the link in a new tab, which becomes the last child.
        first.openLink("file://" + new File(dir, "_h_.html").getPath(), true);
        assertTrue(tab() != first);
        shadowOf(screen).clickMenuItem(ViewIds.menuTabs);
        // Item 0 is the first tab; choosing it must make it the tab tab() reads again.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(tab() == first);
    }

    @Test
    public void viewerPreferencesSetOrientationAndFullScreen() throws Exception {
        // Written before start because the viewer reads these when it is created.
        context.getSharedPreferences(it.bridelin.offline.common.list.OffLine.prefsName, 0).edit()
                .putString(context.getString(app.download.StringIds.prefOrientation), "1")
                .putBoolean(context.getString(app.download.StringIds.prefFullscreen), true).commit();
        long id = storeSite("V6;IMG1;DEP1;");
        start(open("OFFLINE_ACTION_VIEW", id, "V6;IMG1;DEP1;"));
        // Orientation "1" gives portrait, and full screen hides the action bar.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        assertFalse(screen.getActionBar().isShowing());
    }

    @Test
    public void anExternalFileOpensFromItsPath() throws Exception {
        // A file outside any item directory, passed by path as the external link.
        File page = new File(context.getCacheDir(), "saved.html");
        Files.write(page.toPath(), "<html>saved</html>".getBytes(StandardCharsets.UTF_8));
        OfflineWebView tab = start(new Intent(context, ViewLinkContainer.class).setAction("OFFLINE_ACTION_VIEW")
                .putExtra("external_link", page.getPath()));
        assertEquals("file://" + page.getPath(), shadowOf(tab).getLastLoadedUrl());
    }

    @Test
    public void anArchiveWithFoldersOpensUnpacked() throws Exception {
        File zip = new File(context.getCacheDir(), "saved.zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            // A folder entry, a file inside it and the start page, each holding its own name as
            // content.
            for (String name : new String[] {"img/", "img/a.png", "_h_.html"}) {
                out.putNextEntry(new java.util.zip.ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        OfflineWebView tab = start(new Intent(context, ViewLinkContainer.class).setAction("OFFLINE_ACTION_VIEW")
                .putExtra("external_link", zip.getPath()));
        // The archive is unpacked off the main thread, so the test waits up to 10 s, idling the
        // looper, for a URL to load.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(tab).getLastLoadedUrl() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Strips the scheme to get the unpacked start page's path.
        File page = new File(shadowOf(tab).getLastLoadedUrl().replace("file://", ""));
        assertEquals("_h_.html", page.getName());
        // The folder structure survives unpacking.
        assertTrue(new File(page.getParentFile(), "img/a.png").isFile());
    }

    @Test
    public void aPopupOpensInANewTabWhenChosen() throws Exception {
        long id = storeSite("V6;IMG1;DEP1;");
        OfflineWebView first = start(open("OFFLINE_ACTION_VIEW", id, "V6;IMG1;DEP1;"));
        // The popup's new tab is handed back through this transport.
        WebView.WebViewTransport transport = first.new WebViewTransport();
        android.os.Message popup = android.os.Message.obtain(new android.os.Handler(Looper.getMainLooper()), 0, transport);
        // onCreateWindow is called as a user-gesture, non-dialog window and must accept it.
        assertTrue(shadowOf(first).getWebChromeClient().onCreateWindow(first, false, true, popup));
        // Confirms the prompt to open the popup in a new tab.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The message is sent to the main looper, so idling delivers it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tab() != first);
        // The transport carries the new tab, which is now the newest child.
        assertTrue(transport.getWebView() == tab());
    }
}
