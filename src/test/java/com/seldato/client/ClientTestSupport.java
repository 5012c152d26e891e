package com.seldato.client;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TabHost;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.seldato.InGameSharedMethods;
import com.seldato.SeldaTo;
import com.seldato.client.createAccount.AccountInfoError;
import com.seldato.client.login.UplayLoginActivity;
import com.seldato.services.AuthenticationService;
import com.seldato.services.CreateAccountService;
import com.seldato.services.FriendsService;
import com.seldato.services.WinService;
import com.seldato.services.responses.CreateAccountServiceResponse;
import com.seldato.services.responses.WinServiceResponse;
import com.uplaysdklib.R;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.server.StandInServer;

/**
 * Test support for the account SDK: the stand-in servers, the SDK configured as the game does, players
 * on the stand-in, the SDK's screens as the SDK opens them, and waits for the async replies.
 */
public final class ClientTestSupport {
    public static final String PASSWORD = "secret-pass";

    /** A player with an account on the stand-in: id, name, e-mail, and the session token its own client sends. */
    public static final class Player {
        public String id, name, email, token, tokenBytes;
    }

    private ClientTestSupport() {
    }

    /** Starts the stand-in servers and configures the SDK as the game activity does (PROD hosts). */
    public static Application configureSdk() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        InGameSharedMethods.setGameAppDelegate(app, "TFR", "ANDROID", "GENOME", "PROD");
        InGameSharedMethods.setContext(app);
        return app;
    }

    /** Runs the main looper until condition holds (background HTTP tasks post their results to it), 60 s at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Runs what is due, and lets the main looper's clock move on a little (frames, delayed posts).
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in time");
            Thread.sleep(20);
        }
    }

    /** A name no other player of this run has, starting with prefix. */
    public static String unique(String prefix) {
        return prefix + Long.toString(System.nanoTime() % 1000000000L, 36);
    }

    /** A new account through the SDK's sign-up call; returns the session fields it got. */
    public static Map<String, Object> signUp(String email, String username, String password) throws Exception {
        CreateAccountService service = new CreateAccountService();
        AtomicReference<Map<String, Object>> result = new AtomicReference<>();
        service.setCreateAccountServiceCallback(new CreateAccountServiceResponse() {
            @Override
            public void onValidationTaskComplete(String status, ArrayList<AccountInfoError> errors) {
            }

            @Override
            public void onCreateAccountTaskComplete(String status, Map<String, Object> map) {
                result.set(map == null ? new HashMap<>() : map);
            }
        });
        service.createAccount(service.buildCreateAccountParameters(email, username, password, "US", "25",
                "legal-2014-01", "false", "false"));
        waitFor(() -> result.get() != null);
        assertNotNull("sign-up failed", result.get().get("userId"));
        return result.get();
    }

    /** A new account named name, e-mail name@mail.example and PASSWORD, through the SDK's sign-up call. */
    public static Player signUp(String name) throws Exception {
        Player player = new Player();
        player.name = name;
        player.email = name + "@mail.example";
        Map<String, Object> session = signUp(player.email, name, PASSWORD);
        player.id = (String) session.get("userId");
        player.token = (String) session.get("token");
        player.tokenBytes = AuthenticationService.decodeTokenBase64Str(player.token);
        return player;
    }

    /** Stores player's credentials as the SDK does after a login. */
    public static void remember(Player player) {
        remember(player.email, PASSWORD);
    }

    private static void remember(String email, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("UPLAY", Context.MODE_PRIVATE).edit()
                .putString("userEmail", email).putString("password", password).commit();
    }

    /** A new account whose e-mail the SDK has stored with password, as after an earlier login; its session fields. */
    public static Map<String, Object> storedAccount(String password) throws Exception {
        String name = unique("g");
        Map<String, Object> account = signUp(name + "@mail.example", name, PASSWORD);
        remember(name + "@mail.example", password);
        return account;
    }

    /** Whether the stand-in reports the TFR action code completed on ANDROID for the stored user (N22). */
    public static boolean completed(String code) {
        List<HashMap<String, Object>> actions = new WinService("ANDROID", "TFR").getWinData("Actions",
                InGameSharedMethods.getUserGUID(), InGameSharedMethods.getUserToken(), true, false);
        for (HashMap<String, Object> action : actions)
            if (action.get("Code").equals(code))
                for (Object platform : (List<?>) action.get("Platforms"))
                    if ("ANDROID".equals(((Map<?, ?>) platform).get("PlatformCode")))
                        return "true".equals(((Map<?, ?>) platform).get("Completed"));
        throw new AssertionError("no action " + code);
    }

    /** The game activity hands itself to the SDK and opens it; returns the intent the SDK started. */
    public static Intent startUplay() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SeldaTo.stopUplay();
        new SeldaTo(game, "PROD", "ANDROID", "TFR", "GENOME").startUplay();
        return shadowOf(game).getNextStartedActivity();
    }

    /** The client the game opens, signed in with what is stored, once its tabs show. */
    public static UplayClientActivity signedInClient() throws Exception {
        UplayClientActivity client = Robolectric.buildActivity(UplayClientActivity.class, startUplay()).setup().get();
        waitFor(() -> client.findViewById(android.R.id.tabhost) != null);
        return client;
    }

    /** A new account signed in as the client does with stored credentials, its tabs shown. */
    public static UplayClientActivity loggedInClient() throws Exception {
        remember(signUp(unique("user")));
        return signedInClient();
    }

    /** The game's way in without an account: the client opened, and the login chooser it starts. */
    public static ActivityController<UplayLoginActivity> loginChooser() throws Exception {
        return startedForResult(Robolectric.buildActivity(UplayClientActivity.class, startUplay()).setup().get(),
                UplayLoginActivity.class);
    }

    /** Opens the SDK's client for module, signed in as player with stored credentials. */
    public static ActivityController<UplayClientActivity> openClient(Player player, String module) throws Exception {
        remember(player);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UplayClientActivity.class).putExtra("uplayModule", module);
        return Robolectric.buildActivity(UplayClientActivity.class, intent).setup();
    }

    /** The next intent started for a result (Robolectric keeps one list for the app) that targets the given screen. */
    public static Intent nextStarted(Activity from, Class<?> type) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next;
            while ((next = shadowOf(from).getNextStartedActivityForResult()) != null)
                if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next.intent;
                    return true;
                }
            return false;
        });
        return found[0];
    }

    /** Starts the activity that the given activity started for a result, as Android would. */
    public static <T extends Activity> ActivityController<T> startedForResult(Activity from, Class<T> type) throws Exception {
        return Robolectric.buildActivity(type, nextStarted(from, type)).setup();
    }

    /** Hands the result of finished back to the activity that started it, as Android does. */
    public static void returnResult(Activity to, Activity finished) throws Exception {
        waitFor(finished::isFinishing);
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment the client shows under tag, once its view is up. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(Activity host, String tag) throws Exception {
        FragmentActivity activity = (FragmentActivity) host;
        waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The screen fragment a general host shows. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T shown(Activity host) throws Exception {
        FragmentActivity activity = (FragmentActivity) host;
        waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return f != null && f.getView() != null;
        });
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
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

    /** The text of the text view id under root (root itself for View.NO_ID). */
    public static String text(View root, int id) {
        return String.valueOf(((android.widget.TextView) (id == View.NO_ID ? root : root.findViewById(id))).getText());
    }

    /** The view under root showing the given text (buttons the layouts wire with android:onClick). */
    public static View withText(View root, String text) {
        if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString()))
            return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The dialog shown last, if it is showing. */
    public static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The message of the dialog shown last (not a progress spinner), or null. */
    public static String dialogMessage() {
        AlertDialog dialog = dialog();
        return dialog == null || dialog instanceof android.app.ProgressDialog ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Presses the positive button of the dialog shown last. */
    public static void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A Facebook user made with the Graph's test-user call, its session opened from the token with
     * the SDK's own API (Facebook's login screen can't finish here). Returns the user's id.
     */
    public static String facebookUser(String name, String email, String birthday) throws Exception {
        String form = "installed=true&permissions=email,user_birthday&name=" + URLEncoder.encode(name, "UTF-8")
                + "&email=" + URLEncoder.encode(email, "UTF-8") + "&birthday=" + URLEncoder.encode(birthday, "UTF-8");
        JSONObject user = new JSONObject(testUsers("POST", form));
        facebookSession(user.getString("access_token"));
        return user.getString("id");
    }

    /** The Facebook user signs in again: the Graph's test-user list gives it a new token, and the session opens from it. */
    public static void facebookSignInAgain(String userId) throws Exception {
        JSONArray users = new JSONObject(testUsers("GET", null)).getJSONArray("data");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getString("id").equals(userId))
                facebookSession(users.getJSONObject(i).getString("access_token"));
    }

    private static String testUsers(String method, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://graph.facebook.com/v2.2/100000000000001/accounts/test-users").openConnection();
        connection.setRequestMethod(method);
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void facebookSession(String token) throws Exception {
        AtomicReference<Session> opened = new AtomicReference<>();
        Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(),
                AccessToken.createFromExistingAccessToken(token, null, null, AccessTokenSource.TEST_USER,
                        Arrays.asList("email", "user_birthday")),
                (session, state, exception) -> {
                    if (session.isOpened())
                        opened.set(session);
                });
        waitFor(() -> opened.get() != null);
    }

    /** player accepts other's friend request, as player's own client does. */
    public static void accept(Player player, Player other) throws Exception {
        AtomicReference<String> status = new AtomicReference<>();
        FriendsService service = new FriendsService();
        service.setCallback((response, data) -> status.set(response));
        service.acceptFriendship(player.tokenBytes, other.id);
        waitFor(() -> status.get() != null);
    }

    /** How viewer's friends service sees other: 0 none, 1 request sent, 2 request received, 3 friends. */
    public static int relation(Player viewer, Player other) {
        for (HashMap<String, Object> entry : new FriendsService().getRelationshipsWithPresenceByToken(viewer.tokenBytes))
            if (other.id.equals(entry.get("UbiAccountIdTo")))
                return (Integer) entry.get("Relation");
        return 0;
    }

    /** player's game reports the actions of keys done (units earned), as the game's client does. */
    public static void complete(Player player, String... keys) throws Exception {
        win(service -> service.submitActionsCompleted(player.id, player.token, Arrays.asList(keys), false));
    }

    /** player buys the reward code with units, as player's client does. */
    public static void purchase(Player player, String code) throws Exception {
        win(service -> service.redeem(player.id, player.token, code, false));
    }

    private static void win(Consumer<WinService> call) throws Exception {
        AtomicReference<String> status = new AtomicReference<>();
        WinService service = new WinService("ANDROID", "TFR");
        service.setWinServiceCallback(new WinServiceResponse() {
            @Override
            public void onWinDataReceived(String response, ArrayList<HashMap<String, Object>> data) {
                status.set(response);
            }
        });
        call.accept(service);
        waitFor(() -> status.get() != null);
    }
}
