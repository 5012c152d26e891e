/*
 * Stand-in for the Google Play licensing library (it can't be had here). The licence service it
 * would ask is not on this host, so every check is refused: dontAllow(Policy.NOT_LICENSED),
 * answered later on the main thread as a service's answer would come. The public key is kept
 * as given; it is neither parsed nor decoded.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    /** Drops an answer not yet given, as the checker's owner is going away. */
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
