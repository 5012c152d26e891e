/*
 * Part of the stand-in server: Sina Weibo's hosts (open.weibo.cn, api.weibo.com), which can't be
 * reached here. OAuth 2: the sign-in page (/oauth2/authorize) whose form redirects to the app's
 * redirect URI with a code (or an access_denied error on cancel), the code's exchange for an access
 * token (/oauth2/access_token), then for the token's user: statuses with a picture
 * (/2/statuses/upload.json; a user's repeated text is refused) and the user's profile
 * (/2/users/show.json). Users are made at their first sign-in; everything comes from the requests.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Serves every path under one class-wide lock from static maps of users, codes, tokens and posts
 * that last as long as the JVM. Unlike Weibo, ids are sequential counters and credentials are
 * barely checked.
 */
public final class WeiboApi implements HttpHandler {
    private static final long TOKEN_SECONDS = 157679999L;

    /** A status that was posted. */
    public static final class Post {
        public final long id;
        public final String uid;
        public final String text;
        public final byte[] picture;
        final Date createdAt = new Date();

        Post(long id, String uid, String text, byte[] picture) {
            this.id = id;
            this.uid = uid;
            this.text = text;
            this.picture = picture;
        }
    }

    private static final class Grant {
        final String clientId;
        final String redirectUri;
        final String uid;
        final long expires;

        Grant(String clientId, String redirectUri, String uid, long expires) {
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.uid = uid;
            this.expires = expires;
        }
    }

    private static final Map<String, String> uidByName = new HashMap<>();
    private static final Map<String, String> nameByUid = new HashMap<>();
    private static final Map<String, Grant> codes = new HashMap<>();
    private static final Map<String, Grant> tokens = new HashMap<>();
    private static final List<Post> posts = new ArrayList<>();

    /** Every status posted so far, oldest first. */
    public static synchronized List<Post> posts() {
        return new ArrayList<>(posts);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        FormData form = FormData.read(exchange);
        synchronized (WeiboApi.class) {
            if (path.equals("/oauth2/authorize") && exchange.getRequestMethod().equals("GET"))
                signInPage(exchange, form);
            else if (path.equals("/oauth2/authorize"))
                signIn(exchange, form);
            else if (path.equals("/oauth2/access_token"))
                accessToken(exchange, form);
            else if (path.equals("/2/statuses/upload.json"))
                upload(exchange, form);
            else if (path.equals("/2/users/show.json"))
                showUser(exchange, form);
            else if (path.matches("/avatar/\\d+\\.png") && nameByUid.containsKey(path.replaceAll("\\D", "")))
                StandInServer.respond(exchange, 200, "image/png", Png.solid(50, 50, 0x3070c0));
            else
                error(exchange, 404, "request api not found!", 10020);
        }
    }

    private static void signInPage(HttpExchange exchange, FormData form) throws IOException {
        if (form.get("client_id") == null || form.get("redirect_uri") == null) {
            error(exchange, 400, "invalid_request", 21323);
            return;
        }
        StringBuilder page = new StringBuilder("<html><body><h1>Weibo sign-in</h1>"
                + "<form method=\"post\" action=\"/oauth2/authorize\">");
        for (String name : new String[] {"client_id", "redirect_uri", "scope", "state"})
            if (form.get(name) != null)
                page.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                        .append(FormData.html(form.get(name))).append("\">");
        page.append("<input type=\"text\" name=\"userId\"><input type=\"password\" name=\"passwd\">"
                + "<input type=\"submit\" name=\"allow\" value=\"Authorize\">"
                + "<input type=\"submit\" name=\"cancel\" value=\"Cancel\"></form></body></html>");
        StandInServer.respond(exchange, 200, "text/html; charset=utf-8", page.toString());
    }

    private static void signIn(HttpExchange exchange, FormData form) throws IOException {
        String redirect = form.get("redirect_uri");
        if (form.get("client_id") == null || redirect == null) {
            error(exchange, 400, "invalid_request", 21323);
            return;
        }
        String separator = redirect.contains("?") ? "&" : "?";
        String user = form.get("userId");
        // Any non-empty userId signs in and passwd is never read, unlike Weibo, which checks the
        // account's password.
        if (form.get("cancel") != null || user == null || user.isEmpty()) {
            redirect(exchange, redirect + separator + "error=access_denied&error_code=21330"
                    + "&error_description=" + URLEncoder.encode("user denied the authorization", StandardCharsets.UTF_8));
            return;
        }
        String uid = uidByName.get(user);
        if (uid == null) {
            uid = String.valueOf(1900000000L + uidByName.size());
            uidByName.put(user, uid);
            nameByUid.put(uid, user);
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, new Grant(form.get("client_id"), redirect, uid, 0));
        String state = form.get("state") == null ? "" : "&state=" + URLEncoder.encode(form.get("state"), StandardCharsets.UTF_8);
        redirect(exchange, redirect + separator + "code=" + code + state);
    }

