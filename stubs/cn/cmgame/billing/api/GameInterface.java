/*
 * Stand-in for China Mobile's game billing SDK (not served by any registry). The billing service is not
 * rebuilt: no payment is made here, so every billing request answers "cancelled" (a code other than
 * 1 success and 2 failure). Only code among the tests may have the next request answered as paid.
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

    /** Set by tests only: the next billing request answers success, as if the user had paid. */
    public static boolean nextRequestPaid;

    public static void initializeApp(Activity activity) {
    }

    public static void doBilling(Activity activity, boolean useSms, boolean repeated, String billingIndex,
            String cpParam, IPayCallback callback) {
        int result = nextRequestPaid ? BILLING_RESULT_SUCCESS : BILLING_RESULT_CANCELLED;
        nextRequestPaid = false;
        callback.onResult(result, billingIndex, null);
    }
}
