/*
 * Stand-in for the AdColony SDK's video ad (not served by any registry): a zone's ad with its listener.
 * The ad service is not rebuilt: show() plays a plain placeholder ad, later on the main thread, when the
 * zone was configured and AdColony is not paused (started, shown, closed); otherwise the attempt finishes
 * with nothing shown.
 */
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

public class AdColonyVideoAd extends AdColonyAd {
    protected AdColonyAdListener listener;

    public AdColonyVideoAd(String zoneId) {
        super(zoneId);
    }

    public AdColonyVideoAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (AdColony.canShow(zoneId)) {
                    shown = true;
                    if (listener != null)
                        listener.onAdColonyAdStarted(AdColonyVideoAd.this);
                }
                if (listener != null)
                    listener.onAdColonyAdAttemptFinished(AdColonyVideoAd.this);
                closed();
            }
        });
    }

    /** After the ad closed. */
    void closed() {
    }
}
