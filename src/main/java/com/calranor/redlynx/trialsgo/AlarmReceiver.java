package com.calranor.redlynx.trialsgo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the alarm that SetAlarmNotification sets, with the extras alarm_message, deep_link and
 * alarm_sound.
 */
public class AlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "AlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "alarm: " + intent.getStringExtra("alarm_message") + " deep link " + intent.getStringExtra("deep_link"));
	}
}
