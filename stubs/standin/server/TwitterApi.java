/*
 * Part of the stand-in server: Twitter's API host (api.twitter.com), which can't be reached here.
 * OAuth 1.0a as the served Twitter client library uses it: request tokens, a sign-in page whose form
 * redirects to the app's callback with a verifier, access tokens for the signed-in user, and status
 * updates with media, posted for the token's user (a user's repeated text is refused as a duplicate).
 * Signatures are not checked. Everything answered comes from what the requests built.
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
 * Routes each request by path under one class-wide lock, and keeps request tokens, access tokens,
 * user ids and tweets in static maps for the life of the JVM. Unlike Twitter, ids are small
 * sequential numbers, and the only checks are that tokens, verifiers and consumer keys match.
 */
public final class TwitterApi implements HttpHandler {
    /** A status that was posted. */
    public static final class Tweet {
        public final long id;
        public final String screenName;
        public final String text;
        public final byte[] media;
        final Date createdAt = new Date();

        Tweet(long id, String screenName, String text, byte[] media) {
            this.id = id;
            this.screenName = screenName;
            this.text = text;
            this.media = media;
        }
    }

    private static final class Token {
        final String secret = UUID.randomUUID().toString().replace("-", "");
        final String consumerKey;
        String callback;
        String verifier;
        String screenName;

        Token(String consumerKey) {
            this.consumerKey = consumerKey;
        }
    }

    private static final Map<String, Token> requestTokens = new HashMap<>();
    private static final Map<String, Token> accessTokens = new HashMap<>();
    private static final Map<String, Long> userIds = new HashMap<>();
    private static final List<Tweet> tweets = new ArrayList<>();

    /** Every status posted so far, oldest first. */
    public static synchronized List<Tweet> tweets() {
        return new ArrayList<>(tweets);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        FormData form = FormData.read(exchange);
        Map<String, String> oauth = FormData.oauth(exchange);
        for (Map.Entry<String, String> field : form.fields.entrySet())
            if (field.getKey().startsWith("oauth_"))
                oauth.putIfAbsent(field.getKey(), field.getValue()); // OAuth parameters may also come in the query or body
        synchronized (TwitterApi.class) {
            if (path.equals("/oauth/request_token"))
                requestToken(exchange, oauth);
            else if (path.equals("/oauth/authorize") && exchange.getRequestMethod().equals("GET"))
                signInPage(exchange, form);
            else if (path.equals("/oauth/authorize"))
                signIn(exchange, form);
            else if (path.equals("/oauth/access_token"))
                accessToken(exchange, oauth);
            else if (path.equals("/1.1/statuses/update_with_media.json") || path.equals("/1.1/statuses/update.json"))
                update(exchange, oauth, form);
            else
                error(exchange, 404, 34, "Sorry, that page does not exist.");
        }
    }

    private static void requestToken(HttpExchange exchange, Map<String, String> oauth) throws IOException {
        if (oauth.get("oauth_consumer_key") == null) {
            error(exchange, 401, 32, "Could not authenticate you.");
            return;
        }
        Token token = new Token(oauth.get("oauth_consumer_key"));
        token.callback = oauth.get("oauth_callback");
        String key = UUID.randomUUID().toString().replace("-", "");
        requestTokens.put(key, token);
        StandInServer.respond(exchange, 200, "application/x-www-form-urlencoded",
                "oauth_token=" + key + "&oauth_token_secret=" + token.secret + "&oauth_callback_confirmed=true");
    }

    private static void signInPage(HttpExchange exchange, FormData form) throws IOException {
        String key = form.get("oauth_token");
        if (key == null || !requestTokens.containsKey(key)) {
            StandInServer.respond(exchange, 403, "text/html", "<html><body>This page is no longer valid.</body></html>");
            return;
        }
        StandInServer.respond(exchange, 200, "text/html; charset=utf-8", "<html><body>"
                + "<h1>Authorize app to use your account?</h1>"
                + "<form method=\"post\" action=\"/oauth/authorize\">"
                + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + FormData.html(key) + "\">"
                + "<input type=\"text\" name=\"username\"><input type=\"password\" name=\"password\">"
                + "<input type=\"submit\" name=\"allow\" value=\"Authorize app\">"
                + "<input type=\"submit\" name=\"cancel\" value=\"Cancel\">"
                + "</form></body></html>");
    }

