package com.seldato.client.friends.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.AsyncTaskLoader;

import com.seldato.SharedMethods;
import com.seldato.services.FriendsService;
import com.seldato.tools.LogUplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Background loader that searches friends by username. It caches its last result and returns it
 * when loading starts again.
 */
public class FriendsSearchListLoader extends AsyncTaskLoader<List<HashMap<String, Object>>> {

	List<HashMap<String, Object>> mFriendsDataList;
	Context mContext;
	private String mInputValue;

	public FriendsSearchListLoader(Context context, String searchValue) {
		super(context);
		mContext = context;
		this.mInputValue = searchValue;
	}

	@Override
	public List<HashMap<String, Object>>
	loadInBackground() {
		SharedPreferences uplayPreferences = mContext.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);

		uplayPreferences.getString("userGUID", "");
		String userTokenByte = uplayPreferences.getString("userTokenByte", "");

		// An unreachable network or a null service reply both give a single "Empty" placeholder
		// row, so the adapter shows "no results".
		if (!SharedMethods.isReachable(mContext)) {
			addEmptyFriendData();
		}
		else {
			
			FriendsService friendsService = new FriendsService();
			List<HashMap<String, Object>> friendsList = friendsService.search(userTokenByte, mInputValue);
			if (friendsList == null) {
				addEmptyFriendData();
			}
			else {
				this.mFriendsDataList = friendsList;
			}
		}

		return this.mFriendsDataList;
	}

	public void addEmptyFriendData() {
		this.mFriendsDataList = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Only the presence of the key matters. The adapter checks containsKey, so the null value
		// is never read.
		map.put("Empty", null);


		this.mFriendsDataList.add(map);
	}

	public void setInputValue(String inputValue) {
		this.mInputValue = inputValue;
	}

	@Override
	public void deliverResult(List<HashMap<String, Object>> mFriendsDataList) {
		if (isReset()) {
			// An async query came in while the loader is stopped.  We don't need the result.
			if (mFriendsDataList != null) {
				onReleaseResources(mFriendsDataList);
			}
		}
		List<HashMap<String, Object>> oldApps = this.mFriendsDataList;
		this.mFriendsDataList = mFriendsDataList;

		if (isStarted()) {
			// If the Loader is currently started, we can immediately
			// deliver its results.
			super.deliverResult(mFriendsDataList);
		}

		if (oldApps != null) {
			onReleaseResources(oldApps);
		}
	}

	@Override
	protected void onStartLoading() {
		LogUplay.w("Search Friends : Loading", "here");
		if (mFriendsDataList != null) {
			// If we currently have a result available, deliver it
			// immediately.
			LogUplay.w("Search completed Deliver results", "Started");
			deliverResult(mFriendsDataList);
		}
		else {
			// No result available yet, start a load.
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	@Override
	public void onCanceled(List<HashMap<String, Object>> mFriendsDataList) {
		super.onCanceled(mFriendsDataList);

		// At this point we can release the resources associated with 'apps'
		// if needed.
		onReleaseResources(mFriendsDataList);
	}

	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		// Drop the cached result.
		if (mFriendsDataList != null) {
			mFriendsDataList = null;
		}
	}

	protected void onReleaseResources(List<HashMap<String, Object>> mFriendsDataList) {
		// For a simple List<> there is nothing to do.  For something
		// like a Cursor, we would close it here.
	}


}
