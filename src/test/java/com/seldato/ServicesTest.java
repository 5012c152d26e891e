/*
 * Exercises the service classes the screens call: sign-up and login, account validation, legal
 * texts, country lists, external account linking, remote config, profile counts, game and win
 * lists, and friendship search and requests. Most services are blocking calls that return parsed
 * lists or maps; the others answer through callbacks, which each test captures in AtomicReferences
 * and waits on with waitFor. Accounts come from signUp with unique names, and the token from each
 * is decoded into the byte-list form the friends calls need. The last test starts its own local
 * HTTP server and points service URLs at it, to check the raw query, Authorization header and body
 * each request sends.
 */
package com.seldato;

import static com.seldato.client.ClientTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seldato.client.createAccount.AccountInfoError;
import com.seldato.client.createAccount.AccountInfoErrorCode;
import com.seldato.client.profile.ProfileData;
import com.seldato.general.UplayData;
import com.seldato.general.tos.LegalOptins;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpRequestSync;
import com.seldato.httpservices.HttpResponse;
import com.seldato.services.AuthenticationService;
import com.seldato.services.CreateAccountService;
import com.seldato.services.FriendsService;
import com.seldato.services.GamesServices;
import com.seldato.services.ProfileService;
import com.seldato.services.SignupService;
import com.seldato.services.TOSService;
import com.seldato.services.WinService;
import com.seldato.services.parsers.ConfigParser;
import com.seldato.services.responses.AuthenticationServiceResponse;
import com.seldato.services.responses.CreateAccountServiceResponse;
import com.seldato.services.responses.ProfileServiceResponse;
import com.seldato.services.responses.ServiceResponse;
import com.seldato.services.responses.WinServiceResponse;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8: the service calls the screens use, each answered by the stand-in and parsed into what they read. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * Runs before each test so every service starts from the shared client configuration.
     */
    @Before
    public void setUp() throws Exception {
        configureSdk();
    }

    private static Map<String, Object> account() throws Exception {
        String name = unique("s");
        return signUp(name + "@mail.example", name, "secret-pass");
    }

    /**
     * Friends calls take the byte-list token form, so the base64 token from sign-up is decoded
     * here.
     */
    private static String bytes(Map<String, Object> account) {
        return AuthenticationService.decodeTokenBase64Str((String) account.get("token"));
    }

    @Test
    public void signUpThenLoginOverHttps() throws Exception {
        String name = unique("u");
        Map<String, Object> created = signUp(name + "@mail.example", name, "secret-pass");
        // Sign-up must report the new account's id, which the login reply is compared against
        // below.
        assertNotNull(created.get("userId"));

        AuthenticationService auth = new AuthenticationService();
        AtomicReference<String> status = new AtomicReference<>();
        AtomicReference<Map<String, Object>> values = new AtomicReference<>();
        // Values are stored before the status because the test waits on the status; the values are
        // then already visible when it reads them.
        auth.setCallback(new AuthenticationServiceResponse() {
            @Override
            public void onTaskComplete(String methodName, Map<String, Object> params) {
                values.set(params);
                status.set(methodName);
            }
        });
        auth.login(name + "@mail.example", "secret-pass");
        waitFor(() -> status.get() != null);
        assertEquals("AUTHENTICATION_VALID", status.get());
        // The login reply's AccountId must be the id that sign-up returned.
        assertEquals(created.get("userId"), values.get().get("AccountId"));
    }

    @Test
    public void accountFormsLegalTextsCountriesAndConfig() throws Exception {
        Map<String, Object> taken = account();
        CreateAccountService create = new CreateAccountService();
        AtomicReference<ArrayList<AccountInfoError>> errors = new AtomicReference<>();
        create.setCreateAccountServiceCallback(new CreateAccountServiceResponse() {
            @Override
            public void onValidationTaskComplete(String methodName, ArrayList<AccountInfoError> array) {
                // A null list is turned into an empty one so that waitFor still ends when
                // validation finds no errors.
                errors.set(array == null ? new ArrayList<>() : array);
            }

            @Override
            public void onCreateAccountTaskComplete(String methodName, Map<String, Object> params) {
            }
        });
        // A new email with an existing username must produce exactly one error,
        // UsernameNotAvailable.
        create.validateCreateAccount(create.buildCreateAccountParameters("new@mail.example", (String) taken.get("username"),
                "secret-pass", "US", "25", "legal-2014-01", "false", "false"));
        waitFor(() -> errors.get() != null);
        assertEquals(1, errors.get().size());
        assertEquals(AccountInfoErrorCode.UsernameNotAvailable, errors.get().get(0).getErrorCode());

        // Blocking call that returns the legal key and the terms text for the current version.
        LegalOptins legal = new TOSService().getLegalOptins();
        assertEquals("legal-2014-01", legal.getLegalOptinsKey());
        assertTrue(legal.getTermOfUseContent().startsWith("Terms of use"));

        SignupService signup = new SignupService();
        AtomicReference<Object> countries = new AtomicReference<>();
        AtomicReference<Object> username = new AtomicReference<>();
        // One callback serves both requests: a VALID status means the country list, any other
        // status the username check. Changing the username reply to VALID would leave username
        // unset and stall the wait.
        signup.setCallback((ServiceResponse) (status, value) -> {
            if (status.equals("VALID"))
                countries.set(value);
            else
                username.set(value);
        });
        signup.getCountryList("en");
        waitFor(() -> countries.get() != null);
        // The first inner list must contain the non-ASCII name "España", so the country text
        // reaches the list intact.
        assertTrue(((List<?>) ((List<?>) countries.get()).get(0)).contains("España"));
        signup.validateUsername((String) taken.get("username"));
        waitFor(() -> username.get() != null);
        // The raw reply for a taken username must end with ValidationId 8.
        assertTrue(username.get().toString().contains("\"ValidationId\":8}]}}"));

        AtomicReference<Object[]> external = new AtomicReference<>();
        AuthenticationService facebook = new AuthenticationService();
        facebook.setCallback(new AuthenticationServiceResponse() {
            @Override
            public void onTaskComplete(String status, Map<String, Object> values) {
                external.set(new Object[]{status, values});
            }
        });
        facebookUser("Zoe Link", unique("zoe") + "@mail.example", "");
        // Logging in with the Facebook session's token gives a byte-list token for the external
        // account, which the link request below needs.
        facebook.login(com.facebook.Session.getActiveSession().getAccessToken());
        waitFor(() -> external.get() != null);
        String name = unique("z");
        AtomicReference<Object> created = new AtomicReference<>();
        // The callback is replaced, so later replies join status and value into one string for the
        // assertion.
        signup.setCallback((ServiceResponse) (status, value) -> created.set(status + " " + value));
        // The token is placed without quotes because the byte-list form is itself a JSON array.
        // The names use non-ASCII letters to check that they reach the server intact.
        signup.createAndLink("{\"genomeId\":\"" + "GENOME" + "\", \"account\":{\"CountryCode\":\"FR\","
                + "\"DateOfBirth\":\"\\/Date(631152000000+0000)\\/\",\"Email\":\"" + name + "@mail.example\",\"OptIn\":true,"
                + "\"Password\":\"secret-pass\",\"PreferredLanguage\":\"fr\",\"ThirdPartyOptIn\":false,\"UserName\":\"" + name
                + "\",\"FirstName\":\"Zoë\",\"LastName\":\"Müller\"}, \"externalAccountUserToken\":"
                + ((Map<?, ?>) external.get()[1]).get("userTokenByte") + "}");
        waitFor(() -> created.get() != null);
        // The whole reply is used as the failure message, so an unexpected error shows its
        // details.
        assertTrue(created.get().toString(), created.get().toString().startsWith("SIGNUP_VALID {\"CreateResult\""));

        // Blocking fetch of the remote config file; the parser reduces it to the country list
        // ",CN,".
        String config = new HttpRequestSync(UplayData.INSTANCE.privateUrlString + "NGMobileConfig.json").doInBackground();
        assertEquals(",CN,", new ConfigParser().parseConfig(config));
    }

    @Test
    public void profileGamesAndWinListsFollowTheAccount() throws Exception {
        Map<String, Object> me = account();
        String guid = (String) me.get("userId"), token = (String) me.get("token");
        // The win service is bound to the ANDROID platform and game code TFR for the submission
        // below.
        WinService win = new WinService("ANDROID", "TFR");
        List<String> keys = new ArrayList<>();
        keys.add("KEY_A1");
        AtomicReference<String> submitted = new AtomicReference<>();
        win.setWinServiceCallback(new WinServiceResponse() {
            @Override
            public void onWinDataReceived(String methodName, ArrayList<HashMap<String, Object>> params) {
                submitted.set(methodName);
            }
        });
        win.submitActionsCompleted(guid, token, keys, false);
        // Waits for the submission to finish so that the profile reads below run after it.
        waitFor(() -> submitted.get() != null);

        ProfileService profile = new ProfileService();
        assertEquals(me.get("username"), profile.getUserData(guid, token).get(0).get("UserName"));
        assertEquals("10", profile.getAccountBalance(guid, token));
        ProfileData.AllCounts counts = profile.getCounts(guid, token);
        // One key submitted gives one completed action in the counts.
        assertEquals(1, counts.countActionsCompleted);
        assertEquals(1, counts.countGamesOwned);
        assertEquals("First jump", profile.getUnitHistory(guid, token).get(0).get("Name"));
        // Global stats for the account's own id list carry the same action name, under the
        // ACT_Name key.
        assertEquals("First jump", profile.getGlobalStats(guid, token, new String[]{guid}, true).get(0).get("ACT_Name"));

        AtomicReference<Object> games = new AtomicReference<>();
        GamesServices gamesServices = new GamesServices();
        gamesServices.setProfileServiceCallback(new ProfileServiceResponse() {
            @Override
            public void onTaskComplete(String methodName, Object params) {
                games.set(params == null ? "none" : params);
            }
        });
        // Asynchronous form keyed by token only; its list arrives through the callback, and a null
        // list is stored as "none" so the wait still ends.
        gamesServices.getGameList(token);
        waitFor(() -> games.get() != null);
        assertEquals(3, ((List<?>) games.get()).size());
        // Blocking form keyed by id and token, returning game objects whose map holds the fields.
        assertEquals("g-tfr", new GamesServices().getGameList(guid, token).get(0).map.get("Id"));

        // The generic win list for "Rewards" with both flags off holds three entries.
        List<HashMap<String, Object>> generic = new WinService().getWinData("Rewards", guid, token, false, false);
        assertEquals(3, generic.size());
    }

    @Test
    public void friendsSearchLookupAndRequests() throws Exception {
        Map<String, Object> me = account(), other = account();
        FriendsService friends = new FriendsService();
        List<HashMap<String, Object>> found = friends.search(bytes(me), (String) other.get("username"));
        // Each search hit holds the matching account id under Value.
        assertEquals(other.get("userId"), found.get(0).get("Value"));
        assertEquals(other.get("userId"), friends.searchAccount(bytes(me), other.get("username") + "@mail.example"));
        // An email with no account gives null instead of an empty result.
        assertNull(friends.searchAccount(bytes(me), "nobody@mail.example"));
        // Maps each requested id to its username.
        assertEquals(other.get("username"), friends.getUsername(new String[]{(String) other.get("userId")}).get(other.get("userId")));

        assertTrue(friends.requestFriendship(bytes(me), (String) other.get("userId")));
        // Relation codes depend on the side: the requester's entry reads 1, the target's reads 2
        // and names the requester in UbiAccountIdTo.
        assertEquals(1, friends.getRelationshipsWithPresenceByToken(bytes(me)).get(0).get("Relation"));
        HashMap<String, Object> request = friends.getRelationshipsWithPresenceByToken(bytes(other)).get(0);
        assertEquals(2, request.get("Relation"));
        assertEquals(me.get("userId"), request.get("UbiAccountIdTo"));

        AtomicReference<String> cleared = new AtomicReference<>();
        friends.setCallback((ServiceResponse) (status, value) -> cleared.set(status));
        // With a callback set, the status arrives through it; the target clearing the request
        // removes it for the requester as well.
        friends.clearFriendship(bytes(other), (String) me.get("userId"));
        waitFor(() -> cleared.get() != null);
        assertEquals("VALID", cleared.get());
        assertTrue(new FriendsService().getRelationshipsWithPresenceByToken(bytes(me)).isEmpty());
    }

    @Test
    public void blockingFriendCallsFailedSignupAndClearedGamesCallback() throws Exception {
        Map<String, Object> me = account(), other = account();
        FriendsService friends = new FriendsService();
        assertTrue(friends.requestFriendship(bytes(me), (String) other.get("userId")));
        assertEquals("VALID", friends.acceptFriendship(bytes(other), (String) me.get("userId")));
        // After acceptance both sides are friends, Relation 3.
        assertEquals(3, friends.getRelationshipsWithPresenceByToken(bytes(me)).get(0).get("Relation"));
        // With no callback set, accept and clear return their status directly.
        assertEquals("VALID", friends.clearFriendship(bytes(me), (String) other.get("userId")));
        assertTrue(friends.getRelationshipsWithPresenceByToken(bytes(me)).isEmpty());

        SignupService signup = new SignupService();
        AtomicReference<Object[]> created = new AtomicReference<>();
        signup.setCallback((ServiceResponse) (status, value) -> created.set(new Object[]{status, value}));
        // A null external token makes linking fail; the reply body is the server's error JSON
        // starting with ErrorNumber.
        signup.createAndLink("{\"genomeId\":\"GENOME\", \"account\":{\"CountryCode\":\"FR\",\"Email\":\"" + unique("n")
                + "@mail.example\",\"Password\":\"secret-pass\",\"UserName\":\"" + unique("n") + "\"}, \"externalAccountUserToken\":null}");
        waitFor(() -> created.get() != null);
        assertEquals("SIGNUP_FAILED", created.get()[0]);
        assertTrue(created.get()[1].toString().startsWith("{\"ErrorNumber\":"));

        // A games request whose callback is cleared while it runs drops its result; a later one still answers.
        GamesServices cleared = new GamesServices();
        cleared.setProfileServiceCallback(new ProfileServiceResponse() {
            @Override
            public void onTaskComplete(String status, Object value) {
            }
        });
        cleared.getGameList((String) me.get("token"));
        // Cleared right after the request starts, before the reply can arrive.
        cleared.setProfileServiceCallback(null);
        AtomicReference<Object> games = new AtomicReference<>();
        // A separate instance, so its callback is independent of the cleared one.
        GamesServices later = new GamesServices();
        later.setProfileServiceCallback(new ProfileServiceResponse() {
            @Override
            public void onTaskComplete(String status, Object value) {
                games.set(status);
            }
        });
        later.getGameList((String) me.get("token"));
        waitFor(() -> games.get() != null);
        assertEquals("VALID", games.get());
    }

    @Test
    public void headersWelcomeAndTermsReachTheServerAsSent() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        AtomicReference<String> reply = new AtomicReference<>("ok");
        // Port 0 lets the system pick a free loopback port. For each request the handler records
        // the raw query, the Authorization header and the body, then returns the current reply
        // text.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestURI().getRawQuery() + " " + exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            HttpRequestSync sync = new HttpRequestSync(url);
            sync.setmHttpMethod("GET");
            sync.setHttpHeader("Authorization", "Ubi_v1 t=abc");
            sync.doInBackground();
            // A GET with no query string records "null", the header as sent, and an empty body
            // after the last space.
            assertEquals("null Ubi_v1 t=abc ", seen.get(0));
            AtomicReference<String> answered = new AtomicReference<>();
            HttpRequest async = new HttpRequest(url);
            async.setmHttpMethod("GET");
            async.setHttpHeader("Authorization", "Ubi_v1 t=def");
            async.setmCallback(new HttpResponse() {
                @Override
                public void onTaskComplete(String response) {
                    answered.set(response);
                }
            });
            // The asynchronous request must send its header in the same way as the blocking one.
            async.execute();
            waitFor(() -> answered.get() != null);
            assertEquals("null Ubi_v1 t=def ", seen.get(1));

            // The sign-up URL now points at the local server, so the terms request and the logout
            // body are recorded.
            UplayData.INSTANCE.publicSignupServiceUrl = url;
            reply.set("{\"GetTOSResult\":{\"Content\":\"Terms\"}}");
            assertEquals("Terms", new TOSService().getToS("u-1"));
            // The terms request must send the English language code in its query.
            assertTrue(seen.get(2), seen.get(2).contains("&languageCode=en&"));
            new AuthenticationService().logout("AQL/");
            // Logout has no callback, so the test waits for the fourth recorded request.
            waitFor(() -> seen.size() > 3);
            // The logout body carries the genome id and the token exactly as passed.
            assertTrue(seen.get(3), seen.get(3).endsWith(" {\"genomeId\":\"GENOME\", \"token\":\"AQL/\"}"));

            // The reply lists several platforms: only this game's (ANDROID, just completed) decides, once.
            UplayData.INSTANCE.uplayWinServices = url;
            List<String> welcome = new CopyOnWriteArrayList<>();
            AuthenticationService auth = new AuthenticationService();
            auth.setCallback(new AuthenticationServiceResponse() {
                @Override
                public void onTaskComplete(String status, Map<String, Object> values) {
                    welcome.add(status);
                }
            });
            long now = System.currentTimeMillis();
            reply.set("{\"Code\":\"WELCOMEPLATFORM\",\"Platforms\":[{\"PlatformCode\":\"IPHONE\",\"CompletedDates\":[\"/Date(1400000000000+0000)/\"]},"
                    + "{\"PlatformCode\":\"ANDROID\",\"CompletedDates\":[\"/Date(" + now + "+0000)/\"]}]}");
            // The first reply has ANDROID completed at the given time and yields
            // WELCOME_USER_FIRST; the second, with no platforms, yields WELCOME_USER_COMPLETED.
            auth.requestWelcomeUserService("u-1", "t", now);
            waitFor(() -> !welcome.isEmpty());
            reply.set("{\"Code\":\"WELCOMEPLATFORM\",\"Platforms\":[]}");
            auth.requestWelcomeUserService("u-1", "t", now);
            waitFor(() -> welcome.size() > 1);
            assertEquals(List.of("WELCOME_USER_FIRST", "WELCOME_USER_COMPLETED"), welcome);
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}
