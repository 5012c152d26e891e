/*
 * Tests the rules the client parsers apply to server replies: which status string each login,
 * token check, account validation and friendship reply produces, how .NET style
 * "/Date(ms+offset)/" strings become milliseconds and "days ago" texts, and how session tokens
 * move between the base64 header form and the bracketed byte-list body form. Each asynchronous
 * service reports through a callback that fills an AtomicReference, and the test polls it with
 * waitFor before asserting. Accounts come from signUp with unique names, so tests do not share
 * accounts.
 */
package com.seldato;

import static com.seldato.client.ClientTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.seldato.client.createAccount.AccountInfoError;
import com.seldato.client.profile.ProfileData;
import com.seldato.services.AuthenticationService;
import com.seldato.services.CreateAccountService;
import com.seldato.services.FriendsService;
import com.seldato.services.responses.AuthenticationServiceResponse;
import com.seldato.services.responses.CreateAccountServiceResponse;
import com.seldato.services.parsers.GamesServiceParser;
import com.seldato.services.parsers.ProfileServiceParser;
import com.seldato.services.responses.ServiceResponse;
import com.seldato.tools.DateHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parsers' rules on the stand-in's replies: status mapping, .NET dates, token forms. */
@RunWith(RobolectricTestRunner.class)
public class ParserRulesTest {

    /**
     * Runs before each test; every call below relies on the shared client setup it performs.
     */
    @Before
    public void setUp() throws Exception {
        configureSdk();
    }

    /**
     * Returns a two-element array, the callback's status and its values map, so one helper serves
     * both login forms and the token check.
     */
    private static Object[] authenticate(java.util.function.Consumer<AuthenticationService> call) throws Exception {
        AuthenticationService service = new AuthenticationService();
        AtomicReference<Object[]> result = new AtomicReference<>();
        // The callback is set before the call starts, so a reply that arrives quickly still finds
        // it.
        service.setCallback(new AuthenticationServiceResponse() {
            @Override
            public void onTaskComplete(String status, Map<String, Object> values) {
                result.set(new Object[]{status, values});
            }
        });
        call.accept(service);
        // Polls until the callback has stored its array; without this the method would return
        // null.
        waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void statusesFollowTheReplies() throws Exception {
        String name = unique("r");
        // The account must exist before the logins below, which use its email and password.
        signUp(name + "@mail.example", name, "secret-pass");

        assertEquals("AUTHENTICATION_VALID", authenticate(a -> a.login(name + "@mail.example", "secret-pass"))[0]);
        // Same account with the wrong password, to show the status follows the reply and not just
        // the request.
        assertEquals("AUTHENTICATION_FAILED", authenticate(a -> a.login(name + "@mail.example", "wrong-pass"))[0]);
        facebookUser("Rae Rules", unique("rae") + "@mail.example", "");
        // Logs in with the access token of the active Facebook session set up just above; that
        // external user has no linked account, hence AUTHENTICATION_NOT_LINK.
        Object[] external = authenticate(a -> a.login(com.facebook.Session.getActiveSession().getAccessToken()));
        assertEquals("AUTHENTICATION_NOT_LINK", external[0]);
        // The byte-list token from that unlinked reply is then checked and expected to be reported
        // invalid.
        assertEquals("TOKEN_INVALID", authenticate(a -> a.isTokenValid(
                (String) ((Map<?, ?>) external[1]).get("userTokenByte")))[0]);

        CreateAccountService create = new CreateAccountService();
        AtomicReference<String> validation = new AtomicReference<>();
        create.setCreateAccountServiceCallback(new CreateAccountServiceResponse() {
            @Override
            public void onValidationTaskComplete(String status, ArrayList<AccountInfoError> array) {
                validation.set(status);
            }

            @Override
            public void onCreateAccountTaskComplete(String status, Map<String, Object> params) {
            }
        });
        // The "x" prefix gives an email and username distinct from the account made above, so
        // validation finds nothing taken.
        create.validateCreateAccount(create.buildCreateAccountParameters("x" + name + "@mail.example", "x" + name,
                "another-pass", "US", "30", "legal-2014-01", "false", "false"));
        waitFor(() -> validation.get() != null);
        assertEquals("VALIDATION_SUCCESS", validation.get());

        AtomicReference<String> accepted = new AtomicReference<>();
        FriendsService friends = new FriendsService();
        // The lambda is cast to ServiceResponse so that the callback setter overload is the one
        // meant.
        friends.setCallback((ServiceResponse) (status, value) -> accepted.set(status));
        Map<String, Object> me = signUp("y" + name + "@mail.example", "y" + name, "secret-pass");
        // A real token paired with an account id that does not exist; the reply comes through the
        // callback as INVALID.
        friends.acceptFriendship(AuthenticationService.decodeTokenBase64Str((String) me.get("token")), "no-such-account");
        waitFor(() -> accepted.get() != null);
        assertEquals("INVALID", accepted.get());
    }

    @Test
    public void dotNetDatesGiveTimesAndAges() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Only the digits before the offset count: 1400000000000 comes back unchanged as
        // milliseconds.
        assertEquals(1400000000000L, DateHelper.milliSeconds("/Date(1400000000000+0000)/"));
        // Non-numeric digits give 0 milliseconds and an empty age text instead of an exception.
        assertEquals(0L, DateHelper.milliSeconds("/Date(soon+0000)/"));
        assertEquals("", DateHelper.getDaysPassedString("/Date(soon+0000)/", context));
        // A non-zero offset such as -0500 is not accepted and also yields 0.
        assertEquals(0L, DateHelper.milliSeconds("/Date(1400000000000-0500)/"));
        // A string without the "/Date(...)/" wrapper gives an empty age text.
        assertEquals("", DateHelper.getDaysPassedString("2014-05-13T16:53:20Z", context));
        // Now minus 259,200,000 ms (three days) minus one more minute, so the age is just past
        // three days and reads "3 days ago".
        long threeDays = System.currentTimeMillis() - 3L * 24 * 3600 * 1000 - 60000;
        assertEquals("3 days ago", DateHelper.getDaysPassedString("/Date(" + threeDays + "+0000)/", context));

        Map<String, Object> me = signUp(unique("d") + "@mail.example", unique("d"), "secret-pass");
        Map<String, Object> other = signUp(unique("e") + "@mail.example", unique("e"), "secret-pass");
        FriendsService friends = new FriendsService();
        String myBytes = AuthenticationService.decodeTokenBase64Str((String) me.get("token"));
        // The friend request is blocking and returns true when accepted, so the relationship
        // exists before it is read back.
        assertTrue(friends.requestFriendship(myBytes, (String) other.get("userId")));
        // The presence map of the first relationship, which carries the other account's LastSeen
        // date.
        HashMap<?, ?> presence = (HashMap<?, ?>) friends.getRelationshipsWithPresenceByToken(myBytes).get(0).get("UbiAccountPresenceTo");
        String lastSeen = (String) presence.get("LastSeen");
        // LastSeen must lie within 60,000 ms of the local clock, showing the date string parses to
        // current milliseconds.
        assertTrue(Math.abs(DateHelper.milliSeconds(lastSeen) - System.currentTimeMillis()) < 60000);
        assertEquals("1 minute ago", DateHelper.getDaysPassedString(lastSeen, context));
        // A presence with no game running has no ProductInfo entry.
        assertNull(presence.get("ProductInfo"));
    }

