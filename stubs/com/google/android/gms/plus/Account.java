/*
 * Stand-in for Google+'s Account API (not served by any registry): the signed-in account's name.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.PlayGamesRecord;

public class Account {
    public String getAccountName(GoogleApiClient client) {
        PlayGamesRecord.checkConnected(client);
        return PlayGamesRecord.accountName(client.getContext());
    }
}
