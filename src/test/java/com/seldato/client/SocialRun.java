package com.seldato.client;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.support.v4.app.Fragment;
import com.seldato.InGameSharedMethods;
import com.seldato.client.createAccount.AccountInfoError;
import com.seldato.services.AuthenticationService;
import com.seldato.services.CreateAccountService;
import com.seldato.services.FriendsService;
import com.seldato.services.WinService;
import com.uplaysdklib.R;
import com.seldato.services.responses.CreateAccountServiceResponse;
import com.seldato.services.responses.WinServiceResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.server.StandInServer;

/** Test support for the profile, friends and win screens: players on the stand-in, the client as the SDK opens it. */
public final class SocialRun {
    public static final String PASSWORD = "secret-pass";

    /** A player with an account on the stand-in: id, name, e-mail, and the session token its own client sends. */
    public static final class Player {
        public String id, name, email, token, tokenBytes;
    }

    private SocialRun() {
    }

    /** The stand-in server, and the SDK configured as the game configures it. */
    public static Application setUp() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        InGameSharedMethods.setGameAppDelegate(app, "TFR", "ANDROID", "GENOME", "PROD");
        InGameSharedMethods.setContext(app);
        return app;
    }

    /** A name no other player of this run has, starting with prefix. */
    public static String unique(String prefix) {
        return prefix + Long.toString(System.nanoTime() % 1000000000L, 36);
    }

    /** A new account named name through the SDK's sign-up call. */
    public static Player signUp(String name) throws Exception {
        Player player = new Player();
        player.name = name;
        player.email = player.name + "@mail.example";
        CreateAccountService service = new CreateAccountService();
        AtomicReference<Map<String, Object>> session = new AtomicReference<>();
        service.setCreateAccountServiceCallback(new CreateAccountServiceResponse() {
            @Override
            public void onValidationTaskComplete(String methodName, ArrayList<AccountInfoError> array) {
            }

            @Override
            public void onCreateAccountTaskComplete(String methodName, Map<String, Object> params) {
                session.set(params == null ? new HashMap<String, Object>() : params);
            }
        });
        service.createAccount(service.buildCreateAccountParamters(player.email, player.name, PASSWORD, "US", "25",
                "legal-2014-01", "false", "false"));
        waitFor(() -> session.get() != null);
        player.id = (String) session.get().get("userId");
        assertNotNull(player.id);
        player.token = (String) session.get().get("token");
        player.tokenBytes = AuthenticationService.decodeTokenBase64Str(player.token);
        return player;
    }

    /** Opens the SDK's client for module, signed in as player with stored credentials, and waits for its view. */
    public static ActivityController<UplayClientActivity> openClient(Player player, String module) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("UPLAY", Context.MODE_PRIVATE).edit().putString("userEmail", player.email)
                .putString("password", PASSWORD).commit();
        Intent intent = new Intent(app, UplayClientActivity.class).putExtra("uplayModule", module);
        return Robolectric.buildActivity(UplayClientActivity.class, intent).setup();
    }

    /** The fragment the client shows under tag, once its view is up. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(Activity host, String tag) throws Exception {
        android.support.v4.app.FragmentActivity activity = (android.support.v4.app.FragmentActivity) host;
        waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Selects the client's tab tag as a tap on it does. */
    public static void tab(Activity client, String tag) throws Exception {
        waitFor(() -> client.findViewById(android.R.id.tabhost) != null);
        ((TabHost) client.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Row position of list as its adapter draws it. */
    public static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** player accepts other's friend request, as player's own client does. */
    public static void accept(Player player, Player other) throws Exception {
        AtomicReference<String> status = new AtomicReference<>();
        FriendsService service = new FriendsService();
        service.setCallback((response, data) -> status.set(response));
        service.acceptFriendship(player.tokenBytes, other.id);
        waitFor(() -> status.get() != null);
    }

    /** player's game reports the actions of keys done (units earned), as the game's client does. */
    public static void complete(Player player, String... keys) throws Exception {
        AtomicReference<String> status = new AtomicReference<>();
        WinService service = new WinService("ANDROID", "TFR");
        service.setWinServiceCallback(new WinServiceResponse() {
            @Override
            public void onWinDataReceived(String response, ArrayList<HashMap<String, Object>> data) {
                status.set(response);
            }
        });
        service.submitActionsCompleted(player.id, player.token, Arrays.asList(keys), false);
        waitFor(() -> status.get() != null);
    }

    /** player buys the reward code with units, as player's client does. */
    public static void purchase(Player player, String code) throws Exception {
        AtomicReference<String> status = new AtomicReference<>();
        WinService service = new WinService("ANDROID", "TFR");
        service.setWinServiceCallback(new WinServiceResponse() {
            @Override
            public void onWinDataReceived(String response, ArrayList<HashMap<String, Object>> data) {
                status.set(response);
            }
        });
        service.redeem(player.id, player.token, code, false);
        waitFor(() -> status.get() != null);
    }

    /** The screen fragment a general host shows. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T shown(Activity host) throws Exception {
        android.support.v4.app.FragmentActivity activity = (android.support.v4.app.FragmentActivity) host;
        waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return f != null && f.getView() != null;
        });
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Hands the result of finished back to client, which started it, as Android does. */
    public static void returnResult(Activity client, Activity finished) throws Exception {
        waitFor(finished::isFinishing);
        shadowOf(client).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How viewer's friends service sees other: 0 none, 1 request sent, 2 request received, 3 friends. */
    public static int relation(Player viewer, Player other) {
        for (HashMap<String, Object> entry : new FriendsService().getRelationshipsWithPresenceByToken(viewer.tokenBytes))
            if (other.id.equals(entry.get("UbiAccountIdTo")))
                return (Integer) entry.get("Relation");
        return 0;
    }

    /** Starts the activity that from started for a result, as Android would. */
    public static <T extends Activity> ActivityController<T> startedForResult(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        if (!intent.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("started " + intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the main looper until condition holds (background HTTP posts its results there), 60 s at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in time");
            Thread.sleep(20);
        }
    }

    /** The dialog shown last, if it is showing. */
    public static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static String dialogMessage() {
        AlertDialog dialog = dialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
