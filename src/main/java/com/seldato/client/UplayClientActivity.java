/*
 * Hosts the client screens and signs the user in. On a fresh start it checks the network, then
 * logs in with the email and password kept in the "UPLAY" shared preferences, with a stored
 * Facebook access token, or by opening UplayLoginActivity. Service callbacks land in postLogin,
 * postLoginFB and postLoginExternal, which save tokens to those preferences and chain the next
 * call (login, isTokenValid, welcomeUser) until a WELCOME_USER_* response leads to loadUserData
 * and loadView. UplayData.INSTANCE is shared state: its module name picks the fragment, menu and
 * back behavior, and its accountBalance feeds the action bar. Child activity results set
 * actionState in onActivityResult, and onResume acts on it once and clears it, while lifecycle
 * events are forwarded to the Facebook UiLifecycleHelper.
 */
package com.seldato.client;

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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.seldato.InGameSharedMethods;
import com.seldato.SharedMethods;
import com.seldato.SeldaTo;
import com.seldato.client.friends.FriendsListFragment;
import com.seldato.client.linkFB.LinkData;
import com.seldato.client.login.UplayLoginActivity;
import com.seldato.client.main.ClientFragment;
import com.seldato.client.profile.ProfileFragment;
import com.seldato.client.win.WinListFragment;
import com.seldato.general.UplayData;
import com.seldato.services.AuthenticationService;
import com.seldato.services.FriendsService;
import com.seldato.services.GamesServices;
import com.seldato.services.ProfileService;
import com.seldato.services.responses.AuthenticationServiceResponse;
import com.seldato.services.responses.ProfileServiceResponse;
import com.seldato.services.responses.ServiceResponse;
import com.seldato.tools.LogUplay;
import com.uplaysdklib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Extends the ActionBarSherlock fragment activity so the support action bar, support menu inflater
 * and support fragment manager used below are available.
 */
public class UplayClientActivity extends SherlockFragmentActivity {
	private Bundle instanceState;
	/**
	 * Spinner dialog built in onCreate, shown for the stored-credential login and the Facebook
	 * flow, and dismissed by the login callbacks, loadView or disableLoadingBG.
	 */
	ProgressDialog progressDialog;

	/**
	 * Pending step set by onActivityResult and read once by onResume: LOAD_VIEW and LINK reload
	 * the data and view, LOGIN reopens the login screen, and onResume resets it to null
	 * afterwards.
	 */
	private String actionState;
	
	/**
	 * Tab name stored by setTabPage; onCreateOptionsMenu treats MAIN and FRIENDS specially, and
	 * null like any other tab.
	 */
	private String tabPage;//setTabPage

	/**
	 * Text view inside the unit history action view, bound in onCreateOptionsMenu; it stays null
	 * until the menu is built, so every writer checks it first.
	 */
	private TextView unitHisotryTextView;


	/**
	 * Tab host whose tab widget serves as the layout parent for indicator views inflated by
	 * getTabView.
	 */
	private TabHost mTabHost;

	/**
	 * Facebook session opened by onStartFbLogin; its access token is read in the me-request
	 * callback and saved as fbAccessToken.
	 */
	private Session fbSession;
	
	
	/**
	 * Facebook lifecycle helper; onCreate, onResume, onPause, onActivityResult and onDestroy each
	 * forward to it so the SDK sees the activity's state and login results.
	 */
	private UiLifecycleHelper uiHelper;
	
	/**
	 * Profile fields copied from the Facebook user; postLoginExternal reads its email for the
	 * account search and openLinkAccountPage hands it to the link screens, so it must be filled
	 * before either runs.
	 */
	private LinkData fbData;
	
