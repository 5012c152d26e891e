/*
 * Builds request URLs for a reward and achievement service from the UplayData singleton, the
 * stored pCode and gCode, and per-call arguments, then sends them with a Token header. When no
 * callback is registered, getWinData runs a blocking HttpRequestSync and returns the parsed list.
 * Otherwise getWinData, like redeem, submitActionsCompleted and getSecureRewardUrl, issues an
 * HttpRequest whose handler parses the body with WinServiceParser and hands the result to the
 * registered WinServiceResponse. Each method skips the request when the token is the empty string,
 * while a null token still goes through. The isWait flag blocks the caller until the asynchronous
 * request completes.
 */
package com.seldato.services;

import android.net.Uri;

import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpRequestSync;
import com.seldato.httpservices.HttpResponse;
import com.seldato.services.parsers.WinServiceParser;
import com.seldato.services.responses.WinServiceResponse;
import com.seldato.tools.LogUplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class WinService {
	/**
	 * Checked once per getWinData call, where null selects the synchronous path; the other methods
	 * read it only inside their response handlers.
	 */
	private WinServiceResponse mWinServiceCallback = null;
	/**
	 * Read at each call rather than captured once, so a setter call changes the next URL built.
	 */
	private String mPCode;
	private String mGCode;

	/**
	 * Leaves both codes null, so getWinData ends its path with "/".
	 */
	public WinService() {
	}

	public WinService(String pCode, String gCode) {
		mPCode = pCode;
		mGCode = gCode;
	}

	/**
	 * getWinData : synchronous call when no callback is registered,
	 * otherwise asynchronous with the result delivered through the callback
	 * @param mode
	 * @param userId
	 * @param token
	 * @param isOwned prefix the url with the user id
	 * @param isWait wait for the asynchronous request to finish
	 * @return result as list, null when asynchronous or on error
	 */
	public List<HashMap<String, Object>> getWinData(String mode, String userId, String token, boolean isOwned, boolean isWait) {
		ArrayList<HashMap<String, Object>> data = null;

		// An empty token skips the request and returns null; a null token passes this check and is
		// sent as the Token header value.
		if (token == null || token.length() != 0) {
			UplayData uplayData 	 = UplayData.INSTANCE;	
			uplayData.setLocale();

			String parameter = null;
			// gCode counts only when pCode is also non-empty: pCode "P" with gCode "G" gives
			// "/?pCode=P&gCode=G", pCode "P" with an empty gCode gives "/?pCode=P", and a gCode
			// without a pCode gives "/".
			if (mPCode != null && mGCode != null && mPCode.length() > 0 && mGCode.length() > 0)
				parameter = "/?pCode=" + mPCode + "&gCode=" + mGCode;
			else if (mPCode != null && mPCode.length() > 0)
				parameter = "/?pCode=" + mPCode;
			else 
				parameter = "/";

			// With mode "m", locale "L" and the first case above, parameters is
			// "m/L/?pCode=P&gCode=G"; isOwned puts the user id and a slash in front of it.
			String parameters = mode + "/" + uplayData.deviceLocale + parameter;
			String decoratedURL;
			if (isOwned) {
				decoratedURL = uplayData.generalServiceUrl + userId + "/" + parameters;
			} else {
				decoratedURL = uplayData.generalServiceUrl + parameters;
			}
			
			LogUplay.d("getWinData url at ", decoratedURL);

			// Without a callback the request runs on the calling thread through doInBackground,
			// and a null or "Error"-prefixed response leaves data null.
			if (mWinServiceCallback == null) {
				HttpRequestSync request = new HttpRequestSync(decoratedURL);
				request.setmHttpMethod("GET");
				request.setHttpHeader("Token", token);
				request.setHttpHeader("Content-Type", "text/xml");

				String response = request.doInBackground();

				if (response != null && response.startsWith("Error") == false) { 
					WinServiceParser winServiceParser = new WinServiceParser();
					data = winServiceParser.parseWinResult(response);
				}
			} else {
				HttpRequest request = new HttpRequest(decoratedURL);
				request.setmHttpMethod("GET");
				request.setHttpHeader("Token", token);
				request.setHttpHeader("Content-Type", "text/xml");
				request.setmCallback(new HttpResponse() {
					@Override
					public void onTaskComplete(String response) {
						if (response != null && response.startsWith("Error") == false) {
							WinServiceParser winServiceParser = new WinServiceParser();
							// This local shadows the outer data, so the list reaches only the
							// callback and getWinData returns null on this path even when isWait
							// is true.
							ArrayList<HashMap<String, Object>> data = winServiceParser.parseWinResult(response);
							mWinServiceCallback.onWinDataReceived(response, data);
						} else
							mWinServiceCallback.onWinDataReceived("Error", null);
					}
				});
				// get() blocks until the request completes; an interrupt or execution failure is
				// swallowed and the method returns as if the request had finished.
				if (isWait) {
					try {
						request.execute().get();
					} catch (InterruptedException | ExecutionException e) {
					}
				} else
					request.execute();
			}
		}
		return data;
	}	

	public void redeem(String userId, String token, String rewardCode, boolean isWait) {
		if (token == null || token.length() != 0) {
			UplayData uplayData = UplayData.INSTANCE;
			String purchaseType = "ANDROID";
			// The user id, both codes and the reward code go in as path segments without encoding,
			// followed by the fixed purchase type ANDROID and nbPurchases=1.
			String url = uplayData.generalServiceUrl + "PurchaseReward/" + userId + "/" + mPCode + "/" + mGCode + "/" + rewardCode + "/" + purchaseType 
					+ "/?nbPurchases=1";

			LogUplay.w("redeem url at ", url);

			HttpRequest request = new HttpRequest(url);
			request.setmHttpMethod("GET");
			request.setHttpHeader("Content-Type", "text/xml");
			request.setHttpHeader("Token", token);
			request.setmCallback(new HttpResponse() {
				@Override
				public void onTaskComplete(String response) {
					// An error or null response produces no callback at all here, unlike the other
					// handlers.
					if (response != null && response.startsWith("Error") == false) {
						LogUplay.d("", "redeem with result :  " + response);
						WinServiceParser winServiceParser = new WinServiceParser();
						ArrayList<HashMap<String, Object>> data = winServiceParser.parseRedeemReward(response);
						mWinServiceCallback.onWinDataReceived(response, data);
					}
				}
			});
			if (isWait) {
				try {
					request.execute().get();
				} catch (InterruptedException | ExecutionException e) {
				}
			} else
				request.execute();

		} else
			LogUplay.e("Error", "Token invalid");
	}

	/**
	 * Wraps each action key in an ns:string element inside the fixed envelope, inserting the keys
	 * as given; an empty list yields the envelope with an empty platformActionKeys element.
	 */
	public String buildActionBody(List<String> actionList) {
		String actionBody = new String("<SetAchievementsCompletedByConsoleSpecificKeyRESTXML xmlns='http://tempuri.org/'>");
		actionBody += "<platformActionKeys xmlns:ns='http://schemas.microsoft.com/2003/10/Serialization/Arrays'>";
		for (String actionString: actionList) 
			actionBody += "<ns:string>" + actionString + "</ns:string>";

		actionBody += "</platformActionKeys></SetAchievementsCompletedByConsoleSpecificKeyRESTXML>";
		return actionBody;
	}

	public void submitActionsCompleted(String userId, String token, List<String> actionList, boolean isWait) {
		if (token == null || token.length() != 0) {
			UplayData uplayData 	 = UplayData.INSTANCE;	
			// Called before deviceLocale is read for the URL below, as getWinData also does.
			uplayData.setLocale();

			String decoratedURL 	 = uplayData.generalServiceUrl + userId + "/Actions/" + mPCode + "/" + mGCode + "/ConsoleKeys/" + uplayData.deviceLocale;
			String bodyString  		 = buildActionBody(actionList);
			
			LogUplay.d("actions submitted at ", decoratedURL + "\n" + bodyString);

			HttpRequest request = new HttpRequest(decoratedURL);
			request.setmHttpMethod("POST");
			request.setHttpHeader("Content-Type", "text/xml");
			request.setHttpHeader("Token", token);
			request.setmRequestBody(bodyString);

			request.setmCallback(new HttpResponse() {
				@Override
				public void onTaskComplete(String response) {
					if (response != null && response.startsWith("Error") == false) {
						LogUplay.d("actions submitted", "result :  " + response);
						// Success passes the raw response with no parsed list; a failure passes
						// the literal "Error".
						mWinServiceCallback.onWinDataReceived(response, null);
					} else
						mWinServiceCallback.onWinDataReceived("Error", null);
				}
			});
			if (isWait) {
				try {
					request.execute().get();
				} catch (InterruptedException | ExecutionException e) {
				}
			} else
				request.execute();
		} else 
			LogUplay.e("Error", "Token invalid");
	}

	public void getSecureRewardUrl(String rewardUrl, String token, boolean isWait) {
		LogUplay.d("Win", "----- getSecureRewardUrl at -----");

		if (token == null || token.length() != 0) {
			UplayData uplayData 	 = UplayData.INSTANCE;	

			// rewardUrl is encoded, so a query or fragment of its own stays inside the url value.
			String url 		= uplayData.generalServiceUrl + "GetSecureUrl/?url=" + Uri.encode(rewardUrl);
			LogUplay.d("Win", "----- getSecureRewardUrl at " + url);
			
			HttpRequest request = new HttpRequest(url);
			request.setmHttpMethod("GET");
			request.setHttpHeader("Content-Type", "text/xml");
			request.setHttpHeader("Token", token);

			request.setmCallback(new HttpResponse() {
				@Override
				public void onTaskComplete(String response) {
					if (response != null && response.startsWith("Error") == false) {
						LogUplay.d("getSecureRewardUrl", "result :  " + response);
						WinServiceParser winServiceParser = new WinServiceParser();
						// The list from parseSecureUrl travels with the raw response; a failure
						// sends "Error" and null.
						ArrayList<HashMap<String, Object>> data = winServiceParser.parseSecureUrl(response);
						mWinServiceCallback.onWinDataReceived(response, data);
					}
					else
						mWinServiceCallback.onWinDataReceived("Error", null);
				}
			});
			if (isWait) {
				try {
					request.execute().get();
				} catch (InterruptedException | ExecutionException e) {
				}
			} else
				request.execute();
		} else
			LogUplay.e("Error", "Token invalid");
	}
	
	public String getgCode() {
		return mGCode;
	}

	public void setgCode(String gCode) {
		this.mGCode = gCode;
	}

	public String getpCode() {
		return mPCode;
	}

	public void setpCode(String pCode) {
		this.mPCode = pCode;
	}

	/**
	 * register WinService listener
	 * 
	 * @param mWinServiceCallback WinService response
	 */
	public void setWinServiceCallback(WinServiceResponse mWinServiceCallback) {
		// Setting null makes later getWinData calls synchronous.
		this.mWinServiceCallback = mWinServiceCallback;
	}
}
