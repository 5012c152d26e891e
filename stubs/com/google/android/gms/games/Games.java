/*
 * Stand-in for Google Play Games' Games entry point (not served by any registry): the API, its scope and
 * the achievements client the game calls. unlock needs a connected client (as the service does) and shows
 * the player an "Achievement unlocked" notice; the games service is not rebuilt. What the game sends is
 * kept in PlayGamesRecord, which the loads answer from.
 */
package com.google.android.gms.games;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final Achievements Achievements = new Achievements() {
        @Override
        public void unlock(final com.google.android.gms.common.api.GoogleApiClient client, final String id) {
            if (!client.isConnected())
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            PlayGamesRecord.unlock(id);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(client.getContext(), "Achievement unlocked: " + id, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    public static final Players Players = new Players();
    public static final com.google.android.gms.games.leaderboard.Leaderboards Leaderboards = new com.google.android.gms.games.leaderboard.Leaderboards();

    /** Signs the player out: the next connect asks for sign-in again. */
    public static void signOut(com.google.android.gms.common.api.GoogleApiClient client) {
        com.google.android.gms.common.api.SignInActivity.signOut(client.getContext());
    }

    private Games() {
    }
}
