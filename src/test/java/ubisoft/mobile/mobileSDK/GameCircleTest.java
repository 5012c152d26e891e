/*
 * Drives the GameCircle layer end to end on a started game activity: it checks the engine events
 * around sign-in, then the achievement, leaderboard and player calls, then the release and resume
 * cycle. Each client call returns a response handle, and answer turns that handle into a value by
 * running the main looper. The engine event log is shared with the game, so the event count at the
 * end also shows that release and resume have sent no further event by then.
 */
package ubisoft.mobile.mobileSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.achievements.Achievement;
import com.amazon.ags.api.achievements.GetAchievementsResponse;
import com.amazon.ags.api.leaderboards.GetPlayerScoreResponse;
import com.amazon.ags.api.leaderboards.GetScoresResponse;
import com.amazon.ags.api.player.RequestPlayerResponse;
import com.amazon.ags.constants.LeaderboardFilter;
import com.calranor.redlynx.trialsgo.CustomNativeActivity;
import com.google.android.gms.common.api.SignInActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ubisoft.mobile.mobileSDK.social.MsdkGamesCallback;

@RunWith(RobolectricTestRunner.class)
public class GameCircleTest {
    /**
     * Runs even when an assertion fails, so a failed test does not hand its static state to the
     * next one.
     */
    @After
    public void endProcess() throws Exception {
        GameActivityStart.endProcess();
    }

    /**
     * Collects whatever the callback receives, then idles the main looper so callbacks posted
     * there run; if none arrived, get(0) throws IndexOutOfBoundsException and the test fails here
     * rather than later on a null.
     */
    private static <T> T answer(AGResponseHandle<T> handle) {
        final List<T> answers = new ArrayList<T>();
        handle.setCallback(new AGResponseCallback<T>() {
            public void onComplete(T result) {
                answers.add(result);
            }
        });
        ShadowLooper.idleMainLooper();
        return answers.get(0);
    }

    /**
     * Keyed by achievement id so the checks do not depend on list order; a repeated id keeps the
     * last entry.
     */
    private static Map<String, Achievement> byId(GetAchievementsResponse response) {
        Map<String, Achievement> out = new HashMap<String, Achievement>();
        for (Achievement a : response.getAchievementsList())
            out.put(a.getId(), a);
        return out;
    }

    @Test
    public void initReportsNotAuthenticatedThenReadyOnSignInAndTheClientsKeepProgressAndScoresUntilRelease() throws Exception {
        CustomNativeActivity activity = GameActivityStart.start();
        MsdkGamesCallback.init();
        // Before sign-in the first event carries 4, and the client gives no achievements handle
        // (null).
        assertEquals("MsdkGameCircleEvent(4)", String.valueOf(GameActivityStart.awaitEngine("MsdkGameCircleEvent", 1)));
        assertNull(MsdkGamesCallback.getAchievements());
        // The sign-in screen is the next activity the game activity started; clicking its button1
        // stands in for the user accepting, after which a second event with 6 follows.
        Intent signInIntent = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get().findViewById(android.R.id.button1).performClick();
        assertEquals("MsdkGameCircleEvent(6)", String.valueOf(GameActivityStart.awaitEngine("MsdkGameCircleEvent", 2)));

        // Progress 30 then 60 leaves 60 and the achievement still locked; 100 unlocks
        // gc_all_medals, as asserted below.
        answer(MsdkGamesCallback.updateAchievement("gc_first_ride", 30));
        answer(MsdkGamesCallback.updateAchievement("gc_first_ride", 60));
        answer(MsdkGamesCallback.updateAchievement("gc_all_medals", 100));
        Map<String, Achievement> achievements = byId(answer(MsdkGamesCallback.getAchievements()));
        assertEquals(60f, achievements.get("gc_first_ride").getProgress(), 0f);
        assertEquals(false, achievements.get("gc_first_ride").isUnlocked());
        assertEquals(true, achievements.get("gc_all_medals").isUnlocked());
        assertEquals(false, answer(MsdkGamesCallback.showAchievementsOverlay()).isError());

        // The lower 58000, sent second, does not replace 61000, which stays both the top global
        // score and the player's weekly score.
        answer(MsdkGamesCallback.submitScore("gc_canyon", 61000));
        answer(MsdkGamesCallback.submitScore("gc_canyon", 58000));
        GetScoresResponse scores = answer(MsdkGamesCallback.getScores("gc_canyon", LeaderboardFilter.GLOBAL_ALL_TIME, 1, 10));
        assertEquals(61000, scores.getScores().get(0).getScoreValue());
        GetPlayerScoreResponse mine = answer(MsdkGamesCallback.getLocalPlayerScore("gc_canyon", LeaderboardFilter.GLOBAL_WEEK));
        assertEquals(61000, mine.getScoreValue());
        RequestPlayerResponse player = answer(MsdkGamesCallback.getUserInfos());
        // The top score belongs to the player that getUserInfos reports, the only one submitting
        // here.
        assertEquals(scores.getScores().get(0).getPlayer().getPlayerId(), player.getPlayer().getPlayerId());
        assertEquals(false, answer(MsdkGamesCallback.showLeaderboardsOverlay()).isError());

        // After release the client hands out no handle; resume brings it back, and the same
        // achievement ids are read again.
        MsdkGamesCallback.release();
        assertNull(MsdkGamesCallback.getAchievements());
        MsdkGamesCallback.resume();
        ShadowLooper.idleMainLooper();
        assertEquals(achievements.keySet(), byId(answer(MsdkGamesCallback.getAchievements())).keySet());
        // Still two events: release and resume have added none by the time of this check.
        assertEquals(2, engine.EngineLog.calls("MsdkGameCircleEvent").size());
    }
}