	/**
	 * Service whose callback routes to postLogin; used for the stored-credential login and for
	 * welcomeUser after a 666 result.
	 */
	AuthenticationService authentication ;
	/**
	 * Sets up the action bar, the shared UplayData state and the spinner, then starts sign-in only
	 * on a fresh start; on re-creation from saved state it just shows the module layout and warns
	 * when offline.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before anything else so the helper sees the same saved state; with no status
		// callback here, session results are handled by the callback given in onStartFbLogin.
		uiHelper = new UiLifecycleHelper(this, null);
	    uiHelper.onCreate(savedInstanceState);
	    
		getSupportActionBar().setTitle("");
		getSupportActionBar().setIcon(R.drawable.t0_uplay_logo_image);
		getSupportLoaderManager();
		// Build.VERSION.SDK is the API level as a string, so it is parsed first; the colored
		// background is only set on Honeycomb (API 11) and later.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(getResources().getColor(
							R.color.actionBarColor)));
		}
		// set common data
		UplayData uplayData = UplayData.INSTANCE;
		// Registered early so code that reads UplayData's current activity, such as the alerts in
		// postLoginFB, targets this screen.
		uplayData.setCurrentActivity(UplayClientActivity.this);
		
		authentication = new AuthenticationService();
		// Every response from this shared service, including the welcomeUser call made after
		// success, comes back to postLogin.
		authentication.setCallback(new AuthenticationServiceResponse() {

			@Override
			public void onTaskComplete(String response,
					Map<String, Object> responseData) {
				postLogin(response, responseData);
			}
		});
		// The launching intent must carry extras with uplayModule; without any extras getExtras
		// returns null and this line throws.
		uplayData.uplayModule = getIntent().getExtras().getString("uplayModule");
		uplayData.setUplayModule(uplayData.uplayModule);

		instanceState = savedInstanceState;
		
		// set a loading screen 
		
		progressDialog = new ProgressDialog(this);
		// Non-cancelable, so the user cannot dismiss it while a login call is still outstanding.
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.incrementProgressBy(0);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(this.getString(R.string.ip_Loading));		

		// On re-creation no login is started again; only the layout is set and a network error
		// shown if offline, while a fresh start goes through the sign-in choice below.
		if (savedInstanceState != null) {
			disableLoadingBG();
			setContentView(R.layout.module_view);
			if(!SharedMethods.isReachable(UplayClientActivity.this))
			{
				SharedMethods.showAlertError(UplayClientActivity.this,
						getString(R.string.Title_Error),
						getString(R.string.ip_NetworkErrorMessage), false);
			}
		}
		else
		{
			if(!SharedMethods.isReachable(UplayClientActivity.this))		
			{
				// Offline on a fresh start: the only button finishes the activity, since nothing
				// can be loaded.
				AlertDialog.Builder bdl = new AlertDialog.Builder(this);
				bdl.setPositiveButton(R.string.Button_Ok, new DialogInterface.OnClickListener() {
	
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
				bdl.setMessage(R.string.ip_NetworkErrorMessage).setTitle(R.string.Title_Error);
				AlertDialog netActivaionAlert = bdl.create();
				netActivaionAlert.show();	
			}
			else {
				// Sign-in choice: with email and password both non-empty, log in directly;
				// otherwise a non-empty fbAccessToken starts the Facebook flow; otherwise the
				// login activity opens. For example, an empty password with a saved token goes to
				// onStartFbLogin.
				SharedPreferences prefs = getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
				String userName = prefs.getString("userEmail", "");
				String password = prefs.getString("password", "");
				String fbAccessToken = prefs.getString("fbAccessToken", "");
		
				if (userName == null || password == null ||
						userName.length() == 0 || password.length() == 0) {
					if (fbAccessToken != null && fbAccessToken.length() > 0) {
						onStartFbLogin();
					} else {
						loadLoginView();
					}
				} else {
					// The spinner stays up until postLogin dismisses it on a WELCOME_USER_* or
					// failure response.
					progressDialog.show();
					authentication.login(userName, password);
				}
				
			}

		}
	}

	
	/**
	 * Handles each stage of the password login: TOKEN_VALID repeats login with the saved
	 * credentials, AUTHENTICATION_VALID stores account fields and calls welcomeUser,
	 * WELCOME_USER_FIRST or COMPLETED submits saved actions and then loads data and view, and any
	 * other string ends in an error alert or the login screen.
	 */
	public void postLogin (final String response, final Map<String, Object> responseData) {
		UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences prefs = getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		final String userName = prefs.getString("userEmail", "");
		final String password = prefs.getString("password", "");
		LogUplay.w("Authentication Response", response);
		if (response.equals("TOKEN_VALID")) {
			authentication.login(userName, password);
		}
		//------- Default Login Handling --------------------------
		else if (response.equals("AUTHENTICATION_VALID")) {
			SharedPreferences.Editor editor = prefs.edit();
			// The account fields are committed before welcomeUser, which reads userGUID and
			// userToken back from the same preferences.
			editor.putString("userGUID", (String) responseData.get("AccountId"));
			editor.putString("userTokenByte", (String) responseData.get("userTokenByte"));
			editor.putString("userToken", (String) responseData.get("userToken"));
			editor.putString("Ticket", (String) responseData.get("Ticket"));
			editor.putString("userName", (String) responseData.get("AccountName"));
			editor.commit();
			uplayAuthenticationSuccess();
			authentication.welcomeUser(prefs.getString("userGUID", ""), prefs.getString("userToken", ""));
			// Only the UplayModuleLogin module shows the in-game login overlay, right after the
			// welcome request is sent.
			if (uplayData.uplayModule.equals("UplayModuleLogin")) {
				InGameSharedMethods.showLoginOverlay();
			}
		} else if (response.equals("WELCOME_USER_FIRST") || response.equals("WELCOME_USER_COMPLETED")) {
			// OR-assignment keeps the flag set once a first-time welcome is seen; loadView shows
			// the welcome alert and then clears it.
			uplayData.isWelcome |= response.equals("WELCOME_USER_FIRST");
			
			// Rewards are fetched only when the result is the string ACTION_SUBMITTED, but the
			// spinner is dismissed and the view loaded in every case.
			InGameSharedMethods.submitSavedActionCompleted(new InGameSharedMethods.InGameResponse() {
				public void onResult(Object object) {
					if ((object instanceof String) && ((String) object).equals("ACTION_SUBMITTED")) {
						InGameSharedMethods.saveActionsInfo();
						InGameSharedMethods.getUserRewards();

					}
					progressDialog.dismiss();
					loadUserData();
					loadView();

				}
			});
			
		} else if (response.equals("WELCOME_USER_FAILED")) {
			progressDialog.dismiss();
			uplayAuthenticationFailure();
			SharedMethods.showAlertError(UplayClientActivity.this,
					getString(R.string.Title_Error),
					getString(R.string.ip_LoginErrorMessage), true);
		} else {
			// Unmatched responses: offline shows a network error, otherwise the user is sent to
			// the login screen to enter credentials again.
			progressDialog.dismiss();
			if(!SharedMethods.isReachable(uplayData.getContext())) {
				SharedMethods.showAlertError(UplayClientActivity.this,
						getString(R.string.Title_Error),
						getString(R.string.ip_NetworkErrorMessage), true);
			} else {
				loadLoginView();
			}
		}
		//------- Default Login Handling End ----------------------
	}
	
