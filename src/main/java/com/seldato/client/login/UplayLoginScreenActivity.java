/*
 * Runs the Uplay login screen: it hosts UplayLoginFragment, checks the entered email and password,
 * sends them through AuthenticationService, and handles each status the service reports in
 * postLogin. A valid login saves the account data in the UPLAY shared preferences and then starts
 * a welcome request, whose result decides whether a welcome dialog appears before the screen
 * closes. The mIsStartLogin flag stops a second login from starting while one is pending. The
 * screen ends by finishing with a numeric result code for its caller, both on its own paths and
 * when a child activity it started returns one of those codes.
 */
package com.seldato.client.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.seldato.InGameSharedMethods;
import com.seldato.SharedMethods;
import com.seldato.client.UplayGeneralActivity;
import com.seldato.general.UplayData;
import com.seldato.services.AuthenticationService;
import com.seldato.services.responses.AuthenticationServiceResponse;
import com.seldato.tools.LogUplay;
import com.seldato.tools.Utils;
import com.uplaysdklib.R;

import java.util.Map;

public class UplayLoginScreenActivity extends SherlockFragmentActivity implements View.OnClickListener {

	ProgressDialog progressDialog;
	/**
	 * Set by startLoginMethod; postLogin saves both on a valid authentication.
	 */
	private String mEmail, mPassword;
	Session fbSession;
	/**
	 * True from the start of a login request until its first callback returns or validation fails.
	 */
	boolean mIsStartLogin;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setIcon(R.drawable.t0_uplay_logo_image);
		// Build.VERSION.SDK is a string, so it is parsed before the comparison; the action bar
		// colour is set only on Honeycomb or later.
		if(Integer.parseInt(Build.VERSION.SDK)>= Build.VERSION_CODES.HONEYCOMB) {
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.actionBarColor)));
	}		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		setContentView(R.layout.module_view);
		
		UplayData uplayData = UplayData.INSTANCE;
		uplayData.setCurrentActivity(this);
		
		// On first creation the fragment is added under the tag tagLogin, which every lookup in
		// this class uses. After recreation the FragmentManager restores the fragment and
		// disableLoadingBG runs instead; its null checks let it run before progressDialog is
		// created below.
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			UplayLoginFragment mUplayLoginFragment = new UplayLoginFragment();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.fragment_container, mUplayLoginFragment, "tagLogin").commit();
		}
		else
		{
			disableLoadingBG();
		}
		
		progressDialog = new ProgressDialog(UplayLoginScreenActivity.this);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.incrementProgressBy(0);
		progressDialog.setMessage(getString(R.string.ip_Loading));
		
	}

	
	public void displayLoader()
	{
		if (progressDialog != null)
			progressDialog.show();
	}
	
	public void dismissLoader()
	{
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
	
	/**
	 * Finds the fragment by its tag and hides its form; does nothing if the fragment is not found.
	 */
	private void enableLoadingBG()
	{
		FragmentManager fm = getSupportFragmentManager();

		if (fm != null) {
			UplayLoginFragment mUplayLoginFragment = (UplayLoginFragment) fm.findFragmentByTag("tagLogin");
		
			if (mUplayLoginFragment!=null)
			{
				mUplayLoginFragment.enableLoadingBG();
			}
		}
	}
	
	private void disableLoadingBG()
	{
		// Also dismisses the spinner, so each failure path that calls this restores the form and
		// removes the loader together.
		dismissLoader();
		
		FragmentManager fm = getSupportFragmentManager();

		if (fm != null) {
			UplayLoginFragment mUplayLoginFragment = (UplayLoginFragment) fm.findFragmentByTag("tagLogin");
		
			if (mUplayLoginFragment!=null)
			{
				mUplayLoginFragment.disableLoadingBG();
			}
		}
	}
	
	/**
	 * Needs the fragment's view, so onResume calls it; it does nothing while the view is still
	 * null.
	 */
	public void setLoginClickListener(UplayLoginFragment uplayLoginFragment) {

		if (uplayLoginFragment != null) {
			View fragmentView = uplayLoginFragment.getView();

			if (fragmentView != null) {

				Button loginBTN = (Button) fragmentView.findViewById(R.id.loginBtn);
				
				if(loginBTN != null)
					loginBTN.setOnClickListener(this);
			}
		}
	}
	
	
	/**
	 * Handles each status from AuthenticationService, both from the login request and from the
	 * welcomeUser request started here, whose callback leads back into this same method.
	 * AUTHENTICATION_VALID and TOKEN_VALID lead to welcomeUser, WELCOME_USER_FIRST and
	 * WELCOME_USER_COMPLETED end the flow, and WELCOME_USER_FAILED or any other status shows an
	 * error.
	 */
	public void postLogin(String status, Map<String, Object> response) {
		
		UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences settings = getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		SharedPreferences.Editor settingsEditor = settings.edit();
		
		
		final AuthenticationService authentication = new AuthenticationService();
		authentication.setCallback(new AuthenticationServiceResponse() {

			public void onTaskComplete(String status, Map<String, Object> response) {
				postLogin(status, response);
			}

		});

		if (status.equals("AUTHENTICATION_VALID")) {
			
			settingsEditor.putString("userEmail",mEmail);
			String userName = (String) response.get("AccountName");
			settingsEditor.putString("userName",userName);
			settingsEditor.putString("password",mPassword);
			settingsEditor.putString("userGUID",(String)response.get("AccountId"));
			settingsEditor.putString("userTokenByte",(String)response.get("userTokenByte"));
			settingsEditor.putString("userToken",(String)response.get("userToken"));
			settingsEditor.putString("Ticket", (String)response.get("Ticket"));
			// commit writes synchronously, so the values read back from settings just below and
			// passed to welcomeUser are the ones just stored.
			settingsEditor.commit();
			
			// confirm data saved into settings
			
			String usN = settings.getString("userName", "");
			
			LogUplay.w("uplayLogin", usN);
			
			// complete uplay login
			uplayAuthenticationSuccess();
			
			authentication.welcomeUser(
					settings.getString("userGUID", ""),
					settings.getString("userToken", ""));

		} else if (status.equals("WELCOME_USER_FIRST") || status.equals("WELCOME_USER_COMPLETED")) {
			
			// The OR keeps isWelcome true once set, so a later WELCOME_USER_COMPLETED does not
			// clear it.
			uplayData.isWelcome |= status.equals("WELCOME_USER_FIRST");
			InGameSharedMethods.saveActionsInfo();
			InGameSharedMethods.getUserRewards(null);
			InGameSharedMethods.submitSavedActionCompleted();
			
			disableLoadingBG();
			
			// Only the UplayModuleLogin module gets the welcome dialog or the login overlay; any
			// other module just closes the screen.
			if(uplayData.uplayModule.equals("UplayModuleLogin"))
			{
			// The dialog appears only when isWelcome is set and isActivityFinishing is false; its
			// OK button closes the screen and shows the overlay, the same steps the else branch
			// takes at once.
			if (uplayData.isWelcome && !uplayData.isActivityFinishing())
			{
			LogUplay.d("AuthenticationserviceScr : weclome", "Success");

				// If welcome displays a pop up

				AlertDialog.Builder builder = new AlertDialog.Builder(uplayData.getCurrentActivity());
				builder.setPositiveButton(R.string.Button_Ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dismissLogin();
						InGameSharedMethods.showLoginOverlay();
					}
				});

				builder.setMessage(R.string.ip_WelcomeToUplayMessage).setTitle(
						R.string.Linkaccount_Action0_desc);
				AlertDialog dialog = builder.create();
				dialog.show();

			}
			else
			{
				// If Login logins the user and confirms to luanch overlay due to welcome
				dismissLogin();
				InGameSharedMethods.showLoginOverlay();
				
			}
				
			}
			else
			{
				dismissLogin();
				
			}
		} else if (status.equals("WELCOME_USER_FAILED")) {
			LogUplay.d("AuthenticationserviceScr : weclome", "Failed");
			disableLoadingBG();
			// Unlike the credential error below, this passes true as the last argument and sends
			// no failure broadcast.
			SharedMethods.showAlertError(this, getString(R.string.Title_Error), getString(R.string.ip_LoginErrorMessage), true);
			
		} else if (status.equals("TOKEN_VALID")) {

			LogUplay.d("AuthenticationserviceScr : token valid", "TOKEN_VALID");
			
			// Only the token fields change here; welcomeUser reuses the userGUID already stored by
			// an earlier valid login.
			settingsEditor.putString("userTokenByte", response.get("userTokenByte").toString());
			settingsEditor.putString("userToken", response.get("userToken").toString());
			settingsEditor.commit();

			authentication.welcomeUser(
					settings.getString("userGUID", ""),
					settings.getString("userToken", ""));
			
			
			
		} else {
			
			// Any unrecognised status is treated as bad credentials: a failure broadcast is sent,
			// the form is shown again and an alert appears.
			LogUplay.e("AuthenticationserviceScr : error", status);
			uplayAuthenticationFailure();
			disableLoadingBG();
			SharedMethods.showAlertError(this, getString(R.string.Title_Error), getString(R.string.ip_WrongCredentialsErrorMessage), false);
			
		}
	}
	

	public void startLoginMethod(View bt) {

		// findViewById searches the activity's whole view tree, so these fields are found inside
		// the fragment's layout.
		EditText usernameTxt = (EditText) findViewById(R.id.usernameTxt);
		EditText passwordTxt = (EditText) findViewById(R.id.passwordTxt);

		mEmail = usernameTxt.getText().toString();
		mPassword = passwordTxt.getText().toString();

	
		// The network check comes before the mIsStartLogin guard, so a loader a caller has already
		// shown is closed even when no login starts.
		if (!SharedMethods.isReachable(UplayLoginScreenActivity.this))
		{
			progressDialog.dismiss();
			
			displayAlert(getString(R.string.Title_Error), getString(R.string.ip_NetworkErrorMessage));
			return;			
		}
		
		// Repeated clicks or Enter presses while a request is pending are ignored.
		if(!mIsStartLogin){
		
			displayLoader(); 
			
			mIsStartLogin = true;
	
			if (isLoginValid(mEmail, mPassword)) {
	
				enableLoadingBG();
				final AuthenticationService authentication = new AuthenticationService();
				authentication.setCallback(new AuthenticationServiceResponse() {
		
					public void onTaskComplete(String status, Map<String, Object> response) {
						postLogin(status, response);
						// The flag is cleared after postLogin returns, so the next login is
						// allowed once the first status has been handled.
						mIsStartLogin = false;
					}
		
				});
	
				LogUplay.w("AuthenticationserviceScr : login", mEmail);
				authentication.login(mEmail, mPassword);						
			}
			else
			{
				// isLoginValid has already shown its alert, so only the loader and the flag are
				// reset here.
				progressDialog.dismiss();
				mIsStartLogin = false;
			}
	
		}
		
	}
	
	public void dismissLogin()
	{
	
		Intent myIntent = new Intent();
		// 311 is also one of the codes that onActivityResult passes on from child activities.
		this.setResult(311, myIntent);	
		this.finish();
		
	}
	
	public void displayAlert(String title, String message)
	{
		SharedMethods.showAlertError(this, title, message, false);
	}

	public boolean isLoginValid(String email, String password) {
	
		String error = "";
		String title = "";
		boolean returnValue = true;
	
			if (email == null || email.length() == 0)
			{
				 LogUplay.e("Authentication", "Credentials error : username");
				 title = getString(R.string.Title_Error);
				 error = getString(R.string.ip_LoginEmail)+" "+getString(R.string.ip_FieldIsEmptyMessage);
				 returnValue = false;	
				 
			}
			else if (password == null || password.length() == 0)
			{
				 title = getString(R.string.Title_Error);
				 error = getString(R.string.ip_LoginPassword)+" "+getString(R.string.ip_FieldIsEmptyMessage);
				 returnValue = false;	
			}
			else if (password.length() < 6)
			{
				 title = getString(R.string.Title_Error);
				 error = getString(R.string.ip_LoginPassword)+" "+getString(R.string.ip_PasswordWrongFormatMessage);
				 returnValue = false;	
			}
			else if (!Utils.isValidEmail(email)) {
				
				title = getString(R.string.Title_Error);
				error = getString(R.string.ip_LoginEmail)+" "+getString(R.string.ip_EmailWrongFormatMessage);
				returnValue = false;
				
			}
		
			if (!returnValue)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setPositiveButton(R.string.Button_Ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mIsStartLogin = false;
					
					}
				});
				
				builder.setMessage(error).setTitle(title);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
			
		return returnValue;
		
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		UplayData uplayData = UplayData.INSTANCE;
		uplayData.setCurrentActivity(this);
		
		super.onActivityResult(requestCode, resultCode, data);
	
		// Codes 122, 311 and 322 from a child activity are passed on to this screen's caller and
		// the screen finishes; any other code shows the form again and closes the loader.
		if (resultCode == 122)
		{
			Intent myIntent = new Intent();
			this.setResult(resultCode, myIntent);
			this.finish();
		}
		else if (resultCode == 311 || resultCode == 322)
		{
			Intent myIntent = new Intent();
			this.setResult(resultCode, myIntent);
			this.finish();
		}
		else
		{
			disableLoadingBG();
		}	
		
	}
	
	public void onOpeningForgotPasswordWebView(View view )
	{
		UplayData uplayData = UplayData.INSTANCE;
		uplayData.setLocale();
		String url = (String)view.getTag();
		String finalUrl;
		String redirecUrl = "http://portal.example/?p=login";
		
		if(!SharedMethods.isReachable(this))
		{
			displayAlert(getString(R.string.Title_Error), getString(R.string.ip_NetworkErrorMessage));
			return;
		}
		// The clicked view's tag selects the action, and only forgetPasswordTag is handled.
		if(url.equals("forgetPasswordTag"))
		{
			if(uplayData.deviceLocale.equals("da-DA"))
			{
			}
			// The URL is built from UplayData's login base URL, game id, and the device language
			// and country read after setLocale is called.
			finalUrl = uplayData.loginWebUrl+"ForgotPassword.aspx?genomeId="+uplayData.gameGenomeId+"&nextUrl="+redirecUrl+"&ShowLogo=false&lang="+uplayData.deviceLanguage+"&country="+uplayData.deviceCountry;
			LogUplay.w("url at", finalUrl);
			Intent intent = new Intent(this, UplayGeneralActivity.class);
			intent.putExtra("actionState", "LOAD_WEBVIEW");
			intent.putExtra("args0", finalUrl);
			// Request code 0; whatever result the web view activity returns is handled by
			// onActivityResult.
			this.startActivityForResult(intent, 0);
		
		}
		
	}
	
	public void onFbConnectButtonPressed(View view)
	{
		if (!SharedMethods.isReachable(UplayLoginScreenActivity.this))
		{
			progressDialog.dismiss();
			
			displayAlert(getString(R.string.Title_Error), getString(R.string.ip_NetworkErrorMessage));
			return;			
		}
		else {
		Intent myIntent = new Intent();
		// No Facebook step runs here: the screen finishes with result code 344 for its caller to
		// handle.
		this.setResult(344, myIntent);	
		this.finish();
		
		}
	}
	public void uplayAuthenticationSuccess()
	{
		// Sent with LocalBroadcastManager, so only receivers registered with it in this process
		// get it.
		Intent intent = new Intent("UplayAuthenticationSuccess");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	public void uplayAuthenticationFailure()
	{	Intent intent = new Intent("UplayAuthenticationFailure");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		
		
		// Hides the soft keyboard first, then runs the same login path as the fragment's Enter
		// key.
		startLoginMethod(v);
		
	}


	@Override
	protected void onResume() {
		super.onResume();
		FragmentManager fm = getSupportFragmentManager();
	
		if (fm != null) {
			UplayLoginFragment uplayLoginFragment = (UplayLoginFragment) fm.findFragmentByTag("tagLogin");
		
		
			if (uplayLoginFragment!=null)
			{
				setLoginClickListener(uplayLoginFragment);
			}
		}
		
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(getString(R.string.ip_CloseButton))
				.setIcon(R.drawable.t0_close_icon)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		
		Intent myIntent = new Intent();
		// Any selected item, including the close item added above, finishes the screen with result
		// code 122.
		this.setResult(122, myIntent);	
		this.finish();
		
		
		return super.onOptionsItemSelected(item);
	}
}
