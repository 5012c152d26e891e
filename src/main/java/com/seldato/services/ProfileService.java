/*
 * Reads profile data from the general service: user data, unit balance, all counts for a user or a
 * friend, global stats for a list of users, unit history and shared accounts. Every method builds
 * a URL from UplayData's generalServiceUrl and sends a request with the token in a Token header
 * and a text/xml content type. It then hands the response text to ProfileServiceParser. The
 * callback field chooses the mode for every call. Null means a blocking request whose parsed
 * result is returned, and non-null means an asynchronous request whose result goes to the callback
 * while the method returns null. Responses that are null or start with "Error" count as failures.
 */
package com.seldato.services;

import com.seldato.client.profile.ProfileData;
import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpRequestSync;
import com.seldato.httpservices.HttpResponse;
import com.seldato.services.parsers.ProfileServiceParser;
import com.seldato.services.responses.ProfileServiceResponse;
import com.seldato.tools.LogUplay;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfileService {

	/**
	 * Chooses the mode when each call starts. Async handlers call it directly when their response
	 * arrives, so it should still be set at that point.
	 */
	private ProfileServiceResponse mProfileServiceCallback;

	/**
	 * Shared by every method except getShareUsersAccounts, which makes its own parser for each
	 * response.
	 */
	private ProfileServiceParser mProfileParser;

	public ProfileService() {

		mProfileParser = new ProfileServiceParser();
	}

	/**
	 * Get user data.
	 */
	public ArrayList<HashMap<String, String>> getUserData(String pUserId,
			String pToken) {

		UplayData mUplayData = UplayData.INSTANCE;

		// Changes only the local copy, so the URL becomes <base><userId>/.
		pUserId += "/";

		// Builds URL for service
		String mRootServicesURL = mUplayData.generalServiceUrl + pUserId;

		if (mProfileServiceCallback == null) {
			// Calls sync service
			HttpRequestSync mHttpRequest = new HttpRequestSync(mRootServicesURL);
			mHttpRequest.setmHttpMethod("GET");
			mHttpRequest.setHttpHeader("Content-Type", "text/xml");
			mHttpRequest.setHttpHeader("Token", pToken);

			// Waits until the response text is returned. On failure, control falls through to the
			// final return null.
			String mResult = mHttpRequest.doInBackground();

			if (mResult != null && !mResult.startsWith("Error")) {
				ArrayList<HashMap<String, String>> mResultList = mProfileParser
						.parseUserResult(mResult);
				return mResultList;
			}

		} else {
			// Calls async service
			HttpRequest mHttpRequest = new HttpRequest(mRootServicesURL);

			mHttpRequest.setmHttpMethod("GET");
			mHttpRequest.setHttpHeader("Content-Type", "text/xml");
			mHttpRequest.setHttpHeader("Token", pToken);
			mHttpRequest.setmCallback(new HttpResponse() {

				public void onTaskComplete(String pResult) {
					// Success passes the status "VALID" with the parsed list, and failure passes
					// "INVALID" with null. The other async handlers in this class follow the same
					// pattern, except the one in getShareUsersAccounts.
					if (pResult != null && !pResult.startsWith("Error")) {
						ArrayList<HashMap<String, String>> mResultList = mProfileParser
								.parseUserResult(pResult);
						mProfileServiceCallback
								.onTaskComplete("VALID", mResultList);
					} else {
						mProfileServiceCallback.onTaskComplete("INVALID", null);
					}
				}

			});
			mHttpRequest.execute();
		}

		// Reached on sync failure and always in async mode.
		return null;
	}

	/**
	 * Get user unit balance ("Units" of the first parsed entry, "0" if none).
	 */
	public String getAccountBalance(String pUserId, String pToken) {

		UplayData mUplayData = UplayData.INSTANCE;

		// For user u the path is <base>u/Accounts/Balance/.
		String mRootServicesURL = mUplayData.generalServiceUrl + pUserId
				+ "/Accounts/Balance/";

		if (mProfileServiceCallback == null) {
			HttpRequestSync mHttpRequest = new HttpRequestSync(mRootServicesURL);
			mHttpRequest.setmHttpMethod("GET");
			mHttpRequest.setHttpHeader("Content-Type", "text/xml");
			mHttpRequest.setHttpHeader("Token", pToken);
			String mResult = mHttpRequest.doInBackground();
			if (mResult != null && !mResult.startsWith("Error")) {
				ArrayList<HashMap<String, String>> mUbiPoints = mProfileParser
						.parseGetCounts(mResult);
				// A successful response that parses to null or to an empty list yields "0" rather
				// than null, so null from this method means failure or async mode.
				if (mUbiPoints != null && mUbiPoints.size() > 0) {
					return mUbiPoints.get(0).get("Units").toString();
				}

				return "0";
			}
		} else {
			HttpRequest mHttpRequest = new HttpRequest(mRootServicesURL);
			mHttpRequest.setmHttpMethod("GET");
			mHttpRequest.setHttpHeader("Content-Type", "text/xml");
			mHttpRequest.setHttpHeader("Token", pToken);
			mHttpRequest.setmCallback(new HttpResponse() {

				public void onTaskComplete(String pResult) {

					if (pResult != null && !pResult.startsWith("Error")) {
						ArrayList<HashMap<String, String>> mUbiPoints = mProfileParser
								.parseGetCounts(pResult);
						// Same rule as the sync branch, so the callback gets "0" when the parse is
						// empty.
						mProfileServiceCallback
								.onTaskComplete(
										"VALID",
										(mUbiPoints != null && mUbiPoints.size() > 0) ? mUbiPoints
												.get(0).get("Units").toString()
												: "0");
					} else {
						mProfileServiceCallback.onTaskComplete("INVALID", null);
					}
				}
			});
			mHttpRequest.execute();
		}
		return null;
	}

	/**
	 * Get user all counts.
	 */
	public ProfileData.AllCounts getCounts(String pUserId, String pToken) {

		UplayData mUplayData = UplayData.INSTANCE;

		// The user id comes after the GetAllCounts segment here, for example
		// <base>GetAllCounts/u/.
		String mRootServicesURL = mUplayData.generalServiceUrl
				+ "GetAllCounts/" + pUserId + "/";

		if (mProfileServiceCallback == null) {
			HttpRequestSync mHttpRequest = new HttpRequestSync(mRootServicesURL);
			mHttpRequest.setmHttpMethod("GET");
			mHttpRequest.setHttpHeader("Content-Type", "text/xml");
			mHttpRequest.setHttpHeader("Token", pToken);

			String mResult = mHttpRequest.doInBackground();
			if (mResult != null && !mResult.startsWith("Error")) {
				ProfileData.AllCounts mAllCounts = mProfileParser.parseAllCounts(mResult);
				if (mAllCounts != null) {
					// countAll runs on the parsed counts before they reach the caller, in both
					// modes. A null parse is passed on as it is.
					mAllCounts.countAll();
				}
				return mAllCounts;
			}
		} else {
			HttpRequest mHttpRequest = new HttpRequest(mRootServicesURL);
			mHttpRequest.setmHttpMethod("GET");
			mHttpRequest.setHttpHeader("Content-Type", "text/xml");
			mHttpRequest.setHttpHeader("Token", pToken);
			mHttpRequest.setmCallback(new HttpResponse() {

				public void onTaskComplete(String pResult) {

					if (pResult != null && !pResult.startsWith("Error")) {
						ProfileData.AllCounts mAllCounts = mProfileParser
								.parseAllCounts(pResult);
						if (mAllCounts != null) {
							mAllCounts.countAll();
						}
						mProfileServiceCallback.onTaskComplete("VALID",
								mAllCounts);
					} else {
						mProfileServiceCallback.onTaskComplete("INVALID", null);
					}
				}
			});
			mHttpRequest.execute();
		}
		return null;
	}

	/**
	 * Get all counts of a friend, as seen by the given user.
	 */
	public ProfileData.AllCounts getFriendCounts(String pUserId, String pFriendId, String pToken) {

		UplayData mUplayData = UplayData.INSTANCE;

		// Same endpoint as getCounts, with the friend id in a query string:
		// <base>GetAllCounts/u/?subjectId=f.
		String mRootServicesURL = mUplayData.generalServiceUrl
				+ "GetAllCounts/" + pUserId + "/" + "?subjectId="
				+ pFriendId;

		if (mProfileServiceCallback == null) {
			HttpRequestSync mHttpRequest = new HttpRequestSync(mRootServicesURL);
			mHttpRequest.setmHttpMethod("GET");
			mHttpRequest.setHttpHeader("Content-Type", "text/xml");
			mHttpRequest.setHttpHeader("Token", pToken);

			String mResult = mHttpRequest.doInBackground();
			if (mResult != null && !mResult.startsWith("Error")) {
				ProfileData.AllCounts mAllCounts = mProfileParser.parseAllCounts(mResult);
				if (mAllCounts != null) {
					mAllCounts.countAll();
				}
				// Logs the raw response at debug level after parsing.
				LogUplay.d("getfriendAllcounts", mResult);
				return mAllCounts;
			}
		} else {
			HttpRequest mHttpRequest = new HttpRequest(mRootServicesURL);
			mHttpRequest.setmHttpMethod("GET");
			mHttpRequest.setHttpHeader("Content-Type", "text/xml");
			mHttpRequest.setHttpHeader("Token", pToken);
			mHttpRequest.setmCallback(new HttpResponse() {

				public void onTaskComplete(String pResult) {

					if (pResult != null && !pResult.startsWith("Error")) {
						LogUplay.d("callback - getfriendAllcounts", pResult);
						ProfileData.AllCounts mAllCounts = mProfileParser
								.parseAllCounts(pResult);
						if (mAllCounts != null) {
							mAllCounts.countAll();
						}
						mProfileServiceCallback.onTaskComplete("VALID",
								mAllCounts);
					} else {
						mProfileServiceCallback.onTaskComplete("INVALID", null);
					}
				}
			});
			mHttpRequest.execute();
		}
		return null;
	}

	/**
	 * Gets global statistics for a list of users
	 * 
	 * @param pUsersIds
	 *            String[] user List
	 * @return ArrayList of Hashmap
	 */
	public ArrayList<HashMap<String, String>> getGlobalStats(String pUserId,
			String pToken, String[] pUsersIds, boolean pExtractCurrentUser) {

		UplayData mUplayData = UplayData.INSTANCE;
		mUplayData.setLocale();

		// Copied into final locals so the anonymous handler below can capture them and pass them
		// to the parser.
		final String mUserId = pUserId;
		final boolean mExtractCurrentUser = pExtractCurrentUser;

		// The segment after the user id is the constant "1". The locale comes from setLocale just
		// above.
		String mUrl = "GetShareUsersGlobalStats/" + pUserId + "/1/"
				+ mUplayData.deviceLocale + "/";

		String mRootServicesURL = mUplayData.generalServiceUrl + mUrl;

		// The body is built once and sent with the request in either mode.
		String mXMLRequestBody = getGlobalStatsBodyXML(pUsersIds);

		if (mProfileServiceCallback == null) {
			HttpRequestSync mHttpRequest = new HttpRequestSync(mRootServicesURL);

			// POST, unlike the GET requests elsewhere in this class apart from
			// getShareUsersAccounts.
			mHttpRequest.setmHttpMethod("POST");
			mHttpRequest.setHttpHeader("Token", pToken);
			mHttpRequest.setHttpHeader("Content-Type", "text/xml");

			mHttpRequest.setmRequestBody(mXMLRequestBody);

			String mResult = mHttpRequest.doInBackground();

			if (mResult != null && !mResult.startsWith("Error")) {

				// The requesting user id and the extract flag go to the parser together with the
				// response text.
				ArrayList<HashMap<String, String>> mResultList = mProfileParser
						.parseGlobalStats(mResult, mUserId, mExtractCurrentUser);

				return mResultList;
			}
		} else {
			HttpRequest mHttpRequest = new HttpRequest(mRootServicesURL);

			mHttpRequest.setmHttpMethod("POST");
			mHttpRequest.setHttpHeader("Token", pToken);
			mHttpRequest.setHttpHeader("Content-Type", "text/xml");

			mHttpRequest.setmRequestBody(mXMLRequestBody);

			mHttpRequest.setmCallback(new HttpResponse() {

				public void onTaskComplete(String pResult) {

					if (pResult != null && !pResult.startsWith("Error")) {

						ArrayList<HashMap<String, String>> mResultList = mProfileParser
								.parseGlobalStats(pResult, mUserId, mExtractCurrentUser);
						mProfileServiceCallback.onTaskComplete("VALID",
								mResultList);

					} else {
						mProfileServiceCallback.onTaskComplete("INVALID", null);
					}

				}
			});
			mHttpRequest.execute();
		}
		return null;
	}

	/**
	 * Builds the XML request body for a list of user ids
	 */
	public String getGlobalStatsBodyXML(String[] pUsersIds) {
		// Wraps one UserClient element per id in an ArrayOfUserClient root that carries the
		// namespaces the body needs. For ids {"a","b"} the root holds
		// <UserClient><UserId>a</UserId></UserClient> followed by the same element for b. An empty
		// array gives just the opening and closing root tags, and a null array throws
		// NullPointerException in the loop.
		String mXMLRequestBody = "<ArrayOfUserClient xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://schemas.datacontract.org/2004/07/Ubisoft.Uplay.UplayShare.Services.Contracts.Client\">";

		for (int i = 0; i < pUsersIds.length; i++) {
			mXMLRequestBody += "<UserClient><UserId>" + pUsersIds[i]
					+ "</UserId></UserClient>";
		}

		mXMLRequestBody += "</ArrayOfUserClient>";

		return mXMLRequestBody;

	}

	/**
	 * Get the unit history of a user, gifts included.
	 */
	public ArrayList<HashMap<String, String>> getUnitHistory(String pUserId,
			String pToken) {

		UplayData mUplayData = UplayData.INSTANCE;
		mUplayData.setLocale();
		// The path is relative to the base, <base>u/History/<locale>/?includeGifts=true, with the
		// locale refreshed by setLocale just above.
		String mUrl = pUserId + "/History/" + mUplayData.deviceLocale
				+ "/?includeGifts=true";
		String mRootServicesURL = mUplayData.generalServiceUrl + mUrl;

		if (mProfileServiceCallback == null) {

			HttpRequestSync mHttpRequest = new HttpRequestSync(mRootServicesURL);
			mHttpRequest.setmHttpMethod("GET");
			mHttpRequest.setHttpHeader("Content-Type", "text/xml");
			mHttpRequest.setHttpHeader("Token", pToken);

			String mResult = mHttpRequest.doInBackground();

			if (mResult != null && !mResult.startsWith("Error")) {
				return mProfileParser.parseUnitHistory(mResult);
			}
		} else {
			HttpRequest mHttpRequest = new HttpRequest(mRootServicesURL);
			mHttpRequest.setmHttpMethod("GET");
			mHttpRequest.setHttpHeader("Content-Type", "text/xml");
			mHttpRequest.setHttpHeader("Token", pToken);
			mHttpRequest.setmCallback(new HttpResponse() {

				public void onTaskComplete(String pResult) {

					if (pResult != null && !pResult.startsWith("Error")) {
						mProfileServiceCallback.onTaskComplete("VALID",
								mProfileParser.parseUnitHistory(pResult));
					} else {
						mProfileServiceCallback.onTaskComplete("INVALID", null);
					}
				}
			});
			mHttpRequest.execute();
		}
		return null;
	}

	/**
	 * Get user share accounts
	 */
	public ArrayList<HashMap<String, String>> getShareUsersAccounts(
			String[] pFriendUbiIdList, String pUserToken) {

		ArrayList<HashMap<String, String>> mResultList;

		UplayData mUplayData = UplayData.INSTANCE;

		// This endpoint takes no user id in the path. The users are sent in the POST body as
		// external account ids instead.
		String mRootServicesURL = mUplayData.generalServiceUrl
				+ "GetShareUsersAccounts/IPHONE";

		String mBodyExternalAccounts = "";

		// Each id becomes one ExternalAccountClient element, so an empty array leaves the root
		// element empty.
		for (String element : pFriendUbiIdList) {
			mBodyExternalAccounts += "<ExternalAccountClient><ExternalAccountId>"
					+ element
					+ "</ExternalAccountId></ExternalAccountClient>";
		}

		String mXMLRequestBody = "<ArrayOfExternalAccountClient xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://schemas.datacontract.org/2004/07/Ubisoft.Uplay.UplayShare.Services.Contracts.Client\">"
				+ mBodyExternalAccounts + "</ArrayOfExternalAccountClient>";

		if (mProfileServiceCallback == null) {

			HttpRequestSync mHttpRequest = new HttpRequestSync(mRootServicesURL);
			mHttpRequest.setmHttpMethod("POST");
			// Only this method adds User-Agent and ClientChannel headers, the latter taken from
			// UplayData, and the async branch sends the same ones.
			mHttpRequest.setHttpHeader("User-Agent", "Uplay-iPhone");
			mHttpRequest.setHttpHeader("ClientChannel",
					mUplayData.clientChannel);
			mHttpRequest.setHttpHeader("Content-Type", "text/xml");
			mHttpRequest.setHttpHeader("Token", pUserToken);
			mHttpRequest.setmRequestBody(mXMLRequestBody);

			String mResult = mHttpRequest.doInBackground();

			if (mResult != null && !mResult.startsWith("Error")) {

				ProfileServiceParser mProfileServiceParser = new ProfileServiceParser();
			
				mResultList = mProfileServiceParser.parseShareUserResult(mResult);
				return mResultList;
			}

		} else {
			HttpRequest mHttpRequest = new HttpRequest(mRootServicesURL);
			mHttpRequest.setmHttpMethod("POST");
			mHttpRequest.setHttpHeader("User-Agent", "Uplay-iPhone");
			mHttpRequest.setHttpHeader("ClientChannel",
					mUplayData.clientChannel);
			mHttpRequest.setHttpHeader("Content-Type", "text/xml");
			mHttpRequest.setHttpHeader("Token", pUserToken);
			mHttpRequest.setmRequestBody(mXMLRequestBody);
			mHttpRequest.setmCallback(new HttpResponse() {

				public void onTaskComplete(String pResult) {

					if (pResult != null && !pResult.startsWith("Error")) {

						ProfileServiceParser mProfileServiceParser = new ProfileServiceParser();
						ArrayList<HashMap<String, String>> mResultList = mProfileServiceParser
								.parseShareUserResult(pResult);

						// Unlike the other handlers, this one passes the raw response text as the
						// status on success and "Error" on failure, so callers cannot test for
						// "VALID" here.
						mProfileServiceCallback.onTaskComplete(pResult,
								mResultList);
					} else {
						mProfileServiceCallback.onTaskComplete("Error", null);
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
	 * Setting or clearing this switches every later call between async and sync mode. Requests
	 * already running async read the field when they complete.
	 */
	public void setProfileServiceCallback(
			ProfileServiceResponse pProfileServiceCallback) {
		this.mProfileServiceCallback = pProfileServiceCallback;
	}
}
