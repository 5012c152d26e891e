package com.seldato.services;

import com.seldato.general.UplayData;
import com.seldato.general.tos.LegalOptins;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpRequestSync;
import com.seldato.httpservices.HttpResponse;
import com.seldato.services.responses.TOSServiceResponse;
import com.seldato.tools.LogUplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether a call blocks or not depends only on whether a callback is registered at the time of the
 * call.
 */
public class TOSService {
	private TOSServiceResponse mTOSServiceCallback = null;

	/**
	 * getLegalOptins : synchronous call when no callback is registered,
	 * otherwise asynchronous with the result delivered through the callback
	 * @return parsed legal optins, or null when asynchronous or on error
	 */
	public LegalOptins getLegalOptins() {
		LegalOptins retVal = null;
		
		UplayData uplayData 	 = UplayData.INSTANCE;
		// The path ends in the country and the query carries deviceLanguage2, e.g.
		// <ubiServicesUrl><version>/policies/<country>?contentFormat=plain&languageCode=<lang>.
		String parameters 		 = uplayData.deviceCountry + "?contentFormat=plain&languageCode=" + uplayData.deviceLanguage2;
		String urlParameters 	 = uplayData.ubiServicesVersion + "/policies/";
		String decoratedURL 	 = uplayData.ubiServicesUrl + urlParameters + parameters;

		LogUplay.d("App id ", uplayData.gameGenomeId);
		
		// The synchronous branch runs doInBackground on the calling thread, so on Android it must
		// not be called from the main thread.
		if (mTOSServiceCallback == null) {
			HttpRequestSync request = new HttpRequestSync(decoratedURL);
			request.setmHttpMethod("GET");
			request.setHttpHeader("Ubi-AppId", uplayData.gameGenomeId);

			String response = request.doInBackground();
			
			if (response != null && response.startsWith("Error") == false) {
				retVal = parseLegalOptinsResponse(response);
			}			
		} else {
			HttpRequest request = new HttpRequest(decoratedURL);
			request.setmHttpMethod("GET");
			request.setHttpHeader("Ubi-AppId", uplayData.gameGenomeId);
			request.setmCallback(new HttpResponse() {
				@Override
				public void onTaskComplete(String response) {
					if (response != null && response.startsWith("Error") == false) {
						LogUplay.d("getToS : - response", response);
						// The parsed result may be null even though the status is Success, when
						// the JSON lacks one of the three keys.
						mTOSServiceCallback.onTaskComplete("Success", parseLegalOptinsResponse(response));
					} else
						mTOSServiceCallback.onTaskComplete("INVALID", null);
				}
			});
			request.execute();
		}
		return retVal;
	}
	
	/**
	 * getToS : synchronous call when no callback is registered,
	 * otherwise asynchronous with the result delivered through the callback
	 * @param userId
	 * @return result as String, empty on error, null when asynchronous
	 */
	public String getToS(String userId) {
		// "" marks a synchronous failure and null marks an asynchronous call, so callers can tell
		// the two apart.
		String retVal = "";
		
		UplayData uplayData 	 = UplayData.INSTANCE;
		// The country goes in countryCode and the two-letter language in languageCode.
		String parameters 		 = "?countryCode=" + uplayData.deviceCountry + "&languageCode=" + uplayData.deviceLanguage2 + "&htmlVersion=false";
		String urlParameters 	 = userId + "/getTOS";
		String decoratedURL 	 = uplayData.publicSignupServiceUrl + urlParameters + parameters;
		
		if (mTOSServiceCallback == null) {
			HttpRequestSync request = new HttpRequestSync(decoratedURL);
			request.setmHttpMethod("GET");
			request.setHttpHeader("Content-Type", "application/json");

			String response = request.doInBackground();
			
			if (response != null && response.startsWith("Error") == false) 
				retVal = parseTOSResponse(response);
		} else {
			HttpRequest request = new HttpRequest(decoratedURL);
			request.setmHttpMethod("GET");
			request.setHttpHeader("Content-Type", "application/json");
			request.setmCallback(new HttpResponse() {
				@Override
				public void onTaskComplete(String response) {
					if (response != null && response.startsWith("Error") == false) {
						LogUplay.d("getToS : - response", response);
						mTOSServiceCallback.onTaskComplete("Success", parseTOSResponse(response));
					} else
						mTOSServiceCallback.onTaskComplete("INVALID", null);
				}
			});
			request.execute();
			// Set after execute so a caller in callback mode always gets null, never the empty
			// error value.
			retVal = null;
		}

		return retVal;
	}

	/**
	 * 
	 * @param response
	 * @return legal optins, or null if the response cannot be parsed
	 */
	public LegalOptins parseLegalOptinsResponse(String response) {
		LegalOptins legalOptins = null;
		try {
			// getString throws when a key is missing, so one absent field yields null and never a
			// partly filled object.
			JSONObject jsonObj = new JSONObject(response);
			String termOfUseContent = jsonObj.getString("termOfUseContent");
			String privacyPolicyContent = jsonObj.getString("privacyPolicyContent");
			String legalOptinsKey = jsonObj.getString("legalOptinsKey");

			legalOptins = new LegalOptins();
			legalOptins.setTermOfUseContent(termOfUseContent);
			legalOptins.setPrivacyPolicyContent(privacyPolicyContent);
			legalOptins.setLegalOptinsKey(legalOptinsKey);
		} catch (JSONException e) {
		}
		return legalOptins;
	}
	
	/**
	 * Extracts the terms text from a response of the form
	 * {"GetTOSResult":{"Success":true,"ErrorCode":null,"Content":"..."}}
	 * 
	 * @param response
	 * @return content, or null if the response cannot be parsed
	 */
	public String parseTOSResponse(String response) {
		String result = null;
		try {
			JSONObject jsonObj = new JSONObject(response);
			// The Success and ErrorCode fields are not checked; only the presence of Content
			// decides the result.
			JSONObject tosObject = jsonObj.getJSONObject("GetTOSResult");
			result = tosObject.getString("Content");
		} catch (JSONException e) {
		}
		return result;
	}
	
	/**
	 * @return TOSServiceResponse
	 */
	public TOSServiceResponse getTOSServiceCallback() {
		return mTOSServiceCallback;
	}

	/**
	 * register Ubi service response callback
	 * 
	 * @param mTOSServiceCallback Ubi callback
	 */
	public void setTOSServiceCallback(TOSServiceResponse mTOSServiceCallback) {
		this.mTOSServiceCallback = mTOSServiceCallback;
	}

}
