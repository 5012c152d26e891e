package com.seldato.client.friends.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.AsyncTaskLoader;

import com.seldato.SharedMethods;
import com.seldato.client.profile.ProfileData;
import com.seldato.general.UplayData;
import com.seldato.services.ProfileService;
import com.seldato.services.WinService;

/**
 * Loads one step of a friend's profile, and the loader id selects the step: 0 is the account data
 * and avatar, 1 is the counts, 2 is the global stats and win lists. Each loader instance keeps its
 * own ProfileData.
 */
public class FriendProfileLoader extends AsyncTaskLoader<ProfileData> {
	ProfileData mProfile;
	String mFrienUserId;
	private Context mContext;
	
	
    public FriendProfileLoader(Context context, String userId) {  
    	super(context);
    	mContext = context;
    	mFrienUserId = userId;
    }
    
    private String getName(String name) {
        return name == null ? "" : name;
    }
    
    @Override
    public ProfileData loadInBackground() {
		UplayData config = UplayData.INSTANCE;
		config.setLocale();
    	if (mProfile == null) mProfile = new ProfileData();
  	    // When the network is unreachable, the cached or new ProfileData is returned with its
  	    // error state untouched, so the fragment treats it as a success with no data.
  	    if(!SharedMethods.isReachable(mContext)) return mProfile;
  	    
	    SharedPreferences uplayPreferences = mContext.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
	    // The stored "userGUID" identifies the signed-in user and is used only for the counts
	    // request.
	    String userId = uplayPreferences.getString("userGUID", "");
	    String token = uplayPreferences.getString("userToken", "");
	    uplayPreferences.getString("userTokenByte", "");
	    String[] userIds = {mFrienUserId};
	    
		// The error is cleared before each fetch so that a stale error from an earlier load does
		// not fail this one.
		mProfile.clearError();	    
    	ProfileService profileService = new ProfileService();
    	switch (getId()) {
    		case 0:
    			// The avatar URL is built locally, never fetched, so step 0 sets it even when the
    			// account request fails.
    			String avatar = config.avatarUrlString +"/"+config.deviceLocale+"/avatar/public/"+ mFrienUserId + "/default/146.png";
    			mProfile.setAvatar(avatar);
		    	mProfile.mUserData = profileService.getShareUsersAccounts(userIds, token);
		    	
		    	checkError(mProfile.mUserData);
				break;
    		case 2:
		    	mProfile.mGlobalStats = profileService.getGlobalStats(mFrienUserId, token, userIds, true);
		    	// Step 2 stops at the first null response and does not make the remaining
		    	// requests.
		    	if (checkError(mProfile.mGlobalStats)) return mProfile;
		    	
		    	UplayData uplayData = UplayData.INSTANCE;
		    	if (uplayData.games != null && !uplayData.games.isEmpty())
		    		mProfile.mGameOwnedList = uplayData.games;
		    	
		    	WinService winService = new WinService();
		    	mProfile.mWinActionList = winService.getWinData("Actions", mFrienUserId, token, false, false);
		    	if (checkError(mProfile.mWinActionList)) return mProfile;
		    	mProfile.mWinRewardList = winService.getWinData("Rewards", mFrienUserId, token, false, false);
		    	if (checkError(mProfile.mWinRewardList)) return mProfile;
				break;
    		case 1:
		    	mProfile.mAllCounts = profileService.getFriendCounts(userId, mFrienUserId, token);
		    	checkError(mProfile.mAllCounts);
				break;
    		default:
				break;
    	}
    	
    	return mProfile;
    }
    
    /**
     * A null service response marks the whole ProfileData as failed. The return value lets callers
     * exit early.
     */
    private boolean checkError(Object obj) {
    	if (obj == null) {
    		mProfile.setError();
    		return true;
    	}
    	
    	return false;
    }    
    
    /* Runs on the UI thread */
    @Override
    public void deliverResult(ProfileData profs) {
        ProfileData oldProfs = profs;
        if (isReset() && profs != null) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
                onReleaseResources(profs);
        }
        
        // The delivered result is cached so that onStartLoading can redeliver it without
        // reloading, for example after a configuration change.
        mProfile = profs;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client.
            super.deliverResult(profs);
        }


        if (oldProfs != null) {
            onReleaseResources(oldProfs);
        }
    }
    
    
    /**
     * Delivers the cached profile data if present, otherwise starts an
     * asynchronous load.
     *
     * Must be called from the UI thread
     */
    @Override
    protected void onStartLoading() {
    	// A cached result is delivered at once. Only the first start, or a start after a reset,
    	// triggers a network load.
    	if (mProfile != null) {
            deliverResult(mProfile);
    	} else {
              forceLoad();
        }
    }
    
    /**
     * Handles a request to stop the Loader.
     */
    @Override protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(ProfileData profs) {
        super.onCanceled(profs);

        // At this point we can release the resources associated with 'profs'
        // if needed.
        onReleaseResources(profs);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();


        // Dropping the cache means the next start runs loadInBackground again with a new
        // ProfileData.
        if (mProfile != null) {
            mProfile = null;
        }
    }
	
	protected void onReleaseResources(ProfileData profs) {
    }    
	
	
	
	   
}
