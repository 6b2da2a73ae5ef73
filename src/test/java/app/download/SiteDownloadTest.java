package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import it.bridelin.offline.common.SiteItem;
import it.bridelin.offline.common.list.OffLine;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

    private static final String OPTIONS = "V6;IMG1;CHK0;MAX10;UTD1;DEP1;MAS10;MAI10;JAV1;ALO0;";

    private final Map<String, String> pages = new HashMap<>();
    private final List<String> requested = new ArrayList<>();
    private final List<String> authorizations = new ArrayList<>();
    private final List<String> cookies = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Context context;
    private LinkDatabase database;
    private Handler handler;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        database = new LinkDatabase(context).open();
        pages.put("/index.html", "<html><head><title>Caf&eacute; &amp; news</title>"
                + "<link rel=\"stylesheet\" href=\"style.css\"><script src=\"app.js\"></script></head>"
                + "<body style=\"background:url('')\"><a href=\"sub.html\">Sub</a><img src=\"pic.png\"></body></html>");
        pages.put("/sub.html", "<html><head><title>Sub</title></head><body><a href=\"deep.html\">Deep</a></body></html>");
        pages.put("/deep.html", "<html><body>deep</body></html>");
        pages.put("/style.css", "body { color: red; }");
        pages.put("/app.js", "location = \"sub.html\";");
        pages.put("/pic.png", "PNG");
        pages.put("/slow.html", pages.get("/index.html"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (requested) {
                requested.add(path);
                authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
                cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            }
            if (path.equals("/slow.html")) {
                try {
                    release.await(30, java.util.concurrent.TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            String body = pages.get(path);
            byte[] bytes = (body == null ? "missing" : body).getBytes(StandardCharsets.UTF_8);
            String type = path.endsWith(".css") ? "text/css" : path.endsWith(".js") ? "application/javascript"
                    : path.endsWith(".png") ? "image/png" : "text/html; charset=utf-8";
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = new Message();
                copy.copyFrom(msg);
                messages.add(copy);
            }
        };
    }

    @After
    public void tearDown() {
        release.countDown();
        OffLine.getDownloadManager().stopAll();
        server.stop(0);
    }

    /** Starts the site as OffLine.queueDownload does. */
    private long start(String link) {
        long id = database.addLink(link, OPTIONS, "", null);
        LinkDownloadManager manager = OffLine.getDownloadManager();
        manager.resume();
        manager.start(context, handler, new SiteItem(id, link, new DownloadSettings2(OPTIONS)));
        return id;
    }

    /** Waits for the site thread's closing message. */
    private void waitForEnd() throws Exception {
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
            synchronized (requested) {
                if (requested.contains(path)) return;
            }
            Thread.sleep(20);
        }
    }

    private boolean reached100(long id) {
        for (Message m : messages) {
            if (m.arg1 == id && m.arg2 == 100) return true;
        }
        return false;
    }

    private boolean finished() {
        for (Message m : messages) {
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
        android.webkit.CookieManager.getInstance().setCookie(base + "index.html", "session=abc");
        long id = start(base + "index.html");
        waitForEnd();
        File dir = NetworkUtil.getItemDir(context, id);
        String start = read(new File(dir, "_h_.html"));
        assertFalse(start, start.contains("href=\"sub.html\""));
        assertTrue(requested.contains("/sub.html"));
        assertTrue(requested.contains("/style.css"));
        assertTrue(requested.contains("/pic.png"));
        assertFalse("deeper than the set depth", requested.contains("/deep.html"));
        assertEquals("session=abc", cookies.get(requested.indexOf("/sub.html")));
        String title = null;
        for (Message m : messages) {
            if (m.getData().getString("link_title") != null) title = m.getData().getString("link_title");
        }
        assertTrue(reached100(id));
        assertEquals("Café & news", title);
        String script = read(new File(dir, PageRewriter.fileNameFor(new java.net.URL(base + "app.js"))));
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
        OffLine.getDownloadManager().cancelSite((int) id);
        release.countDown();
        waitForEnd();
        assertFalse(reached100(id));
        assertFalse(requested.contains("/sub.html"));
    }

    @Test
    public void stopAllEndsTheWorkAndRefusesNewSites() throws Exception {
        long id = start(base + "slow.html");
        waitForRequest("/slow.html");
        LinkDownloadManager manager = OffLine.getDownloadManager();
        manager.stopAll();
        release.countDown();
        waitForEnd();
        assertFalse(reached100(id));
        manager.start(context, handler, new SiteItem(id, base + "index.html", new DownloadSettings2(OPTIONS)));
        assertFalse(manager.hasSiteThreads());
        assertEquals(0, manager.getQueueSize());
    }

    @Test
    public void credentialsInTheLinkAreSentAsBasicAuthorization() throws Exception {
        boolean free = OffLine.isFree;
        OffLine.isFree = false;
        try {
            start(base.replace("http://", "http://user:secret@") + "index.html");
            waitForEnd();
        } finally {
            OffLine.isFree = free;
        }
        String expected = "Basic " + java.util.Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
        assertEquals(expected, authorizations.get(requested.lastIndexOf("/index.html")));
    }
}
