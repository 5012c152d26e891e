/*
 * Stand-in for China Telecom's Egame payment SDK (not served by any registry). The payment service is
 * not rebuilt: no payment is made here, so every payment answers payCancel. Only code among the tests
 * may have the next payment answered as paid.
 */
package cn.egame.terminal.paysdk;

import android.app.Activity;

import java.util.HashMap;

public class EgamePay {
    /** Set by tests only: the next payment answers paySuccess, as if the user had paid. */
    public static boolean nextPaymentPaid;

    public static void init(Activity activity) {
    }

    public static void pay(Activity activity, HashMap<String, String> params, EgamePayListener listener) {
        if (nextPaymentPaid) {
            nextPaymentPaid = false;
            listener.paySuccess(params);
        } else {
            listener.payCancel(params);
        }
    }
}
