package com.seldato.services;

import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpResponse;
import com.seldato.services.responses.ServiceResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call builds its URL from the shared UplayData.INSTANCE and reports back only through the
 * callback set with setCallback; no method here returns a result.
 */
public class SignupService {
	private ServiceResponse mUplayCallback = null;

	/**
	 * Get instance of signup service
	 * 
	 * @return always null
	 */
	public static SignupService getInstance() {
		return null;
	}
	
	/**
	 *  return list of supported countries
	 * 
	 *  url: <signup service url>/GetAllCountries?languageCode=<language code letter>
	 *  method 'GET' - do not need token
	 *  
	 *  -  success
		<html><head><title></title></head><body>
		[{\"__type\":\"Country:#Ubisoft.Uplay.Common.BusinessEntities\",\"Code\":\"ES\",\"Description\":null,\"Name\":\"ESPAÑA\",\"Locale\":null,\"LandPhoneCode\":null,\"MobilePhoneFormat\":null,\"Currency\":null,\"UplayUrl\":null,\"StoreUrl\":null,\"CustomerServiceFirstName\":null,\"CustomerServiceLastName\":null,\"CustomerServicePhoneNumber\":null,\"CustomerServiceOpenTimeGMT\":null,\"CustomerServiceCloseTimeGMT\":null}]
		</body></html>
	 *  
	 *  The result is delivered through the registered callback as a list holding
	 *  the country names and the country codes; the method itself returns null.
	 *  
	 * @param languageCode unused, the device language is used instead
	 */
	public ArrayList<Object> getCountryList(String languageCode) {

		// setLocale runs before the URL is built so deviceLanguage is current when it goes into
		// the query string.
		UplayData uplayData = UplayData.INSTANCE;
		uplayData.setLocale();
		
		String serviceUrl 	 	 = "GetAllCountries" + "?languageCode=" + uplayData.deviceLanguage;
		String decoratedURL 	 = uplayData.publicSignupServiceUrl + serviceUrl;

		// With no callback registered no request is sent at all, since the result would have
		// nowhere to go.
		if (mUplayCallback != null) {
			HttpRequest request = new HttpRequest(decoratedURL);
			request.setmHttpMethod("GET");
			request.setHttpHeader("Content-Type", "text/xml");
			request.setmCallback(new HttpResponse() {
				@Override
				public void onTaskComplete(String response) {
					// countrylist stays null when the body is not a JSON array, yet the outcome is
					// still reported as VALID with a null list.
					ArrayList<Object> countrylist = null;
					// Failures show up as a null response or a body starting with "Error", not as
					// an exception.
					if (response != null && response.startsWith("Error") == false) {
						try {
							JSONArray countries = new JSONArray(response);
							ArrayList<String> countryName = new ArrayList<String>();
							ArrayList<String> countryCode = new ArrayList<String>();
							
							for (int i = 0; i < countries.length() ; i++) {
								JSONObject countryObject = (JSONObject) countries.get(i);
								// Names and codes are skipped independently when null, so one null
								// field moves every later entry and the two lists can end up with
								// different lengths.
								if (countryObject.isNull("Name") == false)
									countryName.add(countryObject.getString("Name"));
								if (countryObject.isNull("Code") == false)
									countryCode.add(countryObject.getString("Code"));
							}
							// Index 0 holds the names and index 1 the codes.
							countrylist = new ArrayList<Object>();
							countrylist.add(countryName);
							countrylist.add(countryCode);
						} catch (JSONException e) {
						}
						mUplayCallback.onTaskComplete("VALID", countrylist);
					} else
						mUplayCallback.onTaskComplete("INVALID", null);
				}
			});

			request.execute();
		}
		return null;
	}
	
	
	/**
	 *  async check if ubi name already exist
	 * 
	 *  url: <signup service url>/ValidateUsername?username=<user name>
	 *  method 'GET' - do not need token
	 *  
	 *  -  success
	 *  	--  content was allowed 
		        <html><head><title></title></head><body>
		        - <string xmlns="http://tempuri.org/">true
		          </string></body></html>
	 *  	-- ubi name already exist 
		        <html><head><title></title></head><body>
		        - <string xmlns="http://tempuri.org/">false
		        </string>
	 *  
	 * @param username
	 * @return always null, the result is delivered through the registered callback
	 */
	public Map<String, Object> validateUsername(String username) {

		UplayData uplayData 	 = UplayData.INSTANCE;	
		// The value is URL encoded so characters such as '&' or '+' in the name cannot split or
		// change the query.
		String parameters 		 = "ValidateUsername" + "?username=" + encodeQueryValue(username);
		String decoratedURL 	 = uplayData.publicSignupServiceUrl + parameters;

		if (mUplayCallback != null) {
			HttpRequest request = new HttpRequest(decoratedURL);
			request.setmHttpMethod("GET");
			request.setHttpHeader("Content-Type", "text/xml");
			request.setmCallback(new HttpResponse() {
				@Override
				public void onTaskComplete(String response) {
					// The whole response body is passed on unparsed; the caller must look for
					// true, false or conditions= in it.
					if (response != null && response.startsWith("Error") == false)
						mUplayCallback.onTaskComplete("VALIDATION_USERNAME", response);
					else
						mUplayCallback.onTaskComplete("VALIDATION_USERNAME", null);
				}
			});
			// Full response mode is enabled on the request before it is executed.
			request.enableFullResponseFlag();
			request.execute();
		}
		return null;
	}
	
