/*
 * Looks up, in the background, whether the email in the link data belongs to an account, and if so
 * sets isUplayUser, stores the found GUID in the "UPLAY" preferences and fills uplayUserName. The
 * same LinkData object is changed and returned. After a completed load, isDataReady makes a later
 * start redeliver the cached data without another network call.
 */
package com.seldato.client.linkFB;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.AsyncTaskLoader;

import com.seldato.SharedMethods;
import com.seldato.services.FriendsService;

import java.util.HashMap;

public class LinkLoader extends AsyncTaskLoader<LinkData> {

    private Context mContext;
    LinkData mData;
    /**
     * Set only after a completed lookup.
     */
    boolean isDataReady;
    
    public LinkLoader(Context context, LinkData data) {
        super(context);
        mContext = context;
        mData = data;
    }
    
    @Override
    public LinkData loadInBackground() {
    	if (mData == null) {
    		mData = new LinkData();
    	}
            
    	// Offline, the data comes back unchanged and isDataReady stays false, so the next start
    	// loads again.
    	if (!SharedMethods.isReachable(mContext)) {
    		return mData;
    	}
    	
    	SharedPreferences preferences = mContext.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
    	
		String externalUserTokenByte = preferences.getString("externalUserTokenByte", "");
		String emailUser = mData.getEmail();
		
		FriendsService serviceSearch = new FriendsService();
		String externalGUID = serviceSearch.searchAccount(externalUserTokenByte, emailUser);
		
		// A null GUID means no account was found, and the data keeps its current values.
		if (externalGUID != null) {
			mData.isUplayUser = true;
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("externalUserGUID", externalGUID);
			editor.commit();
			
			// getUsername takes an array; here it holds the one found GUID, which is also the key
			// of the result map.
			String[] externalGUIDArray = new String[1];
			externalGUIDArray[0] = externalGUID;
			
			HashMap<String, String> result = serviceSearch.getUsername(externalGUIDArray);
			mData.uplayUserName = result.get(externalGUID); 
		}
		isDataReady = true;
    	return mData;
    }

    @Override
    public void deliverResult(LinkData data) {
        if (isReset()) {
            if (data != null) {
                onReleaseResources(data);
            }
        }
        // onReleaseResources is empty, so releasing the old data has no effect beyond dropping the
        // reference.
        LinkData oldData = mData;
        mData = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        if (oldData != null) {
            onReleaseResources(oldData);
        }
    }

    @Override
    protected void onStartLoading() {
        if (isDataReady) {
            deliverResult(mData);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels any running load; onStartLoading starts a new one if no data is ready.
        cancelLoad();
    }

    @Override
    public void onCanceled(LinkData data) {
        super.onCanceled(data);
        onReleaseResources(data);
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        if (mData != null) {
            mData = null;
        }
    }

    protected void onReleaseResources(LinkData data) {
        //nothing to do
    }

}
