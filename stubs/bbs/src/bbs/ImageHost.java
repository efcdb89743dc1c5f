// Stand-in BBS (not a real service): a small HTTP image host beside it, for this app's tests and local
// runs. The seeded articles of board Beauty link to pictures on this machine
// (http://127.0.0.1:8080/img/<name>.png: an address, as the app's URL pattern takes no bare "localhost");
// this serves GET /img/<name> from stubs/bbs/data/images/ (small PNGs, one solid shape each), and GET
// /privacy.html from stubs/bbs/data/privacy.html (the privacy policy page the stand-in Realtime
// Database's properties/privacy_policy_url names), 404 for
// anything else.
//
// Started by BbsServer.start beside the telnet and SSH listeners (port: -Dbbs.http=<port>, default
// 8080, 0 = none) and stopped with it. hits(name) tells how often a picture was fetched.
package bbs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ImageHost {
    /** The port the seed's links name. */
    public static final int DEFAULT_PORT = 8080;

    private static HttpServer server;
    private static final Map<String, Integer> hits = new ConcurrentHashMap<>();

    private ImageHost() {
    }

    /** Starts on loopback at port (stops a running one first); 0 or less: not started. */
    public static synchronized void start(int port) throws IOException {
        stop();
        if (port <= 0) return;
        hits.clear();
        Path data = findData();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/img/", exchange -> serve(exchange, data == null ? null : data.resolve("images"),
                exchange.getRequestURI().getPath().substring("/img/".length()), "image/png"));
        s.createContext("/privacy.html", exchange -> serve(exchange, data,
                exchange.getRequestURI().getPath().substring(1), "text/html; charset=utf-8"));
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** How many times /img/<name> (or privacy.html) was served since the last start. */
    public static int hits(String name) {
        Integer n = hits.get(name);
        return n == null ? 0 : n;
    }

    private static void serve(HttpExchange exchange, Path dir, String name, String type) throws IOException {
        Path file = dir == null || name.contains("/") || name.contains("..") ? null : dir.resolve(name);
        try (OutputStream os = exchange.getResponseBody()) {
            if (file == null || !Files.isRegularFile(file) || !"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            hits.merge(name, 1, Integer::sum);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            os.write(body);
        }
    }

    /** stubs/bbs/data under the working directory or a parent of it. */
    private static Path findData() {
        for (Path x = Paths.get("").toAbsolutePath(); x != null; x = x.getParent()) {
            Path c = x.resolve("stubs/bbs/data");
            if (Files.isDirectory(c)) return c;
        }
        return null;
    }
}
