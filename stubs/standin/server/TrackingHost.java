/*
 * Stand-in for the tracking host (gi-tracking.example) that GIHelper POSTs its JSON records to.
 * The real tracking service isn't rebuilt: every POST is answered 200 and its body, with the
 * Authorization header it came with, is kept so that a run can read what was received.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class TrackingHost implements HttpHandler {
    public static final String HOST = "gi-tracking.example";

    /** One record received: the request path, its Authorization header and its body. */
    public static final class Record {
        public final String path;
        public final String authorization;
        public final String body;

        Record(String path, String authorization, String body) {
            this.path = path;
            this.authorization = authorization;
            this.body = body;
        }
    }

    private static final List<Record> received = new ArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.respond(exchange, 405, "text/plain", "POST only");
            return;
        }
        String body = new String(StandInServer.body(exchange), StandardCharsets.UTF_8);
        synchronized (received) {
            received.add(new Record(exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("Authorization"), body));
            received.notifyAll();
        }
        StandInServer.respond(exchange, 200, "text/plain", "");
    }

    /** Every record received so far, in arrival order. */
    public static List<Record> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Waits up to timeoutMs until at least count records have been received; returns them all. */
    public static List<Record> await(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (received.size() < count) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    break;
                received.wait(left);
            }
            return new ArrayList<>(received);
        }
    }

    public static void clear() {
        synchronized (received) {
            received.clear();
        }
    }
}
