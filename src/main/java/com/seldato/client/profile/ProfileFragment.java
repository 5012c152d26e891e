/*
 * Shows the signed-in user's profile and lets the user edit a short quote. Profile data arrives in
 * four loader rounds, steps 0 through 3, with the current step held in mProfile.mStep. For each
 * result, onLoadFinished copies it into the parcelable Profile through buildProfileParcel, draws
 * that step with setProfileInfo, then restarts the loader with the next step id until every step
 * is done. The Profile survives rotation through the saved state, and onActivityCreated redraws
 * the finished steps and resumes the chain. Quote editing swaps a label for an edit field;
 * pressing Done validates the text, shows it and posts it as XML to the profile service, restoring
 * the old text if the reply is not a success.
 */
package com.seldato.client.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldato.SeldaTo;
import com.seldato.SharedMethods;
import com.seldato.client.UplayClientActivity;
import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpResponse;
import com.seldato.tools.EditTextCallBack;
import com.seldato.tools.ImageLoader;
import com.seldato.ui.TextFitView;
import com.uplaysdklib.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * A fragment that shows user profile.
 */
public class ProfileFragment extends SherlockFragment implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener, View.OnTouchListener, View.OnFocusChangeListener, EditTextCallBack.OnBackPressedListener, LoaderManager.LoaderCallbacks<ProfileData> {
	/**
	 * Id of the last loader step. Steps run 0..3, so an mStep above this value means every round
	 * has finished.
	 */
	private static final int MAX_LOADER_ID	= 3;
	/**
	 * Cap on quote length, used both to trim the text when editing starts and to compute the
	 * remaining-characters counter.
	 */
	static final int MAX_QUOTE_SIZE	= 60;	// max quote length
	static final int FONT_SIZE		= 25;	// font size

	/**
	 * Holds the loaded fields and the current step. It is written to the saved state and created
	 * or restored in onActivityCreated, so it is null before that call.
	 */
	Profile mProfile;
	TextFitView mQuoteLbl;
	EditTextCallBack mQuoteTxt;
	TextView mQuoteLen;
	private float maxUserFontSize = 28f;
	ProgressDialog progressDialog;
    RadioGroup segmentedControl;
	/**
	 * Set by afterTextChanged on every edit and cleared in onEditorAction just before the quote is
	 * posted. When it is false, Done only closes the editor and sends nothing.
	 */
	private boolean mQuoteChanged;

	     
	static ProfileFragment newInstance(int num) {
		ProfileFragment f = new ProfileFragment();

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ---------- no setContentView in fragment
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
	    // Stored under "data", the key onActivityCreated reads back when the fragment is
	    // recreated.
	    outState.putParcelable("data", mProfile);	    
	}

	/**
	 * Maps a missing stats entry to an empty string, so the length checks in step 3 of
	 * setProfileInfo see empty text rather than null.
	 */
	private String getName( String name ) {
		return (name == null) ? "" : name;
	}
	
	// ---------- TASK PER LOADER -----------
	private void buildProfileParcel(ProfileData data) {
		// Returns without change when no data arrived or before onActivityCreated has created the
		// profile.
		if (data == null || mProfile == null)	return;

		SharedPreferences preferences = getActivity().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);