    private static void signIn(HttpExchange exchange, FormData form) throws IOException {
        String key = form.get("oauth_token");
        Token token = key == null ? null : requestTokens.get(key);
        if (token == null) {
            StandInServer.respond(exchange, 403, "text/html", "<html><body>This page is no longer valid.</body></html>");
            return;
        }
        String callback = token.callback == null || token.callback.equals("oob") ? "" : token.callback;
        String separator = callback.contains("?") ? "&" : "?";
        String user = form.get("username");
        // Any non-empty username signs in and the password field is never read, unlike Twitter,
        // which checks the account's credentials.
        if (form.get("cancel") != null || user == null || user.isEmpty()) {
            requestTokens.remove(key);
            redirect(exchange, callback + separator + "denied=" + key);
            return;
        }
        token.screenName = user;
        token.verifier = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        redirect(exchange, callback + separator + "oauth_token=" + key + "&oauth_verifier=" + token.verifier);
    }

    private static void accessToken(HttpExchange exchange, Map<String, String> oauth) throws IOException {
        String key = oauth.get("oauth_token");
        Token request = key == null ? null : requestTokens.get(key);
        if (request == null || request.verifier == null || !request.verifier.equals(oauth.get("oauth_verifier"))
                || !request.consumerKey.equals(oauth.get("oauth_consumer_key"))) {
            StandInServer.respond(exchange, 401, "text/plain", "Invalid request token.");
            return;
        }
        requestTokens.remove(key);
        Token access = new Token(request.consumerKey);
        access.screenName = request.screenName;
        Long userId = userIds.get(access.screenName);
        if (userId == null) {
            // User ids count up from 1000 in order of first sign-in, unlike Twitter's own user
            // ids.
            userId = 1000L + userIds.size();
            userIds.put(access.screenName, userId);
        }
        String accessKey = userId + "-" + UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(accessKey, access);
        StandInServer.respond(exchange, 200, "application/x-www-form-urlencoded", "oauth_token=" + accessKey
                + "&oauth_token_secret=" + access.secret + "&user_id=" + userId + "&screen_name="
                + URLEncoder.encode(access.screenName, StandardCharsets.UTF_8));
    }

    private static void update(HttpExchange exchange, Map<String, String> oauth, FormData form) throws IOException {
        Token access = accessTokens.get(String.valueOf(oauth.get("oauth_token")));
        if (access == null || !access.consumerKey.equals(oauth.get("oauth_consumer_key"))) {
            error(exchange, 401, 89, "Invalid or expired token.");
            return;
        }
        // No length limit is checked here, unlike Twitter, which refuses a status longer than 280
        // characters.
        String text = form.get("status");
        if (text == null || text.isEmpty()) {
            error(exchange, 403, 170, "Missing required parameter: status.");
            return;
        }
        for (Tweet t : tweets)
            if (t.screenName.equals(access.screenName) && t.text.equals(text)) {
                error(exchange, 403, 187, "Status is a duplicate.");
                return;
            }
        // Tweet ids count up from 5000 in posting order, unlike Twitter's large time-based ids.
        Tweet tweet = new Tweet(5000L + tweets.size(), access.screenName, text, form.files.get("media[]"));
        tweets.add(tweet);
        SimpleDateFormat date = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        StandInServer.respond(exchange, 200, "application/json;charset=utf-8", "{\"created_at\":"
                + FormData.json(date.format(tweet.createdAt)) + ",\"id\":" + tweet.id + ",\"id_str\":\"" + tweet.id
                + "\",\"text\":" + FormData.json(text) + ",\"user\":{\"id\":" + userIds.get(access.screenName)
                + ",\"screen_name\":" + FormData.json(access.screenName) + "}}");
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        StandInServer.respond(exchange, 302, "text/html", new byte[0]);
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        StandInServer.respond(exchange, status, "application/json;charset=utf-8",
                "{\"errors\":[{\"code\":" + code + ",\"message\":" + FormData.json(message) + "}]}");
    }
}
