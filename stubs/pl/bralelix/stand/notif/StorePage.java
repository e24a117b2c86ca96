// Stand-in for the app store's listing page: HTTPS on 127.0.0.1 (certificate for vendor.example), showing the published version of each app.
package pl.bralelix.stand.notif;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;

import pl.bralelix.stand.StandInTls;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GET /store/apps/details?id=PACKAGE answers a page holding
 * {@code itemprop="softwareVersion"> VERSION </div>} for a published package, 404 otherwise.
 */
public class StorePage implements Closeable {
    public static final String HOST = "vendor.example";
    public static final String PATH = "/store/apps/details";

    private final Map<String, String> versions = new ConcurrentHashMap<>();
    private final HttpsServer server;

    /** Listens on 127.0.0.1:port (0 = any free port). */
    public StorePage(int port) throws IOException, GeneralSecurityException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(StandInTls.serverContext()));
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /** Publishes version as the latest of the package. */
    public void publish(String packageName, String version) {
        versions.put(packageName, version);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The listing URL without the package name (the app appends it). */
    public String listingUrl() {
        return "https://" + HOST + ":" + getPort() + PATH + "?id=";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String packageName = null;
        if (query != null) {
            for (String param : query.split("&")) {
                if (param.startsWith("id=")) {
                    packageName = param.substring(3);
                }
            }
        }
        String version = packageName == null ? null : versions.get(packageName);
        String page;
        int status;
        if (version == null) {
            status = 404;
            page = "<html><body>Not found</body></html>";
        } else {
            status = 200;
            page = "<html><body><h1>" + packageName + "</h1>"
                    + "<div class=\"details\">Current Version <div itemprop=\"softwareVersion\"> "
                    + version + " </div></div></body></html>";
        }
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the page alone: {@code [--port N] PACKAGE=VERSION ...}. */
    public static void main(String[] args) throws Exception {
        int port = 8443;
        java.util.List<String> published = new java.util.ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[++i]);
            } else {
                published.add(args[i]);
            }
        }
        StorePage page = new StorePage(port);
        for (String p : published) {
            String[] kv = p.split("=", 2);
            page.publish(kv[0], kv[1]);
        }
        System.out.println("store page stand-in on " + page.listingUrl());
        Thread.currentThread().join();
    }
}