	/**
	 * Callback for the token check and welcome steps of the Facebook flow. It builds a fresh
	 * service whose callback loops back into this method, so TOKEN_VALID stores the new tokens and
	 * calls welcomeUser, whose answer re-enters here as WELCOME_USER_* or failure.
	 */
	public void postLoginFB (final String response, final Map<String, Object> responseData) {
		UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences prefs = getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		AuthenticationService authentication = new AuthenticationService();
		authentication.setCallback(new AuthenticationServiceResponse() {

			@Override
			public void onTaskComplete(String response,
					Map<String, Object> responseData) {
				postLoginFB(response, responseData);
			}
		});
		LogUplay.w("Authentication Response", response);
		if (response.equals("WELCOME_USER_FIRST") || response.equals("WELCOME_USER_COMPLETED")) {
			uplayData.isWelcome |= response.equals("WELCOME_USER_FIRST");
			InGameSharedMethods.submitSavedActionCompleted(new InGameSharedMethods.InGameResponse() {
				public void onResult(Object object) {
					if ((object instanceof String) && ((String) object).equals("ACTION_SUBMITTED")) {
						InGameSharedMethods.saveActionsInfo();
					}
					// Unlike postLogin, rewards are requested whether or not the saved actions
					// were submitted.
					InGameSharedMethods.getUserRewards();
					progressDialog.dismiss();
					loadUserData();
					loadView();
				}
			});
		} else if (response.equals("WELCOME_USER_FAILED")) {
			LogUplay.d("Authenticationservice : weclome", "Failed");
			disableLoadingBG();
			// Alerts target UplayData's current activity, which onCreate and onActivityResult set
			// to this screen.
			SharedMethods.showAlertError(uplayData.getCurrentActivity(),
					uplayData.getCurrentActivity().getString(R.string.Title_Error),
					uplayData.getCurrentActivity().getString(R.string.ip_LoginErrorMessage), true);
		} else if (response.equals("TOKEN_VALID")) {
			LogUplay.d("Authenticationservice : token valid - ","TOKEN_VALID");
			// On TOKEN_VALID the response map must hold both tokens; toString on a missing entry
			// would throw.
			editor.putString("userTokenByte", responseData.get("userTokenByte").toString());
			editor.putString("userToken", responseData.get("userToken").toString());
			editor.commit();
			uplayAuthenticationSuccess();
			authentication.welcomeUser(prefs.getString("userGUID", ""), prefs.getString("userToken", ""));
			
		} else {
			disableLoadingBG();
			if(!SharedMethods.isReachable(uplayData.getContext())) {
				SharedMethods.showAlertError(uplayData.getCurrentActivity(),
						uplayData.getCurrentActivity().getString(R.string.Title_Error),
						uplayData.getCurrentActivity().getString(R.string.ip_NetworkErrorMessage), true);

			} else {
				loadLoginView();
			}
		}
	}
	