    private static void accessToken(HttpExchange exchange, FormData form) throws IOException {
        Grant grant = form.get("code") == null ? null : codes.remove(form.get("code"));
        // client_secret only has to be present, unlike Weibo, which refuses a secret that doesn't
        // match the app's.
        if (!"authorization_code".equals(form.get("grant_type")) || grant == null
                || !grant.clientId.equals(form.get("client_id")) || !grant.redirectUri.equals(form.get("redirect_uri"))
                || form.get("client_secret") == null) {
            error(exchange, 400, "invalid_grant", 21325);
            return;
        }
        String token = "2.00" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new Grant(grant.clientId, grant.redirectUri, grant.uid,
                System.currentTimeMillis() + TOKEN_SECONDS * 1000L));
        StandInServer.respond(exchange, 200, "application/json;charset=UTF-8", "{\"access_token\":\"" + token
                + "\",\"remind_in\":\"" + TOKEN_SECONDS + "\",\"expires_in\":" + TOKEN_SECONDS + ",\"uid\":\"" + grant.uid + "\"}");
    }

    private static Grant token(HttpExchange exchange, FormData form) throws IOException {
        Grant grant = form.get("access_token") == null ? null : tokens.get(form.get("access_token"));
        if (grant == null || grant.expires < System.currentTimeMillis()) {
            error(exchange, 401, "invalid_access_token", 21332);
            return null;
        }
        return grant;
    }

    private static void upload(HttpExchange exchange, FormData form) throws IOException {
        Grant grant = token(exchange, form);
        if (grant == null)
            return;
        String text = form.get("status");
        byte[] picture = form.files.get("pic");
        if (text == null || text.isEmpty() || picture == null || picture.length == 0) {
            error(exchange, 400, "miss required parameter (status, pic)", 10016);
            return;
        }
        for (Post p : posts)
            if (p.uid.equals(grant.uid) && p.text.equals(text)) {
                error(exchange, 400, "repeat content!", 20019);
                return;
            }
        // Post ids count up from a fixed base in posting order, unlike Weibo's own ids.
        Post post = new Post(3800000000000000L + posts.size(), grant.uid, text, picture);
        posts.add(post);
        SimpleDateFormat date = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        date.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        StandInServer.respond(exchange, 200, "application/json;charset=UTF-8", "{\"created_at\":"
                + FormData.json(date.format(post.createdAt)) + ",\"id\":" + post.id + ",\"idstr\":\"" + post.id
                + "\",\"text\":" + FormData.json(text) + ",\"user\":" + user(grant.uid) + "}");
    }

    private static void showUser(HttpExchange exchange, FormData form) throws IOException {
        if (token(exchange, form) == null)
            return;
        String uid = form.get("uid") != null ? form.get("uid") : uidByName.get(String.valueOf(form.get("screen_name")));
        if (uid == null || !nameByUid.containsKey(uid)) {
            error(exchange, 400, "User does not exists!", 20003);
            return;
        }
        StandInServer.respond(exchange, 200, "application/json;charset=UTF-8", user(uid));
    }

    private static String user(String uid) {
        String name = FormData.json(nameByUid.get(uid));
        return "{\"id\":" + uid + ",\"idstr\":\"" + uid + "\",\"screen_name\":" + name + ",\"name\":" + name
                + ",\"profile_image_url\":\"https://api.weibo.com/avatar/" + uid + ".png\"}";
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        StandInServer.respond(exchange, 302, "text/html", new byte[0]);
    }

    private static void error(HttpExchange exchange, int status, String message, int code) throws IOException {
        StandInServer.respond(exchange, status, "application/json;charset=UTF-8", "{\"error\":" + FormData.json(message)
                + ",\"error_code\":" + code + ",\"request\":" + FormData.json(exchange.getRequestURI().getPath()) + "}");
    }
}
