/*
 * Stand-in for China Mobile's game billing SDK (not served by any registry). The billing service is not
 * rebuilt: no payment is made here, so every billing request answers "cancelled" (a code other than
 * 1 success and 2 failure).
 */
package cn.cmgame.billing.api;

import android.app.Activity;

public class GameInterface {
    public static final int BILLING_RESULT_SUCCESS = 1;
    public static final int BILLING_RESULT_FAILED = 2;
    public static final int BILLING_RESULT_CANCELLED = 3;

    public interface IPayCallback {
        void onResult(int resultCode, String billingIndex, Object obj);
    }

    public static void initializeApp(Activity activity) {
    }

    public static void doBilling(Activity activity, boolean useSms, boolean repeated, String billingIndex,
            String cpParam, IPayCallback callback) {
        callback.onResult(BILLING_RESULT_CANCELLED, billingIndex, null);
    }
}
