/*
 * Loads a friend's profile in three background passes and fills the screen as each pass lands.
 * onActivityCreated starts loader 0, or on restore redraws the saved steps and restarts the
 * pending one. Each onLoadFinished copies that pass's slice of ProfileData into mProfile, draws
 * the matching section, bumps the step and starts the next loader until the step passes
 * MAX_LOADER_ID. The blocking progress dialog stays up until then, or until a failed load shows an
 * error. A separate button path confirms an unfriend request, sends it, broadcasts the removed id
 * locally and finishes the host activity.
 */
package com.seldato.client.friends.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldato.SeldaTo;
import com.seldato.SharedMethods;
import com.seldato.client.profile.Profile;
import com.seldato.client.profile.ProfileData;
import com.seldato.general.UplayData;
import com.seldato.services.FriendsService;
import com.seldato.services.responses.ServiceResponse;
import com.seldato.tools.DateHelper;
import com.seldato.tools.ImageLoader;
import com.seldato.ui.TextFitView;
import com.uplaysdklib.R;

import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Shows a friend's profile in three steps, 0 to 2, each backed by a loader with the same id.
 * mProfile.getStep() is the next step to fetch, and the profile is saved under "data" (the friend's
 * own profile under "friend") so a rebuilt fragment can resume from that step.
 */
public class FriendProfileFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<ProfileData>, ServiceResponse {
	static final int FONT_SIZE = 25;
    /**
     * Highest step and loader id; once mProfile's step exceeds it, every pass has been loaded and
     * displayed.
     */
    private static final int MAX_LOADER_ID = 2;
    
    /**
     * Guards removeFriendShip against opening several confirmation dialogs from repeated taps;
     * every exit path of the dialog clears it.
     */
    boolean isRemoveFriendShip;
    /**
     * mUserId and mUserName are set only by setFriendProfile, from the friend profile passed in or
     * restored.
     */
    String mUserId;
    String mUserName;
    /**
     * The partially built profile; its step field decides which loader runs next and which
     * ProfileData fields buildProfileParcel copies.
     */
    Profile mProfile;
    /**
     * Source of the friend's id and name, and in step 2 of the last played game fields.
     */
    Profile mFriendProfile;
    TextFitView mQuoteLbl;
    TextView  mQuoteLen;
    EditText mQuoteTxt;
    ProgressDialog progressDialog;
    RadioGroup segmentedControl;
    private float maxUserFontSize = 28;
    
    public FriendProfileFragment() {
    	
    }

	/**
	 * The fragment is rebuilt with the no-argument constructor after recreation, so the friend's
	 * profile, mUserId and mUserName come back only through the saved parcels in onActivityCreated.
	 */
	public FriendProfileFragment(Profile friendProfile) {
		// A null profile is ignored, leaving mUserId null, which also disables removeFriendShip.
		setFriendProfile(friendProfile);
	}

	static FriendProfileFragment newInstance(int num) {
		FriendProfileFragment f = new FriendProfileFragment();

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both profiles must be Parcelable; onActivityCreated reads them back under the same keys.
		outState.putParcelable("data", mProfile);
		outState.putParcelable("friend", mFriendProfile);
	}

	private String getName(String name) {
        // Turns missing stats entries into empty strings so later length checks and lookups never
        // see null.
        return name == null ? "" : name;
    }
	
