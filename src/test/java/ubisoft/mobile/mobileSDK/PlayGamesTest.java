/*
 * Drives the game's Google Play Games bindings under Robolectric the way the native engine calls
 * them, and checks each answer the engine receives. Each test starts the game activity, adds a
 * Google account, connects, and completes sign-in through signIn. That helper replays the
 * resolution the connect requested and passes the sign-in screen's result back to
 * GameServicesUtils.onActivityResult. Engine answers are read with GameActivityStart.awaitEngine
 * by callback name and a count that rises with each expected call. The bindings' static
 * achievement buffer is cleared by reflection between steps.
 */
package ubisoft.mobile.mobileSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.calranor.redlynx.trialsgo.CustomNativeActivity;
import com.google.android.gms.common.api.SignInActivity;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.plus.model.people.Person;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import ubisoft.mobile.mobileSDK.social.GameServices.GameServicesUtils;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    /**
     * Runs after every test, even a failed one, so each test's game process is ended before the
     * next test starts.
     */
    @After
    public void endProcess() throws Exception {
        GameActivityStart.endProcess();
    }

    /**
     * Renders the awaited engine call as text, for example ConnectionCallback(1, null), so a whole
     * call can be checked with one assertEquals.
     */
    private static String engine(String name, int count) throws InterruptedException {
        return String.valueOf(GameActivityStart.awaitEngine(name, count));
    }

    /** The player signs in on the resolution the connect offers; the engine hands the result on. */
    private static void signIn(CustomNativeActivity activity) throws Exception {
        // Lets posted main-thread work run first, so the resolution started by the connect has
        // been recorded before it is read.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentSenderRequest resolution = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(Utils.REQUEST_RESOLVE, resolution.requestCode);
        resolution.send();
        // Sending the resolution starts the sign-in screen, and its intent is taken from the
        // application's queue of started activities.
        Intent signInIntent = shadowOf(activity.getApplication()).getNextStartedActivity();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        // Clicking button1 on the sign-in screen sets the result code and intent that are read
        // back on the next line.
        signIn.findViewById(android.R.id.button1).performClick();
        // The sign-in screen's result goes to the bindings under the resolution's request code,
        // which completes the connect started before signIn.
        GameServicesUtils.onActivityResult(resolution.requestCode, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void signInAchievementsLeaderboardsShareAndSignOutAsTheEngineCallsThem() throws Exception {
        CustomNativeActivity activity = GameActivityStart.start();
        shadowOf(AccountManager.get(activity)).addAccount(new Account("rider@gmail.example", "com.google"));

        // Before any sign-in, AutoConnect answers with code 1 and no token; only the Connect
        // followed by signIn answers 0 with a token.
        GameServicesUtils.AutoConnect();
        assertEquals("ConnectionCallback(1, null)", engine("ConnectionCallback", 1));
        GameServicesUtils.Connect();
        signIn(activity);
        Object[] connected = GameActivityStart.awaitEngine("ConnectionCallback", 2).args;
        assertEquals(0, connected[0]);
        assertTrue(((String) connected[1]).startsWith("ya29."));
        assertEquals("rider", GameServicesUtils.GetCurrentPlayer().getDisplayName());
        // The Play Games player and the Google+ person of the signed-in account share one id.
        assertEquals(GameServicesUtils.GetCurrentPlayer().getPlayerId(), GameServicesUtils.GetCurrentPerson().getId());
        // Index 1 of the friends list is checked, so the list must hold at least two people.
        GameServicesUtils.CallFriendsList();
        Object[] friends = GameActivityStart.awaitEngine("FriendsCallback", 1).args;
        assertEquals(0, friends[0]);
        assertEquals("Ben Wheeler", ((List<Person>) friends[1]).get(1).getDisplayName());

        // Four updates give four UpdateAchievementCallback answers, and the fourth, for
        // ach_unknown, is the one expected to carry 1.
        GameServicesUtils.CallUpdateAchievement("ach_first_ride", 100);
        GameServicesUtils.CallUpdateAchievement("ach_hundred_faults", 30);
        GameServicesUtils.CallUpdateAchievement("ach_hundred_faults", 60);
        GameServicesUtils.CallUpdateAchievement("ach_unknown", 10);
        assertEquals("UpdateAchievementCallback(1)", engine("UpdateAchievementCallback", 4));
        // The next start of the game loads the achievements again: 30 % then 60 % is 60 %, not 90 %.
        Field buffer = GameServicesUtils.class.getDeclaredField("AchievementBuffer");
        // setAccessible lets the test read the buffer whatever its declared access, and get(null)
        // works because the field is static.
        buffer.setAccessible(true);
        ((Map<?, ?>) buffer.get(null)).clear();
        GameServicesUtils.CallUserAchievements();
        Map<String, Achievement> mine = new HashMap<String, Achievement>();
        for (Achievement a : (List<Achievement>) GameActivityStart.awaitEngine("UserAchievementsCallback", 1).args[1])
            mine.put(a.getAchievementId(), a);
        assertEquals(Achievement.STATE_UNLOCKED, mine.get("ach_first_ride").getState());
        assertEquals(60, mine.get("ach_hundred_faults").getCurrentSteps());
        // Only two achievements carry progress, so the update for ach_unknown left nothing behind.
        assertEquals(2, mine.size());
        GameServicesUtils.CallGameAchievements();
        // The game's achievement list has three entries, against two in the player's own list.
        assertEquals(3, ((List<?>) GameActivityStart.awaitEngine("GameAchievementsCallback", 1).args[1]).size());
        GameServicesUtils.ShowAchievementInterface();
        assertEquals(Utils.REQUEST_ACHIEVEMENT, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // Three submits answer three times; the third, whose score "fast" is not a number, is
        // expected to answer 2.
        GameServicesUtils.CallSubmitScore("lb_canyon", "61000");
        GameServicesUtils.CallSubmitScore("lb_canyon", "58000");
        GameServicesUtils.CallSubmitScore("lb_canyon", "fast");
        assertEquals("SubmitScoreCallback(2)", engine("SubmitScoreCallback", 3));
        GameServicesUtils.CallScoreList("lb_canyon", 0, 0);
        LeaderboardScore top = ((List<LeaderboardScore>) GameActivityStart.awaitEngine("ScoreListCallback", 1).args[1]).get(0);
        // The later, lower 58000 did not replace 61000 as the player's top entry.
        assertEquals(61000, top.getRawScore());
        assertEquals("rider", top.getScoreHolder().getDisplayName());
        GameServicesUtils.CallSurroundingScoresList("lb_canyon", 2);
        // With one player on the board, the surrounding scores asked with 2 hold only that
        // player's own entry.
        assertEquals(1, ((List<?>) GameActivityStart.awaitEngine("SurroundingScoresListCallback", 1).args[1]).size());
        GameServicesUtils.ShowLeaderboardInterface();
        assertEquals(Utils.REQUEST_LEADERBOARD, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // Sharing starts an activity for a result carrying the text as EXTRA_TEXT, and a RESULT_OK
        // fed back under that request code answers WallPostCallback(0).
        GameServicesUtils.PostWall("New best on Canyon", "https://game-data.example/canyon", null);
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("New best on Canyon", share.intent.getStringExtra(Intent.EXTRA_TEXT));
        GameServicesUtils.onActivityResult(share.requestCode, Activity.RESULT_OK, null);
        assertEquals("WallPostCallback(0)", engine("WallPostCallback", 1));

        // Signed out, the next connect asks for sign-in again.
        GameServicesUtils.LogOut();
        // After LogOut the connect offers a resolution again, so signIn runs as before; this is
        // the test's third ConnectionCallback.
        GameServicesUtils.Connect();
        signIn(activity);
        assertEquals(0, GameActivityStart.awaitEngine("ConnectionCallback", 3).args[0]);
        // The bindings are stopped last, after the final connect has been confirmed.
        GameServicesUtils.onStop();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void theUserListAfterAnUpdateShowsTheUpdate() throws Exception {
        CustomNativeActivity activity = GameActivityStart.start();
        shadowOf(AccountManager.get(activity)).addAccount(new Account("rider@gmail.example", "com.google"));
        GameServicesUtils.Connect();
        signIn(activity);
        assertEquals(0, GameActivityStart.awaitEngine("ConnectionCallback", 1).args[0]);
        // A new start of the game: nothing loaded yet.
        Field buffer = GameServicesUtils.class.getDeclaredField("AchievementBuffer");
        buffer.setAccessible(true);
        ((Map<?, ?>) buffer.get(null)).clear();

        // This first load refills the buffer cleared above; its answer is awaited so the updates
        // below run after it.
        GameServicesUtils.CallUserAchievements();
        GameActivityStart.awaitEngine("UserAchievementsCallback", 1);
        GameServicesUtils.CallUpdateAchievement("ach_first_ride", 100);
        GameServicesUtils.CallUpdateAchievement("ach_hundred_faults", 30);
        // Both updates succeed: the second UpdateAchievementCallback carries 0.
        assertEquals("UpdateAchievementCallback(0)", engine("UpdateAchievementCallback", 2));
        GameServicesUtils.CallUserAchievements();
        Map<String, Achievement> mine = new HashMap<String, Achievement>();
        for (Achievement a : (List<Achievement>) GameActivityStart.awaitEngine("UserAchievementsCallback", 2).args[1])
            mine.put(a.getAchievementId(), a);
        assertEquals(Achievement.STATE_UNLOCKED, mine.get("ach_first_ride").getState());
        // Only a lower bound is checked for the stepped achievement: at least the 30 just sent.
        assertTrue(mine.get("ach_hundred_faults").getCurrentSteps() >= 30);
    }
}
