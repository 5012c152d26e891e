/*
 * Runs the sign-in entry screen, which offers Facebook login, account creation, an info screen and
 * a separate login screen, and hands a result code back to the launching activity. On creation it
 * reads a cached country list from the "UPLAY" preferences and fetches a JSON config that
 * refreshes that list. The list decides whether the Facebook and create-account buttons trade
 * actions. A successful Facebook sign-in flows from onStartFbLogin to postLoginExternal and then
 * either into postLogin or to an account-linking screen. postLogin also receives its own
 * welcomeUser replies, so one method drives the whole chain from credentials to the welcome step.
 */
package com.seldato.client.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.seldato.InGameSharedMethods;
import com.seldato.SharedMethods;
import com.seldato.client.UplayGeneralActivity;
import com.seldato.client.linkFB.LinkData;
import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpResponse;
import com.seldato.services.AuthenticationService;
import com.seldato.services.FriendsService;
import com.seldato.services.parsers.ConfigParser;
import com.seldato.services.responses.AuthenticationServiceResponse;
import com.seldato.services.responses.ServiceResponse;
import com.seldato.tools.LogUplay;
import com.seldato.tools.Utils;
import com.uplaysdklib.R;

import java.util.Arrays;
import java.util.Map;

/**
 * Activity that hosts the login fragment and handles the click callbacks for its buttons; every
 * exit path calls setResult with a numeric code before finish so the caller can tell how the
 * screen closed.
 */
