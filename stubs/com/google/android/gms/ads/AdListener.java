/*
 * Stand-in for Google Mobile Ads' AdListener (not served by any registry): the ad's event callbacks.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
