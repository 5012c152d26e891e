/*
 * Stand-in for the account SDK's servers (sign-in, sign-up, profile, friends, actions and rewards,
 * legal texts, mobile config, ads config, images and pages), under the *.example hosts that
 * com.seldato.general.UplayData.refreshUrls() names. Part of the local stand-in server: it keeps
 * the state that requests build (accounts, sessions, Facebook links, friendships, completed
 * actions, units, purchased rewards, quotes, history) and answers from it in the formats the
 * SDK's parsers read. The catalogue (games, actions, rewards), legal texts, countries, mobile
 * config and ads config come from the plain data file stubs/standin/account-seed.json.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountServer {
    private static final String[] HOSTS = {"uat-portal.example", "uat-portal-ext.example", "uat-friends.example",
            "uat-messaging.example", "uat-signup.example", "uat-secure.example", "uat-api.example", "secure.example",
            "ws-portal.example", "ws-portal-ext.example", "portal.example", "friends.example", "messaging.example",
            "signup.example", "api.example", "static.example", "cdn.example", "avatars.example"};
    private static final String INT_NS = "http://schemas.microsoft.com/2003/10/Serialization/";
    private static final SecureRandom random = new SecureRandom();

    private static JSONObject seed;
    /**
     * Accounts, sessions, Facebook links, friendships and grants are kept only in these static
     * maps. They start empty on each JVM run and are lost when it ends, whereas the real account
     * services keep them across runs.
     */
    private static final Map<String, Account> accountsById = new LinkedHashMap<>();
    /** Session token (hex of its bytes) to account id, or to "ext:" + Facebook user id. */
    private static final Map<String, String> sessions = new HashMap<>();
    /** Facebook user id to the linked account id ("" while not linked). */
    private static final Map<String, String> facebookLinks = new HashMap<>();
    /** Friendships: "from>to" for a request sent by from; both directions once accepted. */
    private static final Set<String> relations = new LinkedHashSet<>();
    /** Secure download grants: grant id to the path it opens. */
    private static final Map<String, String> grants = new HashMap<>();

    static final class Account {
        String id, username, email, password, country = "US", quote = "", created;
        String firstName = "", lastName = "", birthDate = "";
        long lastSeen, welcomed;
        int units;
        String lastGameId;
        final Map<String, Long> completed = new LinkedHashMap<>(); // "code/platform" -> time
        final Map<String, Long> purchased = new LinkedHashMap<>(); // "code/platform" -> time
        final Set<String> games = new LinkedHashSet<>();            // game ids
        final List<String[]> history = new ArrayList<>();
    }

    private AccountServer() {
    }

    /** Registers the account hosts with the stand-in server (StandInServer does, once per JVM). */
    static void register() throws IOException, JSONException {
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get(
                System.getProperty("standin.seed", "stubs/standin/account-seed.json"))), StandardCharsets.UTF_8));
        for (String host : HOSTS)
            StandInServer.register(host, AccountServer::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getRawPath();
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        String body = new String(StandInServer.body(exchange), StandardCharsets.UTF_8);
        Reply reply;
        try {
            synchronized (AccountServer.class) {
                reply = answer(exchange, path, query, body);
            }
        } catch (JSONException e) {
            reply = new Reply(400, "text/plain", "Error: " + e.getMessage());
        }
        StandInServer.respond(exchange, reply.status, reply.type, reply.body);
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(Object value) {
        return new Reply(200, "application/json", String.valueOf(value));
    }

    private static Reply xml(String value) {
        return new Reply(200, "text/xml", value);
    }

    private static Reply fail(int status) {
        return new Reply(status, "text/plain", "Error " + status);
    }

    private static String after(String path, String root) throws JSONException {
        int at = path.indexOf(root);
        return at < 0 ? null : path.substring(at + root.length());
    }

    private static Reply answer(HttpExchange exchange, String path, String query, String body) throws JSONException, IOException {
        String rest;
        if ((rest = after(path, "/ProfileServicesFacadeRESTXML.svc/REST/XML/")) != null)
            return general(exchange, rest, query, body);
        if ((rest = after(path, "/ClientServices.svc/REST/XML/")) != null)
            return rest.startsWith("GetUtcDateTime") ? xml(string(utcNow())) : fail(404);
        if ((rest = after(path, "/friendsservice.svc/REST/")) != null)
            return friends(rest, new JSONObject(body));
        if ((rest = after(path, "/PublicSignupService.svc/REST/")) != null)
            return signup(rest, query, body);
        if ((rest = after(path, "/PublicOnlineUserService.svc/REST/")) != null)
            return online(rest, new JSONObject(body));
        if ((rest = after(path, "/GameClientServices.svc/REST/JSON/")) != null)
            return win(exchange, rest, query);
        if (path.startsWith("/v2/"))
            return ubi(exchange, path.substring(4), query, body);
        if (path.endsWith("/NGMobileConfig.json"))
            return json(seed.getJSONObject("mobileConfig"));
        if (path.contains("/Mobile/Ads/AdsConfig"))
            return json(seed.getJSONObject("ads"));
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif"))
            return image(exchange, path, query);
        String title = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.\\w+$", "");
        // Any path not matched above gets a generated page whose title and heading are the file
        // name without its extension, followed by the host and path. It is not the content of the
        // real page.
        return new Reply(200, "text/html; charset=utf-8", "<html><head><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1><p>" + escape(exchange.getRequestHeaders().getFirst("Host") + path) + "</p></body></html>");
    }

    // ---- images -------------------------------------------------------------------------------

    private static Reply image(HttpExchange exchange, String path, String query) throws JSONException {
        for (JSONObject reward : list("rewards")) {
            for (String platform : keys(reward.getJSONObject("Download"))) {
                if (path.endsWith("/" + reward.getJSONObject("Download").getString(platform))) {
                    String grant = param(query, "secure");
                    if (grant == null || !path.equals(grants.get(grant)))
                        return fail(403);
                }
            }
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        int rgb = (host + path).hashCode() & 0x7f7f7f | 0x404040;
        // No pictures are stored. Every image is a solid PNG, 320 by 120 under /Ads/ and 64 by 64
        // elsewhere, coloured from the hash of host plus path, so each channel falls between 0x40
        // and 0x7f and a URL always gets the same colour. The real image hosts serve the actual
        // pictures.
        return new Reply(200, "image/png", Png.solid(path.contains("/Ads/") ? 320 : 64, path.contains("/Ads/") ? 120 : 64, rgb));
    }

    // ---- ubi services: sessions, sign-up, policies ----------------------------------------------

    private static Reply ubi(HttpExchange exchange, String path, String query, String body) throws JSONException {
        if (path.equals("profiles/sessions")) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Basic "))
                return fail(401);
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            Account account = colon < 0 ? null : byEmail(pair.substring(0, colon));
            if (account == null && colon > 0) // the sign-in name may also be the user name
                for (Account named : accountsById.values())
                    if (named.username.equalsIgnoreCase(pair.substring(0, colon)))
                        account = named;
            if (account == null || !account.password.equals(pair.substring(colon + 1)))
                return fail(401);
            return json(session(account));
        }
        if (path.equals("users/validateCreation") || path.equals("users")) {
            JSONObject form = new JSONObject(body);
            JSONArray reports = validateForm(form);
            if (path.equals("users/validateCreation"))
                return json(reports.length() == 0 ? new JSONObject() : new JSONObject().put("validationReports", reports));
            if (reports.length() > 0)
                return new Reply(400, "application/json", new JSONObject().put("validationReports", reports).toString());
            Account account = create(form.getString("username"), form.getString("email"), form.getString("password"),
                    form.optString("country", "US"));
            return json(session(account).put("hasAcceptedLegalOptins", true).put("profileId", account.id)
                    .put("sessionId", UUID.randomUUID().toString()).put("expiration", "2030-01-01T00:00:00Z"));
        }
        if (path.startsWith("policies/")) {
            return json(seed.getJSONObject("legal"));
        }
        return fail(404);
    }

    private static JSONObject session(Account account) throws JSONException {
        account.lastSeen = System.currentTimeMillis();
        byte[] token = newToken(account.id);
        return new JSONObject().put("token", Base64.getEncoder().encodeToString(token))
                .put("ticket", "ticket-" + HexFormat.of().formatHex(token, 0, 8)).put("userId", account.id)
                .put("username", account.username);
    }

    private static byte[] newToken(String owner) throws JSONException {
        byte[] token = new byte[24];
        random.nextBytes(token);
        sessions.put(HexFormat.of().formatHex(token), owner);
        return token;
    }

    private static JSONArray validateForm(JSONObject form) throws JSONException {
        JSONArray reports = new JSONArray();
        String email = form.optString("email"), username = form.optString("username");
        String password = form.optString("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            reports.put(report(1002, "email", "", "The e-mail address is not valid."));
        else if (byEmail(email) != null)
            reports.put(report(1003, "email", "", "This e-mail address is already used."));
        int usernameCheck = usernameCheck(username);
        if (usernameCheck == 0)
            reports.put(report(1010, "username", "", "The username is not valid."));
        else if (usernameCheck == 8)
            reports.put(report(1011, "username", String.join(",", suggestions(username).getString(0),
                    suggestions(username).getString(1), suggestions(username).getString(2)), "This username is taken."));
        else if (usernameCheck == 9)
            reports.put(report(1013, "username", "", "This username is not allowed."));
        int passwordCheck = passwordCheck(username, password);
        if (passwordCheck == 2)
            reports.put(report(1005, "password", "", "The password is too short."));
        else if (passwordCheck == 7)
            reports.put(report(1012, "password", "", "The password contains the username."));
        if (form.optString("country").isEmpty())
            reports.put(report(1006, "country", "", "The country is required."));
        int age = -1;
        try {
            age = Integer.parseInt(form.optString("age").trim());
        } catch (NumberFormatException e) {
            reports.put(report(1009, "age", "", "The age is not valid."));
        }
        if (age >= 0 && age < seed.getInt("minimumAge"))
            reports.put(report(1016, "age", "", "You are too young to create an account."));
        return reports;
    }

    private static JSONObject report(int code, String field, String suggestion, String message) throws JSONException {
        return new JSONObject().put("ErrorCode", code).put("Field", field).put("FieldValueSuggestion", suggestion)
                .put("Message", message);
    }

    /** 1 valid, 0 bad format, 8 taken, 9 restricted (the sign-up service's validation ids). */
    private static int usernameCheck(String username) throws JSONException {
        if (username == null || !username.matches("[A-Za-z0-9._-]{3,15}"))
            return 0;
        JSONArray words = seed.getJSONArray("restrictedWords");
        for (int i = 0; i < words.length(); i++)
            if (username.toLowerCase(Locale.ROOT).contains(words.getString(i)))
                return 9;
        for (Account account : accountsById.values())
            if (account.username.equalsIgnoreCase(username))
                return 8;
        return 1;
    }

    /** 1 valid, 2 too short, 7 contains the username. */
    private static int passwordCheck(String username, String password) throws JSONException {
        if (password == null || password.length() < 6)
            return 2;
        if (username != null && !username.isEmpty() && password.toLowerCase(Locale.ROOT).contains(username.toLowerCase(Locale.ROOT)))
            return 7;
        return 1;
    }

    private static JSONArray suggestions(String username) throws JSONException {
        JSONArray names = new JSONArray();
        for (int n = 1; names.length() < 3; n++)
            if (usernameCheck(username + n) == 1)
                names.put(username + n);
        return names;
    }

    private static Account create(String username, String email, String password, String country) throws JSONException {
        Account account = new Account();
        account.id = UUID.randomUUID().toString();
        account.username = username;
        account.email = email;
        account.password = password;
        account.country = country;
        account.created = dotNetDate(System.currentTimeMillis());
        account.lastSeen = System.currentTimeMillis();
        accountsById.put(account.id, account);
        return account;
    }

    private static Account byEmail(String email) throws JSONException {
        for (Account account : accountsById.values())
            if (account.email.equalsIgnoreCase(email))
                return account;
        return null;
    }

    // ---- public online user service: Facebook login, token check --------------------------------

    private static Reply online(String op, JSONObject request) throws JSONException {
        if (op.equals("LogIn")) {
            // The ticket is a Facebook access token; one the Graph never issued is answered as none.
            String user = FacebookGraph.userOfToken(request.getString("externalAccountTicket"));
            if (user == null)
                return json(new JSONObject().put("LogInResult", JSONObject.NULL));
            facebookLinks.putIfAbsent(user, "");
            byte[] token = newToken("ext:" + user);
            Account linked = accountsById.get(facebookLinks.get(user));
            JSONObject result = new JSONObject().put("AccountId", "fb-" + user)
                    .put("AccountName", linked == null ? "" : linked.username).put("Token", byteArray(token))
                    .put("UbiAccount", linked == null ? JSONObject.NULL
                            : new JSONObject().put("Id", linked.id).put("UserName", linked.username));
            return json(new JSONObject().put("LogInResult", result));
        }
        if (op.equals("ValidateToken")) {
            Account account = bodyUser(request, "token");
            if (account == null)
                return json(new JSONObject().put("ValidateTokenResult", JSONObject.NULL));
            account.lastSeen = System.currentTimeMillis();
            return json(new JSONObject().put("ValidateTokenResult",
                    new JSONObject().put("TokenId", byteArray(newToken(account.id)))));
        }
        return fail(404);
    }

    private static JSONArray byteArray(byte[] bytes) throws JSONException {
        JSONArray array = new JSONArray();
        for (byte b : bytes)
            array.put(b & 0xff);
        return array;
    }

    private static String owner(Object tokenBytes) throws JSONException {
        JSONArray array = tokenBytes instanceof JSONArray ? (JSONArray) tokenBytes
                : tokenBytes instanceof String ? new JSONArray((String) tokenBytes) : null;
        if (array == null)
            return null;
        byte[] bytes = new byte[array.length()];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) array.getInt(i);
        return sessions.get(HexFormat.of().formatHex(bytes));
    }

    /** The account of the token in a JSON body (byte-array form); a linked Facebook token counts. */
    private static Account bodyUser(JSONObject request, String key) throws JSONException {
        String owner = request.has(key) ? owner(request.get(key)) : null;
        if (owner != null && owner.startsWith("ext:"))
            owner = facebookLinks.get(owner.substring(4));
        return owner == null ? null : accountsById.get(owner);
    }

    /** The account of the "Token" header (Base64 form). */
    private static Account headerUser(HttpExchange exchange) throws JSONException {
        String token = exchange.getRequestHeaders().getFirst("Token");
        if (token == null)
            return null;
        try {
            String owner = sessions.get(HexFormat.of().formatHex(Base64.getMimeDecoder().decode(token)));
            return owner == null ? null : accountsById.get(owner);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---- public sign-up service -------------------------------------------------------------------

    private static Reply signup(String op, String query, String body) throws JSONException {
        switch (op) {
            case "Logout": {
                // A JSON body whose token is the session's Base64 form, as a string.
                try {
                    sessions.remove(HexFormat.of().formatHex(Base64.getMimeDecoder().decode(new JSONObject(body).getString("token"))));
                } catch (IllegalArgumentException e) {
                    return fail(400);
                }
                return json("{\"LogoutResult\":true}");
            }
            case "ValidateUsername": {
                String username = param(query, "username");
                int check = usernameCheck(username);
                return json("{\"ValidateUsernameResult\":{\"Suggestions\":" + (check == 8 ? suggestions(username) : "[]")
                        + ",\"ValidationFailedReasons\":" + reasons(check) + "}}");
            }
            case "ValidatePassword":
                return json("{\"ValidatePasswordResult\":" + reasons(passwordCheck(param(query, "userName"), param(query, "password"))) + "}");
            case "ValidateEmail": {
                String email = param(query, "email");
                int check = email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? 3 : byEmail(email) != null ? 10 : 1;
                return json("{\"ValidateEmailResult\":" + reasons(check) + "}");
            }
            case "GetAllCountries":
                return json(seed.getJSONArray("countries"));
            case "CreateAndLink":
                return createAndLink(new JSONObject(body));
            case "Link": {
                JSONObject request = new JSONObject(body);
                String external = owner(request.get("externalAccountUserToken"));
                Account account = bodyUser(request, "ubiAccountToken");
                if (external == null || !external.startsWith("ext:") || account == null)
                    return fail(400);
                facebookLinks.put(external.substring(4), account.id);
                return json("{\"LinkResult\":true}");
            }
            case "Search": {
                JSONObject request = new JSONObject(body);
                Account self = bodyUser(request, "token");
                String caller = request.has("token") ? owner(request.get("token")) : null;
                if (self == null && (caller == null || !caller.startsWith("ext:"))) // a Facebook login not linked yet may search too
                    return fail(401);
                String text = request.optString("searchString").toLowerCase(Locale.ROOT);
                JSONArray found = new JSONArray();
                for (Account account : accountsById.values())
                    if (account != self && !text.isEmpty() && (account.username.toLowerCase(Locale.ROOT).contains(text)
                            || account.email.equalsIgnoreCase(text)))
                        found.put(new JSONObject().put("Key", account.username).put("Value", account.id));
                return json(new JSONObject().put("SearchResult", found));
            }
            case "LookupUsernamesByUbiAccountIDs": {
                JSONArray ids = new JSONObject(body).getJSONArray("ubiaccountIds");
                JSONArray found = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    Account account = accountsById.get(ids.getString(i));
                    if (account != null)
                        found.put(new JSONObject().put("Key", account.id).put("Value", account.username));
                }
                return json(new JSONObject().put("LookupUsernamesByUbiAccountIDsResult", found));
            }
            default:
                if (op.endsWith("/getTOS"))
                    return json(new JSONObject().put("GetTOSResult", new JSONObject().put("Success", true)
                            .put("ErrorCode", JSONObject.NULL).put("Content", seed.getJSONObject("legal").getString("termOfUseContent"))));
                return fail(404);
        }
    }

    private static String reasons(int check) throws JSONException {
        return check == 1 ? "[]" : "[{\"Message\":\"Validation failed\",\"ValidationId\":" + check + "}]";
    }

    private static Reply createAndLink(JSONObject request) throws JSONException {
        JSONObject form = request.getJSONObject("account");
        String external = owner(request.get("externalAccountUserToken"));
        List<Integer> failed = new ArrayList<>();
        int check = usernameCheck(form.optString("UserName"));
        if (check != 1)
            failed.add(check);
        check = passwordCheck(form.optString("UserName"), form.optString("Password"));
        if (check != 1)
            failed.add(check);
        String email = form.optString("Email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            failed.add(3);
        else if (byEmail(email) != null)
            failed.add(10);
        Matcher birth = Pattern.compile("\\((-?\\d+)").matcher(form.optString("DateOfBirth"));
        if (birth.find()) {
            long years = (System.currentTimeMillis() - Long.parseLong(birth.group(1))) / (365L * 24 * 3600 * 1000);
            if (years < seed.getInt("minimumAge"))
                failed.add(5);
        }
        if (external == null || !external.startsWith("ext:"))
            failed.add(11);
        if (!failed.isEmpty()) {
            JSONArray reasons = new JSONArray();
            for (int id : failed)
                reasons.put(new JSONObject().put("Message", "Validation failed").put("ValidationId", id));
            return json("{\"ErrorNumber\":1,\"ValidationFailedReasons\":" + reasons + "}");
        }
        Account account = create(form.getString("UserName"), email, form.getString("Password"), form.optString("CountryCode", "US"));
        account.firstName = form.optString("FirstName");
        account.lastName = form.optString("LastName");
        account.birthDate = form.optString("DateOfBirth");
        facebookLinks.put(external.substring(4), account.id);
        return json(new JSONObject().put("CreateResult", new JSONObject().put("UbiAccountId", account.id)
                .put("UserName", account.username)));
    }

    // ---- friends service --------------------------------------------------------------------------

    private static Reply friends(String op, JSONObject request) throws JSONException {
        Account self = bodyUser(request, "token");
        if (self == null)
            return fail(401);
        if (op.equals("GetRelationshipsWithPresenceByToken")) {
            JSONArray result = new JSONArray();
            for (Account other : accountsById.values()) {
                int relation = relation(self, other);
                if (other == self || relation == 0)
                    continue;
                JSONObject product = other.lastGameId == null ? null : game(other.lastGameId);
                result.put(new JSONObject().put("UbiAccountIdTo", other.id).put("UbiAccountUsernameTo", other.username)
                        .put("Relation", relation)
                        .put("UbiAccountPresenceTo", new JSONObject().put("LastSeen", dotNetDate(other.lastSeen))
                                .put("ProductInfo", product == null ? JSONObject.NULL : new JSONObject()
                                        .put("ProductId", product.getString("Id")).put("ProductName", product.getString("Name")))));
            }
            return json(new JSONObject().put("GetRelationshipsWithPresenceByTokenResult", result));
        }
        Account other = accountsById.get(request.optString("ubiAccountIdTo"));
        if (other == null || other == self)
            return fail(400);
        String sent = self.id + ">" + other.id, received = other.id + ">" + self.id;
        switch (op) {
            case "RequestFriendship":
                relations.add(sent);
                break;
            case "AcceptFriendship":
                if (!relations.contains(received))
                    return fail(400);
                relations.add(sent);
                break;
            case "DeclineFriendship":
            case "ClearRelationship":
                relations.remove(sent);
                relations.remove(received);
                break;
            default:
                return fail(404);
        }
        return json("{\"" + op + "Result\":true}");
    }

    /** 0 none, 1 request sent, 2 request received, 3 friends (as self sees other). */
    private static int relation(Account self, Account other) throws JSONException {
        boolean sent = relations.contains(self.id + ">" + other.id);
        boolean received = relations.contains(other.id + ">" + self.id);
        return sent && received ? 3 : sent ? 1 : received ? 2 : 0;
    }

    // ---- win services: welcome ----------------------------------------------------------------------

    private static Reply win(HttpExchange exchange, String rest, String query) throws JSONException {
        Account account = headerUser(exchange);
        String[] parts = rest.split("/");
        if (account == null || parts.length < 3 || !parts[0].equals("GetAchievementByUserId") || !parts[1].equals(account.id))
            return fail(401);
        if (!parts[2].equals("WELCOMEPLATFORM"))
            return fail(404);
        if (account.welcomed == 0)
            account.welcomed = System.currentTimeMillis();
        String platform = param(query, "pCode");
        return json(new JSONObject().put("Code", "WELCOMEPLATFORM").put("Platforms", new JSONArray().put(new JSONObject()
                .put("PlatformCode", platform == null ? "ANDROID" : platform)
                .put("CompletedDates", new JSONArray().put(dotNetDate(account.welcomed))))));
    }

    // ---- profile facade (XML) -----------------------------------------------------------------------

    private static Reply general(HttpExchange exchange, String rest, String query, String body) throws JSONException {
        Account self = headerUser(exchange);
        if (self == null)
            return fail(401);
        String[] p = rest.isEmpty() ? new String[0] : rest.split("/");
        String pCode = param(query, "pCode"), gCode = param(query, "gCode");
        if (p.length >= 2 && p[0].equals("Games"))
            return xml(games(null));
        if (p.length >= 2 && (p[0].equals("Actions") || p[0].equals("Rewards")))
            return xml(winList(p[0], null, pCode, gCode));
        if (p.length >= 2 && p[0].equals("GetAllCounts")) {
            Account subject = accountsById.get(param(query, "subjectId") != null ? param(query, "subjectId") : p[1]);
            return subject == null ? fail(404) : xml(counts(subject));
        }
        if (p.length >= 2 && p[0].equals("GetShareUsersGlobalStats"))
            return xml(globalStats(p[1], body));
        if (p.length >= 1 && p[0].equals("GetShareUsersAccounts")) {
            StringBuilder out = new StringBuilder("<ArrayOfExternalAccountInfoClient>");
            for (String id : tags(body, "ExternalAccountId")) {
                Account account = accountsById.get(id);
                if (account != null)
                    out.append("<ExternalAccountInfoClient><UserId>").append(escape(id)).append("</UserId><Quote>")
                            .append(escape(account.quote)).append("</Quote></ExternalAccountInfoClient>");
            }
            return xml(out.append("</ArrayOfExternalAccountInfoClient>").toString());
        }
        if (p.length >= 1 && p[0].equals("GetSecureUrl"))
            return secureUrl(self, query);
        if (p.length >= 6 && p[0].equals("PurchaseReward"))
            return purchase(self, p[1], p[2], p[3], p[4]);
        if (p.length == 0 || !p[0].equals(self.id))
            return fail(403);
        if (p.length == 1)
            return xml(user(self));
        switch (p[1]) {
            case "Accounts":
                return xml("<int xmlns=\"" + INT_NS + "\">" + self.units + "</int>");
            case "Games":
                return xml(games(self));
            case "Actions":
                if (p.length >= 5 && p[4].equals("ConsoleKeys"))
                    return xml(submit(self, p[2], p[3], body));
                return xml(winList("Actions", self, pCode, gCode));
            case "Rewards":
                return xml(winList("Rewards", self, pCode, gCode));
            case "History":
                return xml(history(self));
            case "Profile":
                for (String value : tags(body, "Value"))
                    self.quote = value;
                return xml("<int xmlns=\"" + INT_NS + "\">0</int>");
            default:
                return fail(404);
        }
    }

    private static String string(String value) throws JSONException {
        return "<string xmlns=\"" + INT_NS + "\">" + escape(value) + "</string>";
    }

    private static String utcNow() throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String dotNetDate(long millis) throws JSONException {
        return "/Date(" + millis + "+0000)/";
    }

    private static String isoDate(long millis) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String user(Account account) throws JSONException {
        return "<User><Id>" + escape(account.id) + "</Id><UserName>" + escape(account.username) + "</UserName><Email>"
                + escape(account.email) + "</Email><FirstName>" + escape(account.firstName) + "</FirstName><LastName>"
                + escape(account.lastName) + "</LastName><Gender></Gender><BirthDate>" + escape(account.birthDate)
                + "</BirthDate><CountryCode>" + escape(account.country) + "</CountryCode><PreferredLanguage>en</PreferredLanguage>"
                + "<OptInUbisoft>false</OptInUbisoft><OptInThirdParty>false</OptInThirdParty><IsUplayUser>true</IsUplayUser>"
                + "<IsInvalidUbiAccount>false</IsInvalidUbiAccount><Profile><UserProfileData><Field>Quote</Field><Value>"
                + escape(account.quote) + "</Value></UserProfileData></Profile></User>";
    }

    private static String games(Account owner) throws JSONException {
        StringBuilder out = new StringBuilder("<ArrayOfGame>");
        for (JSONObject game : list("games")) {
            if (owner != null && !owner.games.contains(game.getString("Id")))
                continue;
            out.append("<Game><Id>").append(escape(game.getString("Id"))).append("</Id><Code>").append(escape(game.getString("Code")))
                    .append("</Code><Name>").append(escape(game.getString("Name"))).append("</Name><platformCode>")
                    .append(escape(game.getString("platformCode"))).append("</platformCode><WebUrl></WebUrl><MobileUrl></MobileUrl>"
                            + "<State>Released</State><AgeRatingSystem></AgeRatingSystem><AgeRatingValue></AgeRatingValue>"
                            + "<AgeRatingValueUrl></AgeRatingValueUrl><AuthorizedRssChannels></AuthorizedRssChannels>"
                            + "<AgeRatingDescriptors></AgeRatingDescriptors><ImagesLocalized><ImageLocalized><Code>mobileThumbnail</Code>"
                            + "<Description></Description><Url>").append(escape(game.getString("Image")))
                    .append("</Url></ImageLocalized></ImagesLocalized></Game>");
        }
        return out.append("</ArrayOfGame>").toString();
    }

    private static JSONObject game(String id) throws JSONException {
        for (JSONObject game : list("games"))
            if (game.getString("Id").equals(id))
                return game;
        return null;
    }

    private static JSONObject game(String code, String platform) throws JSONException {
        for (JSONObject game : list("games"))
            if (game.getString("Code").equalsIgnoreCase(code) && game.getString("platformCode").equalsIgnoreCase(platform))
                return game;
        return null;
    }

    /** Actions or Rewards, with the owner's completed/purchased state; gCode narrows to one game. */
    private static String winList(String mode, Account owner, String pCode, String gCode) throws JSONException {
        boolean actions = mode.equals("Actions");
        if (owner != null && pCode != null && gCode != null) {
            JSONObject game = game(gCode, pCode);
            if (game != null) {
                owner.games.add(game.getString("Id"));
                owner.lastGameId = game.getString("Id");
            }
        }
        StringBuilder out = new StringBuilder(actions ? "<ArrayOfAchievement>" : "<ArrayOfReward>");
        for (JSONObject item : list(mode.toLowerCase(Locale.ROOT))) {
            if (gCode != null && !item.getString("GameCode").equalsIgnoreCase(gCode))
                continue;
            String tag = actions ? "Achievement" : "Reward";
            out.append('<').append(tag).append('>');
            for (String key : new String[]{"Code", "Name", "Description", "Value", "GameCode"})
                out.append('<').append(key).append('>').append(escape(String.valueOf(item.get(key)))).append("</").append(key).append('>');
            if (!actions)
                out.append("<RewardTypeName>").append(escape(item.getString("RewardTypeName"))).append("</RewardTypeName>");
            out.append("<ImagesLocalized><ImageLocalized><Code>iPhone</Code><Description></Description><Url>")
                    .append(escape(item.getString("Image"))).append("</Url></ImageLocalized></ImagesLocalized><Platforms>");
            if (actions) {
                JSONObject keys = item.getJSONObject("Keys");
                for (String platform : keys(keys))
                    out.append("<AchievementPlatform><PlatformCode>").append(platform).append("</PlatformCode><SpecificKey>")
                            .append(escape(keys.getString(platform))).append("</SpecificKey><Completed>")
                            .append(owner != null && owner.completed.containsKey(item.getString("Code") + "/" + platform))
                            .append("</Completed></AchievementPlatform>");
                out.append("</Platforms>");
            } else {
                JSONArray platforms = item.getJSONArray("Platforms");
                for (int i = 0; i < platforms.length(); i++)
                    out.append("<RewardPlatformDataContract><PlatformCode>").append(platforms.getString(i))
                            .append("</PlatformCode><Purchased>")
                            .append(owner != null && owner.purchased.containsKey(item.getString("Code") + "/" + platforms.getString(i)))
                            .append("</Purchased></RewardPlatformDataContract>");
                out.append("</Platforms><DownloadSpecifications>");
                JSONObject downloads = item.getJSONObject("Download");
                for (String platform : keys(downloads))
                    out.append("<RewardDownloadSpecification><PlatformCode>").append(platform).append("</PlatformCode><Localisation>")
                            .append(escape(downloads.getString(platform))).append("</Localisation></RewardDownloadSpecification>");
                out.append("</DownloadSpecifications>");
            }
            out.append("</").append(tag).append('>');
        }
        return out.append(actions ? "</ArrayOfAchievement>" : "</ArrayOfReward>").toString();
    }

    /** N24: marks the game's actions whose platform key was sent as completed and pays their units. */
    private static String submit(Account account, String pCode, String gCode, String body) throws JSONException {
        List<String> keys = tags(body, "ns:string");
        JSONObject game = game(gCode, pCode);
        if (game != null) {
            account.games.add(game.getString("Id"));
            account.lastGameId = game.getString("Id");
        }
        for (JSONObject action : list("actions")) {
            JSONObject platformKeys = action.getJSONObject("Keys");
            if (!action.getString("GameCode").equalsIgnoreCase(gCode) || !platformKeys.has(pCode)
                    || !keys.contains(platformKeys.getString(pCode)))
                continue;
            if (account.completed.putIfAbsent(action.getString("Code") + "/" + pCode, System.currentTimeMillis()) == null) {
                account.units += action.getInt("Value");
                history(account, action, pCode, "Action", action.getInt("Value"));
            }
        }
        return "<boolean xmlns=\"" + INT_NS + "\">true</boolean>";
    }

    private static Reply purchase(Account self, String guid, String pCode, String gCode, String code) throws JSONException {
        if (!guid.equals(self.id))
            return fail(403);
        for (JSONObject reward : list("rewards")) {
            if (!reward.getString("Code").equals(code) || !reward.getString("GameCode").equalsIgnoreCase(gCode))
                continue;
            String key = code + "/" + pCode;
            if (self.purchased.containsKey(key) || self.units < reward.getInt("Value"))
                return fail(409);
            self.units -= reward.getInt("Value");
            self.purchased.put(key, System.currentTimeMillis());
            history(self, reward, pCode, "Reward", -reward.getInt("Value"));
            return xml("<int xmlns=\"" + INT_NS + "\">" + self.units + "</int>");
        }
        return fail(404);
    }

    private static void history(Account account, JSONObject item, String platform, String type, int value) throws JSONException {
        JSONObject game = game(item.getString("GameCode"), platform);
        account.history.add(new String[]{item.getString("Code"), isoDate(System.currentTimeMillis()), item.getString("Description"),
                item.getString("GameCode"), game == null ? item.getString("GameCode") : game.getString("Name"), item.getString("Name"),
                platform, seed.getJSONObject("platformNames").optString(platform, platform), type, String.valueOf(value)});
    }

    private static String history(Account account) throws JSONException {
        String[] keys = {"Code", "Date", "Description", "GameCode", "GameName", "Name", "PlatformCode", "PlatformName", "Type", "Value"};
        StringBuilder out = new StringBuilder("<ArrayOfUserHistory>");
        for (int i = account.history.size() - 1; i >= 0; i--) {
            out.append("<UserHistory>");
            for (int k = 0; k < keys.length; k++)
                out.append('<').append(keys[k]).append('>').append(escape(account.history.get(i)[k])).append("</").append(keys[k]).append('>');
            out.append("</UserHistory>");
        }
        return out.append("</ArrayOfUserHistory>").toString();
    }

    private static Reply secureUrl(Account self, String query) throws JSONException {
        int at = query.indexOf("url=");
        String url = at < 0 ? "" : URLDecoder.decode(query.substring(at + 4), StandardCharsets.UTF_8);
        for (JSONObject reward : list("rewards")) {
            JSONObject downloads = reward.getJSONObject("Download");
            for (String platform : keys(downloads)) {
                if (!url.endsWith("/" + downloads.getString(platform)))
                    continue;
                if (!self.purchased.containsKey(reward.getString("Code") + "/" + platform))
                    return fail(403);
                String grant = UUID.randomUUID().toString();
                grants.put(grant, URI.create(url).getRawPath());
                return xml(string(url + "?secure=" + grant));
            }
        }
        return fail(404);
    }

    private static String counts(Account account) throws JSONException {
        Map<String, int[]> perPlatform = new LinkedHashMap<>(); // Actions, ActionsCompleted, GamesOwned, Rewards, RewardsPurchased
        for (JSONObject action : list("actions"))
            for (String platform : keys(action.getJSONObject("Keys"))) {
                int[] c = perPlatform.computeIfAbsent(platform, k -> new int[5]);
                c[0]++;
                if (account.completed.containsKey(action.getString("Code") + "/" + platform))
                    c[1]++;
            }
        for (JSONObject game : list("games"))
            if (account.games.contains(game.getString("Id")))
                perPlatform.computeIfAbsent(game.getString("platformCode"), k -> new int[5])[2]++;
        for (JSONObject reward : list("rewards")) {
            JSONArray platforms = reward.getJSONArray("Platforms");
            for (int i = 0; i < platforms.length(); i++) {
                int[] c = perPlatform.computeIfAbsent(platforms.getString(i), k -> new int[5]);
                c[3]++;
                if (account.purchased.containsKey(reward.getString("Code") + "/" + platforms.getString(i)))
                    c[4]++;
            }
        }
        String[] names = {"Actions", "ActionsCompleted", "GamesOwned", "Rewards", "RewardsPurchased"};
        StringBuilder out = new StringBuilder("<AllCountsPerPlatform>");
        for (int n = 0; n < names.length; n++) {
            out.append('<').append(names[n]).append('>');
            for (Map.Entry<String, int[]> platform : perPlatform.entrySet())
                out.append("<CountPerPlatform><Count>").append(platform.getValue()[n]).append("</Count><PlatformCode>")
                        .append(platform.getKey()).append("</PlatformCode></CountPerPlatform>");
            out.append("</").append(names[n]).append('>');
        }
        return out.append("</AllCountsPerPlatform>").toString();
    }

    private static String globalStats(String subjectId, String body) throws JSONException {
        StringBuilder out = new StringBuilder("<ArrayOfUserGlobalStatsClient>");
        for (String id : tags(body, "UserId")) {
            Account account = accountsById.get(id);
            if (account == null)
                continue;
            out.append("<UserGlobalStatsClient><UserId>").append(escape(id)).append("</UserId><CreatedDate>")
                    .append(escape(account.created)).append("</CreatedDate>");
            out.append(last("LastActionCompleted", account.completed, "actions"));
            out.append(last("LastRewardBought", account.purchased, "rewards"));
            out.append("</UserGlobalStatsClient>");
        }
        return out.append("</ArrayOfUserGlobalStatsClient>").toString();
    }

    private static String last(String tag, Map<String, Long> done, String catalogue) throws JSONException {
        String latest = null;
        for (Map.Entry<String, Long> entry : done.entrySet())
            if (latest == null || entry.getValue() >= done.get(latest))
                latest = entry.getKey();
        if (latest == null)
            return "<" + tag + "></" + tag + ">";
        String code = latest.substring(0, latest.indexOf('/')), platform = latest.substring(latest.indexOf('/') + 1);
        for (JSONObject item : list(catalogue))
            if (item.getString("Code").equals(code))
                return "<" + tag + "><Name>" + escape(item.getString("Name")) + "</Name><Code>" + escape(code) + "</Code><GameCode>"
                        + escape(item.getString("GameCode")) + "</GameCode><PlatformCode>" + platform + "</PlatformCode><Date>"
                        + dotNetDate(done.get(latest)) + "</Date></" + tag + ">";
        return "<" + tag + "></" + tag + ">";
    }

    // ---- helpers ------------------------------------------------------------------------------------

    private static List<JSONObject> list(String name) throws JSONException {
        JSONArray array = seed.getJSONArray(name);
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            items.add(array.getJSONObject(i));
        return items;
    }

    private static List<String> keys(JSONObject object) throws JSONException {
        List<String> keys = new ArrayList<>();
        for (java.util.Iterator<String> names = object.keys(); names.hasNext(); )
            keys.add(names.next());
        return keys;
    }

    private static List<String> tags(String xml, String tag) throws JSONException {
        List<String> values = new ArrayList<>();
        Matcher m = Pattern.compile("<" + Pattern.quote(tag) + ">(.*?)</" + Pattern.quote(tag) + ">", Pattern.DOTALL).matcher(xml);
        while (m.find())
            values.add(unescape(m.group(1)));
        return values;
    }

    private static String param(String query, String name) throws JSONException {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name))
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static String escape(String text) throws JSONException {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescape(String text) throws JSONException {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
