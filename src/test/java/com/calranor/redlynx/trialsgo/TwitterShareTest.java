/*
 * Checks the Twitter share that the engine starts with loginToTwitter. The first call shows a
 * sign-in web page; after sign-in, the text and picture are posted and onTweetPosted(true) reaches
 * the engine. Later calls reuse the kept token without another sign-in dialog, and repeating a
 * text reports onTweetPosted(false) without adding a tweet.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import standin.server.Png;
import standin.server.TwitterApi;

public class TwitterShareTest extends GameJobTestSupport {

    @Before
    public void globalBuild() throws Exception {
        buildMetaData("Chinese", 0);
    }

    @Test
    public void tweetSignsInOnTwitterKeepsTheTokenAndPostsTheTextWithThePicture() throws Exception {
        CustomNativeActivity activity = startGame().get();
        File picture = new File(activity.getCacheDir(), "screenshot.png");
        Files.write(picture.toPath(), Png.solid(64, 32, 0xd04010));
        // Tweets are counted from this point, because TwitterApi's list may already hold tweets
        // from other tests.
        int before = TwitterApi.tweets().size();

        // The markup in the text is expected to be stripped, so the posted tweet reads the same
        // without the <b> tags.
        CustomNativeActivity.loginToTwitter("New record on <b>Canyon</b>: 1:02.5", picture.getPath());
        WebView page = awaitSignInPage(null);
        assertNotNull(page);
        signIn(page, "username", "rider_tw", "allow");

        assertEquals("onTweetPosted(true)", String.valueOf(awaitEngine("onTweetPosted", 1)));
        List<TwitterApi.Tweet> tweets = TwitterApi.tweets();
        assertEquals(before + 1, tweets.size());
        TwitterApi.Tweet tweet = tweets.get(before);
        assertEquals("rider_tw", tweet.screenName);
        assertEquals("New record on Canyon: 1:02.5", tweet.text);
        // The uploaded media must be the picture file's bytes unchanged.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), tweet.media);

        // The token is kept: the next share posts without a sign-in page; the same text again is a duplicate.
        Dialog signIn = ShadowDialog.getLatestDialog();
        CustomNativeActivity.loginToTwitter("Canyon again", picture.getPath());
        assertEquals("onTweetPosted(true)", String.valueOf(awaitEngine("onTweetPosted", 2)));
        CustomNativeActivity.loginToTwitter("Canyon again", picture.getPath());
        assertEquals("onTweetPosted(false)", String.valueOf(awaitEngine("onTweetPosted", 3)));
        // The latest dialog is still the first sign-in, so neither later share opened a new one,
        // and only two tweets were added in all.
        assertSame(signIn, ShadowDialog.getLatestDialog());
        assertEquals(before + 2, TwitterApi.tweets().size());
        assertEquals("Canyon again", TwitterApi.tweets().get(before + 1).text);
    }
}
