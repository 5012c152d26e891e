/*
 * Shows a confirmation screen for creating an account from linked profile data, then signs the
 * user up. When the view is built it shows a spinner and derives a base username from the e-mail's
 * local part or from mData. It asks the public signup service whether that name is valid and
 * stores the accepted name, the server's suggestion or a randomised fallback in mData before
 * filling the labels. Pressing accept sends a JSON signup body through SignupService; on success
 * it saves the credentials, auto-logs in and finishes the activity with result 311. mData survives
 * recreation through the saved-instance bundle.
 */
package com.seldato.client.linkFB;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldato.InGameSharedMethods;
import com.seldato.SharedMethods;
import com.seldato.client.UplayGeneralActivity;
import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpResponse;
import com.seldato.services.SignupService;
import com.seldato.services.responses.ServiceResponse;
import com.seldato.tools.LogUplay;
import com.seldato.tools.Utils;
import com.uplaysdklib.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateAndLinkFragment extends SherlockFragment{
	/**
	 * Starts empty and is replaced by the data constructor, or by the saved state in onCreate.
	 */
	public LinkData mData = new LinkData();
	
	private ProgressDialog mProgressDialog;

	public CreateAndLinkFragment(){};
	
	public CreateAndLinkFragment(LinkData data){mData = data;};
	
	/**
	 * Candidate name set by createUsername; parseGetUsername may shorten it to 11 characters in
	 * place, so later reads see the shortened value.
	 */
	private String baseUsername;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rebuilt by the system through the empty constructor: the link data comes back from the saved state.
		if (savedInstanceState != null) {
			mData = (LinkData) savedInstanceState.getSerializable("fbObject");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Same key that onCreate reads back.
		outState.putSerializable("fbObject", mData);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        final View v = inflater.inflate(R.layout.uplay_account_created, container, false);
        
		// ACCEPT/GO button
 		Button link_GoBtn = (Button)v.findViewById(R.id.WelcomeToUplay_Accept);
 		link_GoBtn.setOnClickListener(new OnClickListener(){ 			
 			public void onClick(View v) {
 				progressStart();
 				createAndLink();
 			}
 		});        
 		
		//Loading dialog box creation
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.incrementProgressBy(0);
		// Not cancelable, so the screen stays blocked until a network callback dismisses it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(getString(R.string.ip_Loading));
		// Start progress dialog and call function to generate Uplay username
		progressStart();
		createUsername();
		return v;
	}

	/**
	 * Reads getView(), so it may only run while the view exists; the validation callback checks
	 * this first. getUserName shows uplayUserName once it has been set, otherwise the full name.
	 */
	private  View loadView(){
 		View v = getView();
 		
		TextView usernameUI = (TextView)v.findViewById(R.id.WelcomeToUplay_Username);
		usernameUI.setText(mData.getUserName());
		
		TextView emailUI = (TextView)v.findViewById(R.id.WelcomeToUplay_Email);
		emailUI.setText(mData.getEmail());

		TextView ageUI = (TextView)v.findViewById(R.id.WelcomeToUplay_Age);
		// The age label is the label text followed by the raw DOB string as stored, for example
		// "07/04/1990".
		ageUI.setText(getString(R.string.WelcomeToUplay_Age)+mData.getDOB());
		
		// TOs button
 		Button buttonTOS = (Button)v.findViewById(R.id.WelcomeToUplay_TOS);
 		buttonTOS.setOnClickListener(new OnClickListener(){ 			
 			public void onClick(View v) {
 				// Opens the shared activity in its terms-of-service state with request code 0.
 				Intent intent = new Intent(getActivity(), UplayGeneralActivity.class);
 				
 				intent.putExtra("actionState", "LOAD_TOS");
 				intent.putExtra("subState","CreateAccount");

 				startActivityForResult(intent, 0);
 			}
 		});
 		
 		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	// Progress dialog functions
    private void progressDismiss(){
		// Dismisses only when the dialog exists and is showing, so repeated calls do nothing.
		if (mProgressDialog != null) 
			if (mProgressDialog.isShowing()) 
				mProgressDialog.dismiss();
	}
    private void progressStart(){
		if (mProgressDialog != null) 
			if (!mProgressDialog.isShowing()) 
				mProgressDialog.show();
	}
    
    private void alertError(){
		progressDismiss();

		UplayData uplayData = UplayData.INSTANCE;

		// The message depends on reachability: a network error when offline, otherwise a login
		// error.
		if (!SharedMethods.isReachable(uplayData.getContext()))
			SharedMethods.showAlertError(uplayData.getCurrentActivity(), getString(R.string.Title_Error), getString(R.string.ip_NetworkErrorMessage), false);
		else SharedMethods.showAlertError(uplayData.getCurrentActivity(), getString(R.string.Title_Error), getString(R.string.ip_LoginErrorMessage), false);
	}
	    
    private void createAndLink(){
		LogUplay.w("link", "CreateAndLink method"); 

		String countryCode = mData.getCountry();
		// An empty country falls back to "US".
		if (countryCode.length()==0)
			countryCode = "US";
		
		Calendar cal = Calendar.getInstance();
		String dateOfBirthString = mData.getDOB();
		// With no birth date, 1 January 1985 is sent.
		if (dateOfBirthString.length()==0){
			cal.set(1985, Calendar.JANUARY, 1);
		}else{
			// Expects month/day/year: "07/04/1990" gives month 7, day 4, year 1990. Fewer than
			// three parts throws NoSuchElementException, and non-numeric parts throw
			// NumberFormatException.
			StringTokenizer st = new StringTokenizer(dateOfBirthString, "/");

			int month = Integer.parseInt((String)st.nextElement());
			int day = Integer.parseInt((String)st.nextElement());
			int year = Integer.parseInt((String)st.nextElement());

			// Calendar months are zero-based, so 7 becomes 6 (July). Only the date is set, so the
			// time of day stays at the current time.
			cal.set(year, month - 1, day);
		}
		// The Java literal "\\/" yields backslash-slash, producing text like
		// \/Date(631152000000+0000)\/ inside the JSON string.
		String dateOfBirth = "\\/Date(" +cal.getTimeInMillis()+"+0000)\\/";
		
		

		final SharedPreferences preferences = getActivity().getSharedPreferences("UPLAY", Activity.MODE_PRIVATE); 	        	        
		
		// Inserted into the body without quoting, so the stored value must already be JSON text.
		// If it is absent, concatenation writes the literal null.
		String externalAccountUserToken = preferences.getString("externalUserTokenByte", null);

		// Eight random characters; they are written to preferences only if signup succeeds.
		final String uplayPassword = Utils.GenerateRandomString(8);

		UplayData uplayData = UplayData.INSTANCE;

		// User-supplied fields go through JSONObject.quote, which adds quotes and escapes.
		// genomeId, the date and the password are placed between literal quotes without escaping.
		String jsonBody = "{\"genomeId\":\""+uplayData.gameGenomeId+"\"," +
				"\"account\":" +
				"{\"CountryCode\":" +
				JSONObject.quote(countryCode)+"," +
				"\"DateOfBirth\":" +
				"\""+dateOfBirth+"\"," +
				"\"Email\":" +
				JSONObject.quote(mData.getEmail())+"," +
				"\"OptIn\":" +
				"true," +
				"\"Password\":" +
				"\""+uplayPassword+"\"," +  	
				"\"PreferredLanguage\":" +
				"\""+"en"+"\"," +
				"\"ThirdPartyOptIn\":" +
				"true," +
				"\"UserName\":" +
				JSONObject.quote(mData.uplayUserName)+"," +     
				"\"FirstName\":" +
				JSONObject.quote(mData.first_name)+"," +   
				"\"LastName\":" +
				JSONObject.quote(mData.last_name)+"}," +
				" \"externalAccountUserToken\":"+ externalAccountUserToken+"}";
		// body holds the generated password and the external token, so only its size is logged
		LogUplay.w("Link", "jsonBody length: "+ jsonBody.length());

		SignupService signupService = new SignupService();
		signupService.setCallback(new ServiceResponse(){
			public void onTaskComplete(final String responseStatus, final Object responseMap) {
				LogUplay.w("Link Response", "responseStatus: "+responseStatus+" responseMap: "+responseMap);
				// Only the exact status "SIGNUP_VALID" counts as success; any other status shows
				// the error alert.
				if (responseStatus.equals("SIGNUP_VALID")){
					LogUplay.w("Create and Link", "OK");

					//LINK
					mData.isLinked = true;
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("userEmail", mData.getEmail());
					editor.putString("userName", mData.getUplayUserName());
					editor.putString("password", uplayPassword);
					// commit writes synchronously, so the credentials are stored before autoLogin
					// starts.
					editor.commit();

					// The login result is ignored; once it returns, the overlay is shown and the
					// activity finishes with result 311.
					InGameSharedMethods.autoLogin(new InGameSharedMethods.InGameResponse(){
						public void onResult(Object result){
							InGameSharedMethods.showLoginOverlay();

							// return ok to activity
							Intent intent = new Intent();
							getActivity().setResult(311, intent);
							getActivity().finish();
						}
					});
				}
				else alertError();
				// Runs on both branches, so after success the spinner closes while autoLogin is
				// still pending.
				progressDismiss();
			}
		});
		signupService.createAndLink(jsonBody);
	}



	private void createUsername(){
		// generate uplay username from the e-mail's local part, or the user name
    	String Email = mData.getEmail();
    	baseUsername = mData.getUserName();
    	int separator = Email.indexOf("@");
    	if (separator>0){
    		if (separator>15) separator = 15;
        	baseUsername = Email.substring(0, separator);
    	}
    	generateUsername();
	}
	
	
    private void generateUsername(){
		UplayData uplayData = UplayData.INSTANCE;

		String encodedUsername = baseUsername;
		try {
			// Encoded because the name goes into the query string.
			encodedUsername = URLEncoder.encode(baseUsername, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available; keep the raw name
		}
		String requestString = uplayData.publicSignupServiceUrl+"ValidateUsername?username="+encodedUsername;
		HttpRequest request = new HttpRequest(requestString);
		request.setmHttpMethod("GET");
		request.setHttpHeader("Content-Type", "application/json");
	    		
		request.setmCallback(new HttpResponse(){			
			public void onTaskComplete(final String response) {								
				// Returns early so loadView is never called on a fragment whose view is gone.
				if (getView()==null) return; // this screen was recreated: the new one asks again
				if (response!=null && response.length()>0){
					LogUplay.w("validateUsername response",response);

					try{
						final String username = parseGetUsername(response);
						mData.uplayUserName = username;
					}catch (Exception e) {
						LogUplay.w("validate username", "parse failed");
						alertError();
					}
				}else{
					LogUplay.w("validate username", "response is null");
					alertError();
				}	
				// Runs even after an error, so the labels show whatever mData already holds.
				loadView();
				progressDismiss();
			} 
		});

		request.execute();
	}

	private  enum ServiceStatus {
		invalid ,
		suggestedUsername,
		serviceError,
		success
	}

	/*
	 * Returns the base username if valid, the server's first suggestion if taken,
	 * otherwise the base username (cut to 11 chars) with a random suffix
	 */
    private  String parseGetUsername(final String responseString) {
		// Classifies the raw text with string matches in a fixed order: error page, error object,
		// null results, empty text, then ValidationId 0 and 9, the exact valid result, and finally
		// 8. A response containing both 0 and 8 is therefore treated as invalid.
		ServiceStatus serviceStatus;
		
		if (responseString.startsWith("<!DOCTYPE HTML")) {
			serviceStatus = ServiceStatus.invalid;
			LogUplay.e("HTTP Error", "request responseString: " + responseString);
		}	else if (responseString.startsWith("{\"ErrorNumber\":")) {
			serviceStatus = ServiceStatus.invalid;
		}	else if (responseString.equals("{\"ValidateUsernameResult\":null}")) {
			serviceStatus = ServiceStatus.invalid;
			LogUplay.e("Validate username", "ValidateUsernameResult is null");
		}	else if (responseString.equals("(null)")) {
			serviceStatus = ServiceStatus.invalid;
			LogUplay.e("Validate username", "jsonString is (null)");
		}   else if (responseString.length() == 0) {
			serviceStatus = ServiceStatus.invalid;
			LogUplay.e("Validate username", "responseString is null");
		}
		
		else if (responseString.indexOf("\"ValidationId\":0}]}}")!= -1) {
			serviceStatus = ServiceStatus.invalid;
			LogUplay.v("ValidateUsernameResult", "request responseString: " + responseString);
			LogUplay.v("ValidateUsernameResult", " Username has wrong format (0)");
		}  else if (responseString.indexOf("\"ValidationId\":9}]}}")!= -1) {
			serviceStatus = ServiceStatus.invalid;
			LogUplay.v("ValidateUsernameResult", "request responseString: " + responseString);
			LogUplay.v("ValidateUsernameResult", "Username contains a restricted word (9)");
		}   else if (responseString.indexOf("{\"ValidateUsernameResult\":{\"Suggestions\":[],\"ValidationFailedReasons\":[]}}")!= -1) {
			serviceStatus = ServiceStatus.success;
			LogUplay.v("ValidateUsernameResult", "request responseString: " + responseString);
			LogUplay.v("ValidateUsernameResult", "Username is valid");
		} else if (responseString.indexOf("\"ValidationId\":8}]}}")!= -1) {
			serviceStatus = ServiceStatus.suggestedUsername;
			LogUplay.v("ValidateUsernameResult", "request responseString: " + responseString);
			LogUplay.v("ValidateUsernameResult", "Username is not available (8)");

			JSONObject jObject;
			try {
				jObject = new JSONObject(responseString);
				JSONObject objectuserData = jObject.getJSONObject("ValidateUsernameResult");

				JSONArray jsonArray = (JSONArray) objectuserData.get("Suggestions");
				// Returns the server's first suggestion as it is. An empty array or a parse
				// failure throws JSONException, which is caught here, so control falls to the
				// randomised fallback below.
				return (String) jsonArray.get(0);
			} catch (JSONException e) {
			}    			   				
		} else{
			serviceStatus = ServiceStatus.invalid;
			LogUplay.v("ValidateUsernameResult", " not included in all validation cases, check validation code to add new cases");
			LogUplay.v("request responseString:", responseString);
		}
		if (serviceStatus == ServiceStatus.success ) {
			return baseUsername;
		} else if (serviceStatus == ServiceStatus.serviceError ) {
			if (baseUsername.length() > 11)
				baseUsername = baseUsername.substring(0, 11);
			// Example: "jonathan.smith." is cut to "jonathan.sm" and gets four random characters
			// appended, for a 15-character name.
			return baseUsername + Utils.GenerateRandomString(4);
		} else {
			if (baseUsername.length() > 11)
				baseUsername = baseUsername.substring(0, 11);
			return baseUsername + Utils.GenerateRandomString(4);
		}
	}
}