	/**
	 * Handles the answer to the Facebook access-token login. AUTHENTICATION_VALID stores the
	 * account id and checks the saved token with isTokenValid, handing the result to postLoginFB;
	 * AUTHENTICATION_NOT_LINK searches for an account by the Facebook email and opens a link
	 * screen; anything else returns to the login screen.
	 */
	public void postLoginExternal (final String response, final Map<String, Object> responseData) {
		final SharedPreferences prefs = getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The token pair is committed before branching so isTokenValid and searchAccount can read
		// it back from preferences.
		if (responseData != null) {
			editor.putString("externalUserTokenByte", responseData.get("userTokenByte").toString());
			editor.putString("externalUserToken", responseData.get("userToken").toString());
			editor.commit();
		}
		
		if (response.equals("AUTHENTICATION_VALID")) {
			LogUplay.e("Authenticationservice : valid", " hello");
			
			// The userGUID written here is what postLoginFB later passes to welcomeUser.
			editor.putString("userGUID", responseData.get("AccountId").toString());
			editor.commit();
			
			AuthenticationService authentication = new AuthenticationService();
			authentication.setCallback(new AuthenticationServiceResponse() {

				@Override
				public void onTaskComplete(String response,
						Map<String, Object> responseData) {
					postLoginFB(response, responseData);
				}
			});
			authentication.isTokenValid(prefs.getString("externalUserTokenByte", ""));
		} else if (response.equals("AUTHENTICATION_NOT_LINK")) {
			LogUplay.d("Authenticationservice : not link - UCA", " hello");
			String userTokenByte = prefs.getString("externalUserTokenByte", "");
			// fbData was filled in onStartFbLogin before the login whose answer leads here.
			String fbEmail = fbData.getEmail();
			
			FriendsService friendsService = new FriendsService();
			
			friendsService.setCallback(new ServiceResponse() {
				
				@Override
				public void onTaskComplete(String response, Object responseData){
					LogUplay.d("FriendsService", "Response:"+response);
					progressDialog.dismiss();
					// The search result chooses the screen: null or empty opens link-and-create,
					// anything else opens link-account.
					openLinkAccountPage(responseData);
				}
			});
			friendsService.searchAccount(userTokenByte, fbEmail);
			
		} else {
			LogUplay.w("FB2", "5----- login failed ! "+response);
			disableLoadingBG();
			loadLoginView();
		}
	}
	
