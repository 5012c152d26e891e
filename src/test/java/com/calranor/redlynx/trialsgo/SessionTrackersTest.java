/*
 * Drives the game activity through two foreground periods and checks, from the log, the order in
 * which the UMeng and Flurry trackers open and close sessions. The one-time purchase-source and
 * init entries come first. In each period, Flurry's session start comes before UMeng's onResume,
 * and UMeng's onPause comes before Flurry's session end.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;

import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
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
        ActivityController<CustomNativeActivity> game = startGame();
        // The activity is only stopped between the two periods, not destroyed, so the second
        // period is expected to log no second init.
        game.pause().stop();
        game.restart().resume();
        game.pause().stop().destroy();

        // What the trackers logged, in order, without the session numbers and times.
        List<String> sessions = ShadowLog.getLogs().stream()
                .filter(l -> l.tag.equals("UMengTracker") || l.tag.equals("FlurryTracker"))
                .map(l -> l.tag + ": " + l.msg.replaceAll(",? session \\d+.*| \\d+$", "")).toList();
        // The regex strips a trailing ", session N…" or a trailing number, so a message such as
        // "onPause 1234" is compared as "onPause".
        assertEquals(List.of("UMengTracker: purchase source", "UMengTracker: init",
                "FlurryTracker: session start", "UMengTracker: onResume", "UMengTracker: onPause", "FlurryTracker: session end",
                "FlurryTracker: session start", "UMengTracker: onResume",
                "UMengTracker: onPause", "FlurryTracker: session end"), sessions);
    }
}
