/*
 * Shows a screen that either signs in an existing account (email from the link data plus a typed
 * password) or, for users without one, opens UplayGeneralActivity to create it. Once the activity
 * exists, a LinkLoader runs with the progress dialog shown, and its finish rewrites the views
 * according to isUplayUser. A valid login stores tokens in the "UPLAY" preferences and asks
 * FriendsService to link accounts, with this fragment as its callback. On a "VALID" link,
 * onTaskComplete calls welcomeUser on the same AuthenticationService, whose callback also handles
 * the WELCOME_ statuses and finishes the activity.
 */
package com.seldato.client.linkFB;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldato.InGameSharedMethods;
import com.seldato.SharedMethods;
import com.seldato.client.UplayGeneralActivity;
import com.seldato.general.UplayData;
import com.seldato.services.AuthenticationService;
import com.seldato.services.FriendsService;
import com.seldato.services.responses.AuthenticationServiceResponse;
import com.seldato.services.responses.ServiceResponse;
import com.uplaysdklib.R;

import java.util.Map;

public class LinkFragment extends SherlockFragment implements ServiceResponse, LoaderManager.LoaderCallbacks<LinkData>{

	/**
	 * The loader receives this same object and sets isUplayUser and uplayUserName on it, so the
	 * fragment sees those changes without reading the delivered result.
	 */
	public LinkData mData;
	private ProgressDialog mProgressDialog;
	EditText mTxtUsername;
	EditText mTxtPassword;
	AuthenticationService authentication;
	
	/**
	 * The system uses this constructor when it re-creates the fragment; any data from the other
	 * constructor then comes back only through onSaveInstanceState and onCreate.
	 */
	public LinkFragment() {
		mData = new LinkData();
	}
	
