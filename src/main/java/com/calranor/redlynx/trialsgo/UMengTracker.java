package com.calranor.redlynx.trialsgo;

import android.content.Context;
import android.util.Log;

/**
 * The UMeng analytics wrapper: session start, resume and pause, and the purchase source (carrier).
 */
public class UMengTracker {
	private static final String TAG = "UMengTracker";
	private static Context m_context = null;
	private static int m_purchaseSource = -1;

	public static void init(Context context) {
		m_context = context;
		Log.d(TAG, "init");
	}

	public static void onResume() {
		Log.d(TAG, "onResume");
	}

	public static void onPause() {
		Log.d(TAG, "onPause");
	}

	public static void setPurchaseSource(int carrier) {
		m_purchaseSource = carrier;
		Log.d(TAG, "purchase source " + carrier);
	}
}
