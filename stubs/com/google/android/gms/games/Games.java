/*
 * Stand-in for Google Play Games' Games entry point (not served by any registry): the API, its scope and
 * the achievements client the game calls.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final Achievements Achievements = new Achievements() {
        @Override
        public void unlock(com.google.android.gms.common.api.GoogleApiClient client, String id) {
        }
    };

    private Games() {
    }
}
