/*
 * Checks sharing to Weibo from the game activity. Without a kept token, shareToWeibo opens a
 * sign-in web page; after sign-in it uploads the description with the picture, keeps the token and
 * reports onSinaWeiboPosted(true) to the engine. Each test builds metadata, starts the game and
 * writes a 48 by 48 image to the cache directory. A cancelled sign-in or a missing picture reports
 * false and posts nothing, and a repeated text is refused.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.webkit.WebView;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import standin.server.Png;
import standin.server.WeiboApi;

public class WeiboShareTest extends GameJobTestSupport {
    private CustomNativeActivity activity;
    private File picture;

    @Before
    public void chineseBuild() throws Exception {
        buildMetaData("Chinese", 1);
        activity = startGame().get();
        picture = new File(activity.getCacheDir(), "share.png");
        Files.write(picture.toPath(), Png.solid(48, 48, 0x2080d0));
    }

    @Test
    public void shareSignsInOnWeiboKeepsTheTokenAndUploadsTheStatusWithThePicture() throws Exception {
        // Posts are counted from this point, because WeiboApi's list may already hold posts from
        // other tests.
        int before = WeiboApi.posts().size();

        // Only the fourth argument is posted as the text; the "Trials" title does not appear in
        // the post.
        activity.shareToWeibo(1, "Trials", "Rode the Canyon in 1:02", picture.getPath());
        WebView page = awaitSignInPage(null);
        assertNotNull(page);
        signIn(page, "userId", "rider_wb", "allow");

        assertEquals("onSinaWeiboPosted(true)", String.valueOf(awaitEngine("onSinaWeiboPosted", 1)));
        List<WeiboApi.Post> posts = WeiboApi.posts();
        assertEquals(before + 1, posts.size());
        WeiboApi.Post post = posts.get(before);
        assertEquals("Rode the Canyon in 1:02", post.text);
        // Decoding the uploaded bytes into a 48-pixel-wide bitmap shows that the picture went up
        // as a readable image of the size written.
        assertEquals(48, BitmapFactory.decodeByteArray(post.picture, 0, post.picture.length).getWidth());
        Oauth2AccessToken kept = AccessTokenKeeper.readAccessToken(activity);
        assertTrue(kept.isSessionValid());
        // The kept token's uid matches the uid that the post was made under.
        assertEquals(post.uid, kept.getUid());

        // With the kept token the next share uploads at once; the engine's uploadWeibo() sends that text
        // again, which Weibo refuses as repeated content.
        Dialog signIn = ShadowDialog.getLatestDialog();
        activity.shareToWeibo(1, "Trials", "Rode the Canyon in 0:59", picture.getPath());
        assertEquals("onSinaWeiboPosted(true)", String.valueOf(awaitEngine("onSinaWeiboPosted", 2)));
        activity.uploadWeibo();
        assertEquals("onSinaWeiboPosted(false)", String.valueOf(awaitEngine("onSinaWeiboPosted", 3)));
        // The latest dialog is still the first sign-in, so neither the second share nor
        // uploadWeibo asked the player to sign in again.
        assertSame(signIn, ShadowDialog.getLatestDialog());
        assertEquals(before + 2, WeiboApi.posts().size());
        assertEquals(post.uid, WeiboApi.posts().get(before + 1).uid);
    }

    @Test
    public void aCancelledSignInOrAMissingPictureReportsAFailedPost() throws Exception {
        int before = WeiboApi.posts().size();

        activity.shareToWeibo(1, "Trials", "Not signed in", picture.getPath());
        signIn(awaitSignInPage(null), "userId", "rider_wb2", "cancel");
        assertEquals("onSinaWeiboPosted(false)", String.valueOf(awaitEngine("onSinaWeiboPosted", 1)));
        // A cancelled sign-in leaves no valid token.
        assertTrue(!AccessTokenKeeper.readAccessToken(activity).isSessionValid());

        Dialog cancelled = ShadowDialog.getLatestDialog();
        activity.shareToWeibo(1, "Trials", "No picture", new File(activity.getCacheDir(), "none.png").getPath());
        // This time the sign-in is allowed, so a token is kept even though the post fails, because
        // none.png was never written.
        signIn(awaitSignInPage(cancelled), "userId", "rider_wb2", "allow");
        assertEquals("onSinaWeiboPosted(false)", String.valueOf(awaitEngine("onSinaWeiboPosted", 2)));
        assertTrue(AccessTokenKeeper.readAccessToken(activity).isSessionValid());
        // Neither failure added a post.
        assertEquals(before, WeiboApi.posts().size());
    }
}
