package ubisoft.mobile.mobileSDK;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.calranor.redlynx.trialsgo.CustomNativeActivity;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import engine.EngineLog;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.shadows.ShadowDialog;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import standin.server.StandInServer;

/** What the mobile-SDK job tests share: the game activity started as Android starts it, engine waits. */
final class GameActivityStart {
    private GameActivityStart() {
    }

    /** A new process: starts the game activity; its engine's initMSDK hands it to the SDK layer. */
    static CustomNativeActivity start() throws Exception {
        return start(null);
    }

    /** The same, with the intent that launches the activity (null: the launcher's). */
    static CustomNativeActivity start(Intent intent) throws Exception {
        endProcess();
        EngineLog.clear();
        StandInServer.start();
        CustomNativeActivity activity = Robolectric.buildActivity(CustomNativeActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 15000;
        while (Utils.GetGameActivity() != activity && System.currentTimeMillis() < end)
            Thread.sleep(10);
        return activity;
    }

    /**
     * The activity keeps its first instance in a static, the SDK its overlay and the local broadcast manager its
     * receivers, as a process does; a test ends its process so that it leaves none of them to the next.
     */
    static void endProcess() throws Exception {
        Field instance = CustomNativeActivity.class.getDeclaredField("m_activityInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Utils.adLayout = null;
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** Runs the main looper until the engine has had count calls of name, and returns the last one. */
    static EngineLog.Call awaitEngine(String name, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (EngineLog.calls(name).size() < count && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        List<EngineLog.Call> calls = EngineLog.calls(name);
        return calls.size() < count ? null : calls.get(calls.size() - 1);
    }

    /** The WebView of the web dialog now showing (a sign-in or a Facebook dialog page). */
    static WebView signInPage() {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView()) : null;
    }

    private static WebView find(View view) {
        if (view instanceof WebView)
            return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** What a user does on the page: types the user name, taps the button; the redirect goes to the WebView's client. */
    static void signIn(WebView page, String user, String button) throws Exception {
        URL url = new URL(shadowOf(page).getLastLoadedUrl());
        String html = new String(url.openConnection().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(html);
        if (!action.find())
            throw new AssertionError("no sign-in form in " + html);
        StringBuilder form = new StringBuilder(button + "=1&userId=" + URLEncoder.encode(user, "UTF-8"));
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(html);
        while (hidden.find())
            form.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2).replace("&amp;", "&"), "UTF-8"));
        HttpURLConnection post = (HttpURLConnection) new URL(url, action.group(1)).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, post.getHeaderField("Location"));
    }
}
