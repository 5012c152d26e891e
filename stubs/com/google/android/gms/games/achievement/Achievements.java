/*
 * Stand-in for Google Play Games' Achievements interface (not served by any registry): only the calls the
 * game makes.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.PlayGamesRecord;

import java.util.List;

public interface Achievements {
    void unlock(GoogleApiClient client, String id);

    interface LoadAchievementsResult extends Result {
        List<Achievement> getAchievements();
    }

    /** The game's achievements with the player's state, from PlayGamesRecord. */
    default PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        PlayGamesRecord.checkConnected(client);
        final List<Achievement> achievements = PlayGamesRecord.achievements();
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            public Status getStatus() {
                return new Status(0);
            }

            public List<Achievement> getAchievements() {
                return achievements;
            }
        });
    }

    /** Sets the steps to at least numSteps. */
    default void setSteps(GoogleApiClient client, String id, int numSteps) {
        PlayGamesRecord.checkConnected(client);
        PlayGamesRecord.setSteps(id, numSteps);
    }

    default Intent getAchievementsIntent(GoogleApiClient client) {
        PlayGamesRecord.checkConnected(client);
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").setPackage("com.google.android.gms");
    }
}
