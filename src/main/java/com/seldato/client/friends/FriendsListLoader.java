package com.seldato.client.friends;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;

import com.seldato.SharedMethods;
import com.seldato.services.FriendsService;
import com.seldato.tools.LogUplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fetches relationships with presence in the background and keeps the last result for delivery
 * when loading restarts.
 */
public class FriendsListLoader extends AsyncTaskLoader<List<HashMap<String, Object>>> {
	
	Context mContext;
	List<HashMap<String, Object>> mFriendsDataList;
	
	public FriendsListLoader(Context context) {
        super(context);

        mContext = context;
	}

	@Override
	public List<HashMap<String, Object>> loadInBackground() {
		// The result is kept in mFriendsDataList by deliverResult, on the UI thread.
		List<HashMap<String, Object>> friendsDataList = mFriendsDataList;
	
		if(SharedMethods.isReachable(mContext))
		{
			// Fetch the friends list with the stored user token
			SharedPreferences pref = mContext.getSharedPreferences("UPLAY", Context.MODE_PRIVATE); 
			// An empty token is passed when none is stored. How the service treats it is up to
			// FriendsService.
			String token =  pref.getString("userTokenByte", "");		
			
			FriendsService friendsServive = new FriendsService();
			friendsDataList = friendsServive.getRelationshipsWithPresenceByToken(token);
			
			// The broadcast is sent from the background thread before delivery to the fragment.
			uplayGetFriendsAvailable(friendsDataList);
		}
		
		// When unreachable, this returns the previous result, which may be null. The fragment
		// treats null as failure and closes the activity.
		return friendsDataList;
	}
	
    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override
    public void deliverResult(List<HashMap<String, Object>> apps) {
        // After reset, the result is released but still stored below, so the next start delivers
        // it without a fetch.
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (apps != null) {
                onReleaseResources(apps);
            }
        }
        
        List<HashMap<String, Object>> oldApps = mFriendsDataList;
        mFriendsDataList = apps;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(apps);
        }

        // At this point we can release the resources associated with
        // 'oldApps' if needed; now that the new result is delivered we
        // know that it is no longer in use.
        if (oldApps != null) {
            onReleaseResources(oldApps);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
    	LogUplay.w("Friends : Loading", "here");
        // Cached data is delivered as is, and a network fetch happens only when nothing is cached.
        // The fragment uses restartLoader to force fresh data.
        if (mFriendsDataList != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mFriendsDataList);
        }

        if (mFriendsDataList == null) {
            // If no data is available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(List<HashMap<String, Object>> apps) {
        super.onCanceled(apps);

        // At this point we can release the resources associated with 'apps'
        // if needed.
        onReleaseResources(apps);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
        
        LogUplay.w("Friend Reset here", "reset");

        // Clearing the cache makes the next start fetch again.
        if (mFriendsDataList != null) {
        	LogUplay.w("Reset here", "kill old");
            mFriendsDataList = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(List<HashMap<String, Object>> apps) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }
    
    public void uplayGetFriendsAvailable(List<HashMap<String, Object>> data)
    {    	
    	ArrayList<HashMap<String, Object>> friends = (ArrayList<HashMap<String, Object>>)data;
    	
    	// Nothing is broadcast for a null or empty list, so listeners see no event when the user
    	// has no friends.
    	if (friends == null || friends.isEmpty()) {
    		return;
    	}
    	
    	Intent intent = new Intent("UplayGetFriendsAvailable");
		intent.putExtra("UplayFriends", friends);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);		
    }
}