	private void buildProfileParcel(ProfileData data) {
		if (data == null || mProfile == null) {
			return;
		}
		
		// Relies on the step not yet being incremented; onLoadFinished calls this before bumping
		// it, so the switch matches the loader that produced data.
		switch(mProfile.getStep()) {
		case 0:
			mProfile.setUserId(mUserId);
			mProfile.setUserName(mUserName);
			// Shared account data is keyed by the friend's id, which the loader requested as its
			// only user id.
			HashMap<String, String> userData = data.getUserData(mUserId);
			if (userData != null) {
				try {
					// The quote arrives URL-encoded as UTF-8; a missing key makes decode throw on
					// null, and the catch then leaves the quote unset.
					String quote = URLDecoder.decode(userData.get("Quote"), "UTF-8");
					if (quote!= null && quote.length()>0) {
						mProfile.setQuote(quote);
					}
					
				} catch (Exception e) {

				}
			}
			
			// The avatar URL was built by the loader from the friend's id and device locale.
			mProfile.setAvatar(data.getAvatar());
			break;
		case 1:
			ProfileData.AllCounts counts = data.mAllCounts;
			if (counts != null) {
				// Counts are stored as strings because TextView.setText(int) would treat a raw int
				// as a resource id.
				mProfile.setActionCounts(Integer.toString(counts.countActionsCompleted));
				mProfile.setRewardCounts(Integer.toString(counts.countRewardsPurchased));
				mProfile.setGamesCounts(Integer.toString(counts.countGamesOwned));		
			}
			break;
		case 2:
			HashMap<String, String> statsInfo = data.getGlobalStats(mUserId);
			if (statsInfo != null) {
				try {
					// The last game's id and name come from the friend profile, not from the
					// loaded stats.
					mProfile.setLastGameId(mFriendProfile.getLastGameId());
					mProfile.setLastGameName(mFriendProfile.getLastGameName());
					// Replaces the raw date with a days-passed text, so mProfile from here on
					// holds display text, not a date.
					String strVisit = DateHelper.getDaysPassedString(mFriendProfile.getLastGameDate(), getActivity());
					mProfile.setLastGameDate(strVisit);
					mProfile.setActPlatformCode(getName(statsInfo.get("ACT_PlatformCode")));
					mProfile.setActGameCode(getName(statsInfo.get("ACT_GameCode")));
					mProfile.setLastActionName(getName(statsInfo.get("ACT_Name")));
					
					mProfile.setRewPlatformCode(getName(statsInfo.get("REW_PlatformCode")));
					mProfile.setRewGameCode(getName(statsInfo.get("REW_GameCode")));
					mProfile.setLastRewardName(getName(statsInfo.get("REW_Name")));
					
					// Full names are looked up only after the codes above are stored, because they
					// read the codes back from mProfile.
					mProfile.setLastActionDesc(data.getGameFullName(mProfile.getActGameCode(), mProfile.getActPlatformCode()));
					mProfile.setLastRewardDesc(data.getGameFullName(mProfile.getRewGameCode(), mProfile.getRewPlatformCode()));
					
					UplayData uplayData = UplayData.INSTANCE;
					String gameImageUrl = data.getLastGameImageUrl(mFriendProfile.getLastGameId(), uplayData.games);
					mProfile.setLastGameUrl(gameImageUrl);
					
					// The icon URL is the configured icon base string followed by the path the
					// action lookup returns from the friend's win list.
					mProfile.setLastActionIconUrl(uplayData.iconImageUrlString + data.getActionImageUrl(mProfile.getActGameCode(), mProfile.getLastActionName(),data.mWinActionList));
					
					mProfile.setLastRewardIconUrl(uplayData.iconImageUrlString + data.getRewardImageUrl(mProfile.getRewGameCode(), mProfile.getLastRewardName(), data.mWinRewardList));
			
				} catch (Exception e) {

				}
			}
			break;
		}
	}

	public void setProfileInfo() {
		// Draws only the section for the current step, so it must run before onLoadFinished
		// increments the step.
		setProfileInfo(mProfile.getStep());
	}
	
	public void setProfileInfoFull() {
		// Runs from 0 up to and including the stored step; after all loads the step is 3, and
		// index 3 matches no case, so only sections 0 to 2 are drawn.
		for(int index=0; index<=mProfile.getStep(); ++index) {
			setProfileInfo(index);			
		}
	}
	
