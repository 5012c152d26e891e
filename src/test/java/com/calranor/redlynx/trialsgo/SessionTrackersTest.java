package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class SessionTrackersTest extends GameJobTestSupport {

    @Before
    public void newTrackers() {
        // The trackers keep their state in statics, as a process does; each test is a new process.
        ReflectionHelpers.setStaticField(UMengTracker.class, "m_resumed", false);
        ReflectionHelpers.setStaticField(FlurryTracker.class, "m_started", 0);
    }

    @Test
    public void sessionsFollowTheGameActivitysLifecycle() {
        int umeng = UMengTracker.getSessionCount();
        int flurry = FlurryTracker.getSessionCount();

        ActivityController<CustomNativeActivity> game = startGame();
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
