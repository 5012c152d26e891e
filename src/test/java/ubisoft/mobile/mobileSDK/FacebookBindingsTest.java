/*
 * Runs the Facebook bindings that the engine calls and checks what each one reports back through
 * EngineLog. The first test opens the Facebook SDK session from a test user's token. It then
 * covers authorize and the Graph calls for get, photo post, feed read and delete, plus a publish
 * request turned down on the login screen. It goes on through the feed and request dialogs, the
 * share dialog, the wall, app events, and auto-connect before and after logout. The second test
 * starts with no session, logs out, then cancels the publish prompt with a null result intent. The
 * graph helper reads each Graph answer and clears the log.
 */
package ubisoft.mobile.mobileSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.HttpMethod;
import com.facebook.LoginActivity;
import com.facebook.Request;
import com.facebook.Session;
import engine.EngineLog;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import standin.server.FacebookGraph;
import standin.server.Png;

@RunWith(RobolectricTestRunner.class)
public class FacebookBindingsTest {
    /**
     * App id for the session, the test-user request and event tracking; the token used to create
     * users is this id with a suffix.
     */
    private static final String APP_ID = "100000000000001";

    @After
    public void endProcess() throws Exception {
        GameActivityStart.endProcess();
    }

    @Test
    public void facebookJobsReportToTheEngine() throws Exception {
        Activity activity = GameActivityStart.start();
        // Android grants the manifest's normal permissions at install; Robolectric leaves that to its host.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // The log is cleared so that later awaits see only calls made from here on.
        EngineLog.clear();

        // The SDK's login screen can't finish here: the run begins behind it, with a test user made on
        // the Graph stand-in as a developer makes one, and the SDK's session opened from its token.
        Bundle made = new Bundle();
        made.putString("permissions", "public_profile,user_friends,publish_actions");
        made.putString("access_token", APP_ID + "|standin");
        // The POST to the app's accounts/test-users edge creates a test user, whose access_token
        // opens the session.
        JSONObject user = new Request(null, APP_ID + "/accounts/test-users", made, HttpMethod.POST).executeAndWait()
                .getGraphObject().getInnerJSONObject();
        String token = user.getString("access_token");
        new Session.Builder(activity).setApplicationId(APP_ID).build().open(AccessToken.createFromExistingAccessToken(token,
                null, null, AccessTokenSource.TEST_USER, Arrays.asList("public_profile", "user_friends")), null);

        FacebookBindings.FacebookAuthorize(APP_ID, "public_profile,user_friends");
        // Idling the main looper runs the callbacks the binding posted before the log is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The callback reports success, the token and false; auto-connect further down reports
        // true in that last place.
        assertEquals("FacebookCallback(success, " + token + ", false)", EngineLog.await("FacebookCallback", 0).toString());

        EngineLog.clear();
        // The last argument is a request id, echoed as the third argument of GraphAPICallback so
        // that graph can match it.
        FacebookBindings.GraphAPIRequest("me", new Bundle(), null, "GET", (byte) 1);
        assertEquals(user.getString("id"), graph(1).getString("id"));

        File picture = new File(activity.getFilesDir(), "lap.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 8 by 8 solid-colour PNG gives the photo upload a file.
            out.write(Png.solid(8, 8, 0x3366cc));
        }
        Bundle caption = new Bundle();
        caption.putString("message", "New record");
        Bundle files = new Bundle();
        // The files bundle maps the upload field to a file path, while the caption goes in the
        // parameters bundle.
        files.putString("source", picture.getPath());
        FacebookBindings.GraphAPIRequest("me/photos", caption, files, "POST", (byte) 2);
        // The photo post's post_id is deleted by that id further down.
        String postId = graph(2).getString("post_id");
        FacebookBindings.GraphAPIRequest("me/feed", new Bundle(), null, "GET", (byte) 3);
        // The feed read shows the photo's caption as the message of the first post.
        assertEquals("New record", graph(3).getJSONArray("data").getJSONObject(0).getString("message"));
        FacebookBindings.GraphAPIRequest(postId, new Bundle(), null, "DELETE", (byte) 4);
        assertTrue(graph(4).getBoolean("success"));

        // Without the publish permission the SDK asks for it on its login screen; the user turns it down.
        FacebookBindings.GraphAPIRequest("me/permissions/publish_actions", new Bundle(), null, "DELETE", (byte) 5);
        // graph(5) waits for the revocation's answer and clears the log, so the next answer is the
        // post's.
        graph(5);
        Bundle post = new Bundle();
        post.putString("message", "Beat my time");
        FacebookBindings.GraphAPIRequest("me/feed", post, null, "POST", (byte) 6);
        Intent login = null;
        // The login screen may start later, so the loop polls for up to 30 s.
        for (long end = System.currentTimeMillis() + 30000; login == null && System.currentTimeMillis() < end; Thread.sleep(50))
            login = shadowOf(activity).peekNextStartedActivity();
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, login);
        // The login screen checks its caller, so the calling package is set before setup.
        shadowOf(screen.get()).setCallingPackage(activity.getPackageName());
        screen.setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the login dialog is the user turning the prompt down.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen's result goes back to the game activity, which logs it as onNativeResult;
        // those arguments are then passed on to onActivityResult.
        shadowOf(activity).receiveResult(login, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        EngineLog.Call result = EngineLog.await("onNativeResult", 0);
        FacebookBindings.onActivityResult((Integer) result.args[0], (Integer) result.args[1], (Intent) result.args[2]);
        // Request 6 comes back failed with user_cancel.
        assertEquals("GraphAPICallback(false, user_cancel, 6)", EngineLog.await("GraphAPICallback", 0).toString());
        shadowOf(Looper.getMainLooper()).idle();

        Bundle story = new Bundle();
        story.putString("name", "Lap time");
        story.putString("link", "https://example.com/lap");
        FacebookBindings.OpenFeedDialog(story);
        // Both dialogs end through tapAndFollowTheRedirect, and each callback reports 0.
        tapAndFollowTheRedirect();
        assertEquals("FacebookRequestDialogCallback(0)", EngineLog.await("FacebookRequestDialogCallback", 0).toString());
        FacebookBindings.OpenFacebookRequestDialog("Race me", "Invite", new String[] {"track", "3"});
        tapAndFollowTheRedirect();
        assertEquals("FacebookInviteCallback(0)", EngineLog.await("FacebookInviteCallback", 0).toString());
        assertFalse(FacebookBindings.OpenShareDialog(story, APP_ID));

        // Earlier started activities are cleared so that the next one read is the wall's.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        FacebookBindings.OpenWall(user.getString("id"));
        assertEquals("https://www.facebook.com/" + user.getString("id"),
                shadowOf(activity).getNextStartedActivity().getDataString());

        // The parameter is added to event 0 before trackEvent sends it; 12 comes back below as
        // fb_level, and the flush sends the queued event at once.
        FacebookBindings.addEventIntParam(0, 4, 12);
        FacebookBindings.trackEvent(0, APP_ID);
        FacebookBindings.logger.flush();
        // Events arrive asynchronously after the flush, so the loop polls the recorded app events
        // for up to 30 s.
        for (long end = System.currentTimeMillis() + 30000; FacebookGraph.appEvents(APP_ID).isEmpty()
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
        }
        JSONObject event = FacebookGraph.appEvents(APP_ID).get(0);
        assertEquals("fb_mobile_level_achieved 12", event.getString("_eventName") + " " + event.optString("fb_level"));

        EngineLog.clear();
        // Auto-connect with the session still open succeeds and passes true as its last argument.
        FacebookBindings.FacebookAutoConnect(APP_ID);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FacebookCallback(success, " + token + ", true)", EngineLog.await("FacebookCallback", 0).toString());
        FacebookBindings.FacebookLogout();
        // After logout, auto-connect reports fail as its first argument.
        FacebookBindings.FacebookAutoConnect(APP_ID);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fail", EngineLog.await("FacebookCallback", 0).args[0]);
    }