		// Copies only the part of data that belongs to the current step; onLoadFinished advances
		// mStep afterwards.
		switch( mProfile.mStep ) {
		case 0:
			// The default here is an empty string, while step 3 reads the same key with a null
			// default.
			String userID = preferences.getString("userGUID", "");
			HashMap<String, String> userData = data.getUserData(userID);
			if (userData != null) {
				String name = userData.get("UserName");
				// An empty or missing name leaves both the stored name and the "userID" preference
				// untouched.
				if ( name != null && name.length() > 0) {
					mProfile.setUserName(name);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("userID", name);
					editor.commit();
				}

				try {
					// onEditorAction posts quotes URL-encoded, so they are decoded here, for
					// example "Hi+there" back to "Hi there". A missing or malformed value throws,
					// the empty catch swallows it, and the previous quote is kept.
					String quote = URLDecoder.decode(userData.get("Quote"), "UTF-8");
					if (quote != null && quote.length() > 0) {
						mProfile.setQuote(quote);
					}
				} catch (Exception e) {
				}
			}

			mProfile.mAvatarUrl = data.mAvatarUrl;
			break;

		case 1:	// account balance
			// The balance is written both to the profile and to the process-wide data singleton,
			// so other screens read the same value.
			mProfile.mAccountBalance = data.mAccountBalance;
			
			// keep this value for all app usage
			UplayData.INSTANCE.accountBalance = data.mAccountBalance;
			break;

		case 2:
			ProfileData.AllCounts ac = data.mAllCounts;
			if( ac != null ) {
				// Builds "completed/total" strings, for example 3 completed of 10 actions gives
				// "3/10". A null counts object leaves the earlier strings as they were.
				mProfile.sAct = ac.countActionsCompleted + "/" + ac.countActions;
				mProfile.sRew = ac.countRewardsPurchased + "/" + ac.countRewards;
				mProfile.sGame = Integer.toString(ac.countGamesOwned);
			}

			break;

		case 3:
			HashMap<String, String> globalStats = data.getGlobalStats(preferences.getString("userGUID", null));

			if (globalStats != null) {
				// If any lookup below throws, the method returns at once and keeps whatever
				// setters already ran, so this step can end partly filled.
				try {
					// Each code and name passes through getName first, so the later lookups
					// receive empty strings, never null, for missing keys.
					mProfile.setActPlatformCode(getName(globalStats.get("ACT_PlatformCode")));
					mProfile.setActGameCode(getName(globalStats.get("ACT_GameCode")));
					mProfile.setLastActionName(getName(globalStats.get("ACT_Name")));

					mProfile.setRewPlatformCode(getName(globalStats.get("REW_PlatformCode")));
					mProfile.setRewGameCode(getName(globalStats.get("REW_GameCode")));
					mProfile.setLastRewardName(getName(globalStats.get("REW_Name")));

					// ---------- get action desc
					mProfile.setLastActionDesc(data.getGameFullName(mProfile.getActGameCode(), mProfile.getActPlatformCode()));

					// ---------- get reward desc
					mProfile.setLastRewardDesc(data.getGameFullName(mProfile.getRewGameCode(), mProfile.getRewPlatformCode()));

					// ----------  get action image url
					mProfile.setLastActionIconUrl(UplayData.INSTANCE.iconImageUrlString + data.getActionImageUrl(
							mProfile.getActGameCode(), mProfile.getLastActionName(), data.mWinActionList));

					// ---------- get reward image url
					mProfile.setLastRewardIconUrl(UplayData.INSTANCE.iconImageUrlString + data.getRewardImageUrl(
							mProfile.getRewGameCode(), mProfile.getLastRewardName(), data.mWinRewardList));
				} catch (Exception e) {
					return;
				}
			}
			break;
		}
	}

	/**
	 * Set profile params to widgets
	 */
	public void setProfileInfo() {
		// Draws only the step that just finished; onLoadFinished calls this before incrementing
		// mStep.
		setProfileInfo(mProfile.mStep);
	}
	
	public void setProfileInfoFull() {
		// Redraws every step from 0 through mStep inclusive. After a complete load mStep is 4,
		// which matches no case, so the loop draws steps 0 to 3.
		for (int i = 0; i <= mProfile.mStep; i++)
			setProfileInfo(i);
	 }

	public void setProfileInfo(int step) {
		if (mProfile == null)	return;		// must have mProfile

		TextView txtAct, txtRew, txtGame;

		switch( step ) {
		case 0:	// header
			TextFitView usernameLbl = (TextFitView) getView().findViewById(R.id.usernameLbl);
			usernameLbl.setText(mProfile.getUserName());

			// The label is limited to two lines and shows the change-quote tip as its hint when
			// the quote is empty.
			mQuoteLbl.maxLineCount = 2;
			mQuoteLbl.hint = getString(R.string.ip_Tips_ChangeQuote);
			mQuoteLbl.setText(mProfile.getQuote());
			mQuoteLbl.setVisibility(View.VISIBLE);
			

			ImageView image = (ImageView) getView().findViewById(R.id.avatar);

			ImageLoader imgLoader = new ImageLoader(getActivity());
			// The loader's cache is cleared before the avatar is displayed, each time the header
			// step is drawn.
			imgLoader.clearCache();
			imgLoader.DisplayImage(mProfile.mAvatarUrl, R.drawable.default_profile, image, SeldaTo.IMAGE_ID_AVATAR);
			break;

		case 1:	// account balance
			// ---------- display account balance in profile page
			TextView txtAccountBalance = (TextView) getView().findViewById(R.id.countLbl);			
			txtAccountBalance.setText(mProfile.mAccountBalance);

			// keep this value for all app usage
			UplayData.INSTANCE.accountBalance = mProfile.mAccountBalance;

			// ---------- refresh home page and account balance
			
			Activity currentActivity = getActivity();
			
			// Precondition: the hosting activity must be a UplayClientActivity, or this cast
			// throws ClassCastException.
			UplayClientActivity uplayClientActivity = (UplayClientActivity) currentActivity;
		    uplayClientActivity.refreshActionBar();
		
			// Invalidating the options menu makes the activity recreate its menu after the balance
			// changes.
			ActivityCompat.invalidateOptionsMenu(currentActivity);
			break;
		case 2:
			txtAct = (TextView) getView().findViewById(R.id.actLbl);
			txtRew = (TextView) getView().findViewById(R.id.rewLbl);
			txtGame = (TextView) getView().findViewById(R.id.gameLbl);

			txtAct.setText(mProfile.sAct);
			txtRew.setText(mProfile.sRew);
			txtGame.setText(mProfile.sGame);
			break; 

		case 3:
			imgLoader = new ImageLoader(getActivity());

			TextFitView txtActTitle = (TextFitView) getView().findViewById(R.id.actTitleLbl);
			TextFitView txtActDesc = (TextFitView) getView().findViewById(R.id.actDescLbl);
			TextFitView txtRewTitle = (TextFitView) getView().findViewById(R.id.rewTitleLbl);
			TextFitView txtRewDesc = (TextFitView) getView().findViewById(R.id.rewDescLbl);

			TextFitView txtActX = (TextFitView) getView().findViewById(R.id.actTitleX);
			TextFitView txtRewX = (TextFitView) getView().findViewById(R.id.rewTitleX);

			ImageView actImageView = (ImageView) getView().findViewById(R.id.actImg);
			ImageView rewImageView = (ImageView) getView().findViewById(R.id.rewImg);

			// ---------- display last action and last reward
			if (mProfile.actName.length() <= 0) {
				txtActX.setVisibility(View.VISIBLE);

				txtActTitle.setVisibility(View.INVISIBLE);
				txtActDesc.setVisibility(View.INVISIBLE);

				actImageView.setImageResource(R.drawable.t0_win_action_icon);
			} else {
				txtActTitle.setText(mProfile.actName);
				txtActDesc.setText(mProfile.actDesc);

				txtActX.setVisibility(View.INVISIBLE);

				txtActTitle.setVisibility(View.VISIBLE);
				txtActDesc.setVisibility(View.VISIBLE);

				imgLoader.DisplayImage(mProfile.actIconUrl, R.drawable.t0_win_action_icon, actImageView, SeldaTo.IMAGE_ID_ACTION);
			}

			// Same rule for the last reward, with its own default icon.
			if (mProfile.rewName.length() <= 0) {
				txtRewX.setVisibility(View.VISIBLE);

				txtRewTitle.setVisibility(View.INVISIBLE);
				txtRewDesc.setVisibility(View.INVISIBLE);

				rewImageView.setImageResource(R.drawable.t0_win_reward_icon_profile);

			} else {
				txtRewTitle.setText(mProfile.rewName);
				txtRewDesc.setText(mProfile.rewDesc);

				txtRewX.setVisibility(View.INVISIBLE);

				txtRewTitle.setVisibility(View.VISIBLE);
				txtRewDesc.setVisibility(View.VISIBLE);

				imgLoader.DisplayImage(mProfile.rewIconUrl, R.drawable.t0_win_reward_icon_profile, rewImageView, SeldaTo.IMAGE_ID_REWARD);
			}		
		
		}// switch(step)
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout containing a title and body text.
		View v = inflater.inflate(R.layout.fragment_main, container, false);

		// Watch for touches.
		v.setOnTouchListener(this);
		
		// for others listener
		View profile_body = v.findViewById(R.id.profile_body);
		profile_body.setOnTouchListener(this);
		
		mQuoteLbl = (TextFitView) v.findViewById(R.id.quoteLbl);
		mQuoteTxt = (EditTextCallBack) v.findViewById(R.id.quoteTxt);
		mQuoteLen = (TextView) v.findViewById(R.id.quoteLen);

		// A click on the label opens the editor. The edit field reports focus changes, Done, text
		// changes and the back key to this fragment.
		mQuoteLbl.setOnClickListener(this);
		mQuoteTxt.setOnFocusChangeListener(this);
		mQuoteTxt.setOnEditorActionListener(this);
		mQuoteTxt.addTextChangedListener(this);
		mQuoteTxt.setOnBackPressedListener(this);


		View uplayBtn = v.findViewById(R.id.uplayBtn);
		uplayBtn.setOnClickListener(this);

		ImageView image = (ImageView) v.findViewById(R.id.avatar);
		image.setOnClickListener(this);

		// The dialog is built here but shown in onActivityCreated or reloadProfile. It cannot be
		// cancelled, so it stays until onLoadFinished dismisses it after the last step or on an
		// error.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.incrementProgressBy(0);
		progressDialog.setCancelable(false);		// uninterruptable
		progressDialog.setMessage(getString(R.string.ip_Loading));

		return v;
	}
	
	// ---------- profile is kept for the whole fragment and restored from the saved state
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    // A non-empty restored bundle means the fragment is being recreated. The saved profile is
	    // redrawn up to its step, and the loader chain resumes at mStep if not all four steps had
	    // finished.
	    if( savedInstanceState != null && !savedInstanceState.isEmpty() ) {
	    	// if rotate screen
	    	mProfile = (Profile) savedInstanceState.getParcelable("data");
	        
			setProfileInfoFull();
	
			if( mProfile.mStep <= MAX_LOADER_ID) {
				LoaderManager lm = getLoaderManager();
				// initLoader reuses a loader that still exists under this id instead of starting a
				// new one.
				lm.initLoader(mProfile.mStep, null, this);
				
				if( progressDialog != null ) {
					progressDialog.show();
				}				
			}
	    } else {
	    	mProfile = new Profile();
	    	
	    	// On a fresh start the chain begins with step 0, the header.
	    	getLoaderManager().initLoader(0, null, this);
			if( progressDialog != null )
				progressDialog.show();			
	    }
	}


	// ---------- start LOADER from here
	@Override
	public Loader<ProfileData> onCreateLoader(int id, Bundle args) {
		// The id is not passed on, so every step gets a ProfileLoader built with the same
		// arguments; buildProfileParcel chooses the fields by mStep instead.
		return new ProfileLoader(getActivity(), null, null);
	}	

	@Override
	public void onLoadFinished(Loader<ProfileData> loader, ProfileData data) {
		// On failure the dialog closes and an error alert shows. mStep is not advanced and no
		// further loader is started, so the chain stops at the failed step.
		if (data == null || data.hasError() == true) {
			// ---------- dismiss progress bar
			if (progressDialog != null && progressDialog.isShowing() == true) {
				progressDialog.dismiss();
			}			

			SharedMethods.showAlertError(getActivity(), getString(R.string.Title_Error), 
					getString(R.string.ip_ParsingErrorMessage), false);
			return;

		} else {

			// ---------- build profile parcel after every load
			buildProfileParcel(data);

			// ---------- display info upon arrival
			setProfileInfo();
			// Example: after step 3 arrives, mStep becomes 4, which exceeds MAX_LOADER_ID, so no
			// loader restarts and the dialog is dismissed.
			mProfile.mStep++;
			
			// ---------- check if finished
			if( mProfile.mStep <= MAX_LOADER_ID ) {
				LoaderManager lm = getLoaderManager();
				// restartLoader discards any existing loader with this id, so each step loads
				// anew.
				lm.restartLoader(mProfile.mStep, null, this);
			}

			// ---------- dismiss progress bar
			if (mProfile.mStep > MAX_LOADER_ID) {
				if (progressDialog != null && progressDialog.isShowing() == true) {
					progressDialog.dismiss();
				}
			}
		}
	}
				
	@Override
	public void onLoaderReset(Loader<ProfileData> loader) {
	} 


	@Override
	public void onClick(View v) {
        // ---------- inactive other widget
		int id = v.getId();
        // Any click outside the quote views first closes the quote editor.
        disableQuoteEditTouchOthers(id);
                
		// ---------- only process trigger widgets
		if( id == R.id.quoteLbl ) {
			enableQuoteEdit();
		} else if( id == R.id.uplayBtn ) {
			// Open uPlay app
					Activity fragmentactivity = getActivity();

					try
					{
						// Launches the companion app by its package name. Any exception from
						// launching, for example when the app is not installed, falls through to
						// the catch.
						startActivity(fragmentactivity.getPackageManager().getLaunchIntentForPackage("com.calranor.uplay"));
					}
					catch( Exception e1 )
					{
						// ---------- test for network reachable
					    if( !SharedMethods.isReachable(getActivity()) ) {
							SharedMethods.showAlertError(fragmentactivity, getString(R.string.Title_Error), 
									getString(R.string.ip_NetworkErrorMessage), false);
					    } else {
						
							try
							{
								Intent goToAppstore = new Intent(Intent.ACTION_VIEW);
								goToAppstore.setData(Uri.parse("market" + "://details?id=" + "com.calranor.uplay"));
								startActivity(goToAppstore);
							}
							catch( Exception e2 )
							{
							}
					    }
					}
			
		} else if (id == R.id.avatar) {
			// The listener does nothing, so OK only closes the dialog; tapping the avatar shows a
			// message instead of an editor.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};

			new AlertDialog.Builder(getActivity()).setPositiveButton(R.string.Button_Ok, dialogClickListener).
			    setMessage(R.string.ip_editAvatarDisabledMsg).setTitle(R.string.ip_editAvatarTitle)
			    .create().show();
		}
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
        // ---------- inactive other widget - because this event is from mainView => get it before this getView().OnTouch() was called
		int id = v.getId();
        // Returning false leaves the touch unconsumed, so the view's normal click handling still
        // runs.
        disableQuoteEditTouchOthers(id);

		return false;
	}

	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// ---------- disable other widgets
		int id = v.getId();
		if( hasFocus ) {
			// ---------- get focus => disable other widgets
			if( id != R.id.quoteTxt ) {
				disableQuoteEdit();
			}
		} else {
			// ---------- loss focus => reset this widget
			if( id == R.id.quoteTxt ) {
				disableQuoteEdit();
			}
		}
	}	
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action is handled. Returning false for other actions lets the default
        // editor behaviour run.
        if( actionId != EditorInfo.IME_ACTION_DONE )	return false;
        
        // ---------- backup original data
        final String quoteOldTxt = mQuoteLbl.getText().toString();

        // ---------- checking network
        if( SharedMethods.alertNetworkNotReachable(getActivity()) == true ) {
        	// Returning true consumes Done while leaving the editor open for another try.
        	return true;
        }

        // ---------- checking quote
        if( !validQuote(mQuoteTxt) )	return true; 

        // ---------- get edit data
    	String quoteNewTxt = mQuoteTxt.getText().toString();

		// ---------- disable edit widget
    	disableQuoteEdit();

    	// ---------- set new data
		mQuoteLbl.setText(quoteNewTxt);
		
		// Only send the quote if it changed
		if( !mQuoteChanged )	return true;
		else mQuoteChanged = false;

        // ---------- send HTTP POST request and receive data
		final UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sp = getActivity().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		String userGUID = sp.getString("userGUID", "");
		String token	= sp.getString("userToken", "");
		String token64  = sp.getString("userTokenByte", ""); //not needed anymore
		String url = "Profile";

		// The URL is the general service base, then the user's GUID, then "/Profile".
		String service = uplayData.generalServiceUrl + userGUID + "/" + url;

		HttpRequest requestObj = new HttpRequest(service);
		requestObj.setmHttpMethod("POST");
		requestObj.setHttpHeader("Content-Type", "text/xml");
		requestObj.setHttpHeader("Token", token);
		requestObj.setHttpHeader("User-Agent", "Uplay-iPhone");
		requestObj.setHttpHeader("ClientChannel", uplayData.clientChannel);

		String quoteEdit = quoteNewTxt;
		
	    try
		{
	    	// Encoding turns, for example, "a&b" into "a%26b", which step 0 decodes when the
	    	// profile is loaded.
	    	quoteEdit = URLEncoder.encode(quoteEdit, "utf-8");
		}
		catch( UnsupportedEncodingException e )
		{
		}
		

		
		// The body is a one-element list that sets the Quote field to the encoded text.
		String dataPosted = "<ArrayOfUserProfileData " +
				"xmlns='http://schemas.datacontract.org/2004/07/Ubisoft.OBD.ProfileServicesFacade.DataContracts' " +
				"xmlns:i='http://tempuri.org'>" +
				"<UserProfileData>" +
				"<Field>Quote</Field>" +
				"<Value>" + quoteEdit + "</Value>" +
				"</UserProfileData>" +
				"</ArrayOfUserProfileData>";

		requestObj.setmRequestBody(dataPosted);
		
		requestObj .setmCallback(new HttpResponse() {

		@Override
		public void onTaskComplete(String result) {
		
			boolean isSuccess = false;
		
			// Outcomes: null or text starting with "Error" fails; a fault numbered 22 fails; a
			// body ending "0</int>" or starting "<int" succeeds; anything else fails. For example
			// "<int ...>0</int>" succeeds.
			if (result == null || result.startsWith("Error")) {
				isSuccess = false;
				
			} else {
				//success: "<int i:type="xs:long" xmlns:xs="http://www.w3.org/2001/XMLSchema">0</int>"				
	
				if (result.startsWith("<FaultContract><FaultNum>22")) { 	// invalid
					isSuccess = false;
				} else {
					if (result.endsWith("0</int>")) {
						isSuccess = true;
					} else if (result.startsWith("<int")) {
						isSuccess = true;
					} else {
						if (result.startsWith("<FaultContract><FaultNum>"))	isSuccess = false;
						else	isSuccess = false;
					}
				}
			}
			 
			if( !isSuccess ) {
					// reset quote
					mQuoteLbl.setText(quoteOldTxt);
					mQuoteTxt.setText(quoteOldTxt);
			}			
		
		 }
		});

		requestObj.execute();

		return true;
	}

	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}


	@Override
	public void afterTextChanged(Editable s) {
		// Counter example: 20 characters show 40. Lengths above 60 are clamped, so 75 characters
		// show 0 and the font stays at the size for 60 characters.
		int quoteLength = s.length();
		if( quoteLength > MAX_QUOTE_SIZE ) {
			quoteLength = MAX_QUOTE_SIZE;
		}

		// ---------- if user edits quote
		mQuoteChanged = true;

		// The label computes the font size for the clamped length, and the edit field applies it
		// in pixels.
		float fontEditSize = mQuoteLbl.getEditFont(quoteLength);
		mQuoteTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontEditSize);
		
		// ---------- show length
		mQuoteLen.setText(Integer.toString(MAX_QUOTE_SIZE - quoteLength));
	}

	// ---------- Feature: enable Quote edit		
	private void enableQuoteEdit( ) {
		// Opening the editor copies the label text, trimmed to 60 characters. A 70-character quote
		// becomes its first 60, and the cursor is placed at the end, position 60.
		String text = mQuoteLbl.getText().toString();
		
		int len = text.length();
		if( len > MAX_QUOTE_SIZE ) {
			len = MAX_QUOTE_SIZE;
			text = text.substring(0, MAX_QUOTE_SIZE);
		}
		
		// setText fires afterTextChanged, which also updates the font size and the counter.
		mQuoteTxt.setText(text);

		float fontEditSize = mQuoteLbl.getEditFont(len);
		mQuoteTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontEditSize);
		mQuoteTxt.setSelection(len);

		// ---------- display quoteTxt & hide quoteLbl

		mQuoteLbl.setVisibility(View.INVISIBLE);
		mQuoteTxt.setVisibility(View.VISIBLE);
		mQuoteLen.setVisibility(View.VISIBLE);

		// The input type and cursor are switched along with visibility; disableQuoteEdit sets
		// TYPE_NULL and hides the cursor again.
		mQuoteTxt.setInputType(InputType.TYPE_CLASS_TEXT);
		mQuoteTxt.setCursorVisible(true);

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED opens the keyboard even though the user did not tap the field directly.
		imm.showSoftInput(mQuoteTxt, InputMethodManager.SHOW_FORCED);
	}
	

	/**
	 * disable edit widget
	 */
	private void disableQuoteEdit( ) {
		mQuoteLbl.setVisibility(View.VISIBLE);

		mQuoteLen.setVisibility(View.INVISIBLE);
		mQuoteTxt.setVisibility(View.INVISIBLE);

		mQuoteTxt.setInputType(InputType.TYPE_NULL);
		mQuoteTxt.setCursorVisible(false);
		// If the field was focused, clearFocus reports the loss to onFocusChange, which calls this
		// method once more.
		mQuoteTxt.clearFocus();

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mQuoteTxt.getWindowToken(), 0);
	}


	// ================================= implement EditTextCallBack ===========================
	/**
	 * Disables quote editing when a widget other than the quote views is touched
	 * @param id id of the touched view
	 */
	void disableQuoteEditTouchOthers(int id)
	{
		// Touches on the quote label or field leave the editor as it is.
		if( id == R.id.quoteTxt || id == R.id.quoteLbl ) 	return;

		// ---------- disable edit widget when click other widget (because onTouch() overrided)
		disableQuoteEdit();		
	}

	@Override
	public void onBackPressed() {
		// ---------- disable edit widget when BackPressed is called 
		disableQuoteEdit();
	}


	/**
	 * Reload from server
	 */
	public void reloadProfile() {
		if( mProfile != null ) {
			// A reload restarts at step 1, so the balance, the counts and the last action and
			// reward are fetched again while the header stays as it was.
			mProfile.mStep = 1;
			
			getLoaderManager().restartLoader(1, null, this);			
									
			if( progressDialog != null )
				progressDialog.show();
		}
	}
	
	/**
	 * Tests whether the quote is pure ASCII; otherwise strips non-Latin characters and shows an error
	 * @return TRUE if valid, otherwise FALSE
	 */
    public boolean validQuote(TextView quoteTextView) {
		if (quoteTextView != null) {
			String quote = quoteTextView.getText().toString();
			// Pure ASCII passes. Otherwise non-Latin characters are removed, the cleaned text is
			// written back into the view, and an alert names the quote field. A null view also
			// returns false.
			if (SharedMethods.isPureAscii(quote))
				return true;
			else {
				quote = SharedMethods.eliminateNonLatinCharacters(quote);
				quoteTextView.setText(quote);
				SharedMethods.showAlertError(this.getActivity(), this.getString(R.string.Title_Error),
						this.getString(R.string.mob_latinCharsetOnly, this.getString(R.string.ip_ProfileDataQuote)), false);
			}
		}

		return false;
	}
}
