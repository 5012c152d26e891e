/*
 * Stand-in for China Telecom's Egame analytics agent (not served by any registry): session pause and
 * resume only.
 */
package cn.egame.terminal.sdk.log;

import android.content.Context;

public class EgameAgent {
    public static void onPause(Context context) {
    }

    public static void onResume(Context context) {
    }
}