	/**
	 *  async check if password is compliant
	 * 
	 *  url: <signup service url>/ValidatePassword?password=<password>&userName=<user name>
	 *  method 'GET' - do not need token
	 *  
	 *  -  success
	 *  	--  password was allowed 
		        <html><head><title></title></head><body>
		        - <string xmlns="http://tempuri.org/">true
		          </string></body></html>
	 *  	-- password contain ubi name 
		        <html><head><title></title></head><body>
		        - <string xmlns="http://tempuri.org/">conditions=
ThePasswordContainsTheUserName
		        </string>
	 *  	-- password contain the email 
		        <html><head><title></title></head><body>
		        - <string xmlns="http://tempuri.org/">conditions=
ThePasswordContainsTheEmail
		        </string>
	 *  	-- password too long 
		        <html><head><title></title></head><body>
		        - <string xmlns="http://tempuri.org/">conditions=
TooLongPassword
		        </string>
	 *  		-- password not long enough 
		        <html><head><title></title></head><body>
		        - <string xmlns="http://tempuri.org/">conditions=
PasswordNotLongEnough
		        </string>
	 *  
	 * @param username
	 * @param password
	 * @return always null, the result is delivered through the registered callback
	 */
	public Map<String, Object> validatePassword(String username, String password) {

		UplayData uplayData 	 = UplayData.INSTANCE;	
		// Both values are encoded, since a password can hold any character that has meaning in a
		// query string.
		String parameters 		 = "ValidatePassword" + "?password=" + encodeQueryValue(password) + "&userName=" + encodeQueryValue(username);
		String decoratedURL 	 = uplayData.publicSignupServiceUrl + parameters;

		if (mUplayCallback != null) {
			HttpRequest request = new HttpRequest(decoratedURL);
			request.setmHttpMethod("GET");
			request.setHttpHeader("Content-Type", "text/xml");
			request.setmCallback(new HttpResponse() {
				@Override
				public void onTaskComplete(String response) {
					if (response != null && response.startsWith("Error") == false) 
						mUplayCallback.onTaskComplete("VALIDATION_PASSWORD", response);
					else
						mUplayCallback.onTaskComplete("VALIDATION_PASSWORD", null);
				}
			});
			request.enableFullResponseFlag();
			request.execute();
		}
		return null;
	}
	
	/**
	 *  async check if email not blacklisted
	 * 
	 *  url: <signup service url>/ValidateEmail?email=<email>
	 *  method 'GET' - do not need token
	 *  
	 *  -  success
	 *  	--  content was allowed 
		        <html><head><title></title></head><body>
		        - <string xmlns="http://tempuri.org/">true
		          </string></body></html>
	 *  	-- email is black listed 
		        <html><head><title></title></head><body>
		        - <string xmlns="http://tempuri.org/">false
		        </string>
	 *  
	 * @param email
	 * @return always null, the result is delivered through the registered callback
	 */
	public Map<String, Object> validateEmail(String email) {

		UplayData uplayData 	 = UplayData.INSTANCE;	
		// Encoding keeps the '+' and '@' of an address as data rather than query syntax.
		String parameters 		 = "ValidateEmail" + "?email=" + encodeQueryValue(email);
		String decoratedURL 	 = uplayData.publicSignupServiceUrl + parameters;

		if (mUplayCallback != null) {
			HttpRequest request = new HttpRequest(decoratedURL);
			request.setmHttpMethod("GET");
			request.setHttpHeader("Content-Type", "text/xml");
			request.setmCallback(new HttpResponse() {
				@Override
				public void onTaskComplete(String response) {
					if (response != null && response.startsWith("Error") == false)
						mUplayCallback.onTaskComplete("VALIDATION_EMAIL", response);
					else
						mUplayCallback.onTaskComplete("VALIDATION_EMAIL", null);
				}
			});
			request.enableFullResponseFlag();
			request.execute();
		}
		return null;
	}
	
	/**
	 *  Create uplay account
	 * 
	 *  url: <signup service url>/CreateAndLink
	 *  method 'POST' - do not need token
	 *  
	 *  A response holding the created account is reported as SIGNUP_VALID, anything else
	 *  (an error message body included) as SIGNUP_FAILED with that body.
	 *  
	 * @param jsonBody signup properties as JSON
	 */
	public void createAndLink(String jsonBody) {

		UplayData uplayData 	 = UplayData.INSTANCE;	
		String decoratedURL 	 = uplayData.publicSignupServiceUrl +  "CreateAndLink";
		String bodyString  		 = jsonBody;
		
		// Unlike the validation calls this request is sent even when no callback is registered.
		HttpRequest request = new HttpRequest(decoratedURL);
		request.setmHttpMethod("POST");
		request.setHttpHeader("Content-Type", "application/json");
		request.setHttpHeader("User-Agent", "Uplay-iPhone");
		request.setmRequestBody(bodyString);
		
		request.setmCallback(new HttpResponse() {
			@Override
			public void onTaskComplete(String response) {
				// Only a body with the created account counts as success; an error text sent back
				// by the server is passed on as SIGNUP_FAILED.
				if (response != null && (response.startsWith("{\"CreateResult\":{") || response.startsWith("<CreateAndLinkResponse"))) {
					// mUplayCallback is read when the response arrives, so it must be set by then
					// or this line throws.
					mUplayCallback.onTaskComplete("SIGNUP_VALID", response);
				}
				else 
					mUplayCallback.onTaskComplete("SIGNUP_FAILED", response); 
			}
		});
		request.enableFullResponseFlag();
		request.execute();
	}
	
	/**
	 * register Ubi service response callback
	 * 
	 * @param callback Ubi callback
	 */
	public void setCallback(ServiceResponse callback) {
		this.mUplayCallback = callback;
	}

	/**
	 * A null value becomes the four letters "null" in the query rather than an empty parameter.
	 */
	private static String encodeQueryValue(String value) {
		if (value == null)
			return String.valueOf(value);
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required on every Java platform, so this path is not expected to
			// run.
			throw new IllegalStateException(e);
		}
	}
}
