/*
 * Serves fixed page bodies from an in-memory map through the JDK HTTP server on a free loopback
 * port. For each request it records the path, the Authorization header and the Cookie header in
 * three parallel lists. Tests read those lists to check what a downloader fetched and which
 * headers it sent. They use the release latch to hold the slow page open while they act, and stop
 * frees any waiting request before it shuts the server down.
 */
package app.download;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A small site served on the loopback address for the download tests: an index that links a
 * sub-page, a next page, an image, a stylesheet and a script that assigns location. "/slow.html" answers once
 * release is counted down; any other path answers 404.
 */
public class LocalSite {

    /** Download options for this site: images, depth 1, up to 10 pages, files and images. */
    public static final String OPTIONS = "V6;IMG1;CHK0;MAX10;UTD1;DEP1;MAS10;MAI10;JAV1;ALO0;";

    /**
     * Keys are request paths with a leading slash, matched exactly, so a query string never
     * changes which body is served.
     */
    public final Map<String, String> pages = new HashMap<>();
    /**
     * All three lists are appended together under the lock on requested, so one index names the
     * same request in each. A missing header is stored as null.
     */
    public final List<String> requested = new ArrayList<>();
    public final List<String> authorizations = new ArrayList<>();
    public final List<String> cookies = new ArrayList<>();
    public final CountDownLatch release = new CountDownLatch(1);
    public final String base;
    private final HttpServer server;

    public LocalSite() throws IOException {
        pages.put("/index.html", "<html><head><title>Caf&eacute; &amp; news</title>"
                + "<link rel=\"stylesheet\" href=\"style.css\"><link rel=\"next\" href=\"next.html\"><script src=\"app.js\"></script></head>"
                + "<body style=\"background:url('')\"><a href=\"sub.html\">Sub</a><img src=\"pic.png\"></body></html>");
        pages.put("/sub.html", "<html><head><title>Sub</title></head><body><a href=\"deep.html\">Deep</a></body></html>");
        pages.put("/next.html", "<html><body>next</body></html>");
        pages.put("/deep.html", "<html><body>deep</body></html>");
        pages.put("/style.css", "body { color: red; }");
        pages.put("/app.js", "location = \"sub.html\";");
        pages.put("/pic.png", "PNG");
        // The slow page reuses the index body, so once it is released it links the same resources.
        pages.put("/slow.html", pages.get("/index.html"));
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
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
                    // Waits at most 30 seconds, then serves the page even if release was never
                    // counted down.
                    release.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            String body = pages.get(path);
            byte[] bytes = (body == null ? "missing" : body).getBytes(StandardCharsets.UTF_8);
            // The content type comes from the path's extension. Anything else, including a missing
            // path, is labelled as UTF-8 HTML.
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
    }

    public boolean wasRequested(String path) {
        synchronized (requested) {
            return requested.contains(path);
        }
    }

    public void stop() {
        release.countDown();
        server.stop(0);
    }
}
