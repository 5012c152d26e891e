/*
 * Stand-in for Google Play Games' Achievements interface (not served by any registry): only the calls the
 * game makes.
 */
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Achievements {
    void unlock(GoogleApiClient client, String id);
}