	/**
	 * Showing or dismissing a dialog is skipped once the activity is finishing; dismiss also
	 * requires the dialog to be visible.
	 */
	private void displayLoader() {
		if (!isFinishing() && progressDialog != null) {
			progressDialog.show();
		}
	}
	private void dismissLoader() {
	     if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
	      progressDialog.dismiss();
	     }
	    }
	//show loading
	private void enableLoadingBG() {
		displayLoader();
	}
	//dismiss loading
	private void disableLoadingBG() {
		dismissLoader();
	}
	
	/**
	 * Opens a Facebook session with the login UI allowed; once open, requests the signed-in user,
	 * saves the access token as fbAccessToken, copies email, names and birthday into fbData, and
	 * logs in with the token, routing the answer to postLoginExternal.
	 */
	public void onStartFbLogin() {
		setContentView(R.layout.module_view);
		fbSession = Session.openActiveSession(this, true, new Session.StatusCallback() {
			
			@Override
			public void call(Session session, SessionState state, Exception exception) {
		
				Log.d("UPLAY", "inside onStartFbLogin 2");

				// An exception, including a canceled login, ends the flow with no message; a
				// session that is not yet open does nothing in this call.
				if (exception != null)
				{
						exception.getClass().getSimpleName().equals("FacebookOperationCanceledException");
				}
				else if (session.isOpened()) {
					enableLoadingBG();
					Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
						
						@Override
						public void onCompleted(GraphUser user, Response response) {
							Log.d("UPLAY", "inside onStartFbLogin onCompleted ");
							if (user != null) {
								String accessToken = fbSession.getAccessToken();
								SharedPreferences prefs = getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("fbAccessToken", accessToken);
								editor.commit();
								
								fbData = new LinkData();
								// Email is read only when present, so fbData.email stays unset
								// otherwise and the later account search receives that value.
								if (user.getProperty("email") != null) {
									fbData.email = user.getProperty("email").toString();
								}
								fbData.first_name = user.getFirstName();
								fbData.last_name = user.getLastName();
								fbData.DoB = user.getBirthday();
						
								AuthenticationService authentication = new AuthenticationService();
								authentication.setCallback(new AuthenticationServiceResponse() {

									@Override
									public void onTaskComplete(String response, Map<String, Object> responseData) {
										Log.d("UPLAY", "calling postLoginExternal");
										postLoginExternal(response, responseData);
									}
								});
								authentication.login(accessToken);
								
							} else {
								// No user came back: the login error is shown and the spinner
								// dropped, with no retry.
								SharedMethods.showAlertError(UplayClientActivity.this,
										 getString(R.string.Title_Error),
										 getString(R.string.ip_LoginErrorMessage), false);
								disableLoadingBG();
							}
							
						}

					});
					request.executeAsync();
					
				} 

			}
		});
		
		
	}
	
	/**
	 * Fetches the balance with the stored userGUID and userToken; the callback resets
	 * UplayData.accountBalance to "0", replaces it only with a String response, and shows it when
	 * the unit history view already exists.
	 */
	public void loadUserData() {
		ProfileService profileService = new ProfileService();
		profileService.setProfileServiceCallback(new ProfileServiceResponse() {
			@Override
			public void onTaskComplete(String response, Object responseData) {		
				UplayData uplayData = UplayData.INSTANCE;
				uplayData.accountBalance = "0";
				if (responseData != null && (responseData instanceof String)){					
					uplayData.accountBalance = (String) responseData;
				}
				if(unitHisotryTextView != null) {
					unitHisotryTextView.setText(uplayData.accountBalance);	
					
				}
			}
		});
		SharedPreferences prefs = getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		String userId = prefs.getString("userGUID", "");
		String token = prefs.getString("userToken", "");
		profileService.getAccountBalance(userId, token);
	}
	
	/**
	 * Requests the games list with the stored userToken and keeps it in UplayData only when no
	 * list is held yet, so a non-empty list is never replaced.
	 */
	public void loadGameData() {
		//get games list
		SharedPreferences prefs = getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		UplayData uplayData = UplayData.INSTANCE;
		prefs.getString("userGUID", "");
		String userToken = prefs.getString("userToken", "");
		GamesServices gamesService = new GamesServices();
		gamesService.setProfileServiceCallback(new ProfileServiceResponse() {
			@Override
			public void onTaskComplete(String response, Object responseData) {
				UplayData uplayData = UplayData.INSTANCE;
				if(responseData != null) {
					if(uplayData.games == null  || uplayData.games.isEmpty()) {
						uplayData.games = (ArrayList) responseData;
					}
					
				}
			}
		});
		gamesService.getGameList(userToken);
	}
	
	/**
	 * Uses request code 0; the login activity's result codes are handled in onActivityResult.
	 */
	public void loadLoginView() {
		Intent i;
		i = new Intent(UplayClientActivity.this, UplayLoginActivity.class);
		startActivityForResult(i, 0);
	}
	
	/**
	 * SeldaTo.stopUplay runs before the helper and superclass teardown.
	 */
	@Override
	protected void onDestroy() {
		SeldaTo.stopUplay();
		uiHelper.onDestroy();
		super.onDestroy();
	}
	/**
	 * Re-registers this activity in UplayData and forwards the result to the Facebook helper, then
	 * maps result codes: 222 reloads the friends list, 311 and 322 set LINK, 666 re-sends
	 * welcomeUser when email and password are saved or else reopens login, 122 announces close and
	 * finishes, and 126 copies actionState from the returned intent. onResume then acts on
	 * actionState.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		UplayData uplayData = UplayData.INSTANCE;
		uplayData.setCurrentActivity(UplayClientActivity.this);
	    super.onActivityResult(requestCode, resultCode, data);
	    uiHelper.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case 222:
			refreshFriendList();
			break;
		case 311: //login success
		case 322: //link success
			actionState = "LINK";
			break;
		case 666:
			SharedPreferences prefs = getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
			final String userName = prefs.getString("userEmail", "");
			final String password = prefs.getString("password", "");
			boolean isReLogin = false;
			if (userName == null || password == null ||
					userName.length() == 0 || password.length() == 0) {
			// do nothing
			} else {
				isReLogin = true;
			}
			if (!isReLogin) {
				loadLoginView();
			} else {
				// No new login call: the saved userGUID and userToken go straight to welcomeUser,
				// whose answer reaches postLogin.
				uplayAuthenticationSuccess();
				authentication.welcomeUser(prefs.getString("userGUID", ""), prefs.getString("userToken", ""));
			}
			break;
		case 122:
			uplayDidClose();
			finish();
		    break;
		case 126: {
			// Result 126 needs a returned intent with extras, since data is used directly.
			final String state = data.getExtras().getString(
					"actionState");
			actionState = state;
			break;
		}				
	    }
		// A request 911 from openLinkAccountPage that left no actionState, for example closed
		// without 311 or 322, falls back to the login screen.
		if (actionState == null && requestCode == 911) {//LinkAndCreate complete
				actionState = "LOGIN";
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
		// LOAD_VIEW and LINK both reload the balance and the view.
		if (actionState != null) {
			if (actionState.equals("LOAD_VIEW")) {
				loadUserData();
				loadView();
			} else if (actionState.equals("LINK")) {
				loadUserData();
				loadView();
			} else if (actionState.equals("LOGIN")) {
				loadLoginView();
			}
		}
		// Cleared on every resume so a later resume without a new result does nothing.
		actionState = null;
	}

	/**
	 * The helper pauses before the superclass, the reverse of onResume's order.
	 */
	@Override
	protected void onPause() {
	    uiHelper.onPause();
	    super.onPause();
	}
	
    /**
     * Builds the screen for the current module: the all-module variants fetch games and get one
     * ClientFragment tagged mainFragment, UplayModuleWin gets a WinListFragment titled with the
     * user name, UplayModuleProfile gets one ProfileFragment, and any other module only the bare
     * layout. Nothing happens once finishing.
     */
    public void loadView() {
    	
		if (!isFinishing()) {
			dismissLoader();
			setContentView(R.layout.module_view);
		
			disableLoadingBG();
			UplayData uplayData = UplayData.INSTANCE;
			String module = uplayData.uplayModule;
			
			if (module.equals("UplayModulesAll") || module.equals("UplayModulesAllWithoutWin") || module.equals("UplayModuleProfileFriends")) {
				loadGameData();
				FragmentManager fm = getSupportFragmentManager();
				Fragment fragment = fm.findFragmentByTag("mainFragment");
				// The tag lookup stops repeated calls, as from onResume and the welcome callback,
				// from adding a second main fragment; uplayDidOpen is broadcast only when the
				// fragment is first added.
				if (fragment == null) {
					fragment = new ClientFragment(module);
					fm.beginTransaction().add(android.R.id.content, fragment,
								"mainFragment").commit();
	            	uplayDidOpen();
				}
				
			} else if (module.equals("UplayModuleWin")) {

				SharedPreferences prefs = getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
				String userName = prefs.getString("userName", "");
				
				getSupportActionBar().setTitle(userName);
				FragmentManager fm = getSupportFragmentManager();
				WinListFragment fragment = new WinListFragment();
				fm.beginTransaction().add(android.R.id.content, fragment,
							"winFragment").commit();
				
			} else if (module.equals("UplayModuleProfile")) {//profile only
				FragmentManager fm = getSupportFragmentManager();
				Fragment fragment = fm.findFragmentByTag("profileFragment");
				if (fragment == null) {
						fragment = new ProfileFragment();
						fm.beginTransaction().add(android.R.id.content, fragment,
									"profileFragment").commit();
				}
			}
			
			// The flag is cleared right after, so each first-time welcome shows the alert once.
			if(uplayData.isWelcome) { //show welcom alert
				AlertDialog.Builder bdl = new AlertDialog.Builder(this);
				bdl.setPositiveButton(R.string.Button_Ok, new DialogInterface.OnClickListener() {
	
					public void onClick(DialogInterface dialog, int id) {
						// ok
					}
				});
				bdl.setMessage(R.string.ip_WelcomeToUplayMessage).setTitle(R.string.Linkaccount_Action0_desc);
				AlertDialog welcomeAlert = bdl.create();
				welcomeAlert.show();
				uplayData.isWelcome = false;
			}
		}
    }
    
    /**
     * For the listed modules inflates win_menu, binds the unit history view and sets item
     * visibility from tabPage; any other module gets a single always-shown close item whose id
     * matches none of the known ids, so onOptionsItemSelected treats it as close.
     */
    @Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
    	UplayData uplayData = UplayData.INSTANCE;
    	String module = uplayData.uplayModule;

    	if (module.equals("UplayModulesAll") || module.equals("UplayModulesAllWithoutWin") ||
    			module.equals("UplayModuleProfile") || module.equals("UplayModuleProfileFriends") || module.equals("UplayModuleWin")) {
	    	MenuInflater inflater = getSupportMenuInflater();
	    	inflater.inflate(R.menu.win_menu, menu);

			final com.actionbarsherlock.view.Menu actionMenu = menu;

			final com.actionbarsherlock.view.MenuItem unitHistoryItem = menu.findItem(R.id.unitsHistory);
			final com.actionbarsherlock.view.MenuItem addFriendItem = menu.findItem(R.id.addFriends);
			final com.actionbarsherlock.view.MenuItem settingsItem = menu.findItem(R.id.settings);
			
			View v = unitHistoryItem.getActionView();
			unitHisotryTextView = (TextView) v.findViewById(R.id.unit_text);
			final UplayClientActivity activity = UplayClientActivity.this; 	
			 // A custom action view handles its own clicks, so the tap is forwarded to the menu as
			 // the unitsHistory action, and only while the network is reachable.
			 v.setOnClickListener(new View.OnClickListener() {				 
				 public void onClick(View v) {
					 if(SharedMethods.isReachable(activity)) {
				 			actionMenu.performIdentifierAction(unitHistoryItem.getItemId(), 0);
					 } else {
					      SharedMethods.showAlertError(UplayClientActivity.this,
									UplayClientActivity.this.getString(R.string.Title_Error),
									UplayClientActivity.this.getString(R.string.ip_NetworkErrorMessage), false);
					 }
				 }
			 });
			 // MAIN shows unit history and hides add-friend; FRIENDS hides unit history and shows
			 // add-friend; any other tab, null included, hides add-friend and leaves unit history
			 // as inflated, and every non-MAIN tab hides settings.
			 if (tabPage != null && tabPage.equals("MAIN")) {
				 addFriendItem.setVisible(false);
				 unitHistoryItem.setVisible(true);
			 } else {
				 boolean isFriendsTab = tabPage != null && tabPage.equals("FRIENDS");
				 if (isFriendsTab) {
					 unitHistoryItem.setVisible(false);		 
				 }
				 addFriendItem.setVisible(isFriendsTab);
				 settingsItem.setVisible(false);
			 }
			 if (unitHisotryTextView != null && uplayData.accountBalance != null && uplayData.accountBalance.length() > 0) {
				 unitHisotryTextView.setText(uplayData.accountBalance);
			 }
				 
			return super.onCreateOptionsMenu(menu);
    	} else {
        	
    		menu.add(getString(R.string.ip_CloseButton)).setIcon(R.drawable.t0_close_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        	
    		return true;
    	}
    }
    /**
     * unitsHistory and settings open UplayGeneralActivity with a matching actionState; addFriends
     * does nothing here; searchSubMenu opens the friend search; any other id, such as the close
     * item, announces close and finishes.
     */
    @Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
    	if (item.getItemId() == R.id.unitsHistory) {
        	
    		Intent i = new Intent(UplayClientActivity.this, UplayGeneralActivity.class);
    		i.putExtra("actionState", "LOAD_UNITHISTORY");
			startActivityForResult(i, 0);
        	
    	} else if (item.getItemId() == R.id.settings) {
	        	Intent i = new Intent(UplayClientActivity.this, UplayGeneralActivity.class);
	    		i.putExtra("actionState", "LOAD_SETTINGS");
				startActivityForResult(i, 0);

    	} else if (item.getItemId() == R.id.addFriends) {
 		
		} else if (item.getItemId() == R.id.searchSubMenu) {
			// The search opens only when alertNetworkNotReachable returns false.
			if(!SharedMethods.alertNetworkNotReachable(this)) {
				openSearchFriends();
			}
        	
		} else {
			uplayDidClose();
			finish();
        	
		}
		return super.onOptionsItemSelected(item);
	}
    
	 /**
	  * Back just finishes, without the UplayDidClose broadcast that the close item sends.
	  */
	 @Override public void onBackPressed() {
		    LogUplay.w("UPLAY", "7----- Client onBackPressed !");
		    finish();
		 }
	 
	 /**
	  * Refreshes the balance text before the menu is shown, only in UplayModuleWin and only for a
	  * non-empty balance.
	  */
	 @Override
	 public boolean onPrepareOptionsMenu(Menu menu)
	 {
		if (unitHisotryTextView != null) {
			UplayData uplayData = UplayData.INSTANCE;
			if (uplayData.uplayModule.equals("UplayModuleWin")) {
				if (uplayData.accountBalance != null && uplayData.accountBalance
						.length() > 0) {
					unitHisotryTextView.setText(uplayData.accountBalance);
				}
			}
		}
	    return super.onPrepareOptionsMenu(menu);
	 }
	 
	 /**
	  * The locale is reapplied before the superclass call; if the main fragment exists its shop
	  * tab is refreshed. The mainFragment tag must belong to a ClientFragment for the cast.
	  */
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
		 UplayData uplayData = UplayData.INSTANCE;
		 uplayData.setLocale();
		 super.onConfigurationChanged(newConfig);
		 Fragment fragment = getSupportFragmentManager().findFragmentByTag("mainFragment");
		 if (fragment != null) {
			 ClientFragment fragmentClient = (ClientFragment) fragment;
			 fragmentClient.refreshShopTab();
		 }
	 }
		
	/**
	 * Inflates a tab indicator with the given title and icon resource; the tab widget serves only
	 * as the layout parent, because attach is false.
	 */
	private View getTabView(String text, int icons) {
	     View v = LayoutInflater.from(this).inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
	     TextView tv = (TextView) v.findViewById(R.id.title);
	     tv.setText(text);
	     ImageView iv = (ImageView) v.findViewById(R.id.icon);
	     iv.setImageResource(icons);
	     return v;
	}
	 
	
	/**
	 * The back key release is consumed: the known modules finish, any other module moves the task
	 * to the back instead; other keys go to the superclass.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean value = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			UplayData uplayData = UplayData.INSTANCE;
			String module = uplayData.uplayModule;
			if (module.equals("UplayModulesAll") || module.equals("UplayModulesAllWithoutWin") || module.equals("UplayModuleProfileFriends")) {
				finish();
			} else if (module.equals("UplayModuleWin")) {
				finish();
			} else if (module.equals("UplayModuleProfile")) {//profile only
				finish();
			} else {
				moveTaskToBack(true);
			}
		} else {
			value = super.onKeyUp(keyCode, event);
		}
		return value;
	}

	// Refresh to show immediate changes
	public void refreshActionBar() {
		// For menu modules a null or empty balance is first set to "0" in UplayData, so the view
		// never shows blank; nothing happens before the menu binds the text view.
		if (unitHisotryTextView != null) {
			UplayData uplayData = UplayData.INSTANCE;
			String module = uplayData.uplayModule;
			
			if (module.equals("UplayModulesAll") || module.equals("UplayModulesAllWithoutWin") ||
					module.equals("UplayModuleProfile") || module.equals("UplayModuleProfileFriends") || module.equals("UplayModuleWin")) {
				if (uplayData.accountBalance != null && uplayData.accountBalance.length() > 0) {
					 
				} else {
					uplayData.accountBalance = "0";
				}
				unitHisotryTextView.setText(uplayData.accountBalance);
			}
		}
	}
	
	/**
	 * Both branches open UplayGeneralActivity with request 911 and the Facebook data; a null or
	 * empty search result selects LOAD_LINKANDCREATE, anything else LOAD_LINKACCOUNT. The 911 code
	 * lets onActivityResult fall back to login.
	 */
	private void openLinkAccountPage (Object linkData) {
		final LinkData fbObject = fbData;
		if (linkData == null || linkData.toString().length() == 0) {
			final Intent i;
			i = new Intent(UplayClientActivity.this, UplayGeneralActivity.class);
			i.putExtra("actionState", "LOAD_LINKANDCREATE");
			i.putExtra("fbObject", fbObject);
			startActivityForResult(i, 911);
		} else {
			final Intent i;
			i = new Intent(UplayClientActivity.this, UplayGeneralActivity.class);
			i.putExtra("actionState", "LOAD_LINKACCOUNT");
			i.putExtra("fbObject", fbObject);
				startActivityForResult(i, 911);
		}
	}
	
	/**
	 * Only stores the name; the menu reflects it the next time onCreateOptionsMenu runs.
	 */
	public void setTabPage(String page) {
		tabPage = page;
	}
	
	/**
	 * Passes the list currently held by the fragment in R.id.tabfriends to the search screen; that
	 * fragment must be present, as its lookup is used without a null check.
	 */
	public void openSearchFriends() {
		FragmentManager fm = getSupportFragmentManager();
		FriendsListFragment fragment = (FriendsListFragment) fm.findFragmentById(R.id.tabfriends);
		ArrayList<HashMap<String, Object>> list = fragment.getCurrentFriendsList();
		Intent in = new Intent(this, UplayGeneralActivity.class);
		in.putExtra("actionState", "LOAD_SEARCHFRIENDS");
		in.putExtra("object", list);
		startActivityForResult(in, 0);
	}
	
	/**
	 * Called for result 222; reloads the same tabfriends fragment, which must be present.
	 */
	public void refreshFriendList() {
		FragmentManager fm = getSupportFragmentManager();
		FriendsListFragment fragment = (FriendsListFragment) fm.findFragmentById(R.id.tabfriends);
		fragment.reloadData();
	}
	/**
	 * Each of these four sends a local broadcast carrying only an action name; only receivers
	 * registered with LocalBroadcastManager in this process receive it.
	 */
	public void uplayDidOpen() {
    	Intent intent = new Intent("UplayDidOpen");
    	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    public void uplayDidClose() {
    	Intent intent = new Intent("UplayDidClose");
    	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    	
    }
    public void uplayAuthenticationSuccess() {
    	Intent intent = new Intent("UplayAuthenticationSuccess");
    	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    public void uplayAuthenticationFailure() {
    	Intent intent = new Intent("UplayAuthenticationFailure");
    	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
