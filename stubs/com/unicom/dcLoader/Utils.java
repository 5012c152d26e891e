/*
 * Stand-in for China Unicom's payment SDK (not served by any registry). The payment service is not
 * rebuilt: no payment is made here, so every payment answers flag 3 (cancelled; 1 success, 2 failed).
 */
package com.unicom.dcLoader;

import android.app.Activity;

public class Utils {
    public interface UnipayPayResultListener {
        void PayResult(String paycode, int flag, int leftday, String tradeid);
    }

    private static final Utils instance = new Utils();

    public static Utils getInstances() {
        return instance;
    }

    public void pay(Activity activity, String vacCode, UnipayPayResultListener listener) {
        listener.PayResult(vacCode, 3, 0, "");
    }
}
