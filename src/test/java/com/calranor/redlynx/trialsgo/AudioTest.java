/*
 * Checks the SFXPlayer output. init starts an AudioTrack at the given rate and a mixing loop on
 * the SFXPlayer thread, and activity pause and resume stop and restart both. writeOutput doubles
 * samples with clipping, and uninit stops everything.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

public class AudioTest extends GameJobTestSupport {

    /** Waits up to 5 s until the "SFXPlayer" thread is (or is not) in the loop that runs the mixing tick. */
    private static boolean ticking(boolean expected) throws InterruptedException {
        for (int wait = 0; wait < 500; wait++, Thread.sleep(10)) {
            boolean inLoop = false;
            // A frame from any nested class of SFXPlayer (a class name continuing after "$") means
            // the thread is inside the loop.
            for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
                if (t.getKey().getName().equals("SFXPlayer"))
                    for (StackTraceElement frame : t.getValue())
                        inLoop |= frame.getClassName().startsWith(SFXPlayer.class.getName() + "$");
            if (inLoop == expected)
                return inLoop;
        }
        // On timeout the method returns the opposite of expected, so both
        // assertTrue(ticking(true)) and assertFalse(ticking(false)) fail after 500 × 10 ms = 5 s.
        return !expected;
    }

    @Test
    public void theEnginesOutputPlaysFollowsTheActivityAndStops() throws Exception {
        ShadowBuild.setModel("Galaxy Nexus");
        ActivityController<CustomNativeActivity> game = startGame();
        game.windowFocusChanged(true);

        SFXPlayer.init(22050);
        AudioTrack track = ReflectionHelpers.getStaticField(SFXPlayer.class, "m_audioTrack");
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        assertEquals(22050, track.getSampleRate());
        assertTrue(ticking(true));

        short[] samples = { 100, -200, 300 };
        SFXPlayer.writeOutput(samples);
        // Samples are scaled by 2 in place: 100, -200 and 300 become 200, -400 and 600.
        assertArrayEquals(new short[] { 200, -400, 600 }, samples);
        SFXPlayer.setVolume(0.5f);
        // setVolume applies the same gain to both channels, read here from the track's private
        // fields.
        assertEquals(0.5f, (float) ReflectionHelpers.getField(track, "mLeftVolume"), 0f);
        assertEquals(0.5f, (float) ReflectionHelpers.getField(track, "mRightVolume"), 0f);

        game.pause();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        assertFalse(ticking(false));

        game.resume();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        assertTrue(ticking(true));

        SFXPlayer.uninit();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        assertFalse(ticking(false));
    }

    @Test
    public void amplifiedSamplesBeyondHalfScaleAreClippedNotWrapped() {
        ShadowBuild.setModel("Galaxy Nexus");
        startGame();
        SFXPlayer.init(22050);

        short[] samples = { 20000, -20000, 16383, -16384 };
        SFXPlayer.writeOutput(samples);
        SFXPlayer.uninit();

        // Each sample is doubled and then clamped to the 16-bit range. 20000 gives 40000, clipped
        // to 32767, and -20000 gives -40000, clipped to -32768. 16383 gives 32766 and -16384 gives
        // -32768, both within range.
        assertArrayEquals(new short[] { 32767, -32768, 32766, -32768 }, samples);
    }
}
