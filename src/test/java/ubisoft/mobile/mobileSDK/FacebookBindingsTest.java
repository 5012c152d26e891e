package ubisoft.mobile.mobileSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import engine.EngineLog;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.host.AndroidHttps;
import standin.server.FacebookGraph;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookBindingsTest {
    static {
        System.loadLibrary("TrialsGo");
    }

    private static final String APP_ID = "100000000000001";

    @Test
    public void facebookJobsReportToTheEngine() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        StandInServer.start();
        AndroidHttps.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.SetGameActivity(activity, Utils.MSDK_LOG_DBG);
        EngineLog.clear();

        // The SDK's login screen can't finish here: the run begins behind it, with a test user made on
        // the Graph stand-in as a developer makes one, and the SDK's session opened from its token.
        Bundle made = new Bundle();
        made.putString("permissions", "public_profile,user_friends,publish_actions");
        made.putString("access_token", APP_ID + "|standin");
        JSONObject user = new Request(null, APP_ID + "/accounts/test-users", made, HttpMethod.POST).executeAndWait()
                .getGraphObject().getInnerJSONObject();
        String token = user.getString("access_token");
        new Session.Builder(activity).setApplicationId(APP_ID).build().open(AccessToken.createFromExistingAccessToken(token,
                null, null, AccessTokenSource.TEST_USER, Arrays.asList("public_profile", "user_friends")), null);

        FacebookBindings.FacebookAuthorize(APP_ID, "public_profile,user_friends");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FacebookCallback(success, " + token + ", false)", EngineLog.await("FacebookCallback", 0).toString());

        FacebookBindings.GraphAPIRequest("me", new Bundle(), null, "GET", (byte) 1);
        EngineLog.Call me = EngineLog.await("GraphAPICallback", 10000);
        assertEquals(user.getString("id"), new JSONObject((String) me.args[1]).getString("id"));
    }
}
