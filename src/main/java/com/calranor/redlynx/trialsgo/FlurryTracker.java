package com.calranor.redlynx.trialsgo;

import android.content.Context;
import android.util.Log;

/**
 * The Flurry analytics wrapper: a session runs from the activity's start to its stop.
 */
public class FlurryTracker {
	private static final String TAG = "FlurryTracker";

	public static void onStart(Context context) {
		Log.d(TAG, "session start");
	}

	public static void onStop(Context context) {
		Log.d(TAG, "session end");
	}
}
