package com.calranor.redlynx.trialsgo;

import android.app.Activity;

/**
 * The WeChat share plugin: knows whether its share dialog is open, so that back can close it.
 */
public class WeChatPlugin {
	private static Activity m_activity = null;
	private static boolean m_dialogOpened = false;

	public static void init(Activity activity) {
		m_activity = activity;
	}

	public static boolean isDialogOpened() {
		return m_dialogOpened;
	}

	public static void setDialogOpenStatus(boolean opened) {
		m_dialogOpened = opened;
	}
}