public class UplayLoginActivity extends SherlockFragmentActivity implements
View.OnClickListener {

	/**
	 * When true, onClick sends each of the two main buttons to the other's action; set only in
	 * loadView from the cached country list.
	 */
	public boolean mIsLoginButtonSwaps;
	/**
	 * Modal spinner shared by the config fetch and the Facebook flow; it is created in onCreate
	 * before anything can show it.
	 */
	ProgressDialog progressDialog;
	/**
	 * Written to preferences as "userEmail" and "password" when postLogin gets
	 * AUTHENTICATION_VALID.
	 */
	private String mEmail;
	private String mPassword;

	/**
	 * Facebook SDK lifecycle helper; onActivityResult must forward results to it so a session
	 * opened through the Facebook UI can finish.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Session opened by onStartFbLogin; the Graph callback reads its access token, so it must be
	 * assigned before openForRead runs.
	 */
	Session fbSession;
	/**
	 * Profile data from the Facebook "me" request; null until that request returns a user, and
	 * postLoginExternal and openLinkAccountPage read it afterwards.
	 */
	private LinkData fbData;
	/**
	 * Sets up the action bar and the spinner, then chooses when to build the view: on a first run
	 * with a network connection the view waits for the config fetch, and otherwise it is built at
	 * once while the config refreshes in the background.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);

		getSupportActionBar().setTitle("");
		getSupportActionBar().setIcon(R.drawable.t0_uplay_logo_image);
		// Build.VERSION.SDK is a string, so it is parsed before comparing; the coloured action bar
		// background is applied only from Honeycomb (API 11) upward.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionBarColor)));
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.module_view);
		UplayData uplayData = UplayData.INSTANCE;
		uplayData.setCurrentActivity(this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.incrementProgressBy(0);
		progressDialog.setMessage(getString(R.string.ip_Loading));

		// A null value means no config has ever been stored, which is what selects the blocking
		// first-run fetch.
		String invalidCountries = getFacebookInvalidCountryCode();
		if(invalidCountries == null && SharedMethods.isReachable(this)){
			requestJsonDataConfigFileFirsTime();;
		}else{
			// The background fetch only rewrites the preference and does not recompute
			// mIsLoginButtonSwaps, so a changed list takes effect the next time loadView runs.
			loadView(savedInstanceState);
			requestJsonDataConfigFile();
		}
	}


	/**
	 * Must run after any config fetch that should count, because the swap flag is read here once.
	 */
	public void loadView(Bundle savedInstanceState){
		mIsLoginButtonSwaps = checkLoginButtonSwaps();
		// A non-null bundle means the activity is being recreated, so the FragmentManager restores
		// the fragment and adding another would duplicate it; only the loading overlay is cleared.
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			LoginFragment mLoginFragment = new LoginFragment();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(R.id.fragment_container, mLoginFragment, "tagLogin").commit();
		}else{
			disableLoadingBG();
		}
	}

	/**
	 * Returns null when nothing has been saved under "fbswaps".
	 */
	public String getFacebookInvalidCountryCode(){
		SharedPreferences sPreferences = getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		return sPreferences.getString("fbswaps", null);
	}

	public void setFacebookInvalidCountryCode(String json){
		// A null parse result is ignored, so the previously cached list survives a failed fetch.
		if(json != null){
			SharedPreferences sPreferences = getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
			SharedPreferences.Editor sEditor = sPreferences.edit();
			sEditor.putString("fbswaps", json);
			sEditor.commit();
		}
	}

	/**
	 * The device country must appear wrapped in commas; for example, a stored ",US,CA," with
	 * device country "CA" finds ",CA," and returns true, while "US,CA" would not match "CA"
	 * because it has no trailing comma.
	 */
	public boolean checkLoginButtonSwaps(){
		String invalidCountries = getFacebookInvalidCountryCode();
		boolean swaps = false;
		if(invalidCountries == null){
		}else{
			String country = ",";
			String deviceCountry = UplayData.INSTANCE.getDeviceCountry();
			swaps = invalidCountries.contains(country + deviceCountry + country);
		}
		return swaps;
	}

	/**
	 * Blocking variant used on first launch: it shows the spinner and builds the view only in the
	 * callback.
	 */
	void requestJsonDataConfigFileFirsTime(){
		enableLoadingBG();
		displayLoader();
		HttpRequest request = new HttpRequest(UplayData.INSTANCE.privateUrlString + "NGMobileConfig.json");
		request.setmHttpMethod("GET");
		request.setHttpHeader("Content-Type", "application/json");
		request.setmCallback(new HttpResponse(){
			@Override
			public void onTaskComplete(String obj) {
				// Null, error-prefixed or fault responses and parse exceptions all leave the
				// preference unchanged and are not reported.
				if(obj != null){
					if (!obj.startsWith("Error") && !obj.startsWith("<FaultContract><FaultNum>22")) {
						try {
							ConfigParser parser = new ConfigParser();
							String json = parser.parseConfig(obj);
							if(json != null){
								setFacebookInvalidCountryCode(json);
							}
						} catch (Exception e) {
						}
					}
				}
				// Runs whatever the fetch outcome, so the login screen appears even when the
				// config could not be loaded.
				dismissLoader();
				loadView(null);
			}
		});
		request.execute();
	}

	/**
	 * Background variant: same request and parsing, but it does not touch the spinner or the view.
	 */
	void requestJsonDataConfigFile(){
		HttpRequest request = new HttpRequest(UplayData.INSTANCE.privateUrlString + "NGMobileConfig.json");
		request.setmHttpMethod("GET");
		request.setHttpHeader("Content-Type", "application/json");
		request.setmCallback(new HttpResponse(){
			@Override
			public void onTaskComplete(String obj) {
				if(obj != null){
					if (!obj.startsWith("Error") && !obj.startsWith("<FaultContract><FaultNum>22")) {
						try {
							ConfigParser parser = new ConfigParser();
							String json = parser.parseConfig(obj);
							if(json != null){
								setFacebookInvalidCountryCode(json);
							}
						} catch (Exception e) {
						}
					}
				}
			}
		});
		request.execute();
	}

	/**
	 * Calls show without checking isShowing; dismissLoader checks before it closes.
	 */
	public void displayLoader(){
		if((progressDialog != null)){
			progressDialog.show();
		}
	}

	public void dismissLoader(){
		if((progressDialog != null) && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

	/**
	 * alertNetworkNotReachable returns true when it has shown a no-network alert, so the login
	 * screen opens only when the device is reachable.
	 */
	public void uplayLoginMethod(View v) {
		boolean networkNotReachable = SharedMethods.alertNetworkNotReachable(this);
		if (!networkNotReachable) {
			loadUplayLoginView();
		}
	}

	/**
	 * Request code 0; what that screen returns is handled in onActivityResult.
	 */
	public void loadUplayLoginView() {
		Intent intent = new Intent(this, UplayLoginScreenActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * Does nothing when no fragment is registered under "tagUplayLogin".
	 */
	private void enableLoadingBG(){
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			UplayLoginFragment mUplayLoginFragment = (UplayLoginFragment)fm.findFragmentByTag("tagUplayLogin");
			if(mUplayLoginFragment != null){
				mUplayLoginFragment.enableLoadingBG();
			}
		}
	}

	/**
	 * Also dismisses the spinner, so every error path can clear both the overlay and the spinner
	 * with one call.
	 */
	private void disableLoadingBG(){
		dismissLoader();
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			UplayLoginFragment mUplayLoginFragment = (UplayLoginFragment)fm.findFragmentByTag("tagUplayLogin");
			if(mUplayLoginFragment != null){
				mUplayLoginFragment.disableLoadingBG();
			}
		}
	}

	/**
	 * Opens a fresh Facebook session for read access; all later work happens in the status
	 * callback, and nothing starts without a network connection.
	 */
	public void onStartFbLogin(View view) {
		if (!SharedMethods.isReachable(this))
			displayAlert(getString(R.string.Title_Error), getString(R.string.ip_NetworkErrorMessage));
		else {
			// Called on every session state change; only an opened session without an exception
			// triggers the profile request.
			Session.StatusCallback statusCallback = new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (exception != null) {
						String exception_name = exception.getClass().getSimpleName();
						// The class name is compared so that a user cancelling the Facebook dialog
						// is not logged as an error; other exceptions are logged and the flow
						// stops silently.
						if (!exception_name
								.equals("FacebookOperationCanceledException")) {
							LogUplay.e("FB Ex", exception.toString());
						}
					} else if (session.isOpened()) {
						// Spinner and overlay stay up until postLoginExternal, postLogin or
						// alertError clears them.
						enableLoadingBG();
						displayLoader();
						Request.newMeRequest(session,
								new Request.GraphUserCallback() {

							@Override
							public void onCompleted(
									GraphUser user,
									Response response) {
								LogUplay.d(
										"authentication : onStartFbLogin - ULA",
										"response +"
												+ response
												+ "\n"
												+ user);

								// A null user means the Graph request failed, which ends in the
								// generic login error alert.
								if (user != null) {
									// The token is read from the field and not from the callback's
									// session argument, both here and when it is sent to the
									// authentication service.
									String access_token = fbSession.getAccessToken();
									SharedPreferences sharedPreferences = getSharedPreferences(
											"UPLAY", Context.MODE_PRIVATE);
									SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences
											.edit();
									sharedPreferencesEditor
									.putString(
											"fbAccessToken",
											access_token);

									// LINKING Data START //////////////
									fbData = new LinkData();
									// Email is optional in the Graph user and is copied only if
									// present; the name fields and birthday are copied as
									// returned, possibly null.
									if (user.getProperty("email") != null) {
										fbData.email = user.getProperty("email").toString();
									}
									fbData.first_name = user.getFirstName(); // first_name
									fbData.last_name = user.getLastName(); // last_name

									fbData.DoB = user.getBirthday();

									// LINKING Data END //////////////

									String fb_username = fbData.first_name
											+ fbData.last_name;
									// Stores first and last name joined with no separator, for
									// example "Ann" and "Lee" become "AnnLee".
									sharedPreferencesEditor
									.putString(
											"userName",
											fb_username);
									sharedPreferencesEditor
									.commit();
									LogUplay.d(
											"UPLAY",
											"onStartFbLogin Name: "
													+ InGameSharedMethods
													.getUserName());

									// The Facebook access token is exchanged for a service login,
									// and the reply is routed to postLoginExternal.
									AuthenticationService authService = new AuthenticationService();
									authService
									.setCallback(new AuthenticationServiceResponse() {
										@Override
										public void onTaskComplete(
												String statusStr,
												Map<String, Object> resultMap) {
											postLoginExternal(
													statusStr,
													resultMap);
										}
									});
									authService
									.login(access_token);
								} else {
									alertError();
								}
							}
						}).executeAsync();
					}
				}
			};

			fbSession = new Session(this);
			Session.setActiveSession(fbSession);

			Session.OpenRequest openRequest = new Session.OpenRequest(this);
			// Requests email and birthday read permissions, which supply the LinkData email and
			// DoB fields.
			openRequest.setPermissions(Arrays.asList("email", "user_birthday"));
			openRequest.setCallback(statusCallback);
			fbSession.openForRead(openRequest);
		}
	}

	/**
	 * Central status handler, reached from postLoginExternal after TOKEN_VALID and from its own
	 * welcomeUser calls; AUTHENTICATION_VALID and TOKEN_VALID store tokens and start welcomeUser,
	 * the WELCOME_USER replies finish the flow, and any other status counts as wrong credentials.
	 */
	public void postLogin(String statusStr, Map<String, Object> resultMap) {
		Log.d("UPLAY", "inside postLogin responseStatus : " + statusStr);

		UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sharedPreferences = getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences
				.edit();
		// Its callback points back to postLogin, so the welcomeUser reply re-enters this method
		// with a WELCOME_USER status.
		AuthenticationService authService = new AuthenticationService();
		authService
		.setCallback(new AuthenticationServiceResponse() {

			@Override
			public void onTaskComplete(
					String statusStr,
					Map<String, Object> resultMap) {
				postLogin(statusStr,
						resultMap);
			}
		});

		// The session fields come from resultMap by key and the email and password from the
		// fields; all are committed before the broadcast and before welcomeUser reads userGUID and
		// userToken back from preferences.
		if (statusStr.equals("AUTHENTICATION_VALID")) {
			sharedPreferencesEditor.putString("userEmail",
					mEmail);
			sharedPreferencesEditor.putString("userName",
					(String) resultMap.get("AccountName"));
			sharedPreferencesEditor.putString("password",
					mPassword);
			sharedPreferencesEditor.putString("userGUID",
					(String) resultMap.get("AccountId"));

			sharedPreferencesEditor
			.putString(
					"userTokenByte",
					(String) resultMap
					.get("userTokenByte"));
			sharedPreferencesEditor
			.putString(
					"userToken",
					(String) resultMap
					.get("userToken"));
			sharedPreferencesEditor
			.putString(
					"Ticket",
					(String) resultMap
					.get("Ticket"));
			sharedPreferencesEditor
			.commit();

			// PRINT RESULTS
			String username = sharedPreferences.getString("userName",
					"");

			LogUplay.w(
					"Login result : ",
					username);

			uplayAuthenticationSuccess();

			authService.welcomeUser(
					sharedPreferences.getString("userGUID",
							""),
							sharedPreferences.getString(
									"userToken", ""));

		} else if (statusStr
				.equals("WELCOME_USER_FIRST")
				|| statusStr
				.equals("WELCOME_USER_COMPLETED")) {
			
			// The OR assignment keeps isWelcome true once any first-time welcome has been seen; a
			// later WELCOME_USER_COMPLETED does not clear it.
			uplayData.isWelcome |= statusStr
					.equals("WELCOME_USER_FIRST");
			InGameSharedMethods.saveActionsInfo();
			InGameSharedMethods.getUserRewards(null);
			InGameSharedMethods.submitSavedActionCompleted();
			disableLoadingBG();
			// Only the login module shows the welcome dialog or the login overlay; in any other
			// module the screen simply closes.
			if(uplayData.uplayModule.equals("UplayModuleLogin")){
				if(uplayData.isWelcome && !uplayData.isActivityFinishing()){
					LogUplay.d("Authenticationservice : weclome", "Success"); // DEBUG
					// The dialog is attached to the activity recorded as current in the shared
					// singleton, not necessarily this one, and it is skipped when that activity is
					// finishing.
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(uplayData.getCurrentActivity());

					dialogBuilder.setPositiveButton(R.string.Button_Ok,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							dismissLogin();
							InGameSharedMethods.showLoginOverlay();
						}
					});
					dialogBuilder
					.setMessage(
							R.string.ip_WelcomeToUplayMessage)
							.setTitle(R.string.Linkaccount_Action0_desc);

					AlertDialog alertDialog = dialogBuilder.create();
					alertDialog.show();
				}else{
					dismissLogin();
					InGameSharedMethods.showLoginOverlay();
				}
			}else{
				dismissLogin();
			}
		} else if (statusStr
				.equals("WELCOME_USER_FAILED")) {
			// there is an error displayed, dont close the login or
			// onBackPressed wont work
			LogUplay.d("Authenticationservice : weclome",
			"Failed"); // DEBUG

			// The screen stays open so that the error alert and the back button keep working.
			uplayAuthenticationFailure();

			disableLoadingBG();
			SharedMethods.showAlertError(this, getString(R.string.Title_Error),
					getString(R.string.ip_LoginErrorMessage), true);

		} else if (statusStr.equals("TOKEN_VALID"))
		{
			// Here the token values are converted with toString, so missing "userTokenByte" or
			// "userToken" keys throw instead of storing null.
			sharedPreferencesEditor
			.putString(
					"userTokenByte",
					resultMap.get(
							"userTokenByte")
							.toString());
			sharedPreferencesEditor
			.putString(
					"userToken",
					resultMap.get(
							"userToken")
							.toString());
			sharedPreferencesEditor
			.commit();

			// The welcome call uses the userGUID stored earlier by postLoginExternal and the token
			// just committed.
			uplayAuthenticationSuccess();

			authService
			.welcomeUser(
					sharedPreferences
					.getString(
							"userGUID",
							""),
							sharedPreferences
							.getString(
									"userToken",
									""));

		} else 
		{
			// API returned an error. username and/or password are false
			LogUplay.e("Authenticationservice : error", statusStr); // DEBUG

			// there is an error displayed, dont close the login or
			// onBackPressed wont work

			uplayAuthenticationFailure();

			// Reached by any status not matched above, including unknown ones, and shown as a
			// wrong-credentials error.
			disableLoadingBG();
			SharedMethods.showAlertError(this, getString(R.string.Title_Error),
					getString(R.string.ip_WrongCredentialsErrorMessage), false);
		}
	}

	/**
	 * Handles the service reply to a Facebook token login: a linked account has its external token
	 * checked, an unlinked one starts the account search, and anything else shows the generic
	 * error.
	 */
	public void postLoginExternal(String statusStr,
			Map<String, Object> resultMap) {

		SharedPreferences sharedPreferences = getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		Log.d("UPLAY",
				"inside postLoginExternal responseStatus : " + statusStr);

		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences
				.edit();
		// The external tokens are saved before the status is checked, so they are stored even when
		// the status is not handled.
		if (resultMap != null) {
			sharedPreferencesEditor.putString("externalUserTokenByte",
					resultMap.get("userTokenByte").toString());
			sharedPreferencesEditor.putString("externalUserToken",
					resultMap.get("userToken").toString());
			sharedPreferencesEditor.commit();
		}

		// For a linked account the external token byte is validated next, and that reply goes to
		// postLogin, which expects TOKEN_VALID.
		if (statusStr.equals("AUTHENTICATION_VALID")) {
			LogUplay.e(
					"Authenticationservice : not link*",
					" hello ");

			sharedPreferencesEditor.putString("userGUID",
					resultMap.get("AccountId").toString());
			sharedPreferencesEditor.commit();

			AuthenticationService authService = new AuthenticationService();
			authService
			.setCallback(new AuthenticationServiceResponse() {
				@Override
				public void onTaskComplete(
						String statusStr,
						Map<String, Object> resultMap) {
					Log.d("UPLAY",
							"inside postLoginExternal responseStatus : "
									+ statusStr);

					postLogin(statusStr, resultMap);
				}
			});
			authService.isTokenValid(sharedPreferences.getString(
					"externalUserTokenByte", ""));
		} else if (statusStr.equals("AUTHENTICATION_NOT_LINK"))
		{
			LogUplay.d("Authenticationservice : not link - ULA", " hello "
					+ resultMap); // DEBUG

			String externalUserTokenB = sharedPreferences.getString(
					"externalUserTokenByte", "");

			// fbData is always set at this point, because this method is only reached from the
			// Graph callback after a non-null user.
			String userEmail = fbData.getEmail();

			// Searches for an existing account with the external token and the Facebook email; the
			// result selects which linking screen opens.
			FriendsService fservice = new FriendsService();
			fservice.setCallback(new ServiceResponse() {
				@Override
				public void onTaskComplete(String respStatus, Object object) {
					LogUplay.d("FriendsService", "Response:" + respStatus); // DEBUG
					progressDialog.dismiss();
					openLinkAccountPage(object);
				}
			});
			fservice.searchAccount(externalUserTokenB, userEmail);

		} else {
			// alertError also clears the spinner and the overlay.
			alertError();
		}
	}

	/**
	 * Result 126 with actionState "LOAD_VIEW" tells the caller that login completed.
	 */
	public void dismissLogin() {
		Intent intent = new Intent();
		intent.putExtra("actionState", "LOAD_VIEW");
		// setResult must come before finish or the caller receives no data.
		setResult(126, intent);
		finish();
	}

	public void displayAlert(String title, String message) {
		SharedMethods.showAlertError(this, title, message,false);
	}

	/**
	 * Shows the login error alert and clears the loading state.
	 */
	private void alertError() {
		SharedMethods.showAlertError(this, getString(R.string.Title_Error),
				getString(R.string.ip_LoginErrorMessage), true);
		disableLoadingBG();
	}

	public boolean isLoginValid(String user, String pass) {
		String title = "";
		String message = "";
		boolean isValid = true;

		if (user != null && user.length() != 0) {
			if (pass != null && pass.length() != 0) {
				if (pass.length() < 6) {
					isValid = false;
					title = getString(R.string.Title_Error);
					message = getString(R.string.ip_LoginPassword) + " "
							+ getString(R.string.ip_PasswordWrongFormatMessage);
				} else if (!Utils.isValidEmail(user)) {
					isValid = false;
					title = getString(R.string.Title_Error);
					message = getString(R.string.ip_LoginEmail) + " "
							+ getString(R.string.ip_EmailWrongFormatMessage);
				}
			} else {
				isValid = false;
				title = getString(R.string.Title_Error);
				message = getString(R.string.ip_LoginPassword) + " "
						+ getString(R.string.ip_FieldIsEmptyMessage);
			}
		} else {
			LogUplay.e("Authentication", "Credentials error : username");
			isValid = false;
			title = getString(R.string.Title_Error);
			message = getString(R.string.ip_LoginEmail) + " "
					+ getString(R.string.ip_FieldIsEmptyMessage);
		}
		// The OK button has an empty listener, so the dialog only closes and the caller simply
		// receives false.
		if (!isValid) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setPositiveButton(R.string.Button_Ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});

			builder.setMessage(message).setTitle(title);

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}

		return isValid;

	}

	/**
	 * Adds one close item that always shows in the action bar; it is handled by
	 * onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem closeButton = menu.add(getString(R.string.ip_CloseButton));
		closeButton.setIcon(R.drawable.t0_close_icon).setShowAsAction(
				com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}


	/**
	 * Any selected item returns result 122 and closes, the same as the back button.
	 */
	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem menuItem) {
		Intent intent = new Intent();
		setResult(122, intent);
		finish();
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LogUplay.w("waaaa", "orientation  changed");
		super.onConfigurationChanged(newConfig);
		UplayData uplayData = UplayData.INSTANCE;
		// Any orientation other than landscape, including undefined, is recorded as "portrait".
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			uplayData.uplayOrientation = "landscape";
		} else {
			uplayData.uplayOrientation = "portrait";
		}
	}

	/**
	 * Routes results from the child screens and from the Facebook SDK: 122, 311, 322 and 666 are
	 * passed on to the caller and close this screen, 344 starts the Facebook flow again, and any
	 * other code, including the SDK's own results, clears the loading state.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUplay.w("UplayLogin", "onActivityResult ----- " + resultCode);
		UplayData uplayData = UplayData.INSTANCE;
		// Registers this activity as current again now that it is back in front, before any branch
		// shows a dialog.
		uplayData.setCurrentActivity(this);
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 122) {
			Intent intent = new Intent();
			setResult(resultCode, intent);
			finish();
		} 
		else if ((resultCode == 311)|| (resultCode == 322)) {
			Intent intent = new Intent();
			setResult(resultCode, intent);
			finish();
		} else if(resultCode == 344){
			// A null view is passed; onStartFbLogin does not read its view argument.
			onStartFbLogin(null);
		}else if(resultCode == 666){
			Intent intent = new Intent();
			setResult(resultCode, intent);
			finish();
		}
		else {
			disableLoadingBG();
		}
		// Runs after every branch, even after finish, so a pending Facebook session can still
		// complete.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Does nothing without a network connection or when the view's tag is not "createAccountTag";
	 * the tag is cast to String.
	 */
	public void onCreateAccount(View view) {

		if (!SharedMethods.isReachable(this))
			displayAlert(getString(R.string.Title_Error),
					getString(R.string.ip_NetworkErrorMessage));

		else {
			String tag = (String) view.getTag();
			if (tag.equals("createAccountTag")) {
				Intent intent = new Intent(this, UplayGeneralActivity.class);
				intent.putExtra("actionState", "LOAD_CREATE_ACCOUNT");
				startActivityForResult(intent, 0);
			}
		}

	}

	/**
	 * Opens the settings screen in logged-out mode; the request code is 0, the same as the other
	 * child screens.
	 */
	public void onOpeningInfo(View view) {
		Intent intent = new Intent(this, UplayGeneralActivity.class);
		intent.putExtra("actionState", "LOAD_SETTINGS");
		intent.putExtra("args0", "loggedOut");
		startActivityForResult(intent, 0);
	}

	/**
	 * Back always returns result 122 and finishes, without the loading checks the other paths use.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		setResult(122, intent);
		finish();
	}

	/**
	 * A non-empty search result opens the link-account screen, while null or empty text opens
	 * link-and-create; both screens get fbData and request code 911.
	 */
	private void openLinkAccountPage(Object object) {
		if (object != null && object.toString().length() != 0) {
			Intent intent = new Intent(this, UplayGeneralActivity.class);
			intent.putExtra("actionState", "LOAD_LINKACCOUNT");
			intent.putExtra("fbObject", fbData);
			startActivityForResult(intent,911);

		} else {
			Intent intent = new Intent(this, UplayGeneralActivity.class);
			intent.putExtra("actionState", "LOAD_LINKANDCREATE");
			intent.putExtra("fbObject", fbData);
			startActivityForResult(intent,911);
		}
	}

	/**
	 * The broadcast goes through LocalBroadcastManager, so only receivers in this app process
	 * registered for "UplayAuthenticationSuccess" get it.
	 */
	public void uplayAuthenticationSuccess() {

		Intent intent = new Intent("UplayAuthenticationSuccess");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public void uplayAuthenticationFailure() {

		Intent intent = new Intent("UplayAuthenticationFailure");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}


	/**
	 * The Facebook and create-account buttons share this handler, and mIsLoginButtonSwaps decides
	 * which action each button runs.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.fbLoginBtn) {
			// When the flag is true the two buttons trade actions, so the Facebook button creates
			// an account and the create button starts Facebook login.
			if(mIsLoginButtonSwaps){
				onCreateAccount(v);
			}else{
				onStartFbLogin(v);
			}
		} else if (id == R.id.createAccountBtn) {
			if(mIsLoginButtonSwaps){
				onStartFbLogin(v);
			}else{
				onCreateAccount(v);
			}
		}
	}
}
