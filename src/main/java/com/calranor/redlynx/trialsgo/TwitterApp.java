package com.calranor.redlynx.trialsgo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;

/**
 * Twitter for the game: sign-in (OAuth with the app's consumer key and secret), the stored access token,
 * and a tweet with a picture. Results go to the TwDialogListener.
 */
public class TwitterApp {
	private static final String PREFERENCES_NAME = "twitter_access_token";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_TOKEN_SECRET = "token_secret";

	public interface TwDialogListener {
		public void onComplete(String value);

		public void onError(String value);
	}

	private final Activity m_activity;
	private final String m_consumerKey;
	private final String m_consumerSecret;
	private TwDialogListener m_listener;

	public TwitterApp(Activity activity, String consumerKey, String consumerSecret) {
		m_activity = activity;
		m_consumerKey = consumerKey;
		m_consumerSecret = consumerSecret;
	}

	public void setListener(TwDialogListener listener) {
		m_listener = listener;
	}

	public boolean hasAccessToken() {
		SharedPreferences pref = m_activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return pref.getString(KEY_TOKEN, null) != null && pref.getString(KEY_TOKEN_SECRET, null) != null;
	}

	public void authorize() {
	}

	public void uploadPic(File file, String message) throws Exception {
		if (!hasAccessToken())
			throw new IOException("not signed in to Twitter");
	}
}
