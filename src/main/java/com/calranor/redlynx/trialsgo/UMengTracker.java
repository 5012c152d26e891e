package com.calranor.redlynx.trialsgo;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

/**
 * The UMeng analytics wrapper: a session runs from the activity's resume to its pause (after init),
 * and purchases are attributed to the purchase source (the carrier MultiPay found).
 */
public class UMengTracker {
	private static final String TAG = "UMengTracker";
	private static Context m_context = null;
	private static int m_purchaseSource = -1;
	private static boolean m_resumed = false;
	private static long m_sessionStart = 0;
	private static int m_sessionCount = 0;
	private static long m_sessionTime = 0;

	public static void init(Context context) {
		m_context = context;
		Log.d(TAG, "init");
	}

	public static void onResume() {
		if (m_context == null || m_resumed)
			return;
		m_resumed = true;
		m_sessionStart = SystemClock.elapsedRealtime();
		m_sessionCount++;
		Log.d(TAG, "onResume, session " + m_sessionCount);
	}

	public static void onPause() {
		if (!m_resumed)
			return;
		m_resumed = false;
		m_sessionTime += SystemClock.elapsedRealtime() - m_sessionStart;
		Log.d(TAG, "onPause, session " + m_sessionCount + " time " + m_sessionTime + " ms");
	}

	public static void setPurchaseSource(int carrier) {
		m_purchaseSource = carrier;
		Log.d(TAG, "purchase source " + carrier);
	}
}
