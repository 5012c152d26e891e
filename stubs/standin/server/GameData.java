/*
 * Part of the stand-in server: the game's own data server (game-data.example), which the native
 * engine calls through NetworkController and which can't be reached here. /data/<key> stores what a
 * PUT or POST sends (body, content type and request headers) and answers it back; a GET returns what
 * is stored (404 when nothing is). /wait/<key> answers once the key is stored (404 after 30 s).
 * /moved/<key> is the old address of /data/<key> (301). busy(n) makes the next n requests time out
 * (408), as an overloaded server does.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GameData implements HttpHandler {
    /** What a request stored under a key. */
    public static final class Entry {
        public final byte[] body;
        public final String contentType;
        public final Map<String, List<String>> headers;

        Entry(byte[] body, String contentType, Map<String, List<String>> headers) {
            this.body = body;
            this.contentType = contentType;
            this.headers = headers;
        }
    }

    private static final Map<String, Entry> data = new HashMap<>();
    private static int busy;
    private static int waiting;

    /** The next requests answer 408. */
    public static synchronized void busy(int requests) {
        busy = requests;
    }

    /** How many /wait/ requests are waiting. */
    public static synchronized int waiting() {
        return waiting;
    }

    /** What is stored under key, or null. */
    public static synchronized Entry stored(String key) {
        return data.get(key);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body = StandInServer.body(exchange);
        Entry entry;
        synchronized (GameData.class) {
            if (busy > 0) {
                busy--;
                StandInServer.respond(exchange, 408, "text/plain", "request timeout");
                return;
            }
            if (path.startsWith("/moved/")) {
                exchange.getResponseHeaders().set("Location", "https://game-data.example/data/" + path.substring(7));
                StandInServer.respond(exchange, 301, "text/plain", new byte[0]);
                return;
            }
            if (path.startsWith("/wait/"))
                entry = await(path.substring(6));
            else if (!path.startsWith("/data/") || path.length() == 6) {
                StandInServer.respond(exchange, 404, "text/plain", "not found");
                return;
            } else if (method.equals("PUT") || method.equals("POST")) {
                entry = new Entry(body, exchange.getRequestHeaders().getFirst("Content-Type"),
                        new HashMap<>(exchange.getRequestHeaders()));
                data.put(path.substring(6), entry);
                GameData.class.notifyAll();
            } else if (method.equals("GET"))
                entry = data.get(path.substring(6));
            else {
                StandInServer.respond(exchange, 405, "text/plain", "method not allowed");
                return;
            }
        }
        if (entry == null)
            StandInServer.respond(exchange, 404, "text/plain", "not found");
        else
            StandInServer.respond(exchange, 200, entry.contentType == null ? "application/octet-stream" : entry.contentType, entry.body);
    }

    private static Entry await(String key) {
        long end = System.currentTimeMillis() + 30000;
        waiting++;
        try {
            while (!data.containsKey(key) && System.currentTimeMillis() < end)
                GameData.class.wait(end - System.currentTimeMillis());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            waiting--;
        }
        return data.get(key);
    }
}
