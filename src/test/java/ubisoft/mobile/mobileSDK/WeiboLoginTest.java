/*
 * Runs the Weibo bindings' sign-in flows against the sign-in web page the game opens, and checks
 * what the engine receives and what AccessTokenKeeper keeps. A successful Connect reports success
 * with the token and the signed-in user and keeps the token. AutoConnect reuses that token until
 * Logout. A cancelled sign-in, an error redirect and a kept token the service refuses each report
 * fail.
 */
package ubisoft.mobile.mobileSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.calranor.redlynx.trialsgo.AccessTokenKeeper;
import com.calranor.redlynx.trialsgo.CustomNativeActivity;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.openapi.models.User;

import engine.EngineLog;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ubisoft.mobile.mobileSDK.social.Weibo.WeiboBindings;

@RunWith(RobolectricTestRunner.class)
public class WeiboLoginTest {
    @After
    public void endProcess() throws Exception {
        GameActivityStart.endProcess();
    }

    @Test
    public void connectSignsInKeepsTheTokenAndAutoConnectUsesItUntilLogout() throws Exception {
        CustomNativeActivity activity = GameActivityStart.start();

        WeiboBindings.Connect("app", "secret");
        GameActivityStart.signIn(GameActivityStart.signInPage(), "rider_login", "allow");
        // WeiboConnectCallback carries the status, the access token and the user, in that order.
        EngineLog.Call connected = GameActivityStart.awaitEngine("WeiboConnectCallback", 1);
        assertEquals("success", connected.args[0]);
        User user = (User) connected.args[2];
        assertEquals("rider_login", user.screen_name);
        // The token the engine got is the one kept on the device, for the same user id.
        Oauth2AccessToken kept = AccessTokenKeeper.readAccessToken(activity);
        assertTrue(kept.isSessionValid());
        assertEquals(kept.getToken(), connected.args[1]);
        assertEquals(user.idstr, kept.getUid());

        WeiboBindings.AutoConnect();
        EngineLog.Call auto = GameActivityStart.awaitEngine("WeiboAutoConnectCallback", 1);
        assertEquals("success", auto.args[0]);
        // AutoConnect reaches the same user with the kept token, without opening a sign-in page.
        assertEquals(user.idstr, ((User) auto.args[1]).idstr);

        WeiboBindings.Logout();
        // After Logout, AutoConnect reports fail with no user.
        WeiboBindings.AutoConnect();
        assertEquals("WeiboAutoConnectCallback(fail, null)", String.valueOf(GameActivityStart.awaitEngine("WeiboAutoConnectCallback", 2)));
    }

    @Test
    public void cancelledOrFailedSignInAndARefusedKeptTokenReportFail() throws Exception {
        CustomNativeActivity activity = GameActivityStart.start();

        WeiboBindings.Connect("app", "secret");
        GameActivityStart.signIn(GameActivityStart.signInPage(), "rider_cancel", "cancel");
        assertEquals("WeiboConnectCallback(fail, null, null)", String.valueOf(GameActivityStart.awaitEngine("WeiboConnectCallback", 1)));

        // The sign-in service answers with an error redirect, e.g. while it is unavailable.
        WeiboBindings.Connect("app", "secret");
        WebView page = GameActivityStart.signInPage();
        // Calling the page's WebViewClient directly with a redirect to REDIRECT_URL that carries
        // error parameters plays the service's error answer.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                WeiboBindings.REDIRECT_URL + "?error=temporarily_unavailable&error_code=21327&error_description=busy");
        assertEquals("WeiboConnectCallback(fail, null, null)", String.valueOf(GameActivityStart.awaitEngine("WeiboConnectCallback", 2)));

        // A kept token that the service no longer takes: users/show fails.
        AccessTokenKeeper.writeAccessToken(activity,
                Oauth2AccessToken.parseAccessToken("{\"access_token\":\"2.00revoked\",\"expires_in\":3600,\"uid\":\"1900000000\"}"));
        // The kept token parses as valid for 3600 seconds, so the fail here comes from the service
        // refusing it, not from its expiry.
        WeiboBindings.AutoConnect();
        assertEquals("WeiboAutoConnectCallback(fail, null)", String.valueOf(GameActivityStart.awaitEngine("WeiboAutoConnectCallback", 1)));
    }
}
