/*
 * Stand-in for China Telecom's Egame payment SDK (not served by any registry). The payment service is
 * not rebuilt: no payment is made here, so every payment answers payCancel.
 */
package cn.egame.terminal.paysdk;

import android.app.Activity;

import java.util.HashMap;

public class EgamePay {
    public static void init(Activity activity) {
    }

    public static void pay(Activity activity, HashMap<String, String> params, EgamePayListener listener) {
        listener.payCancel(params);
    }
}
