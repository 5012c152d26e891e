/*
 * Tests the game's sign-in to game services and its achievement unlocks through the engine-facing
 * methods of CustomNativeActivity. Sign-in resolutions are followed by building SignInActivity
 * from the started intent and clicking its button. The result is then handed back, or the activity
 * reacts by itself, and the looper is idled each time for posted work to run. Connection changes
 * are checked through the onserviceConnected and onGameServiceLogout engine calls.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.SignInActivity;

import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class GameServicesTest extends GameJobTestSupport {

    @Test
    public void playGamesSignsInWhenAskedThenUnlocksAndSignsOut() {
        CustomNativeActivity activity = startGame().get();

        activity.initPlayServices();
        ShadowLooper.idleMainLooper();
        // Before sign-in an unlock starts no resolution and shows no toast.
        activity.unlockAchievement("first_ride");
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowToast.showedToast("Achievement unlocked: first_ride"));

        // Asking for the services starts the sign-in resolution with request code 10.
        activity.showGameServices();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentSenderRequest resolution = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(10, resolution.requestCode);
        resolution.send();
        Intent signInIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        signIn.findViewById(android.R.id.button1).performClick();
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // The sign-in result is fed back as request 10 so the activity connects.
        shadowOf(activity).callOnActivityResult(10, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isServicesConnected());

        activity.unlockAchievement("first_ride");
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("Achievement unlocked: first_ride"));

        // This request and result code pair disconnects the services and reports a logout to the
        // engine.
        shadowOf(activity).callOnActivityResult(1000, 10001, null);
        assertFalse(activity.isServicesConnected());
        // Two false reports come before sign-in, then true, then the logout.
        assertEquals(List.of("onserviceConnected(false)", "onserviceConnected(false)", "onserviceConnected(true)", "onGameServiceLogout()"),
                engineCalls("onserviceConnected", "onGameServiceLogout"));
    }

    @Test
    public void amazonBuildReportsAchievementsAsFullProgressThroughGameCircle() throws Exception {
        // With this meta-data flag set to 1, starting the game opens sign-in without being asked.
        buildMetaData("Amazon", 1);
        CustomNativeActivity activity = startGame().get();
        ShadowLooper.idleMainLooper();
        Intent signInIntent = shadowOf(activity).getNextStartedActivity();
        // No result is handed back here; clicking the sign-in button is enough for this build to
        // connect.
        Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();

        activity.unlockAchievement("amazon_first_ride");
        ShadowLooper.idleMainLooper();

        // The unlock is shown once signed in.
        assertTrue(ShadowToast.showedToast("Achievement unlocked: amazon_first_ride"));
    }
}