    @Test
    public void tokensConvertBetweenHeaderAndBodyForms() throws Exception {
        AuthenticationService service = new AuthenticationService();
        // Decoding gives a bracketed list with ", " separators, while encoding accepts it without
        // spaces.
        assertEquals("[1, 2, 255]", AuthenticationService.decodeTokenBase64Str("AQL/"));
        assertEquals("AQL/", service.encodeTokenBase64Str("[1,2,255]"));
        // 120 base64 characters decode to 90 bytes; the spaces are stripped so the list can be
        // re-encoded.
        String longBytes = AuthenticationService.decodeTokenBase64Str("A".repeat(120)).replace(" ", "");
        // The re-encoded long token must stay on one line, since it is used in a header.
        assertFalse(service.encodeTokenBase64Str(longBytes).contains("\n"));

        String name = unique("t");
        signUp(name + "@mail.example", name, "secret-pass");
        Map<?, ?> login = (Map<?, ?>) authenticate(a -> a.login(name + "@mail.example", "secret-pass"))[1];
        String header = (String) login.get("userToken");
        String body = (String) login.get("userTokenByte");
        // The two forms in one login reply must match: encoding the space-free body form gives
        // exactly the header form.
        assertEquals(header, service.encodeTokenBase64Str(body.replace(" ", "")));

        // Checking a valid token returns TOKEN_VALID along with a renewed pair of forms.
        Object[] checked = authenticate(a -> a.isTokenValid(body));
        assertEquals("TOKEN_VALID", checked[0]);
        String renewed = (String) ((Map<?, ?>) checked[1]).get("userToken");
        assertFalse(renewed.contains("\n"));
        // The renewed header and body forms must still decode to the same bytes.
        assertEquals(((Map<?, ?>) checked[1]).get("userTokenByte"),
                AuthenticationService.decodeTokenBase64Str(renewed).replace(" ", ""));
    }

    @Test
    public void indentedXmlKeepsEachImageAndSkipsUnknownElementsWhole() {
        // The nested Extra element holds its own Email and Id; the parser skips it whole, so the
        // outer u-1 values are not overwritten by u-2.
        List<HashMap<String, String>> users = new ProfileServiceParser().parseUserResult("<User>\n  <Email>me@mail.example</Email>\n"
                + "  <Id>u-1</Id>\n  <Extra>\n    <Email>other@mail.example</Email>\n    <Id>u-2</Id>\n  </Extra>\n</User>");
        assertEquals("me@mail.example", users.get(0).get("Email"));
        assertEquals("u-1", users.get(0).get("Id"));

        // Two ImageLocalized children inside one game; both must be kept, in document order.
        List<ProfileData.GameOwned> games = new GamesServiceParser().parseGameOwnedList("<ArrayOfGameOwned><GameOwned><Code>TFR</Code>"
                + "<ImagesLocalized><ImageLocalized><Code>S</Code><Url>/s.png</Url></ImageLocalized>"
                + "<ImageLocalized><Code>L</Code><Url>/l.png</Url></ImageLocalized></ImagesLocalized></GameOwned></ArrayOfGameOwned>");
        assertEquals("TFR", games.get(0).map.get("Code"));
        // Two entries means the second image does not replace the first.
        assertEquals(2, games.get(0).imageLocalized.size());
        assertEquals("/s.png", games.get(0).imageLocalized.get(0).url);
        assertEquals("L", games.get(0).imageLocalized.get(1).code);
    }
}
