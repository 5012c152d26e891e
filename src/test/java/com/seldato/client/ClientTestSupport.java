package com.seldato.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.seldato.InGameSharedMethods;
import com.seldato.client.createAccount.AccountInfoError;
import com.seldato.services.CreateAccountService;
import com.seldato.services.responses.CreateAccountServiceResponse;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.server.StandInServer;

/** Test support for the account screens: stand-in servers, the SDK configured as the game does, waits. */
public final class ClientTestSupport {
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

    /** Runs the main looper until condition holds (background HTTP tasks post their results to it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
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

    /** Starts the activity that the given activity started for a result, as Android would. */
    public static <T extends Activity> ActivityController<T> startedForResult(Activity from, Class<T> type) throws Exception {
        return Robolectric.buildActivity(type, nextStarted(from, type)).setup();
    }

    /** Hands a finished activity's result back to the activity that started it. */
    public static void returnResult(Activity to, Activity finished, int requestCode) {
        if (!finished.isFinishing())
            throw new AssertionError(finished.getClass().getSimpleName() + " did not finish");
        shadowOf(to).callOnActivityResult(requestCode, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** The message of the dialog shown last (not a progress spinner), or null. */
    public static String lastDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() || dialog instanceof android.app.ProgressDialog ? null
                : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Presses the positive button of the dialog shown last. */
    public static void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
                result.set(map);
            }
        });
        service.createAccount(service.buildCreateAccountParamters(email, username, password, "US", "25",
                "legal-2014-01", "false", "false"));
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /**
     * A Facebook user made with the Graph's test-user call, its session opened from the token with
     * the SDK's own API (Facebook's login screen can't finish here). Returns the token.
     */
    public static String facebookUser(String name, String email, String birthday) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://graph.facebook.com/v2.2/100000000000001/accounts/test-users").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        String form = "installed=true&permissions=email,user_birthday&name=" + URLEncoder.encode(name, "UTF-8")
                + "&email=" + URLEncoder.encode(email, "UTF-8") + "&birthday=" + URLEncoder.encode(birthday, "UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        String token;
        try (InputStream in = connection.getInputStream()) {
            token = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("access_token");
        }
        AtomicReference<Session> opened = new AtomicReference<>();
        Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(),
                AccessToken.createFromExistingAccessToken(token, null, null, AccessTokenSource.TEST_USER,
                        Arrays.asList("email", "user_birthday")),
                (session, state, exception) -> {
                    if (session.isOpened())
                        opened.set(session);
                });
        waitFor(() -> opened.get() != null);
        return token;
    }

    /** The view under root showing the given text (buttons the layouts wire with android:onClick). */
    public static android.view.View withText(android.view.View root, String text) {
        if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString()))
            return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = withText(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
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

    /** The game's way in: the SDK configured, the client opened, and the login chooser it starts. */
    public static ActivityController<com.seldato.client.login.UplayLoginActivity> loginChooser() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        com.seldato.SeldaTo.stopUplay();
        new com.seldato.SeldaTo(game, "PROD", "ANDROID", "TFR", "GENOME").startUplay();
        UplayClientActivity client = Robolectric.buildActivity(UplayClientActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        return startedForResult(client, com.seldato.client.login.UplayLoginActivity.class);
    }

    /** A new account signed in as the client does with stored credentials, its tabs shown. */
    public static UplayClientActivity loggedInClient() throws Exception {
        String email = unique("user") + "@mail.example";
        signUp(email, unique("user"), "secret123");
        RuntimeEnvironment.getApplication().getSharedPreferences("UPLAY", 0).edit()
                .putString("userEmail", email).putString("password", "secret123").commit();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        com.seldato.SeldaTo.stopUplay();
        new com.seldato.SeldaTo(game, "PROD", "ANDROID", "TFR", "GENOME").startUplay();
        UplayClientActivity client = Robolectric.buildActivity(UplayClientActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        waitFor(() -> client.findViewById(android.R.id.tabhost) != null);
        return client;
    }

    public static String unique(String prefix) {
        return prefix + Long.toString(System.nanoTime() % 1000000000L, 36);
    }
}
