/*
 * Checks that the game activity's push setup runs only once however often it is called. It also
 * checks that the setup registers a registration receiver and a push-message receiver, and that
 * every "deep_link" extra reaches the engine as an onMessageReceived call, whether it comes from
 * the launch intent or from a later new intent. Engine calls and registered receivers are read
 * through the inherited engineCalls and receivers helpers, after the metadata built before each
 * test.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;

import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class PushTest extends GameJobTestSupport {
    /**
     * Broadcast actions are this package name, a dot and the PushManager constant, so the filters
     * below match only this app's actions.
     */
    private static final String PACKAGE = "com.calranor.redlynx.trialsgo";

    @Before
    public void globalBuild() throws Exception {
        buildMetaData("Chinese", 0);
    }

    /**
     * Returns the recorded engine calls to onMessageReceived, each as a string like
     * "onMessageReceived(link)", in the order they were made.
     */
    private static List<String> deepLinks() {
        return engineCalls("onMessageReceived");
    }

    @Test
    public void pushStartsOnceRegistersItsReceiversAndDeepLinksFromLaunchOrNewIntentReachTheEngine() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), CustomNativeActivity.class)
                .putExtra("deep_link", "trials://event/42");
        ActivityController<CustomNativeActivity> controller = Robolectric.buildActivity(CustomNativeActivity.class, launch).setup();
        CustomNativeActivity activity = controller.get();

        // The setup is called twice on purpose; the single registration broadcast counted below
        // shows that the second call adds no second setup.
        activity.createPushWooshManager();
        activity.createPushWooshManager();
        // Pending main-looper work runs before the asserts, so anything the setup posted has
        // already happened by then.
        ShadowLooper.idleMainLooper();

        // The launch intent's deep link is delivered once, although setup ran twice.
        assertEquals(List.of("onMessageReceived(trials://event/42)"), deepLinks());
        List<Intent> registrations = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> i.getAction().equals(PACKAGE + "." + PushManager.REGISTER_BROAD_CAST_ACTION)).toList();
        // Exactly one registration broadcast must carry a REGISTER_EVENT extra.
        assertEquals(1, registrations.size());
        assertNotNull(registrations.get(0).getStringExtra(PushManager.REGISTER_EVENT));
        assertTrue(receivers(PACKAGE + "." + PushManager.REGISTER_BROAD_CAST_ACTION).stream()
                .anyMatch(r -> r instanceof RegisterBroadcastReceiver));
        assertTrue(receivers(PACKAGE + "." + PushManager.PUSH_MESSAGE_RECEIVE).stream()
                .anyMatch(r -> r instanceof BasePushMessageReceiver));

        // A second deep link arriving through a new intent is appended after the first one rather
        // than replacing it.
        controller.newIntent(new Intent(activity, CustomNativeActivity.class).putExtra("deep_link", "trials://shop"));
        assertEquals(List.of("onMessageReceived(trials://event/42)", "onMessageReceived(trials://shop)"), deepLinks());

        // After unregisterReceivers, the push-message receiver no longer appears among the
        // receivers for its action.
        activity.unregisterReceivers();
        assertFalse(receivers(PACKAGE + "." + PushManager.PUSH_MESSAGE_RECEIVE).stream()
                .anyMatch(r -> r instanceof BasePushMessageReceiver));
    }
}
