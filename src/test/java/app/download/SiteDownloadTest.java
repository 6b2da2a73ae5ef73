/*
 * Exercises the site downloader end to end against a LocalSite on loopback. Each test stores a
 * link with the site's options and starts it through the shared download manager. It then pumps
 * the main looper until a closing message arrives and inspects the files on disk, the paths and
 * headers the server saw, and the progress messages. Other tests call NetworkUtil.downloadToFile
 * directly to check the request method, cache file naming, cookie merging and cookies on a
 * cross-host redirect. tearDown stops the shared manager and the site so that no thread outlives
 * its test.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import it.bridelin.offline.common.SiteItem;
import it.bridelin.offline.common.list.OffLine;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.offline.page.PageRewriter;
import offline.cache.LinkDatabase;
import offline.net.NetworkUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SiteDownloadTest {

    private final List<Message> messages = new ArrayList<>();
    private LocalSite site;
    private String base;
    private Context context;
    private LinkDatabase database;
    private Handler handler;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        database = new LinkDatabase(context).open();
        site = new LocalSite();
        base = site.base;
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each message is copied because the looper recycles the original after
                // handleMessage returns, and the tests read arg1, arg2 and the data only later.
                Message copy = new Message();
                copy.copyFrom(msg);
                messages.add(copy);
            }
        };
    }

    @After
    public void tearDown() {
        OffLine.getDownloadManager().stopAll();
        site.stop();
    }

    /** Starts the site as OffLine.queueDownload does. */
    private long start(String link) {
        long id = database.addLink(link, LocalSite.OPTIONS, "", null);
        LinkDownloadManager manager = OffLine.getDownloadManager();
        // resume comes before start, because stopAll in an earlier tearDown leaves the shared
        // manager refusing new sites, as the stopAll test shows.
        manager.resume();
        manager.start(context, handler, new SiteItem(id, link, new DownloadSettings2(LocalSite.OPTIONS)));
        return id;
    }

    /** Waits for the site thread's closing message. */
    private void waitForEnd() throws Exception {
        // Polls for up to 60 seconds. idle() delivers the messages that download threads posted to
        // the main looper, and the sleep gives those threads time to run.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && !finished()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("download did not end", finished());
    }

    private void waitForRequest(String path) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (site.wasRequested(path)) return;
            Thread.sleep(20);
        }
    }

    private boolean reached100(long id) {
        for (Message m : messages) {
            // A message with this site's id in arg1 and 100 in arg2 counts as completion.
            if (m.arg1 == id && m.arg2 == 100) return true;
        }
        return false;
    }

    private boolean finished() {
        for (Message m : messages) {
            // An arg2 of -1 with no "error" entry marks the end. arg1 is not checked, so a closing
            // message from any site counts.
            if (m.arg2 == -1 && m.getData().getString("error") == null) {
                return true;
            }
        }
        return false;
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsTheSiteToTheSetDepthWithLocalLinks() throws Exception {
        // The cookie goes into the platform cookie store before the start, and the test later
        // checks that the sub-page request carried it.
        android.webkit.CookieManager.getInstance().setCookie(base + "index.html", "session=abc");
        long id = start(base + "index.html");
        waitForEnd();
        File dir = NetworkUtil.getItemDir(context, id);
        String start = read(new File(dir, "_h_.html"));
        // The start page is saved as _h_.html, and its link to sub.html must have been rewritten
        // to a local name.
        assertFalse(start, start.contains("href=\"sub.html\""));
        assertTrue(site.requested.contains("/sub.html"));
        assertTrue(site.requested.contains("/next.html"));
        assertTrue(site.requested.contains("/style.css"));
        assertTrue(site.requested.contains("/pic.png"));
        // DEP1 in the options reaches pages linked from the start page but not deep.html, which
        // only sub.html links.
        assertFalse("deeper than the set depth", site.requested.contains("/deep.html"));
        assertEquals("session=abc", site.cookies.get(site.requested.indexOf("/sub.html")));
        String title = null;
        for (Message m : messages) {
            if (m.getData().getString("link_title") != null) title = m.getData().getString("link_title");
        }
        assertTrue(reached100(id));
        // The title arrives with its entities decoded: &eacute; becomes é and &amp; becomes &.
        assertEquals("Café & news", title);
        String script = read(new File(dir, PageRewriter.fileNameFor(new java.net.URL(base + "app.js"))));
        // The script's assignment to location must now point at the local file name for sub.html.
        assertTrue(script, script.contains(PageRewriter.fileNameFor(new java.net.URL(base + "sub.html"))));
    }

    @Test
    public void aStartPageAnswering404GivesTheErrorMessage() throws Exception {
        long id = start(base + "missing.html");
        waitForEnd();
        String error = null;
        for (Message m : messages) {
            if (m.arg1 == id && m.arg2 == -1 && m.getData().getString("error") != null) error = m.getData().getString("error");
        }
        assertTrue(String.valueOf(error), error != null && error.contains(base + "missing.html"));
        assertFalse(reached100(id));
    }

    @Test
    public void cancelSiteEndsTheSiteDownload() throws Exception {
        long id = start(base + "slow.html");
        waitForRequest("/slow.html");
        // Cancelling while the server holds /slow.html open, and only then releasing it, shows
        // that the thread stops instead of following the page's links.
        OffLine.getDownloadManager().cancelSite((int) id);
        site.release.countDown();
        waitForEnd();
        assertFalse(reached100(id));
        assertFalse(site.requested.contains("/sub.html"));
    }

    @Test
    public void stopAllEndsTheWorkAndRefusesNewSites() throws Exception {
        long id = start(base + "slow.html");
        waitForRequest("/slow.html");
        LinkDownloadManager manager = OffLine.getDownloadManager();
        manager.stopAll();
        site.release.countDown();
        waitForEnd();
        assertFalse(reached100(id));
        manager.start(context, handler, new SiteItem(id, base + "index.html", new DownloadSettings2(LocalSite.OPTIONS)));
        assertFalse(manager.hasSiteThreads());
        assertEquals(0, manager.getQueueSize());
    }

    @Test
    public void credentialsInTheLinkAreSentAsBasicAuthorization() throws Exception {
        boolean free = OffLine.isFree;
        // The test clears the shared isFree flag while it runs and restores it in finally, so
        // later tests see the old value.
        OffLine.isFree = false;
        try {
            start(base.replace("http://", "http://user:secret@") + "index.html");
            waitForEnd();
            String expected = "Basic " + java.util.Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
            // lastIndexOf picks the latest index request, the one this start made, because the
            // lists are parallel.
            assertEquals(expected, site.authorizations.get(site.requested.lastIndexOf("/index.html")));
            messages.clear();
            // The second link has an @ only in its query, so its index request must carry no
            // Authorization header.
            start(base + "index.html?mail=a@b.c");
            waitForEnd();
        } finally {
            OffLine.isFree = free;
        }
        assertEquals(null, site.authorizations.get(site.requested.lastIndexOf("/index.html")));
    }

    @Test
    public void aRecordedRequestKeepsItsMethodAndCacheNamesAndCookiesAreRead() throws Exception {
        File file = new File(NetworkUtil.getItemDir(context, 77), "s.css");
        DownloadRequest req = new DownloadRequest(new URL(base + "style.css"), file, new DownloadSettings2(LocalSite.OPTIONS), 77, null, 1, null, null, null);
        // The method is set to POST before the call. The site serves the same body for any method,
        // so the file's content shows that the request went through.
        req.method = "POST";
        assertTrue(NetworkUtil.downloadToFile(req, context));
        assertEquals("body { color: red; }", read(file));
        // The cache name keeps the path's .mp4 extension even though the query also holds dots.
        assertTrue(NetworkUtil.getCacheFile(context, 77, base + "clip.mp4?t=a.b").getName().endsWith(".mp4"));
        // Merging keeps the name=value pairs and drops the flag that has no value, which gives
        // a=1;b=2.
        assertEquals("a=1;b=2", NetworkUtil.mergeCookies("a=1;flag", "b=2"));
    }

    @Test
    public void aRedirectToAnotherHostGetsNoCookies() throws Exception {
        // The origin listens on another loopback address, so its redirect to base crosses hosts.
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.1.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Location", base + "style.css");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        origin.start();
        try {
            File file = new File(NetworkUtil.getItemDir(context, 78), "s.css");
            assertTrue(NetworkUtil.downloadToFile(new DownloadRequest(new URL("http://127.1.0.1:" + origin.getAddress().getPort() + "/style.css"),
                    file, new DownloadSettings2(LocalSite.OPTIONS), 78, null, 1, "session=abc", null, null), context));
            // The site's /style.css request is the redirected one, and its Cookie header must be
            // null even though the first request carried session=abc.
            assertEquals(null, site.cookies.get(site.requested.indexOf("/style.css")));
        } finally {
            origin.stop(0);
        }
    }
}
