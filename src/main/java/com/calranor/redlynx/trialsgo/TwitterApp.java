/*
 * Signs a user in to Twitter by OAuth and posts tweets with a picture. authorize fetches a request
 * token on a background thread and shows the sign-in page in a WebView dialog on the UI thread.
 * Reaching the callback URL yields the verifier, which another thread exchanges for an access
 * token that is stored in private preferences. Each outcome reaches the listener on the UI thread,
 * as onComplete with the screen name or onError with a message. A stored token is loaded into the
 * client on construction.
 */
package com.calranor.redlynx.trialsgo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter for the game: sign-in (OAuth with the app's consumer key and secret, the sign-in page in a
 * dialog), the stored access token, and a tweet with a picture. Results go to the TwDialogListener.
 * The OAuth and upload requests are made by twitter4j.
 */
public class TwitterApp {
	private static final String TAG = "TwitterApp";
	private static final String PREFERENCES_NAME = "twitter_access_token";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_TOKEN_SECRET = "token_secret";
	/**
	 * Twitter redirects here after sign-in, and the WebView intercepts any URL starting with it.
	 */
	private static final String CALLBACK_URL = "twitterapp://connect";

	public interface TwDialogListener {
		public void onComplete(String value);

		public void onError(String value);
	}

	private final Activity m_activity;
	private final String m_consumerKey;
	private final String m_consumerSecret;
	private final Twitter m_twitter;
	/**
	 * Set by authorize's thread and read later by fetchAccessToken, so the access-token exchange
	 * must follow a request-token fetch.
	 */
	private RequestToken m_requestToken;
	private TwDialogListener m_listener;

	public TwitterApp(Activity activity, String consumerKey, String consumerSecret) {
		m_activity = activity;
		m_consumerKey = consumerKey;
		m_consumerSecret = consumerSecret;
		m_twitter = new TwitterFactory().getInstance();
		m_twitter.setOAuthConsumer(m_consumerKey, m_consumerSecret);
		if (hasAccessToken()) {
			SharedPreferences pref = preferences();
			m_twitter.setOAuthAccessToken(new AccessToken(pref.getString(KEY_TOKEN, null), pref.getString(KEY_TOKEN_SECRET, null)));
		}
	}

	private SharedPreferences preferences() {
		return m_activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public void setListener(TwDialogListener listener) {
		m_listener = listener;
	}

	public boolean hasAccessToken() {
		SharedPreferences pref = preferences();
		// Both the token and its secret must be stored; either one alone counts as signed out.
		return pref.getString(KEY_TOKEN, null) != null && pref.getString(KEY_TOKEN_SECRET, null) != null;
	}

	/** Gets a request token, then shows Twitter's sign-in page; the listener hears how it ends. */
	public void authorize() {
		new Thread("TwitterAuthorize") {
			public void run() {
				try {
					// A network call, so it runs off the UI thread, and the sign-in dialog must be
					// shown back on the UI thread.
					m_requestToken = m_twitter.getOAuthRequestToken(CALLBACK_URL);
					final String url = m_requestToken.getAuthorizationURL();
					m_activity.runOnUiThread(new Runnable() {
						public void run() {
							showSignIn(url);
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "request token: " + e);
					reportError("Error getting request token");
				}
			}
		}.start();
	}

	private void showSignIn(String url) {
		final Dialog dialog = new Dialog(m_activity);
		WebView webView = new WebView(m_activity);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(CALLBACK_URL))
					return false;
				dialog.setOnCancelListener(null);
				dialog.dismiss();
				// A callback without an oauth_verifier parameter is reported as a denial.
				String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				if (verifier == null)
					reportError("Sign-in denied");
				else
					fetchAccessToken(verifier);
				// Returning true stops the WebView from trying to load the callback URL itself.
				return true;
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				reportError("Sign-in cancelled");
			}
		});
		dialog.setContentView(webView);
		dialog.show();
		webView.loadUrl(url);
	}

	private void fetchAccessToken(final String verifier) {
		new Thread("TwitterAccessToken") {
			public void run() {
				try {
					final AccessToken token = m_twitter.getOAuthAccessToken(m_requestToken, verifier);
					// commit() stores the pair before the listener hears of success, so
					// hasAccessToken is already true inside onComplete.
					preferences().edit()
						.putString(KEY_TOKEN, token.getToken())
						.putString(KEY_TOKEN_SECRET, token.getTokenSecret())
						.commit();
					m_activity.runOnUiThread(new Runnable() {
						public void run() {
							if (m_listener != null)
								m_listener.onComplete(token.getScreenName());
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "access token: " + e);
					reportError("Error getting access token");
				}
			}
		}.start();
	}

	private void reportError(final String message) {
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				// With no listener set, the result is dropped.
				if (m_listener != null)
					m_listener.onError(message);
			}
		});
	}

	/** Tweets message with the picture in file (the tweet is refused, e.g. as a duplicate, by an exception). */
	public void uploadPic(File file, String message) throws Exception {
		// Fails early without a stored token, before any network request is made.
		if (!hasAccessToken())
			throw new IOException("not signed in to Twitter");
		StatusUpdate status = new StatusUpdate(message);
		status.setMedia(file);
		m_twitter.updateStatus(status);
	}
}
