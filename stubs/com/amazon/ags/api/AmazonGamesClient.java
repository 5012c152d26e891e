/*
 * Stand-in for Amazon GameCircle's AmazonGamesClient (not served by any registry): gives the achievements
 * client. The GameCircle service is not rebuilt: initialize reports the service ready, later on the main
 * thread, with a client whose achievements answer updateProgress through the handle's callback (no
 * error) and show the player an "Achievement unlocked" notice at 100 %.
 */
package com.amazon.ags.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.UpdateProgressResponse;

import java.util.EnumSet;

public class AmazonGamesClient {
    private final AchievementsClient achievementsClient;

    protected AmazonGamesClient(AchievementsClient achievementsClient) {
        this.achievementsClient = achievementsClient;
    }

    public AchievementsClient getAchievementsClient() {
        return achievementsClient;
    }

    public static void initialize(final Activity activity, final AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features) {
        final Handler main = new Handler(Looper.getMainLooper());
        final AchievementsClient achievements = new AchievementsClient() {
            public AGResponseHandle<UpdateProgressResponse> updateProgress(final String achievementId, float percentComplete) {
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
                callback.onServiceReady(new AmazonGamesClient(achievements));
            }
        });
    }
}