	/**
	 * Needs getView() non-null, so it can only run after onCreateView.
	 */
	public void setProfileInfo(int step) {
		if (mProfile == null) {
			return;
		}
		
		switch(step) {
		case 0:
			TextFitView usernameLbl = (TextFitView) getView().findViewById(R.id.usernameLbl);
			String username = mProfile.getUserName();
			
			usernameLbl.setText(username);
			
			mQuoteLbl = (TextFitView) getView().findViewById(R.id.quoteLbl);
			mQuoteLbl.maxLineCount=2;
			mQuoteLbl.setText(mProfile.getQuote());
			mQuoteLbl.setVisibility(View.VISIBLE);
			
			ImageView image = (ImageView) getView().findViewById(R.id.avatar);
			ImageLoader imgLoader = new  ImageLoader(getActivity());
			imgLoader.DisplayImage(mProfile.getAvatar(), R.drawable.default_profile, image, SeldaTo.IMAGE_ID_AVATAR_FRIEND);
			break;
		case 1:
			TextView txtAct = (TextView) getView().findViewById(R.id.actLbl);
			TextView txtRew = (TextView) getView().findViewById(R.id.rewLbl);
			TextView txtGame = (TextView) getView().findViewById(R.id.gameLbl);
			txtAct.setText(mProfile.getActionCounts());
			txtRew.setText(mProfile.getRewardCounts());
			txtGame.setText(mProfile.getGamesCounts());
			break;
		case 2:
			ImageLoader imgLoaderOverview = new  ImageLoader(getActivity());
			
			TextFitView gameTitleLbl = (TextFitView) getView().findViewById(R.id.gameTitleLbl);
			TextFitView gameDescLbl = (TextFitView) getView().findViewById(R.id.gameDescLbl);
			TextFitView txtActTitle = (TextFitView) getView().findViewById(R.id.actTitleLbl);
			TextFitView txtActDesc = (TextFitView) getView().findViewById(R.id.actDescLbl);
			TextFitView txtRewTitle = (TextFitView) getView().findViewById(R.id.rewTitleLbl);
			TextFitView txtRewDesc = (TextFitView) getView().findViewById(R.id.rewDescLbl);
			TextFitView lastGameEmptyTextView = (TextFitView)getView().findViewById(R.id.lastGameEmptyLbl);
			TextFitView lastActionEmptyTextView = (TextFitView)getView().findViewById(R.id.lastActionEmptyLbl);
			TextFitView lastRewardEmptyTextView = (TextFitView)getView().findViewById(R.id.lastRewardEmptyLbl);
			
			ImageView lastGameView = (ImageView) getView().findViewById(R.id.lastGameImg);
			ImageView actImageView = (ImageView) getView().findViewById(R.id.lastActionImg);
			ImageView rewImageView = (ImageView) getView().findViewById(R.id.lastRewardImg);

			// Each of the three sections shows its title, description and image when the name is
			// non-empty, otherwise its empty label.
			String lastGameName = mProfile.getLastGameName();
			if (lastGameName != null && lastGameName.length() > 0) {
				gameTitleLbl.setText(lastGameName);
				gameDescLbl.setText(mProfile.getLastGameDate());
				imgLoaderOverview.DisplayImage(mProfile.getLastGameUrl(), R.drawable.t0_games_icon_profile, lastGameView, SeldaTo.IMAGE_ID_PROFILE_FRIEND);
			} else {
				lastGameEmptyTextView.setVisibility(View.VISIBLE);
			} 
			
			String lastActionName = mProfile.getLastActionName();
			if (lastActionName != null && lastActionName.length() > 0) {
				txtActTitle.setText(lastActionName);
				txtActDesc.setText(mProfile.getLastActionDesc());
				
				// INVISIBLE rather than GONE keeps the layout positions of the labels fixed
				// whichever branch runs.
				lastActionEmptyTextView.setVisibility(View.INVISIBLE);
				txtActTitle.setVisibility(View.VISIBLE);
				txtActDesc.setVisibility(View.VISIBLE);
				imgLoaderOverview.DisplayImage(mProfile.getLastActionIconUrl(), R.drawable.t0_win_action_icon_profile, actImageView, SeldaTo.IMAGE_ID_ACTION_FRIEND);
			} else {
				lastActionEmptyTextView.setVisibility(View.VISIBLE);
				txtActTitle.setVisibility(View.INVISIBLE);
				txtActDesc.setVisibility(View.INVISIBLE);
				// With no action, the image is reset to the default icon so a previously loaded
				// image does not remain.
				actImageView.setImageResource(R.drawable.t0_win_action_icon_profile);
			}

			String lastRewardName = mProfile.getLastRewardName();
			if (lastRewardName != null && lastRewardName.length() > 0) {
				txtRewTitle.setText(lastRewardName);
				txtRewDesc.setText(mProfile.getLastRewardDesc());
				
				lastRewardEmptyTextView.setVisibility(View.INVISIBLE);
				txtRewTitle.setVisibility(View.VISIBLE);
				txtRewDesc.setVisibility(View.VISIBLE);
				
				
				imgLoaderOverview.DisplayImage(mProfile.getLastRewardIconUrl(), R.drawable.t0_win_reward_icon_profile, rewImageView, SeldaTo.IMAGE_ID_REWARD_FRIEND);
			} else {
				lastRewardEmptyTextView.setVisibility(View.VISIBLE);
				txtRewTitle.setVisibility(View.INVISIBLE);
				txtRewDesc.setVisibility(View.INVISIBLE);
				rewImageView.setImageResource(R.drawable.t0_win_reward_icon_profile);
			}			

			break;
		}
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_friend_profile, container, false);
		
