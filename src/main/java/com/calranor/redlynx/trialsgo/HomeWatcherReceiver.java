/*
 * Logs each close-system-dialogs broadcast with its reason, and logs again when the reason marks a
 * home-key press. Other actions are ignored.
 */
package com.calranor.redlynx.trialsgo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Sees home presses: pressing home broadcasts ACTION_CLOSE_SYSTEM_DIALOGS with the reason "homekey".
 */
public class HomeWatcherReceiver extends BroadcastReceiver {
	private static final String TAG = "HomeWatcherReceiver";
	private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction()))
		{
			String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
			Log.i(TAG, "close system dialogs, reason " + reason);
			// The reason extra may be absent, and calling equals on the constant keeps a null
			// reason from throwing.
			if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason))
				Log.i(TAG, "home key");
		}
	}
}
