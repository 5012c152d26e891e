package com.calranor.redlynx.trialsgo;

import android.content.Context;
import android.util.Log;

/**
 * The Flurry analytics wrapper: a session runs from the first activity's start to the last one's
 * stop.
 */
public class FlurryTracker {
	private static final String TAG = "FlurryTracker";
	private static int m_started = 0;
	private static int m_sessionCount = 0;

	public static void onStart(Context context) {
		if (m_started++ == 0) {
			m_sessionCount++;
			Log.d(TAG, "session start " + m_sessionCount);
		}
	}

	public static void onStop(Context context) {
		if (m_started > 0 && --m_started == 0)
			Log.d(TAG, "session end " + m_sessionCount);
	}
}