		// Built here but shown only in onActivityCreated; being non-cancelable, it disappears only
		// when loading ends or fails.
		progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.incrementProgressBy(0);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.ip_Loading));
        
        Button removeButton = (Button)v.findViewById(R.id.removeFriendBtn);
        removeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				removeFriendShip();
			}
		});
		
		
		return v;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
			mProfile = savedInstanceState.getParcelable("data");
			// Step 2 reads the last game from the friend's own profile, not from the partial one.
			setFriendProfile((Profile) savedInstanceState.getParcelable("friend"));			
			// Redraws every section up to the pending step from the restored fields before loading
			// resumes.
			setProfileInfoFull();
			
			// Example: saved after step 0 finished, the step is 1, so loader 1 is started again;
			// if a loader with that id survived, LoaderManager reconnects to it and it delivers
			// its cached data.
			if (mProfile.getStep() <= MAX_LOADER_ID) {
				LoaderManager lm = getLoaderManager();
				lm.initLoader(mProfile.getStep(), null, this);
				if (progressDialog != null) progressDialog.show();		
			}
		} else {
			// Check first if network is available
	    	if (!SharedMethods.isReachable(getActivity())) SharedMethods.showAlertError(getActivity(), getActivity().getString(R.string.Title_Error), getActivity().getString(R.string.ip_NetworkErrorMessage), false);

	    	// The load starts even when the network check fails; the loader then returns without
	    	// calling any service.
	    	mProfile = new Profile();
			mProfile.setUserId(mUserId);
			mProfile.setUserName(mUserName);
			
			LoaderManager lm = getLoaderManager();
			lm.initLoader(0, null, this);
			if (progressDialog != null) progressDialog.show();
		}		
		
	}
	
	@Override
	public Loader<ProfileData> onCreateLoader(int id, Bundle arg) {
		// The id is not passed on; the loader reads its own id to pick the request: 0 fetches
		// shared accounts and builds the avatar URL, 1 friend counts, 2 global stats and win
		// lists.
		String userID = mProfile.getUserId();
		
		return new FriendProfileLoader(getActivity(), userID);
	}

	@Override
	public void onLoadFinished(Loader<ProfileData> loader, ProfileData data) {
		// A load fails when any service call in it returned null, which the loader marks as an
		// error.
		if(data != null && !data.hasError()) {
			buildProfileParcel(data);
			setProfileInfo();
			
			int step = mProfile.getStep();
			step++;
			// Example: after step 2 is drawn the step becomes 3, no loader is started, and the
			// check below dismisses the dialog.
			mProfile.setStep(step);
			if (mProfile.getStep() <= MAX_LOADER_ID) {
				LoaderManager lm = getLoaderManager();
				lm.initLoader(mProfile.getStep(), null, this);
			}
			
			if (mProfile.getStep() > MAX_LOADER_ID && progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			return;
		}
				
		// On failure the step is not advanced, so no further loader starts and the sections
		// already drawn remain.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		SharedMethods.showAlertError(getActivity(), getString(R.string.Title_Error), getString(R.string.ip_ParsingErrorMessage), false);
	}

	@Override
	public void onLoaderReset(Loader<ProfileData> arg0) {
		
	}
	

	@Override
	public void onResume() {
		super.onResume();
		
	}

	public void removeFriendShip(){
        //Action on button is executed immediately. isRemoveFriendShip is just here to avoid dupplicate popup when touching the button several times.
        if(isRemoveFriendShip || mUserId==null)
            return;
        isRemoveFriendShip=true;
        // When it reports no network, the flag is cleared so a later tap can try again.
        if(SharedMethods.alertNetworkNotReachable(getActivity())){
            isRemoveFriendShip=false;
            return;
        }
    	    	
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.ip_Unfriend)
               .setPositiveButton(R.string.ip_confirmUnFriend, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                     isRemoveFriendShip=false;                        
                     // Network is checked again because it may have dropped while the dialog was
                     // open.
                     if(SharedMethods.alertNetworkNotReachable(getActivity())){
                         return;
                     }
     
                     // Reads the token from the same "UPLAY" preferences file the loader uses,
                     // with an empty default.
                     String token = getActivity().getSharedPreferences("UPLAY", Context.MODE_PRIVATE).getString("userTokenByte", "");
                   	 if(mUserId!=null){
                   		FriendsService friendsService = new FriendsService();
                   		friendsService.setCallback(FriendProfileFragment.this);
                   		// The service reports to this fragment, whose onTaskComplete is empty; the
                   		// activity finishes right after without waiting for the reply.
                   		friendsService.clearFriendship(token, mUserId); 
                   		// Broadcasts before finish, while getActivity() still returns the
                   		// activity.
                   		uplayFriendRemoved(mUserId);
                        Activity currentActivity = getActivity();
                        Intent intent = new Intent();
                        // Hands result code 400 with an empty intent to the caller before closing.
                        currentActivity.setResult(400, intent);
                        currentActivity.finish();
                   	 }
                   }
               })
               .setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       isRemoveFriendShip=false;   
                   }
               });
        // Create the AlertDialog object
        AlertDialog dialog=builder.create();
        // Also clears the flag when the dialog is dismissed by back or an outside touch, not only
        // through its buttons.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isRemoveFriendShip=false;
            }
        });
        dialog.show();
        // AlertDialog creates its buttons during show(), so the positive button is looked up only
        // after showing and may still be null.
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if(b!=null)
        b.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
    }
	
	

	public void setFriendProfile(Profile profile) {
		// A null argument keeps the previous friend, id and name.
		if (profile != null) {
			mFriendProfile = profile;
			mUserId = mFriendProfile.getUserId();
			mUserName = mFriendProfile.getUserName();	
		}
	}

	@Override
	public void onTaskComplete(String responseStatus, Object responseMap) {
		
	}
	
	public void uplayFriendRemoved(String friendId){
	     	
    	// LocalBroadcastManager delivers only within this app's process, to receivers registered
    	// for the "UplayFriendRemoved" action, with the id in the "UplayFriendId" extra.
    	Intent intent = new Intent("UplayFriendRemoved");
    	intent.putExtra("UplayFriendId", friendId);
    	LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
}
