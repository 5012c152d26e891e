package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.content.LocalBroadcastManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SessionTrackersTest {

    @Before
    public void newProcess() {
        // The activity and the trackers keep their state in statics, as a process does; each test is a new process.
        ReflectionHelpers.setStaticField(CustomNativeActivity.class, "m_activityInstance", null);
        ReflectionHelpers.setStaticField(UMengTracker.class, "m_resumed", false);
        ReflectionHelpers.setStaticField(FlurryTracker.class, "m_started", 0);
    }

    @After
    public void processEnds() {
        // The broadcast receivers the activity registered go with the process.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Test
    public void sessionsFollowTheGameActivitysLifecycle() {
        int umeng = UMengTracker.getSessionCount();
        int flurry = FlurryTracker.getSessionCount();

        ActivityController<CustomNativeActivity> game = Robolectric.buildActivity(CustomNativeActivity.class).setup();
        assertTrue(UMengTracker.isSessionActive());
        assertTrue(FlurryTracker.isSessionActive());

        game.pause();
        assertFalse(UMengTracker.isSessionActive());
        assertTrue(FlurryTracker.isSessionActive());
        game.stop();
        assertFalse(FlurryTracker.isSessionActive());

        game.restart().resume();
        assertTrue(UMengTracker.isSessionActive());
        assertTrue(FlurryTracker.isSessionActive());
        assertEquals(umeng + 2, UMengTracker.getSessionCount());
        assertEquals(flurry + 2, FlurryTracker.getSessionCount());

        game.pause().stop().destroy();
        assertFalse(UMengTracker.isSessionActive());
        assertFalse(FlurryTracker.isSessionActive());
    }
}
