/*
 * Runs NotificationService in Robolectric against a LocalSite served on the test machine, with the
 * list screen marked inactive. Each download test starts the service with a row id, pumps the main
 * looper until the service calls stopSelf, then reads notification 555 from the shadow
 * notification manager. A reachable site ends with its start page on disk, its linked page fetched
 * and lastUpdate set. A down server ends with an error summary naming the URL and lastUpdate left
 * at 0. The last test checks that a second start leaves no wake lock from the first held after
 * destroy.
 */
package it.bridelin.offline.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.PowerManager;

import app.download.LocalSite;

import it.bridelin.offline.common.list.OffLine;

import java.io.File;

import offline.cache.LinkDatabase;
import offline.net.NetworkUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private LocalSite site;
    private Context context;
    private LinkDatabase database;

    @Before
    public void setUp() throws Exception {
        site = new LocalSite();
        context = RuntimeEnvironment.getApplication();
        database = new LinkDatabase(context).open();
        // isActive is static and outlives a test, so it is reset here to make the service act as
        // it does when the list screen is not showing.
        OffLine.isActive = false;
    }

    @After
    public void tearDown() {
        // Stops the local server that each test starts in setUp.
        site.stop();
    }

    /** Starts the service as NoteEdit does while the list screen is not active, and waits for its stopSelf. */
    private Notification runService(long id) throws Exception {
        Intent intent = new Intent(context, NotificationService.class).putExtra("_id", id);
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class, intent);
        NotificationService service = controller.create().startCommand(0, 1).get();
        // Waits at most 120000 ms, idling the main looper every 100 ms so work the service posts
        // there can run; the loop ends early once stopSelf is seen.
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end && !shadowOf(service).isStoppedBySelf()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Reaching this after the time limit without stopSelf fails the test.
        assertTrue("service did not stop", shadowOf(service).isStoppedBySelf());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 555 is the id the service posts its summary notification under.
        return shadowOf(manager).getNotification(555);
    }

    private long lastUpdate(long id) {
        Cursor c = database.queryLinkById(id);
        try {
            return c.getLong(c.getColumnIndexOrThrow("lastUpdate"));
        } finally {
            c.close();
        }
    }

    @Test
    public void downloadsTheSiteAndEndsWithTheSummary() throws Exception {
        long id = database.addLink(site.base + "index.html", LocalSite.OPTIONS, "", null);
        Notification done = runService(id);
        assertTrue(new File(NetworkUtil.getItemDir(context, id), "_h_.html").exists());
        // The download must follow the start page's link to its sub page.
        assertTrue(site.wasRequested("/sub.html"));
        assertEquals("Download completed", done.extras.getString(Notification.EXTRA_TITLE));
        // One site was downloaded, so the summary reads "downloaded 1 sites".
        assertEquals("downloaded 1 sites", done.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNotEquals(0, lastUpdate(id));
    }

    @Test
    public void aSiteWhoseServerIsDownEndsInTheErrorSummary() throws Exception {
        String down = site.base + "index.html";
        // The server is stopped before the row is added, so the download cannot reach the URL.
        site.stop();
        long id = database.addLink(down, LocalSite.OPTIONS, "", null);
        Notification done = runService(id);
        String text = done.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        assertTrue(text, text.contains(down));
        // A failed download leaves lastUpdate at its initial 0.
        assertEquals(0, lastUpdate(id));
    }

    @Test
    public void aSecondStartKeepsOneWakeLockThatDestroyReleases() throws Exception {
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class,
                new Intent(context, NotificationService.class).putExtra("_id", 99999L)).create().startCommand(0, 1);
        // The lock taken by the first start, kept to check after destroy.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // A second start with a new start id while the first may still be running.
        controller.startCommand(0, 2);
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !shadowOf(controller.get()).isStoppedBySelf()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        controller.destroy();
        // Fails if the second start took a new lock without letting go of the first.
        assertFalse(first.isHeld());
    }
}
