/*
 * Stand-in for Amazon GameCircle's AmazonGamesCallback (not served by any registry): tells whether the
 * GameCircle service is ready after AmazonGamesClient.initialize.
 */
package com.amazon.ags.api;

public interface AmazonGamesCallback {
    void onServiceReady(AmazonGamesClient client);

    void onServiceNotReady(AmazonGamesStatus status);
}
