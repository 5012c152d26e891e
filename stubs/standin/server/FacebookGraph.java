/*
 * Part of the stand-in server: Facebook's Graph API (graph.facebook.com) and dialog pages
 * (m.facebook.com), which the served Facebook SDK calls. A sign-in service, not rebuilt: Facebook's
 * own login screen can't finish here, so a run or test makes a user with the Graph's test-user call
 * (POST /{app-id}/accounts/test-users: name, email, birthday, permissions) and opens the SDK's session
 * from the token it returns. It keeps what requests build, in memory: apps and their test users,
 * their tokens and permissions, friends, posts, photos, app requests and the app events posted to
 * /{app-id}/activities. A dialog page (feed, apprequests) holds one
 * form; submitting it, as a user's tap does, makes the post or request and redirects to the
 * dialog's redirect_uri with its id.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookGraph implements HttpHandler {
    private static final class User {
        final String id;
        final String appId;
        final String name;
        final JSONObject profile = new JSONObject();
        final String token = UUID.randomUUID().toString().replace("-", "");
        final Set<String> permissions = new LinkedHashSet<>();
        final Set<String> friends = new LinkedHashSet<>();
        final Set<String> friendRequestsSent = new LinkedHashSet<>();

        User(String id, String appId, String name) {
            this.id = id;
            this.appId = appId;
            this.name = name;
        }
    }

    private static final Map<String, List<JSONObject>> appEvents = new HashMap<>();
    private static final Map<String, User> users = new HashMap<>();
    private static final Map<String, User> tokens = new HashMap<>();
    /** Posts, photos and app requests by id; each holds its owner under "from". */
    private static final Map<String, JSONObject> objects = new LinkedHashMap<>();
    /** Which of the objects are posts, shown in their owner's feed. */
    private static final Set<String> posts = new LinkedHashSet<>();
    private static long lastId = 100000;

    /** The app events posted for appId, oldest first (each with "_eventName" and its parameters). */
    public static List<JSONObject> appEvents(String appId) {
        synchronized (FacebookGraph.class) {
            return new ArrayList<>(appEvents.getOrDefault(appId, new ArrayList<>()));
        }
    }

    /** The id of the user whose access token this is, or null for a token the Graph never issued. */
    public static String userOfToken(String token) {
        synchronized (FacebookGraph.class) {
            User user = tokens.get(token);
            return user == null ? null : user.id;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = StandInServer.body(exchange);
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")) && body.length > 0)
            body = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(body)).readAllBytes();
        if (type.startsWith("multipart/form-data"))
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params);
        else {
            Map<String, String> form = new HashMap<>();
            parseForm(new String(body, StandardCharsets.UTF_8), form);
            params.putAll(form);
        }
        String method = params.containsKey("method") ? params.get("method").toUpperCase() : exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceFirst("^/v\\d+\\.\\d+", "").replaceFirst("^/", "").split("/");
        try {
            synchronized (FacebookGraph.class) {
                if (exchange.getRequestHeaders().getFirst("Host").startsWith("m."))
                    dialog(exchange, method, path, params);
                else
                    graph(exchange, method, path, params);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void graph(HttpExchange exchange, String method, String[] path, Map<String, String> params)
            throws IOException, JSONException {
        if (path.length == 3 && path[1].equals("accounts") && path[2].equals("test-users") && method.equals("POST")) {
            User user = new User(Long.toString(++lastId), path[0], params.getOrDefault("name", "Test User " + lastId));
            user.profile.put("email", params.getOrDefault("email", "user" + user.id + "@tfbnw.example"));
            if (params.containsKey("birthday"))
                user.profile.put("birthday", params.get("birthday"));
            user.permissions.addAll(Arrays.asList(params.getOrDefault("permissions", "public_profile").split(",")));
            users.put(user.id, user);
            tokens.put(user.token, user);
            appEvents.putIfAbsent(path[0], new ArrayList<>());
            json(exchange, 200, new JSONObject().put("id", user.id).put("access_token", user.token));
            return;
        }
        if (path.length == 3 && path[1].equals("accounts") && path[2].equals("test-users") && method.equals("GET")) {
            // Listing the app's test users signs each in again: every one gets a new access token.
            JSONArray data = new JSONArray();
            for (User user : users.values())
                if (user.appId.equals(path[0])) {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    tokens.put(token, user);
                    data.put(new JSONObject().put("id", user.id).put("access_token", token));
                }
            json(exchange, 200, new JSONObject().put("data", data));
            return;
        }
        if (appEvents.containsKey(path[0])) {
            if (path.length == 1 && method.equals("GET"))
                json(exchange, 200, new JSONObject().put("id", path[0]).put("supports_attribution", false)
                        .put("supports_implicit_sdk_logging", false));
            else if (path.length == 2 && path[1].equals("activities") && method.equals("POST")) {
                JSONArray events = new JSONArray(params.getOrDefault("custom_events",
                        params.getOrDefault("custom_events_file", "[]")));
                for (int i = 0; i < events.length(); i++)
                    appEvents.get(path[0]).add(events.getJSONObject(i));
                json(exchange, 200, new JSONObject().put("success", true));
            } else
                error(exchange, 400, 100, "Unsupported request on the app");
            return;
        }
        User me = tokens.get(params.get("access_token"));
        if (me == null) {
            error(exchange, 400, 190, "Invalid OAuth access token.");
            return;
        }
        String id = path[0].equals("me") ? me.id : path[0];
        String edge = path.length > 1 ? path[1] : "";
        if (users.containsKey(id) && edge.isEmpty() && method.equals("GET")) {
            JSONObject person = person(users.get(id));
            if (id.equals(me.id))
                for (String field : new String[] {"email", "birthday"})
                    if (me.profile.has(field))
                        person.put(field, me.profile.get(field));
            json(exchange, 200, person);
        } else if (id.equals(me.id) && edge.equals("permissions") && method.equals("GET")) {
            JSONArray data = new JSONArray();
            for (String permission : me.permissions)
                data.put(new JSONObject().put("permission", permission).put("status", "granted"));
            json(exchange, 200, new JSONObject().put("data", data));
        } else if (id.equals(me.id) && edge.equals("permissions") && method.equals("DELETE")) {
            if (path.length > 2)
                me.permissions.remove(path[2]);
            else
                me.permissions.clear();
            json(exchange, 200, new JSONObject().put("success", true));
        } else if (id.equals(me.id) && edge.equals("friends") && method.equals("GET")) {
            JSONArray data = new JSONArray();
            for (String friend : me.friends)
                data.put(person(users.get(friend)));
            json(exchange, 200, new JSONObject().put("data", data)
                    .put("summary", new JSONObject().put("total_count", data.length())));
        } else if (id.equals(me.id) && edge.equals("friends") && path.length == 3 && method.equals("POST")
                && users.containsKey(path[2])) {
            User other = users.get(path[2]);
            me.friendRequestsSent.add(other.id);
            if (other.friendRequestsSent.contains(me.id)) {
                me.friends.add(other.id);
                other.friends.add(me.id);
            }
            json(exchange, 200, new JSONObject().put("success", true));
        } else if (id.equals(me.id) && edge.equals("feed") && method.equals("GET")) {
            JSONArray data = new JSONArray();
            for (JSONObject object : objects.values())
                if (object.getJSONObject("from").getString("id").equals(me.id) && posts.contains(object.getString("id")))
                    data.put(object);
            json(exchange, 200, new JSONObject().put("data", data));
        } else if (id.equals(me.id) && (edge.equals("feed") || edge.equals("photos")) && method.equals("POST")) {
            if (!me.permissions.contains("publish_actions")) {
                error(exchange, 403, 200, "(#200) Requires extended permission: publish_actions");
                return;
            }
            if (edge.equals("photos") && !params.containsKey("source") && !params.containsKey("picture")) {
                error(exchange, 400, 324, "(#324) Requires upload file");
                return;
            }
            JSONObject post = newObject(me, params, "message", "link", "name", "caption", "description");
            if (edge.equals("photos")) {
                JSONObject photo = newObject(me, params, "message").put("post_id", post.getString("id"))
                        .put("source_bytes", params.getOrDefault("source", params.get("picture")).length());
                posts.remove(photo.getString("id"));
                json(exchange, 200, new JSONObject().put("id", photo.getString("id")).put("post_id", post.getString("id")));
            } else
                json(exchange, 200, new JSONObject().put("id", post.getString("id")));
        } else if (objects.containsKey(id) && edge.isEmpty() && method.equals("GET")) {
            json(exchange, 200, objects.get(id));
        } else if (objects.containsKey(id) && edge.isEmpty() && method.equals("DELETE")) {
            if (!objects.get(id).getJSONObject("from").getString("id").equals(me.id)) {
                error(exchange, 403, 200, "(#200) Permissions error");
                return;
            }
            objects.remove(id);
            posts.remove(id);
            json(exchange, 200, new JSONObject().put("success", true));
        } else {
            error(exchange, 404, 803, "(#803) Some of the aliases you requested do not exist: " + id);
        }
    }

    /** The feed and apprequests dialogs: GET shows the page; its form posts back here. */
    private void dialog(HttpExchange exchange, String method, String[] path, Map<String, String> params)
            throws IOException, JSONException {
        User me = tokens.get(params.get("access_token"));
        String kind = path.length == 2 && path[0].equals("dialog") ? path[1] : "";
        String redirect = params.getOrDefault("redirect_uri", "");
        if (me == null || redirect.isEmpty() || !(kind.equals("feed") || kind.equals("apprequests"))) {
            StandInServer.respond(exchange, 400, "text/html", "<html><body>This dialog can't be shown.</body></html>");
            return;
        }
        if (method.equals("GET")) {
            StringBuilder page = new StringBuilder("<html><body><form method=\"post\">");
            for (Map.Entry<String, String> param : params.entrySet())
                page.append("<input type=\"hidden\" name=\"").append(escape(param.getKey())).append("\" value=\"")
                        .append(escape(param.getValue())).append("\">");
            if (kind.equals("apprequests"))
                for (String friend : me.friends)
                    page.append("<label><input type=\"checkbox\" name=\"to\" value=\"").append(friend).append("\">")
                            .append(escape(users.get(friend).name)).append("</label>");
            page.append("<p>").append(escape(params.getOrDefault("message", params.getOrDefault("name", "")))).append("</p>")
                    .append("<button type=\"submit\">").append(kind.equals("feed") ? "Share" : "Send").append("</button>")
                    .append("</form></body></html>");
            StandInServer.respond(exchange, 200, "text/html", page.toString());
            return;
        }
        String location;
        if (kind.equals("feed")) {
            JSONObject post = newObject(me, params, "message", "link", "name", "caption", "description", "picture");
            location = redirect + "?post_id=" + URLEncoder.encode(post.getString("id"), "UTF-8");
        } else {
            JSONObject request = newObject(me, params, "message", "title", "data");
            request.put("application", new JSONObject().put("id", me.appId));
            request.put("to", new JSONArray(Arrays.asList(params.getOrDefault("to", "").split(","))));
            posts.remove(request.getString("id"));
            location = redirect + "?request=" + request.getString("id");
            String[] to = params.getOrDefault("to", "").split(",");
            for (int i = 0; i < to.length && !to[i].isEmpty(); i++)
                location += "&to%5B" + i + "%5D=" + to[i];
        }
        exchange.getResponseHeaders().set("Location", location);
        StandInServer.respond(exchange, 302, "text/html", "");
    }

    private static JSONObject newObject(User owner, Map<String, String> params, String... fields) throws JSONException {
        JSONObject object = new JSONObject().put("id", owner.id + "_" + (++lastId))
                .put("from", new JSONObject().put("id", owner.id).put("name", owner.name))
                .put("created_time", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new java.util.Date()));
        for (String field : fields)
            if (params.containsKey(field))
                object.put(field, params.get(field));
        objects.put(object.getString("id"), object);
        posts.add(object.getString("id"));
        return object;
    }

    private static JSONObject person(User user) throws JSONException {
        String[] names = user.name.split(" ", 2);
        return new JSONObject().put("id", user.id).put("name", user.name).put("first_name", names[0])
                .put("last_name", names.length > 1 ? names[1] : "");
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        StandInServer.respond(exchange, status, "application/json", body.toString());
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        try {
            json(exchange, status, new JSONObject().put("error", new JSONObject().put("message", message)
                    .put("type", "OAuthException").put("code", code)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.merge(key, value, (a, b) -> a + "," + b);
        }
    }

    /** Each part's value, by its name; a file part's bytes as ISO-8859-1 text. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary.replace("\"", ""))) {
            int end = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (end < 0 || name < 0 || name > end)
                continue;
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            String value = part.substring(end + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            params.put(key, part.substring(0, end).contains("filename=") ? value
                    : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }
}
