/*
 * Stand-in for the Pushwoosh SDK's push message receiver (not served by any registry): hands the
 * message of a PUSH_MESSAGE_RECEIVE broadcast to onMessageReceive.
 */
package com.arellomobile.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BasePushMessageReceiver extends BroadcastReceiver {
    public static final String EXTRA_MESSAGE = "PUSH_RECEIVE_EVENT";

    @Override
    public final void onReceive(Context context, Intent intent) {
        onMessageReceive(intent.getStringExtra(EXTRA_MESSAGE));
    }

    protected abstract void onMessageReceive(String message);
}
