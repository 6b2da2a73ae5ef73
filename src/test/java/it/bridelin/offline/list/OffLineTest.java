/*
 * Robolectric tests drive the main site list: its rows, toolbar, options and context menus,
 * password prompt, shortcuts, licence check, consent dialog and free-version prompts. setUp grants
 * storage permissions, starts a local server, stores one site pointing at its slow page, fakes
 * Wi-Fi and marks consent as given. Downloads go through a static download manager, which is why
 * tearDown stops every download before stopping the server. Most checks read the next started
 * intent or feed a child result back with receiveResult. Work done off the main thread is awaited
 * by polling against a deadline.
 */
package it.bridelin.offline.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.download.AnimatorIds;
import app.download.LocalSite;
import app.download.StringIds;
import app.download.ViewIds;

import it.bridelin.offline.BuyView;
import it.bridelin.offline.common.ViewLinkContainer;
import it.bridelin.offline.common.list.AndroidExplorer;
import it.bridelin.offline.common.util.DialogText;
import it.bridelin.offline.common.util.PrefActivity;

import java.io.File;
import java.io.FileWriter;

import offline.cache.LinkDatabase;
import offline.net.FileUtils;
import offline.net.NetworkUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OffLineTest {

    private Context context;
    private LinkDatabase database;
    /**
     * Row id of the site stored in setUp; most list and context-menu tests act on it.
     */
    private long siteId;
    private ActivityController<OffLine> controller;
    private LocalSite site;
    private OffLine screen;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        site = new LocalSite();
        database = new LinkDatabase(context).open();
        siteId = database.addLink(site.base + "slow.html", "V6;DEP1;", "My site", null);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Consent status 3 lets the list start without the consent dialog; the consent test sets
        // it to 2 instead.
        context.getSharedPreferences("ump_consent", 0).edit().putInt("status", 3).commit();
    }

    @After
    public void tearDown() {
        // The download manager is static, so queued downloads would outlive the test; they are
        // stopped before the server they fetch from goes away.
        OffLine.getDownloadManager().stopAll();
        site.stop();
    }

    /**
     * Builds and resumes the list, then idles the looper so work it posted during start has run.
     */
    private OffLine start() {
        controller = Robolectric.buildActivity(OffLine.class).setup();
        screen = controller.get();
        idle();
        return screen;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * The menu info carries the site's row id with the position fixed at 0.
     */
    private RoboMenuItem contextItem(int id, final long rowId) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
            }
        };
    }

    /**
     * Presses a button of the most recent alert dialog and idles so work its handler posted runs.
     */
    private void clickDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Creates the site's folder with a start page named _h_.html, which the tests use to make a
     * site count as cached.
     */
    private File cachedStartPage(long id) throws Exception {
        File dir = NetworkUtil.getItemDir(context, id);
        dir.mkdirs();
        File page = new File(dir, "_h_.html");
        try (FileWriter w = new FileWriter(page)) {
            w.write("<html>cached</html>");
        }
        return page;
    }

    @Test
    public void listShowsEachSiteWithItsTitleOrLink() {
        // A site with an empty title shows its link in the row text; its id is higher than the
        // setUp site's, and it is the second row.
        long other = database.addLink("http://example.org/", "", "", null);
        start();
        ListView list = screen.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("http://example.org/", ((TextView) row.findViewById(ViewIds.rowText)).getText().toString());
        assertTrue(other > siteId);
    }

    @Test
    public void aDownloadingSiteShowsItsProgressInItsRow() throws Exception {
        start();
        // Item 5 starts a download; while the slow page is still being fetched the row reads 5%
        // and 1 files.
        screen.onContextItemSelected(contextItem(5, siteId));
        long end = System.currentTimeMillis() + 10000;
        while (!site.wasRequested("/slow.html") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        ListView list = screen.findViewById(android.R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("5%\n1 files", ((TextView) row.findViewById(ViewIds.rowSecondText)).getText().toString());
    }

    @Test
    public void aDownloadFromTheListStoresThePageTitleAndAFailedOneToastsTheError() throws Exception {
        // Once the download ends, the page's title is stored for the untitled site, accented
        // character included, and lastUpdate is set.
        long id = database.addLink(site.base + "index.html", "V6;IMG1;DEP1;MAX10;MAS10;MAI10;ALO0;", "", null);
        start();
        downloadFromTheList(id);
        assertEquals("Caf\u00e9 & news", database.getLinkTitle(id));
        android.database.Cursor c = database.queryLinkById(id);
        assertTrue(c.getLong(c.getColumnIndexOrThrow("lastUpdate")) > 0);
        // A missing page fails the download, and the list toasts Cannot download followed by the
        // link.
        downloadFromTheList(database.addLink(site.base + "missing.html", "V6;DEP1;", "", null));
        assertEquals("Cannot download " + site.base + "missing.html", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Starts a download from the menu and polls for up to a minute until the manager no longer has
     * the site queued, idling each step so results posted to the main thread are applied.
     */
    private void downloadFromTheList(long id) throws Exception {
        screen.onContextItemSelected(contextItem(5, id));
        long end = System.currentTimeMillis() + 60000;
        while (OffLine.getDownloadManager().isSiteQueued(id) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        idle();
    }

    @Test
    public void passwordIsAskedAgainWhenWrongAndTheListShowsWhenRight() {
        // With a stored password the list asks through the text dialog before showing anything, so
        // the list has no adapter yet.
        FileUtils.putPrefString(context, context.getString(StringIds.pref_password), "secret");
        start();
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DialogText.class.getName(), ask.getComponent().getClassName());
        ListView list = screen.findViewById(android.R.id.list);
        assertNull(list.getAdapter());
        // A wrong answer asks again; SECRET is accepted for the stored secret, so case is ignored.
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("value", "wrong"));
        Intent again = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DialogText.class.getName(), again.getComponent().getClassName());
        shadowOf(screen).receiveResult(again, Activity.RESULT_OK, new Intent().putExtra("value", "SECRET"));
        assertEquals(1, list.getAdapter().getCount());
        // Cancelling the prompt finishes the list.
        shadowOf(screen).receiveResult(again, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void toolbarOpensTheEditorTheViewerOnlineAndAsksBeforeDownloadingAll() {
        start();
        screen.findViewById(ViewIds.addNoteButton).performClick();
        assertEquals(NoteEdit.class.getName(), nextStarted().getComponent().getClassName());
        screen.findViewById(ViewIds.onlineButton).performClick();
        Intent online = nextStarted();
        assertEquals(ViewLinkContainer.class.getName(), online.getComponent().getClassName());
        assertNotNull(online.getStringExtra("online_link"));
        // The download toggle asks first and confirming queues the stored site; a second press
        // leaves it no longer queued.
        screen.findViewById(ViewIds.toggleDownloadButton).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(OffLine.getDownloadManager().isSiteQueued(siteId));
        screen.findViewById(ViewIds.toggleDownloadButton).performClick();
        assertFalse(OffLine.getDownloadManager().isSiteQueued(siteId));
    }

    @Test
    public void optionsMenuOpensItsScreens() {
        start();
        shadowOf(screen).clickMenuItem(ViewIds.menuItemAdd);
        assertEquals(NoteEdit.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(ViewIds.menuItemAdPref);
        assertEquals(PrefActivity.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(ViewIds.menuItemOnline);
        assertNotNull(nextStarted().getStringExtra("online_link"));
        shadowOf(screen).clickMenuItem(ViewIds.menuItemCache);
        Intent browse = nextStarted();
        assertEquals(AndroidExplorer.class.getName(), browse.getComponent().getClassName());
        // A file picked in the explorer is opened as an external link.
        shadowOf(screen).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("value", "/sdcard/page.html"));
        assertEquals("/sdcard/page.html", nextStarted().getStringExtra("external_link"));
        shadowOf(screen).clickMenuItem(ViewIds.menuBuy);
        Intent buy = nextStarted();
        assertEquals(BuyView.class.getName(), buy.getComponent().getClassName());
        // The buy page is told which resource to show: purchase from the buy item and proFeature
        // from the upgrade item.
        assertEquals(AnimatorIds.purchase, buy.getIntExtra("resourceId", 0));
        shadowOf(screen).clickMenuItem(ViewIds.menuUpgrade);
        assertEquals(AnimatorIds.proFeature, nextStarted().getIntExtra("resourceId", 0));
    }

    @Test
    public void deleteAllCachedDataClearsEverySiteFolderAfterConfirming() throws Exception {
        File page = cachedStartPage(siteId);
        start();
        // After confirmation this menu item deletes the cached files of every site in the
        // background, so the test polls until the page is gone; the site row itself stays.
        shadowOf(screen).clickMenuItem(ViewIds.menuItemGetLink);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        long end = System.currentTimeMillis() + 10000;
        while (page.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        assertFalse(page.exists());
        assertEquals(1, database.queryLinkById(siteId).getCount());
    }

    @Test
    public void contextMenuOpensACachedSiteInTheViewerAndOffersDownloadOtherwise() throws Exception {
        start();
        // Item 7 on a site with no start page offers a download and confirming queues it; once the
        // page exists, the same item opens the viewer with the site's id and title.
        screen.onContextItemSelected(contextItem(7, siteId));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(OffLine.getDownloadManager().isSiteQueued(siteId));
        OffLine.getDownloadManager().stopAll();
        cachedStartPage(siteId);
        screen.onContextItemSelected(contextItem(7, siteId));
        Intent view = nextStarted();
        assertEquals("OFFLINE_ACTION_VIEW", view.getAction());
        assertEquals(siteId, view.getLongExtra("_id", 0));
        assertEquals("My site", view.getStringExtra("title"));
    }

    @Test
    public void openLocalPageHandsTheCachedFileToABrowserThroughTheFileProvider() throws Exception {
        cachedStartPage(siteId);
        start();
        // Item 10 wraps a view intent under EXTRA_INTENT, giving the page as text/html through the
        // file provider authority rather than as a file path.
        screen.onContextItemSelected(contextItem(10, siteId));
        Intent page = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", page.getType());
        assertEquals("it.bridelin.offline.fileprovider", page.getData().getAuthority());
    }

    @Test
    public void contextMenuDeletesAfterConfirmingAndUpdateClearsTheFolder() throws Exception {
        File page = cachedStartPage(siteId);
        start();
        // Item 6 clears the cached folder off the main thread, hence the polling; item 2 deletes
        // the row after confirmation.
        screen.onContextItemSelected(contextItem(6, siteId));
        long end = System.currentTimeMillis() + 10000;
        while (page.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(page.exists());
        screen.onContextItemSelected(contextItem(2, siteId));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, database.queryLinkById(siteId).getCount());
    }

    @Test
    public void contextMenuStartsAndCancelsDownloadsAndOpensEditorsAndSharing() {
        start();
        // Item 5 queues the download and 8 cancels it; 4 edits, 12 passes the title, 14 shares the
        // link, 9 mails the options, 15 opens the site online and 13 opens the buy page.
        screen.onContextItemSelected(contextItem(5, siteId));
        assertTrue(OffLine.getDownloadManager().isSiteQueued(siteId));
        screen.onContextItemSelected(contextItem(8, siteId));
        screen.onContextItemSelected(contextItem(4, siteId));
        assertEquals(siteId, nextStarted().getLongExtra("_id", 0));
        screen.onContextItemSelected(contextItem(12, siteId));
        assertEquals("My site", nextStarted().getStringExtra("title"));
        screen.onContextItemSelected(contextItem(14, siteId));
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(site.base + "slow.html", share.getStringExtra(Intent.EXTRA_TEXT));
        screen.onContextItemSelected(contextItem(9, siteId));
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("V6;DEP1;"));
        screen.onContextItemSelected(contextItem(15, siteId));
        assertEquals(site.base + "slow.html", nextStarted().getStringExtra("online_link"));
        screen.onContextItemSelected(contextItem(13, siteId));
        assertEquals(BuyView.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void exportItemOpensTheEditorWithTheSite() {
        start();
        // Item 11 sends an intent that resolves to the editor, which fills link and title from it.
        screen.onContextItemSelected(contextItem(11, siteId));
        Intent export = nextStarted();
        ResolveInfo to = context.getPackageManager().resolveActivity(export, 0);
        assertEquals(NoteEdit.class.getName(), to.activityInfo.name);
        NoteEdit editor = Robolectric.buildActivity(NoteEdit.class, export).setup().get();
        assertEquals(site.base + "slow.html", ((TextView) editor.findViewById(ViewIds.linkInput)).getText().toString());
        assertEquals("My site", ((TextView) editor.findViewById(ViewIds.titleInput)).getText().toString());
    }

    @Test
    public void credentialsResultStartsTheDownload() {
        start();
        // Item 17 asks for credentials; a result whose value is the site id queues that site's
        // download.
        screen.onContextItemSelected(contextItem(17, siteId));
        Intent credentials = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("OFFLINE_ACTION_VIEW_CREDENTIALS", credentials.getAction());
        shadowOf(screen).receiveResult(credentials, Activity.RESULT_OK, new Intent().putExtra("value", siteId));
        assertTrue(OffLine.getDownloadManager().isSiteQueued(siteId));
    }

    @Test
    public void shortcutForASiteOpensIt() throws Exception {
        cachedStartPage(siteId);
        // A shortcut extra holding a site id as a string opens that cached site straight away.
        controller = Robolectric.buildActivity(OffLine.class,
                new Intent().putExtra("it.bridelin.offline.shortcut", String.valueOf(siteId))).setup();
        screen = controller.get();
        assertEquals(siteId, nextStarted().getLongExtra("_id", 0));
    }

    @Test
    public void aSetLicenceKeyWithoutStoredLicenceRefusesDownloads() throws Exception {
        // The loopback site stands in for the licence server: it knows no key and always refuses.
        OffLine.licenseKey = "key";
        // The licence address points to the local server, whose recorded request paths show when
        // the key was sent.
        OffLine.licenseUrlBase = site.base;
        try {
            start();
            long end = System.currentTimeMillis() + 10000;
            boolean asked = false;
            // Polls until a request containing /key/3/ arrives, then sleeps a little longer so the
            // refusal is handled before checking.
            while (!asked && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                synchronized (site.requested) {
                    asked = site.requested.toString().contains("/key/3/");
                }
            }
            Thread.sleep(200);
            // No licence is stored after the refusal, and a download attempt is blocked with a
            // dialog instead of being queued.
            assertNull(context.getSharedPreferences(OffLine.prefsName, 0).getString("custom_license", null));
            screen.onContextItemSelected(contextItem(5, siteId));
            assertFalse(OffLine.getDownloadManager().isSiteQueued(siteId));
            assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            // The key is static, so it is cleared for later tests.
            OffLine.licenseKey = null;
        }
    }

    @Test
    public void consentFormIsShownUntilConsentIsGiven() {
        // Status 2 shows the consent dialog on start; accepting it stores status 3.
        context.getSharedPreferences("ump_consent", 0).edit().putInt("status", 2).commit();
        start();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, context.getSharedPreferences("ump_consent", 0).getInt("status", 0));
    }

    @Test
    public void freeLayerOpensTheStoreFromTheProLabelAndTheBuyPageWhenUsedOften() {
        context.getSharedPreferences(OffLine.prefsName, 0).edit().putInt("frequentuse", 0).commit();
        start();
        Intent buy = nextStarted();
        assertEquals(AnimatorIds.frequentUse, buy.getIntExtra("resourceId", 0));
        screen.findViewById(ViewIds.extraPanel).performClick();
        assertTrue(nextStarted().getData().toString().startsWith("market://"));
    }
}
