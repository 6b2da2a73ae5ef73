/*
 * Robolectric tests drive the site editor end to end against a local web server. setUp grants
 * storage permission, fakes a connected Wi-Fi network, starts the server and opens the link
 * database; tearDown stops the server. Each test builds the editor from an intent, fills fields
 * and presses a button. Confirming checks the link while the main thread keeps running, so the
 * tests poll the main looper until the screen finishes before reading the stored row. The editor's
 * mode comes from the requestcode extra or from a shared-text intent.
 */
package it.bridelin.offline.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import app.download.LocalSite;
import app.download.StringIds;
import app.download.ViewIds;

import it.bridelin.offline.common.NotificationService;

import offline.cache.LinkDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NoteEditTest {

    private Context context;
    private LinkDatabase database;
    /**
     * Local server whose base URL prefixes every link used here and which records the paths
     * requested from it.
     */
    private LocalSite site;
    /**
     * Kept so waitUntilFinishing can run the rest of the lifecycle on the current screen.
     */
    private ActivityController<NoteEdit> controller;
    private NoteEdit screen;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Storage permission and a connected Wi-Fi network are set so the editor runs as on a
        // writable, online device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        site = new LocalSite();
        database = new LinkDatabase(context).open();
        // Marks the list as not active; the download test relies on this to see the service
        // started.
        OffLine.isActive = false;
    }

    @After
    public void tearDown() {
        site.stop();
    }

    private NoteEdit start(Intent intent) {
        controller = Robolectric.buildActivity(NoteEdit.class, intent).setup();
        screen = controller.get();
        return screen;
    }

    /**
     * The requestcode extra picks the editor mode; the tests use 0 to add, 1 to edit a stored row
     * and 4 to copy.
     */
    private Intent fromList(int requestCode) {
        return new Intent(context, NoteEdit.class).putExtra("requestcode", requestCode);
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    /**
     * Idles the main looper in 20 ms steps for up to twenty seconds until the screen finishes,
     * then runs the rest of its lifecycle so the next start begins fresh.
     */
    private void waitUntilFinishing() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!screen.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
    }

    /**
     * Finds the row by its link and fails at once if none was stored.
     */
    private Cursor row(String link) {
        Cursor c = database.queryLinkById(database.findLinkId(link));
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void addingASiteChecksTheLinkAndStoresItWithItsOptions() throws Exception {
        start(fromList(0));
        String link = site.base + "index.html";
        type(ViewIds.linkInput, link);
        type(ViewIds.titleInput, "Home");
        ((Spinner) screen.findViewById(ViewIds.modeSpinner)).setSelection(2);
        ((CheckBox) screen.findViewById(ViewIds.videosCheck)).setChecked(true);
        // Spinner selection 2 is saved as DEP2; and the videos box as EXT1;, and confirming
        // fetches the page, which the server records.
        screen.findViewById(ViewIds.confirmButton).performClick();
        waitUntilFinishing();
        Cursor c = row(link);
        assertEquals("Home", c.getString(c.getColumnIndexOrThrow("title")));
        String options = c.getString(c.getColumnIndexOrThrow("options"));
        assertTrue(options, options.contains("DEP2;") && options.contains("EXT1;"));
        assertTrue(site.wasRequested("/index.html"));
    }

    @Test
    public void editingLoadsTheStoredSiteAndSavesTheChange() throws Exception {
        // The stored DEP3 shows as spinner item 3 when the row is loaded.
        long id = database.addLink(site.base + "sub.html", "V6;IMG1;DEP3;", "Old", null);
        start(fromList(1).putExtra("_id", id));
        assertEquals(site.base + "sub.html", text(ViewIds.linkInput));
        assertEquals("3", ((Spinner) screen.findViewById(ViewIds.modeSpinner)).getSelectedItem());
        type(ViewIds.titleInput, "New");
        // The ; in the comment is stored as a comma in the exclude filter, and the depth stays 3,
        // so DEP9 inside the comment is not read as an option.
        type(ViewIds.commentInput, "draft;DEP9");
        screen.findViewById(ViewIds.confirmButton).performClick();
        waitUntilFinishing();
        assertEquals("New", database.getLinkTitle(id));
        Cursor c = row(site.base + "sub.html");
        app.download.DownloadSettings2 saved = new app.download.DownloadSettings2(c.getString(c.getColumnIndexOrThrow("options")));
        assertEquals(3, saved.getDepth());
        assertEquals("draft,DEP9", saved.getExcludeFilter());
    }

    @Test
    public void aCopyIsStoredAsANewSite() throws Exception {
        long id = database.addLink(site.base + "sub.html", "V6;IMG1;DEP3;", "Original", null);
        // Mode 4 takes link, options and title from extras; confirming adds a second row even
        // though the link matches the first.
        start(fromList(4).putExtra("link", site.base + "sub.html").putExtra("options", "V6;IMG1;DEP3;")
                .putExtra("title", "Original"));
        screen.findViewById(ViewIds.confirmButton).performClick();
        waitUntilFinishing();
        Cursor c = database.queryLinks(null, null);
        assertEquals(2, c.getCount());
        assertTrue(id > 0);
    }

    @Test
    public void aFailedLinkCheckOffersTheSearchWhoseResultFillsTheLink() throws Exception {
        start(fromList(0));
        // A path the server does not have makes the link check fail.
        type(ViewIds.linkInput, site.base + "nowhere.html");
        screen.findViewById(ViewIds.confirmButton).performClick();
        long end = System.currentTimeMillis() + 20000;
        // The "Checking link..." progress is shown first; the failure dialog follows it.
        while ((ShadowAlertDialog.getLatestAlertDialog() == null
                || ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Accepting the failure dialog opens the search screen; its value result is written into
        // the link field.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent search = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("OFFLINE_ACTION_VIEW_SEARCH", search.getAction());
        shadowOf(screen).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("value", site.base + "sub.html"));
        assertEquals(site.base + "sub.html", text(ViewIds.linkInput));
    }

    @Test
    public void downloadSavesThenStartsTheServiceWhileTheListIsClosed() throws Exception {
        // Download saves the edited site first and, with the list marked inactive, starts the
        // notification service for that row id.
        long id = database.addLink(site.base + "sub.html", "V6;IMG1;DEP1;", "Sub", null);
        start(fromList(1).putExtra("_id", id));
        screen.findViewById(ViewIds.downloadButton).performClick();
        waitUntilFinishing();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
        assertEquals(id, service.getLongExtra("_id", 0));
    }

    @Test
    public void sharedTextAddsTheLinkWithItsTitle() {
        // The URL in the shared text becomes the link and the words before it the title; the text
        // after it is not part of the link.
        start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Great page " + site.base + "sub.html #more"));
        assertEquals(site.base + "sub.html", text(ViewIds.linkInput));
        assertEquals("Great page", text(ViewIds.titleInput));
    }

    @Test
    public void savedOptionsBecomeTheNextDefaults() throws Exception {
        // With the save-options preference on, options confirmed for one site become the defaults
        // of the next new site, so selection 4 shows again as item 4 in a fresh add screen.
        context.getSharedPreferences(OffLine.prefsName, 0).edit()
                .putBoolean(context.getString(StringIds.saveOptionsPrefKey), true).commit();
        long id = database.addLink(site.base + "sub.html", "V6;IMG1;DEP1;", "Sub", null);
        start(fromList(1).putExtra("_id", id));
        ((Spinner) screen.findViewById(ViewIds.modeSpinner)).setSelection(4);
        screen.findViewById(ViewIds.confirmButton).performClick();
        waitUntilFinishing();
        start(fromList(0));
        assertEquals("4", ((Spinner) screen.findViewById(ViewIds.modeSpinner)).getSelectedItem());
    }

    @Test
    public void helpShowsTheHelpPage() {
        start(fromList(0));
        // The help button opens a dialog and shows it.
        screen.findViewById(ViewIds.helpButton).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertNotNull(help);
        assertTrue(help.isShowing());
    }
}
