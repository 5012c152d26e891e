/*
 * Stand-in for the servers that the code and the served SDKs talk to (account servers, tracking,
 * social APIs). They can't be reached here, so one local server answers every host name in
 * stubs/hosts: HTTP on port 80 and HTTPS on 443 of the address those names resolve to (127.0.0.1
 * through -Djdk.net.hosts.file). Each host is answered by the handler registered for it, from
 * state that the requests build.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static final Map<String, HttpHandler> hosts = new HashMap<>();
    private static boolean started;

    static {
        register("api.twitter.com", new TwitterApi());
        register("open.weibo.cn", new WeiboApi());
        register("api.weibo.com", new WeiboApi());
        register("game-data.example", new GameData());
        register("graph.facebook.com", new FacebookGraph());
        register("m.facebook.com", new FacebookGraph());
        register(TrackingHost.HOST, new TrackingHost());
    }

    private StandInServer() {
    }

    /** Answers requests for host with handler. */
    public static synchronized void register(String host, HttpHandler handler) {
        hosts.put(host.toLowerCase(Locale.ROOT), handler);
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (started || System.getProperty("standin.server.started") != null)
            return;
        AccountServer.register();
        InetAddress address = InetAddress.getByName(System.getProperty("standin.bind", "secure.example"));
        HttpHandler router = StandInServer::route;

        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
        http.createContext("/", router);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", router);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        started = true;
        System.setProperty("standin.server.started", "true");
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("standin.storepass", "standin").toCharArray();
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/keystore.jks"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void route(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            HttpHandler handler;
            synchronized (StandInServer.class) {
                handler = hosts.get(host);
            }
            // One request a connection: a client never reuses a connection the server may have closed.
            exchange.getResponseHeaders().set("Connection", "close");
            if (handler == null)
                respond(exchange, 404, "text/plain", "no such host: " + host);
            else
                handler.handle(exchange);
        } catch (RuntimeException e) {
            e.printStackTrace();
            respond(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** The request's body. */
    public static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    public static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        respond(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length == 0)
            return; // no body: closing the body stream too would end the exchange twice and reset the next request
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