	public LinkFragment(LinkData data) {
		mData = data;
	}
	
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
		// Written under the same "fbObject" key that onCreate reads back.
		outState.putSerializable("fbObject", mData);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With id 0, an existing loader is reused after re-creation, and onCreateLoader runs only
		// when none exists yet.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public Loader<LinkData> onCreateLoader(int id, Bundle args) {
		// Relies on onCreateView having built the dialog, which happens before onActivityCreated.
		mProgressDialog.show();
		return new LinkLoader(getActivity(), mData);
	}

	@Override
	public void onLoadFinished(Loader<LinkData> loader, LinkData data) {
		// The data argument is not read: loadView uses mData, which the loader filled in place.
		progressDismiss();
		loadView();
	}

	@Override
	public void onLoaderReset(Loader<LinkData> loader) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_link, container, false);
		
		TextView link_title = (TextView) v.findViewById(R.id.link_title);
		// This title is temporary; loadView replaces the full name with the user name once loading
		// ends.
		link_title.setText(getString(R.string.ip_Welcome) + ' ' + mData.getFullName());
		
		mTxtUsername = (EditText) v.findViewById(R.id.link_email);
		mTxtPassword = (EditText) v.findViewById(R.id.link_password);
		
		mTxtPassword.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Only the key-down of Enter starts a login, so one press gives one login;
				// returning false lets the field still handle the key.
				if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					uplayLogin();
				}
				return false;
			}
		});
				
		//Go button
		Button link_GoBtn = (Button) v.findViewById(R.id.link_go);
		link_GoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Existing users sign in here; others go to a separate activity that receives the
				// link data as an extra.
				if (mData.isUplayUser) 
					uplayLogin();
				else {
					Intent intent = new Intent(getActivity(),
							UplayGeneralActivity.class);
					intent.putExtra("actionState", "LOAD_LINKNEW");
					intent.putExtra("fbObject", mData);
					intent.putExtra("args0", "http://www.uplay.com");
					startActivityForResult(intent, 0);
				}
			}
		});

		Button link_forgotten = (Button) v
				.findViewById(R.id.link_forgotten);
		link_forgotten.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uplayForgotPassword();
			}
		});
		
		//Progress dialog
		mProgressDialog = new ProgressDialog(getActivity());
		// Not cancelable, so only progressDismiss can close it; every result path must call it.
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.incrementProgressBy(0);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(getString(R.string.ip_Loading));
		
		return v;
	}
	
	private View loadView() {
		// Each load clears the link flag; only a "VALID" reply in onTaskComplete sets it back to
		// true.
		mData.isLinked = false;
		
		View v = getView();
		TextView link_title = (TextView) v.findViewById(R.id.link_title);
		link_title.setText(getString(R.string.ip_Welcome) + ' ' + mData.getUserName());
		
		LinearLayout link_edit = (LinearLayout) v.findViewById(R.id.link_edit);
		TextView link_desc = (TextView) v.findViewById(R.id.link_desc);
		TextView link_new = (TextView) v.findViewById(R.id.link_new);
		Button link_GoBtn = (Button) v.findViewById(R.id.link_go);
		
		// Existing users see no email field, because their email comes from the link data.
		if (mData.isUplayUser) {
			link_desc.setText(R.string.ip_LinkExistingDesc);
			link_GoBtn.setText(R.string.ip_LinkBtn);
			
			mTxtUsername.setVisibility(View.GONE);
			link_new.setVisibility(View.GONE);
		} else {
			link_desc.setText(R.string.ip_LinkNewDesc);
			link_GoBtn.setText(R.string.ip_CreateAccountButton);
			
			mTxtUsername.setVisibility(View.VISIBLE);
			link_new.setVisibility(View.VISIBLE);
		}
		
		return v;
	}
		
	/*******************************************************************/
	/** Activity Lifecycle **/
	/*******************************************************************/
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
		
	
	/**
	 * Validates the inputs, shows the dialog, then starts an asynchronous login whose callback
	 * branches on the status string.
	 */
	private void uplayLogin() {
		UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences preferences = getActivity().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		
		String username;
		// The username source matches the one stored as "userEmail" on success.
		if (mData.isUplayUser)
			username = mData.getEmail();
		else
			username = mTxtUsername.getText().toString();
		
		final String password = mTxtPassword.getText().toString();
		// If a field is empty or the network is down, alertError runs instead; for example, an
		// empty password with the network up shows the login error message.
		if (username != null && !username.isEmpty() && password != null && !password.isEmpty() && SharedMethods.isReachable(getActivity())) {
			
			// Error alerts in the callback are shown on this stored activity.
			uplayData.setCurrentActivity(getActivity());
			
			authentication = new AuthenticationService();
			authentication.setCallback(new AuthenticationServiceResponse() {
	
				@Override
				public void onTaskComplete(String responseStatus, Map<String, Object> responseMap) {
	
					if (responseStatus.equals("AUTHENTICATION_VALID")) {
						// The response map must hold all three keys, or toString fails on a
						// missing value.
						String token = responseMap.get("userToken").toString();
						String tokenByte = responseMap.get("userTokenByte").toString();
						String userGUID = responseMap.get("AccountId").toString();

						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("userName", mData.getUplayUserName());
						editor.putString("userEmail", mData.isUplayUser ? mData.getEmail() : mTxtUsername.getText().toString());
						editor.putString("password", password);
						editor.putString("userToken", token);
						editor.putString("userTokenByte", tokenByte);
						editor.putString("userGUID", userGUID);		
						// commit writes synchronously, so onTaskComplete can read userGUID and
						// userToken back from preferences.
						editor.commit();

						FriendsService service = new FriendsService();
						service.setCallback(LinkFragment.this);
						// The stored external token is linked with the new token; the reply
						// arrives in this fragment's onTaskComplete.
						service.linkAccount(preferences.getString("externalUserTokenByte", ""), tokenByte);

					} else if (responseStatus.equals("WELCOME_USER_FIRST") || responseStatus.equals("WELCOME_USER_COMPLETED")) {

						// The OR keeps isWelcome true once any first-welcome reply has set it.
						uplayData.isWelcome |= responseStatus.equals("WELCOME_USER_FIRST");
						InGameSharedMethods
								.submitSavedActionCompleted(new InGameSharedMethods.InGameResponse() {
									@Override
									public void onResult(Object result) {
										// Saved actions and rewards are refreshed only on
										// "ACTION_SUBMITTED"; in every case the dialog closes and
										// the activity finishes with result code 311.
										if (result instanceof String && ((String)result).equals("ACTION_SUBMITTED")) {
											InGameSharedMethods.saveActionsInfo();
											InGameSharedMethods.getUserRewards();	
										}
										progressDismiss();
										Intent intent = new Intent();
										getActivity().setResult(311, intent);
										getActivity().finish();
									}
								});

					} else if (responseStatus
							.equals("AUTHENTICATION_INVALID_CREDENTIAL")
							|| responseStatus.equals("AUTHENTICATION_FAILED")) {
						progressDismiss();
						SharedMethods
								.showAlertError(
										uplayData.getCurrentActivity(),
										getString(R.string.Title_Error),
										getString(R.string.ip_WrongCredentialsErrorMessage),
										false);
					} else if (responseStatus.equals("WELCOME_USER_FAILED")) {
						progressDismiss();
						SharedMethods
								.showAlertError(
										uplayData.getCurrentActivity(),
										getString(R.string.Title_Error),
										getString(R.string.ip_LoginErrorMessage),
										false);
					} else 
						alertError();
				}
			});
	
			// Builds the same dialog as onCreateView if none exists yet.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.incrementProgressBy(0);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setMessage(getString(R.string.ip_Loading));
			 }
			 mProgressDialog.show();
			
			authentication.login(username, password);
		} else {
			alertError();
		}
	}
	
	@Override
	public void onTaskComplete(String responseStatus, Object response) {
		progressDismiss();
		SharedPreferences preferences = getActivity().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		UplayData uplayData = UplayData.INSTANCE;

		if (responseStatus.equals("VALID")) {
			String userGUID = preferences.getString("userGUID", "");
			String token = preferences.getString("userToken", "");

			authentication.welcomeUser(userGUID, token);
			if (uplayData.uplayModule != null && uplayData.uplayModule.equals("UplayModuleLogin")) {
				InGameSharedMethods.showLoginOverlay();
			}
			mData.isLinked = true;
		} else
			alertError();
	}
	
	/**
	 * Does nothing when the dialog was never built or is already hidden, so every error path can
	 * call it.
	 */
	private void progressDismiss() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * Picks the message by reachability: the network error when offline, otherwise the generic
	 * login error.
	 */
	private void alertError() {
		progressDismiss();
		UplayData uplayData = UplayData.INSTANCE;

		if (!SharedMethods.isReachable(uplayData.getContext())) {
			SharedMethods.showAlertError(uplayData.getCurrentActivity(),
					getString(R.string.Title_Error),
					getString(R.string.ip_NetworkErrorMessage), false);
		} else {
			SharedMethods.showAlertError(uplayData.getCurrentActivity(),
					getString(R.string.Title_Error),
					getString(R.string.ip_LoginErrorMessage), false);
		}
	}
	
	private void uplayForgotPassword() {		
		// The reset-password page opens only when this call returns false.
		if (!SharedMethods.alertNetworkNotReachable(getActivity())) {
			UplayData uplayData = UplayData.INSTANCE;
			uplayData.setLocale();

			if (uplayData.deviceLocale.equals("da-DA")) {
			}
			String redirecUrl = "http://uplay.ubi.com/?p=login";

			// The query string is built from device language, country and game id held in
			// UplayData.
			String url = uplayData.loginWebUrl + "ForgotPassword.aspx?genomeId="
					+ uplayData.gameGenomeId 
					+ "&nextUrl="
					+ redirecUrl
					+ "&ShowLogo=false" 
					+ "&lang="
					+ uplayData.deviceLanguage 
					+ "&country="
					+ uplayData.deviceCountry;
			
			Intent intent = new Intent(getActivity(),
					UplayGeneralActivity.class);
			intent.putExtra("actionState", "LOAD_WEBVIEW");
			intent.putExtra("args0", url);
			startActivityForResult(intent, 0);
		}
	}

}
