/*
 * Stand-in for Google Play Games' Players API (not served by any registry): the signed-in player, the
 * device's Google account.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players {
    public Player getCurrentPlayer(GoogleApiClient client) {
        PlayGamesRecord.checkConnected(client);
        return PlayGamesRecord.player(client.getContext());
    }
}