    /** The Graph answer the engine got for request id. */
    private static JSONObject graph(int id) throws Exception {
        EngineLog.Call answer = EngineLog.await("GraphAPICallback", 30000);
        EngineLog.clear();
        // Success and id are compared as one string, so a failure shows the whole call.
        assertEquals(answer.toString(), "true " + id, answer.args[0] + " " + answer.args[2]);
        return new JSONObject((String) answer.args[1]);
    }

    /** The user taps the dialog page's button; its redirect goes back to the dialog's web view. */
    private static void tapAndFollowTheRedirect() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = GameActivityStart.signInPage();
        HttpURLConnection tap = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the Location header can be read.
        tap.setInstanceFollowRedirects(false);
        tap.setRequestMethod("POST");
        tap.setDoOutput(true);
        // Closing the empty output stream sends the POST with no body.
        tap.getOutputStream().close();
        assertEquals(302, tap.getResponseCode());
        // The dialog's web view client receives the redirect URL here.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, tap.getHeaderField("Location"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logoutBeforeAnyLoginAndAPermissionPromptCancelledWithNoResultIntent() throws Exception {
        Activity activity = GameActivityStart.start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // A new process has built no session yet.
        for (String name : new String[] {"s_session", "s_sessionCallBack"}) {
            java.lang.reflect.Field field = FacebookBindings.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        FacebookBindings.FacebookLogout();

        Bundle made = new Bundle();
        made.putString("permissions", "public_profile");
        made.putString("access_token", APP_ID + "|standin");
        String token = new Request(null, APP_ID + "/accounts/test-users", made, HttpMethod.POST).executeAndWait()
                .getGraphObject().getInnerJSONObject().getString("access_token");
        new Session.Builder(activity).setApplicationId(APP_ID).build().open(AccessToken.createFromExistingAccessToken(token,
                null, null, AccessTokenSource.TEST_USER, Arrays.asList("public_profile")), null);
        FacebookBindings.FacebookAuthorize(APP_ID, "public_profile");
        shadowOf(Looper.getMainLooper()).idle();
        // Only waits for the authorize callback; its content is checked in the other test.
        EngineLog.await("FacebookCallback", 0);

        // Posting needs the publish permission: the SDK asks for it, and the prompt comes back
        // cancelled with no intent.
        EngineLog.clear();
        Bundle post = new Bundle();
        post.putString("message", "Beat my time");
        FacebookBindings.GraphAPIRequest("me/feed", post, null, "POST", (byte) 7);
        // Polling until the permission prompt starts, for up to 30 s, makes sure the request is
        // pending before the result arrives.
        for (long end = System.currentTimeMillis() + 30000; shadowOf(activity).peekNextStartedActivity() == null
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
        }
        // A cancelled result with a null intent, as when the prompt closes without an answer.
        FacebookBindings.onActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_CANCELED, null);
        // Request 7 still fails with user_cancel when no intent comes back.
        assertEquals("GraphAPICallback(false, user_cancel, 7)", EngineLog.await("GraphAPICallback", 0).toString());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
