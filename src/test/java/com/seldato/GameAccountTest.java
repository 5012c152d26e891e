/*
 * Checks the account flows that the engine asks of CustomNativeActivity: silent login with a
 * stored account, failed or absent logins that open UplayLoginActivity, logout, and the friends
 * list. Before each test, a server is started, the static first instance and the current action
 * are cleared, and the game is built and wired with setGameAppDelegate. Waiting for UplayData's
 * context and services URL ensures that later calls see a configured SDK. Results are read from
 * EngineLog and awaited with waitFor, because the services answer asynchronously. After each test,
 * finishNative lets go of the account broadcasts.
 */
package com.seldato;

import static com.seldato.client.ClientTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;
import com.calranor.redlynx.trialsgo.CustomNativeActivity;
import com.seldato.client.login.UplayLoginActivity;
import com.seldato.general.UplayData;
import com.seldato.services.AuthenticationService;
import com.seldato.services.FriendsService;
import com.seldato.services.WinService;
import com.seldato.services.responses.ServiceResponse;
import com.uplaysdklib.R;
import engine.EngineLog;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import standin.server.StandInServer;

/** J2, J4, J5: silent login, logout and friends as the engine asks the game activity for them. */
@RunWith(RobolectricTestRunner.class)
public class GameAccountTest {
    private CustomNativeActivity game;
    private SharedPreferences prefs;

    @Before
    public void startGame() throws Exception {
        StandInServer.start();
        // The activity keeps its first instance in a static, as a process does; each test is a new process.
        Field instance = CustomNativeActivity.class.getDeclaredField("m_activityInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        UplayData.INSTANCE.currentAction = null;
        EngineLog.clear();
        game = Robolectric.buildActivity(CustomNativeActivity.class).setup().get();
        prefs = game.getSharedPreferences("UPLAY", 0);
        // The URL is cleared before wiring, so the wait below can succeed only once
        // setGameAppDelegate has set it for this game, not on a value left over from an earlier
        // test.
        UplayData.INSTANCE.ubiServicesUrl = null;
        game.setGameAppDelegate();
        waitFor(() -> UplayData.INSTANCE.getContext() == game && UplayData.INSTANCE.ubiServicesUrl != null);
    }

    @After
    public void quitGame() {
        // The engine quits the game, which lets go of the account broadcasts.
        game.finishNative();
    }

    /**
     * Waits until the named engine call has been logged, then returns the arguments of its first
     * occurrence.
     */
    private static List<Object> engine(String name) throws Exception {
        waitFor(() -> !EngineLog.calls(name).isEmpty());
        return Arrays.asList(EngineLog.calls(name).get(0).args);
    }


    private void silentLogin() throws Exception {
        game.startLoginMethods();
        engine("onAuthenticationComplete");
        // The rewards and actions caches may still be empty when the engine hears of the login, so
        // both are awaited before a test reads them.
        waitFor(() -> prefs.getString("UplayRewardsDict", null) != null && prefs.getString("UplayActionsDict", null) != null);
    }

    @Test
    public void silentLoginWelcomesCachesSubmitsAndTellsTheEngine() throws Exception {
        Map<String, Object> account = storedAccount(PASSWORD);
        // A key saved before logging in is submitted as part of the login, so A1 ends completed
        // while A2, never saved, does not.
        InGameSharedMethods.saveActionKey("KEY_A1");

        silentLogin();
        // The engine receives the stored ticket, the account's username and user id, and an empty
        // fourth argument.
        assertEquals(Arrays.asList(prefs.getString("Ticket", null), account.get("username"), account.get("userId"), ""),
                engine("onAuthenticationComplete"));
        assertFalse(prefs.getString("Ticket", "").isEmpty());
        assertEquals(account.get("userId"), game.getProfileId());
        assertTrue(UplayData.INSTANCE.isWelcome);
        assertTrue(prefs.getString("UplayActionsDict", "").contains("\"Key\":\"KEY_A1\""));
        assertTrue(prefs.getString("UplayRewardsDict", "").contains("\"RewardCode\":\"R1\""));
        // The welcome toast's title is the in-game login overlay title.
        TextView title = ShadowToast.getLatestToast().getView().findViewById(R.id.overlayTitle);
        assertEquals(game.getString(R.string.ip_InGameLoginOverlayTitle), title.getText().toString());
        assertTrue(completed("A1"));
        assertFalse(completed("A2"));
    }

    @Test
    public void wrongCredentialsFailThenOpenTheLoginScreen() throws Exception {
        // Stores an account whose password the server rejects.
        storedAccount("not-the-password");

        game.startLoginMethods();
        engine("onAuthenticationFailed");
        // The login screen opens after the failure is reported, so the test waits for a started
        // activity.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(UplayLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(EngineLog.calls("onAuthenticationComplete").isEmpty());
    }

    @Test
    public void noStoredAccountFailsThenOpensTheLoginScreen() throws Exception {
        game.startLoginMethods();
        engine("onAuthenticationFailed");
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals(UplayLoginActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutEndsTheSessionClearsTheUserAndTellsTheEngine() throws Exception {
        storedAccount(PASSWORD);
        silentLogin();
        String token = InGameSharedMethods.getUserToken();
        String guid = InGameSharedMethods.getUserGUID();

        game.forceUplayLogout();
        engine("onLogout");
        assertEquals("", game.getProfileId());
        assertNull(prefs.getString("password", null));
        assertFalse(InGameSharedMethods.canAutoLogin());
        // After logout, the old token no longer gets action data, showing the session also ended
        // on the server; this is polled because the service answers asynchronously.
        waitFor(() -> new WinService("ANDROID", "TFR").getWinData("Actions", guid, token, true, false) == null);
    }

    @Test
    public void friendsForTheEngineAreTheAcceptedOnes() throws Exception {
        Map<String, Object> friend = signUp(unique("f") + "@mail.example", unique("f"), "secret-pass");
        Map<String, Object> asked = signUp(unique("q") + "@mail.example", unique("q"), "secret-pass");
        storedAccount(PASSWORD);
        silentLogin();
        String me = prefs.getString("userTokenByte", "");
        // This player requests the friend, the friend accepts using its own decoded token, and a
        // second user is asked but never accepts.
        befriend(me, (String) friend.get("userId"), false);
        befriend(AuthenticationService.decodeTokenBase64Str((String) friend.get("token")), InGameSharedMethods.getUserGUID(), true);
        befriend(me, (String) asked.get("userId"), false);

        game.getFriends();
        engine("friendsQueryCompleted");
        // friendsRetrieved fires once, for the accepted friend only, after the query reports
        // completion; the pending request is left out.
        assertEquals(1, EngineLog.calls("friendsRetrieved").size());
        assertEquals(Arrays.asList(friend.get("username"), friend.get("userId")), engine("friendsRetrieved"));
    }

    private static void befriend(String tokenBytes, String id, boolean accept) throws Exception {
        // The status arrives through the service's callback, and the AtomicReference carries it to
        // waitFor.
        AtomicReference<String> status = new AtomicReference<>();
        FriendsService service = new FriendsService();
        service.setCallback((ServiceResponse) (result, values) -> status.set(result));
        if (accept)
            service.acceptFriendship(tokenBytes, id);
        else
            service.requestFriendship(tokenBytes, id);
        waitFor(() -> status.get() != null);
        // Both requesting and accepting answer VALID on success.
        assertEquals("VALID", status.get());
    }
}
