/*
 * Loads the current user's unit history off the main thread through ProfileService and keeps the
 * last list in mDataList. When a start is requested, the cached list is delivered at once; only
 * when there is none is a load forced. The user id and token are read from private preferences on
 * each load, and a reset drops the cache so the next start fetches again.
 */
package com.seldato.general.units;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.AsyncTaskLoader;

import com.seldato.SharedMethods;
import com.seldato.services.ProfileService;
import com.seldato.tools.LogUplay;

import java.util.HashMap;
import java.util.List;

public class UnitHistoryLoader extends AsyncTaskLoader<List<HashMap<String, String>>> {

	List<HashMap<String, String>>	mDataList;
	Context							mContext;

	public UnitHistoryLoader(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public List<HashMap<String, String>> loadInBackground() 
	{
		// Both values default to empty strings when nothing is stored, and are passed on to the
		// service as they are.
		SharedPreferences uplayPreferences = mContext.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		String userGUID = uplayPreferences.getString("userGUID", "");
		String userToken = uplayPreferences.getString("userToken", "");
		
		// With no network the previous list is returned without a request, which is null if
		// nothing was loaded yet.
		if (!SharedMethods.isReachable(mContext)) 
		{
			return mDataList;
		}

		ProfileService ps = new ProfileService();

		mDataList = ps.getUnitHistory(userGUID, userToken);

		return mDataList;
	}

	@Override
	public void deliverResult(List<HashMap<String, String>> history) {
		// A result that arrives after a reset is handed to the release hook.
		if (isReset()) {
			if (history != null)
				onReleaseResources(history);
		}
		// oldHistory is set to the same list as history, so the list just delivered is also passed to
		// the release hook.
		List<HashMap<String, String>> oldHistory = history;
		mDataList = history;

		// The list is cached even while stopped, but it is passed on to the callbacks only when
		// the loader is started.
		if (isStarted()) {
			super.deliverResult(history);
		}
		if (oldHistory != null) {
			onReleaseResources(oldHistory);
		}
	}

	@Override
	protected void onStartLoading() {
		LogUplay.w("Unit history start loading", "here");
		if (mDataList != null) {
			deliverResult(mDataList);
		} 
		else {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(List<HashMap<String, String>> history) {
		super.onCanceled(history);
		onReleaseResources(history);
	}

	@Override
	protected void onReset() {
		super.onReset();
		// Cancels any load still running before the cached list is dropped.
		onStopLoading();
		LogUplay.w("Reset here", "reset");

		if (mDataList != null) {
			LogUplay.w("Reset here", "kill old");
			mDataList = null;
		}
	}

	/**
	 * This release hook is empty, so every call to it currently has no effect.
	 */
	protected void onReleaseResources(List<HashMap<String, String>> history) {
	}
}
