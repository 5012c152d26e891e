/*
 * Stand-in for China Unicom's payment SDK (not served by any registry). The payment service is not
 * rebuilt: no payment is made here, so every payment answers flag 3 (cancelled; 1 success, 2 failed).
 * Only code among the tests may have the next payment answered as paid.
 */
package com.unicom.dcLoader;

import android.app.Activity;

public class Utils {
    public interface UnipayPayResultListener {
        void PayResult(String paycode, int flag, int leftday, String tradeid);
    }

    private static final Utils instance = new Utils();

    /** Set by tests only: the next payment answers flag 1 (success), as if the user had paid. */
    public static boolean nextPaymentPaid;

    public static Utils getInstances() {
        return instance;
    }

    public void pay(Activity activity, String vacCode, UnipayPayResultListener listener) {
        int flag = nextPaymentPaid ? 1 : 3;
        nextPaymentPaid = false;
        listener.PayResult(vacCode, flag, 0, "");
    }
}
