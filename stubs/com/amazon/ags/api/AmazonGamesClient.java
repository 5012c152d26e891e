/*
 * Stand-in for Amazon GameCircle's AmazonGamesClient (not served by any registry): gives the achievements
 * client. The GameCircle service is not rebuilt: initialize answers later on the main thread. Until the
 * player has signed in it answers NOT_AUTHENTICATED and starts the sign-in screen (the Play Games
 * stand-in's SignInActivity, with GameCircle's own sign-in); once that returns RESULT_OK the pending
 * initialize, like any later one, reports the service ready, with a client whose achievements answer
 * updateProgress through the handle's callback (no error) and show the player an "Achievement unlocked"
 * notice at 100 %. What the game sends is kept in GameCircleRecord, which the achievements, leaderboards
 * and player clients answer from.
 */
package com.amazon.ags.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.player.PlayerClient;
import com.google.android.gms.common.api.SignInActivity;

import java.util.EnumSet;

public class AmazonGamesClient {
    private static final String SERVICE = "GameCircle";

    private final AchievementsClient achievementsClient;
    private final LeaderboardsClient leaderboardsClient = new LeaderboardsClient();
    private final PlayerClient playerClient = new PlayerClient();

    protected AmazonGamesClient(AchievementsClient achievementsClient) {
        this.achievementsClient = achievementsClient;
    }

    public AchievementsClient getAchievementsClient() {
        return achievementsClient;
    }

    public LeaderboardsClient getLeaderboardsClient() {
        return leaderboardsClient;
    }

    public PlayerClient getPlayerClient() {
        return playerClient;
    }

    /** Ends the game's link to the service; what was sent stays kept. */
    public static void release() {
    }

    public static void initialize(final Activity activity, final AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features) {
        final Handler main = new Handler(Looper.getMainLooper());
        final AchievementsClient achievements = new AchievementsClient() {
            public AGResponseHandle<UpdateProgressResponse> updateProgress(final String achievementId, float percentComplete) {
                GameCircleRecord.updateProgress(achievementId, percentComplete);
                if (percentComplete >= 100.0f)
                    main.post(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, "Achievement unlocked: " + achievementId, Toast.LENGTH_SHORT).show();
                        }
                    });
                return new AGResponseHandle<UpdateProgressResponse>() {
                    public void setCallback(final AGResponseCallback<UpdateProgressResponse> responseCallback) {
                        main.post(new Runnable() {
                            public void run() {
                                responseCallback.onComplete(new UpdateProgressResponse(false));
                            }
                        });
                    }
                };
            }
        };
        main.post(new Runnable() {
            public void run() {
                if (SignInActivity.isSignedIn(activity, SERVICE)) {
                    callback.onServiceReady(new AmazonGamesClient(achievements));
                    return;
                }
                callback.onServiceNotReady(AmazonGamesStatus.NOT_AUTHENTICATED);
                activity.startActivity(new Intent(activity, SignInActivity.class)
                        .putExtra(SignInActivity.EXTRA_SERVICE, SERVICE)
                        .putExtra(SignInActivity.EXTRA_RESULT_RECEIVER, new ResultReceiver(main) {
                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                if (resultCode == Activity.RESULT_OK)
                                    callback.onServiceReady(new AmazonGamesClient(achievements));
                            }
                        }));
            }
        });
    }
}
