/*
 * Stand-in for the Facebook Graph API host (graph.facebook.com) that the served Facebook SDK calls.
 * Facebook's own login screen can't finish here; a run or test creates a user with the Graph's
 * test-user call, opens the SDK's session from the token it returns, and the SDK's calls (the
 * user's profile, /me) are answered from the users those calls created.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookGraph {
    private static final Map<String, JSONObject> usersByToken = new HashMap<>();
    private static long nextId = 100001;

    private FacebookGraph() {
    }

    /** Registers graph.facebook.com with the stand-in server and starts it (once per JVM). */
    public static synchronized void start() throws Exception {
        StandInServer.register("graph.facebook.com", FacebookGraph::handle);
        StandInServer.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(StandInServer.body(exchange), StandardCharsets.UTF_8), params);
        String path = exchange.getRequestURI().getPath().replaceFirst("^/v\\d+\\.\\d+", "");
        try {
            synchronized (FacebookGraph.class) {
                if (path.matches("/[^/]+/accounts/test-users") && "POST".equals(exchange.getRequestMethod())) {
                    // A test user: name (first and last), and the e-mail and birthday the SDK's /me reports.
                    String[] name = params.getOrDefault("name", "Test User").split(" ", 2);
                    String id = String.valueOf(nextId++);
                    String token = "fbtoken" + id;
                    JSONObject user = new JSONObject().put("id", id).put("first_name", name[0])
                            .put("last_name", name.length > 1 ? name[1] : "")
                            .put("name", params.getOrDefault("name", "Test User"))
                            .put("email", params.getOrDefault("email", "user" + id + "@tfbnw.example"));
                    if (params.containsKey("birthday"))
                        user.put("birthday", params.get("birthday"));
                    usersByToken.put(token, user);
                    StandInServer.respond(exchange, 200, "application/json",
                            new JSONObject().put("id", id).put("access_token", token).toString());
                    return;
                }
                JSONObject user = usersByToken.get(params.get("access_token"));
                if (path.equals("/me") && user != null) {
                    StandInServer.respond(exchange, 200, "application/json", user.toString());
                    return;
                }
            }
            StandInServer.respond(exchange, 400, "application/json",
                    "{\"error\":{\"message\":\"Unsupported request\",\"type\":\"GraphMethodException\",\"code\":100}}");
        } catch (JSONException e) {
            StandInServer.respond(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static void parse(String query, Map<String, String> params) {
        if (query == null || query.isEmpty())
            return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }
}
