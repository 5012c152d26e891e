package com.calranor.redlynx.trialsgo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import engine.EngineLog;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import standin.server.StandInServer;

/**
 * What the game's job tests share: each test is a new process, the game started as Android starts it, the
 * engine's calls, the build's meta-data, waits, sign-in pages.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameJobTestSupport {

    /**
     * The activity keeps its first instance in a static, and the support library's LocalBroadcastManager (a
     * per-process singleton) its receivers, as a process does; each test is a new process and leaves none of
     * them to the next (else the activities' account receivers would hear the next test's broadcasts).
     */
    @Before
    @After
    public void newProcess() throws Exception {
        ReflectionHelpers.setStaticField(CustomNativeActivity.class, "m_activityInstance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        EngineLog.clear();
        StandInServer.start();
    }

    /** Starts the game activity as Android does (created, started, resumed, visible). */
    static ActivityController<CustomNativeActivity> startGame() {
        return Robolectric.buildActivity(CustomNativeActivity.class).setup();
    }

    /** The engine's calls of the given names, in order. */
    static List<String> engineCalls(String... names) {
        List<String> out = new ArrayList<>();
        for (String call : EngineLog.calls())
            for (String name : names)
                if (call.startsWith(name + "("))
                    out.add(call);
        return out;
    }

    /** The receivers registered for the action. */
    static List<BroadcastReceiver> receivers(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action));
    }

    /**
     * Sets the activity's meta-data name to value: "Chinese" (0: the global build with Twitter and push,
     * 1: Weibo), "Amazon" (1: the Amazon build).
     */
    static void buildMetaData(String name, int value) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(app, CustomNativeActivity.class), PackageManager.GET_META_DATA);
        info.metaData = new Bundle(info.metaData);
        info.metaData.putInt(name, value);
        shadowOf(pm).addOrUpdateActivity(info);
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

    /**
     * Waits until the AsyncTasks executed so far have ended (AsyncTask.execute runs them one at a time, so
     * once a task queued after them has run, they are done), then runs what they posted to the main thread.
     */
    static void awaitTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!done.await(60, TimeUnit.SECONDS))
            throw new AssertionError("AsyncTasks still running after 60 s");
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until a dialog other than before shows a page, and returns its WebView. */
    static WebView awaitSignInPage(Dialog before) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != before && dialog.isShowing())
                return find(dialog.getWindow().getDecorView());
            Thread.sleep(20);
        }
        return null;
    }

    private static WebView find(View view) {
        if (view instanceof WebView)
            return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Does what a user does on the sign-in page the WebView loaded: fills in the user name, taps the
     * button, and the page's redirect goes to the WebView's client as the WebView hands it on.
     */
    static void signIn(WebView page, String userField, String user, String button) throws Exception {
        URL url = new URL(shadowOf(page).getLastLoadedUrl());
        String html = read(url.openConnection().getInputStream());
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(html);
        if (!action.find())
            throw new AssertionError("no sign-in form in " + html);
        StringBuilder form = new StringBuilder(URLEncoder.encode(button, "UTF-8") + "=1&" + userField + "=" + URLEncoder.encode(user, "UTF-8"));
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(html);
        while (hidden.find())
            form.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(
                    hidden.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"), "UTF-8"));
        HttpURLConnection post = (HttpURLConnection) new URL(url, action.group(1)).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (post.getResponseCode() != 302)
            throw new AssertionError("sign-in answered " + post.getResponseCode());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, post.getHeaderField("Location"));
    }

    static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toString(StandardCharsets.UTF_8);
    }
}
