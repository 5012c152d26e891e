/*
 * Fetches the list of owned games, parsed into GameOwned entries, from the general service by HTTP
 * GET with the token in a Token header, either with no user id in the path or with a given one.
 * Whether a ProfileServiceResponse callback is set decides the mode. With none, each call waits on
 * a synchronous request and returns the parsed list, or null on failure. With one, it starts an
 * asynchronous request, returns null at once and hands the result to the callback. Both overloads
 * share one parser and the callback field.
 */
package com.seldato.services;

import com.seldato.client.profile.ProfileData;
import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpRequestSync;
import com.seldato.httpservices.HttpResponse;
import com.seldato.services.parsers.GamesServiceParser;
import com.seldato.services.responses.ProfileServiceResponse;
import com.seldato.tools.LogUplay;

import java.util.ArrayList;

public class GamesServices {
	
	/**
	 * Null selects synchronous mode and non-null selects asynchronous delivery. It is read when a
	 * call starts and again when an async response arrives.
	 */
	private ProfileServiceResponse mProfileServiceCallback;
	private GamesServiceParser mGamesParser;

	public GamesServices() {
		mGamesParser = new GamesServiceParser();
	}

	public ArrayList<ProfileData.GameOwned> getGameList(String pToken) {
		UplayData mUplayData = UplayData.INSTANCE;
		// Refreshes deviceLocale before it is put into the URL.
		mUplayData.setLocale();
		// No user id goes in this path. generalServiceUrl (ending in "/") is followed directly by
		// "Games/<locale>/".
		String mRootServicesURL = mUplayData.generalServiceUrl
				+ "Games/" + mUplayData.deviceLocale + "/";

		if (mProfileServiceCallback == null) {
			HttpRequestSync mHttpRequest = new HttpRequestSync(mRootServicesURL);
			mHttpRequest.setmHttpMethod("GET");
			mHttpRequest.setHttpHeader("Content-Type", "text/xml");
			mHttpRequest.setHttpHeader("Token", pToken);

			// The response text comes back as the return value, so the caller waits. Null, or text
			// starting with "Error", counts as failure and falls through to return null.
			String mResult = mHttpRequest.doInBackground();

			if (mResult != null && !mResult.startsWith("Error")) {
				ArrayList<ProfileData.GameOwned> mGameList = mGamesParser.parseGameList(mResult);
				return mGameList;
			}

		} else {
			HttpRequest mHttpRequest = new HttpRequest(mRootServicesURL);
			mHttpRequest.setmHttpMethod("GET");
			mHttpRequest.setHttpHeader("Content-Type", "text/xml");
			mHttpRequest.setHttpHeader("Token", pToken);
			mHttpRequest.setmCallback(new HttpResponse() {

				public void onTaskComplete(String pResult) {
					// The callback always gets a status of "VALID" with the parsed list, or
					// "INVALID" with null; a callback cleared meanwhile gets nothing.
					if (mProfileServiceCallback == null)
						return;
					if (pResult != null && !pResult.startsWith("Error")) {
						mProfileServiceCallback.onTaskComplete("VALID",
								mGamesParser.parseGameList(pResult));
					} else {
						mProfileServiceCallback.onTaskComplete("INVALID", null);
					}
				}
			});
			mHttpRequest.execute();
		}

		// Reached on sync failure and always in async mode, so null alone does not tell the caller
		// which of the two happened.
		return null;
	}

	public ArrayList<ProfileData.GameOwned> getGameList(String pUserId, String pToken) {
		UplayData mUplayData = UplayData.INSTANCE;
		mUplayData.setLocale();

		// For user id u the path is <base>u/Games/<locale>/, unlike the overload above, which has
		// no user segment.
		String mRootServicesURL = mUplayData.generalServiceUrl + pUserId
				+ "/Games/" + mUplayData.deviceLocale + "/";

		if (mProfileServiceCallback == null) {
			HttpRequestSync mHttpRequest = new HttpRequestSync(mRootServicesURL);
			mHttpRequest.setmHttpMethod("GET");
			mHttpRequest.setHttpHeader("Content-Type", "text/xml");
			mHttpRequest.setHttpHeader("Token", pToken);

			String mResult = mHttpRequest.doInBackground();

			if (mResult != null && !mResult.startsWith("Error")) {
				// Logs the URL and the raw response at error level on each successful sync call.
				LogUplay.e("Games list - ", mRootServicesURL + " - " + mResult);
				ArrayList<ProfileData.GameOwned> mGameList = mGamesParser.parseGameList(mResult);
				return mGameList;
			}

		} else {
			HttpRequest mHttpRequest = new HttpRequest(mRootServicesURL);
			mHttpRequest.setmHttpMethod("GET");
			mHttpRequest.setHttpHeader("Content-Type", "text/xml");
			mHttpRequest.setHttpHeader("Token", pToken);
			mHttpRequest.setmCallback(new HttpResponse() {

				public void onTaskComplete(String pResult) {

					if (mProfileServiceCallback == null)
						return;
					if (pResult != null && !pResult.startsWith("Error")) {
						mProfileServiceCallback.onTaskComplete("VALID",
								mGamesParser.parseGameList(pResult));
					} else {
						mProfileServiceCallback.onTaskComplete("INVALID", null);
					}
				}
			});
			mHttpRequest.execute();
		}

		return null;
	}

	public ProfileServiceResponse getProfileServiceCallback() {
		return mProfileServiceCallback;
	}

	/**
	 * Setting or clearing this switches every later call between the async and sync modes.
	 * Requests already running async read the field when they complete, and drop their result
	 * if it has been cleared.
	 */
	public void setProfileServiceCallback(
			ProfileServiceResponse pProfileServiceCallback) {
		this.mProfileServiceCallback = pProfileServiceCallback;
	}

}
