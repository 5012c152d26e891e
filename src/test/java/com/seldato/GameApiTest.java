/*
 * Exercises InGameSharedMethods and the account services directly from a plain Activity. It covers
 * configuring the environment and hosts, offline login, Facebook login and linking, saving and
 * submitting action keys, reading saved lists, a cancelled Facebook login, and downloading a
 * purchased reward. Each test configures the SDK, wires the activity with the PROD environment,
 * clears the current action, and registers a local receiver. That receiver records the
 * authentication success, failure and logout broadcasts, which silentLogin waits on. Service
 * results come back through callbacks, so each is passed out through an AtomicReference and polled
 * with waitFor.
 */
package com.seldato;

import static com.seldato.client.ClientTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;
import com.seldato.general.UplayData;
import com.seldato.services.AuthenticationService;
import com.seldato.services.FriendsService;
import com.seldato.services.WinService;
import com.seldato.services.responses.AuthenticationServiceResponse;
import com.seldato.services.responses.ServiceResponse;
import com.uplaysdklib.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** J1, J3, J6, J7 and the offline login: the account API as the game and its engine call it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameApiTest {
    private Activity game;
    private SharedPreferences prefs;
    /**
     * A copy-on-write list lets the receiver append entries while waitFor reads them.
     */
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        configureSdk();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        InGameSharedMethods.setGameAppDelegate(game, "TFR", "ANDROID", "GENOME", "PROD");
        // The preferences read below belong to this activity under the name UPLAY, where the
        // configuration and the login caches are kept.
        InGameSharedMethods.setContext(game);
        UplayData.INSTANCE.currentAction = null;
        prefs = game.getSharedPreferences("UPLAY", 0);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"UplayAuthenticationSuccess", "UplayAuthenticationFailure", "UplayUserDidLogout"})
            filter.addAction(action);
        LocalBroadcastManager.getInstance(game).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregisters the receiver that setUp added, so it stops appending to this test's list.
        LocalBroadcastManager.getInstance(game).unregisterReceiver(receiver);
    }


    private void silentLogin() throws Exception {
        InGameSharedMethods.startLoginMethods();
        waitFor(() -> broadcasts.contains("UplayAuthenticationSuccess"));
        // The rewards and actions caches may still be empty when the success broadcast arrives, so
        // both are awaited.
        waitFor(() -> prefs.getString("UplayRewardsDict", null) != null && prefs.getString("UplayActionsDict", null) != null);
    }

    @Test
    public void configureSetsEnvironmentGameAndHosts() {
        // The UAT environment selects its own services host, and each configuration value is kept
        // in the UPLAY preferences, with the platform code under the key spelled
        // uplay_plaform_code.
        InGameSharedMethods.setGameAppDelegate(game, "TFR", "ANDROID", "genome-1", "UAT");
        assertEquals("UAT", prefs.getString("uplay_environment_mode", null));
        assertEquals("TFR", prefs.getString("uplay_game_code", null));
        assertEquals("ANDROID", prefs.getString("uplay_plaform_code", null));
        assertEquals("genome-1", prefs.getString("uplay_genome_id", null));
        assertEquals("https://uat-api.example/", UplayData.INSTANCE.ubiServicesUrl);

        // The SeldaTo constructor takes the environment first and switches the host back to the
        // production one; the locale reads en-US here.
        new SeldaTo(game, "PROD", "ANDROID", "TFR", "GENOME");
        assertEquals("https://api.example/", UplayData.INSTANCE.ubiServicesUrl);
        assertEquals("en-US", UplayData.INSTANCE.deviceLocale);
    }

    @Test
    public void offlineLoginShowsTheNetworkDialog() throws Exception {
        storedAccount(PASSWORD);
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // The dialog is checked right after the call, without waiting, so it is shown while the
        // login starts, because no network is active.
        InGameSharedMethods.startLoginMethods();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(game.getString(R.string.ip_NetworkErrorMessage), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void facebookLoginLinksThenWelcomes() throws Exception {
        Map<String, Object> account = storedAccount(PASSWORD);
        // With the stored email and password removed, the Facebook token is the only credential
        // left.
        prefs.edit().remove("userEmail").remove("password").commit();
        facebookUser("Fay Game", unique("fay") + "@mail.example", "");
        String fbToken = com.facebook.Session.getActiveSession().getAccessToken();
        AtomicReference<Object> result = new AtomicReference<>();
        InGameSharedMethods.InGameResponse callback = result::set;

        // Behind Facebook's own login and /me (onStartFbLogin): the external login and what follows.
        AuthenticationService external = new AuthenticationService();
        external.setCallback(new AuthenticationServiceResponse() {
            @Override
            public void onTaskComplete(String status, Map<String, Object> values) {
                InGameSharedMethods.postLoginExternal(callback, status, values);
            }
        });
        external.login(fbToken);
        waitFor(() -> result.get() != null);
        // An external login by a Facebook user not yet linked to an account answers
        // AUTHENTICATION_NOT_LINK.
        assertEquals("AUTHENTICATION_NOT_LINK", result.get());

        AtomicReference<String> linked = new AtomicReference<>();
        FriendsService link = new FriendsService();
        link.setCallback((ServiceResponse) (status, values) -> linked.set(status));
        // Linking uses the external token bytes saved by that first attempt and the account's
        // decoded token with its spaces removed.
        link.linkAccount(prefs.getString("externalUserTokenByte", ""),
                AuthenticationService.decodeTokenBase64Str((String) account.get("token")).replace(" ", ""));
        waitFor(() -> linked.get() != null);
        assertEquals("VALID", linked.get());

        result.set(null);
        // After linking, the same Facebook token logs into the stored account, giving
        // WELCOME_USER_FIRST, the account's GUID and a user token with no newline.
        external.login(fbToken);
        waitFor(() -> result.get() != null);
        assertEquals("WELCOME_USER_FIRST", result.get());
        assertEquals(account.get("userId"), InGameSharedMethods.getUserGUID());
        assertFalse(InGameSharedMethods.getUserToken().contains("\n"));
        waitFor(() -> prefs.getString("UplayRewardsDict", null) != null);
    }

    @Test
    public void actionKeysAreSavedOnceShownAndSubmitted() throws Exception {
        storedAccount(PASSWORD);
        silentLogin();

        InGameSharedMethods.startPassiveActionMethodsWithKey("KEY_A2");
        // The same key twice is saved only once, and the toast shows the action's name.
        InGameSharedMethods.startPassiveActionMethodsWithKey("KEY_A2");
        TextView description = ShadowToast.getLatestToast().getView().findViewById(R.id.overlayDescription);
        assertEquals("Backflip", description.getText().toString());
        InGameSharedMethods.startActionMethodsWithKey("KEY_A3");
        // Passive and active keys share one saved list, kept in call order without duplicates.
        assertEquals("[\"KEY_A2\",\"KEY_A3\"]", new JSONObject(prefs.getString("savedUplayActionsDict", "")).get("ActionKeys").toString());

        AtomicReference<Object> result = new AtomicReference<>();
        // The submit sends every saved key; both actions end completed, and the balance then reads
        // 50.
        InGameSharedMethods.submitSavedActionCompleted(result::set);
        waitFor(() -> result.get() != null);
        assertEquals("ACTION_SUBMITTED", result.get());
        assertTrue(completed("A2"));
        assertTrue(completed("A3"));
        assertEquals("50", new com.seldato.services.ProfileService().getAccountBalance(InGameSharedMethods.getUserGUID(),
                InGameSharedMethods.getUserToken()));
    }

    @Test
    public void savedListsReadASingleEntryAndActionsWithoutAKey() throws Exception {
        // One action or reward is kept as an object, not an array; an action may have no key for this platform.
        prefs.edit().putString("UplayActionsDict", new JSONObject().accumulate("Actions",
                        new JSONObject().put("Key", "KEY_A2").put("Name", "Backflip").put("Value", "10")).toString())
                .putString("UplayRewardsDict", new JSONObject().accumulate("Rewards",
                        new JSONObject().put("RewardCode", "R1").put("Purchased", "false")).toString()).commit();
        // JSONObject.accumulate stores a single value as the value itself, so Actions and Rewards
        // are objects here, yet saveActionKey and getSavedRewardsInfo still find the entry.
        InGameSharedMethods.saveActionKey("KEY_A2");
        TextView description = ShadowToast.getLatestToast().getView().findViewById(R.id.overlayDescription);
        assertEquals("Backflip", description.getText().toString());
        assertEquals("R1", InGameSharedMethods.getSavedRewardsInfo().get(0).get("RewardCode"));

        prefs.edit().putString("UplayActionsDict", new JSONObject()
                .accumulate("Actions", new JSONObject().put("Name", "Wheelie").put("Value", "5"))
                .accumulate("Actions", new JSONObject().put("Key", "KEY_A3").put("Name", "Loop").put("Value", "20")).toString()).commit();
        // A second accumulate turns Actions into an array of two; the entry without a key still
        // takes index 0, so index 1 is Loop.
        assertEquals("Loop", InGameSharedMethods.getSavedActionsInfo().get(1).get("Name"));
    }

    @Test
    public void cancelledFacebookLoginEndsTheLogin() throws Exception {
        // There is no active Facebook session, and the current action marks a login in progress.
        com.facebook.Session.setActiveSession(null);
        UplayData.INSTANCE.currentAction = "UplayLogin";
        AtomicReference<Object> result = new AtomicReference<>();
        InGameSharedMethods.onStartFbLogin(result::set);
        // The player backs out of Facebook's login screen.
        com.facebook.Session.getActiveSession().onActivityResult(game,
                com.facebook.Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_CANCELED, null);
        waitFor(() -> result.get() != null);
        assertEquals("AUTHENTICATION_FAILED", result.get());
        // The cancelled login sets the current action back to UplayIdle.
        assertEquals("UplayIdle", UplayData.INSTANCE.currentAction);
    }

    @Test
    public void purchasedRewardDownloadsToTheGallery() throws Exception {
        storedAccount(PASSWORD);
        InGameSharedMethods.saveActionKey("KEY_A3");
        silentLogin();
        AtomicReference<String> redeemed = new AtomicReference<>();
        WinService win = new WinService("ANDROID", "TFR");
        win.setWinServiceCallback(new com.seldato.services.responses.WinServiceResponse() {
            @Override
            public void onWinDataReceived(String methodName, ArrayList<HashMap<String, Object>> params) {
                redeemed.set(methodName);
            }
        });
        // R1 is redeemed through WinService directly; getUserRewards then refreshes the saved
        // rewards, so R1 shows as purchased with its URL.
        win.redeem(InGameSharedMethods.getUserGUID(), InGameSharedMethods.getUserToken(), "R1", false);
        waitFor(() -> redeemed.get() != null);

        AtomicReference<Object> rewards = new AtomicReference<>();
        InGameSharedMethods.getUserRewards(rewards::set);
        waitFor(() -> rewards.get() != null);
        String url = null;
        for (HashMap<String, String> reward : InGameSharedMethods.getSavedRewardsInfo())
            if (reward.get("RewardCode").equals("R1") && reward.get("Purchased").equals("true"))
                url = reward.get("Url");
        assertEquals("https://cdn.example/u/Uplay/rewards/tfr/wallpaper.png", url);

        AtomicReference<Object> secure = new AtomicReference<>();
        InGameSharedMethods.getSecureRewardUrl(url, secure::set);
        waitFor(() -> secure.get() != null);
        // The secure URL is the reward URL with a ?secure= query appended.
        assertTrue(secure.get().toString().startsWith(url + "?secure="));

        InGameSharedMethods.getDownloadSecureRewardUrl(game, url);
        // The download ends by showing an alert with the downloadable-reward message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(game.getString(R.string.mob_DownloadableRewardAccess),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        boolean inGallery = false;
        // Any insert into the external images table with the display name uplay counts, and |=
        // keeps the flag set once one insert matches.
        for (ShadowContentResolver.InsertStatement insert : shadowOf(game.getContentResolver()).getInsertStatements())
            inGallery |= insert.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    && "uplay".equals(insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertTrue(inGallery);
    }
}
