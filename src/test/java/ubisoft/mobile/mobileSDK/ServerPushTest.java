/*
 * Sends Google Cloud Messaging receive broadcasts to the game and checks both ways a push reaches
 * the engine. While the engine runs, a push goes to PushNotificationCallback as JSON and is shown
 * as a notification. While the engine is paused, pushes are only shown and kept. After the game
 * restarts from a tapped notification, MsdkGcmReceiver.GetPushes hands them out once.
 */
package ubisoft.mobile.mobileSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calranor.redlynx.trialsgo.CustomNativeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ubisoft.mobile.mobileSDK.social.communication.serverPN.MsdkGcmReceiver;

@RunWith(RobolectricTestRunner.class)
public class ServerPushTest {
    @After
    public void endProcess() throws Exception {
        GameActivityStart.endProcess();
    }

    /**
     * Builds a receive broadcast addressed to the game's package; extras come in key, value pairs,
     * so an odd count throws on the last key.
     */
    private static Intent push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.calranor.redlynx.trialsgo")
                .setPackage("com.calranor.redlynx.trialsgo");
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    @Test
    public void aPushReachesTheRunningEngineAndPushesWhilePausedAreKeptForGetPushes() throws Exception {
        CustomNativeActivity activity = GameActivityStart.start();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Nothing is kept yet, so GetPushes answers null.
        assertNull(MsdkGcmReceiver.GetPushes());

        activity.sendBroadcast(push("title", "Game", "body", "New season", "action", "URL", "url", "https://game-data.example/season"));
        JSONObject delivered = new JSONObject((String) GameActivityStart.awaitEngine("PushNotificationCallback", 1).args[0]);
        assertEquals("New season", delivered.getString("body"));
        // A push from the server is marked with IsLocalPn "0".
        assertEquals("0", delivered.getString("IsLocalPn"));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New season", shadowOf(shown).getContentText());
        // The push's url extra becomes the data of the notification's content intent.
        assertEquals("https://game-data.example/season", shadowOf(shown.contentIntent).getSavedIntent().getDataString());

        // The engine pauses: pushes are kept, a push without data among them.
        Utils.OnMsdkPause();
        activity.sendBroadcast(push("title", "Game", "body", "A friend beat your time", "id", "21"));
        // A push with no extras at all is still shown and kept.
        activity.sendBroadcast(push());
        ShadowLooper.idleMainLooper();
        // Still only one engine call, so neither push sent while paused reached the engine.
        assertEquals(1, engine.EngineLog.calls("PushNotificationCallback").size());
        assertEquals(3, shadowOf(notifications).size());

        // The player taps the friend's push: the game starts again from it and the engine asks for the pushes.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        GameActivityStart.start(tap);
        String[] pushes = MsdkGcmReceiver.GetPushes();
        assertEquals("0", pushes[0]);
        // The kept pushes come back as JSON objects separated by commas, so brackets turn them
        // into a JSON array; the push sent while running is not among them.
        JSONArray stored = new JSONArray("[" + pushes[1] + "]");
        assertEquals(2, stored.length());
        assertEquals("A friend beat your time", stored.getJSONObject(0).getString("body"));
        assertEquals("0", stored.getJSONObject(1).getString("IsLocalPn"));
        // Handing out the pushes leaves one notification and empties the store, so a second
        // GetPushes answers null again.
        assertEquals(1, shadowOf(notifications).size());
        assertNull(MsdkGcmReceiver.GetPushes());
    }

}
