/*
 * Loads one part of the signed-in user's profile off the main thread, with the loader id choosing
 * the part, and collects it into a ProfileData held in mProfile between loads. loadInBackground
 * reads the stored user GUID and token and calls the profile, games and win services. It stops at
 * the first call that returns null, after flagging the error on the profile. onStartLoading hands
 * back the held profile if there is one and otherwise forces a load; onReset stops loading and
 * drops it.
 */
package com.seldato.client.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.AsyncTaskLoader;

import com.seldato.SharedMethods;
import com.seldato.general.UplayData;
import com.seldato.services.GamesServices;
import com.seldato.services.ProfileService;
import com.seldato.services.WinService;

public class ProfileLoader extends AsyncTaskLoader<ProfileData>
{

	private Context mContext;
	/**
	 * Kept between loads, so a reload writes into the same object rather than a new one; null
	 * before the first load and after a reset.
	 */
	ProfileData mProfile;

	public ProfileLoader(Context context, String PlatformCode, String GameCode) {
		super(context);
		mContext = context;
	}

	private String getName(String userName)
	{
		String name = userName != null ? userName : "" ;
		return name;
	}

	@Override
	public ProfileData loadInBackground()
	{
		UplayData uplaydata = UplayData.INSTANCE;
		uplaydata.setLocale();
		
		if (mProfile == null) {
			mProfile = new ProfileData();
		}
		// With no reachable network the profile comes back as it stands: the error flag is not
		// cleared and earlier fields are left untouched.
		if (!SharedMethods.isReachable(mContext)){
			return mProfile;
		}
		SharedPreferences prefs = mContext.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		// Missing preferences give empty strings, which are passed on to the services unchanged.
		String userGUID= prefs.getString("userGUID", "");
		String userToken = prefs.getString("userToken", "");
		prefs.getString("userTokenByte", "");
		// One-element list holding only the user's own GUID, as the global stats call takes an
		// array.
		String[] userGUIDs = new String[1];

		userGUIDs[0] = userGUID;

		// reset the error state
		mProfile.clearError();

		ProfileService profService = new ProfileService();

		// the loader id selects which part of the profile is fetched
		switch(getId())
		{
		// Ids 0 to 3 each fetch a different part; any other id fetches nothing and returns the
		// profile with its error cleared.
		case 1:
			mProfile.mAccountBalance = profService.getAccountBalance(userGUID, userToken);
			if(checkError(mProfile.mAccountBalance)) return mProfile;
			break;
		case 2:
			mProfile.mAllCounts = profService.getCounts(userGUID, userToken);
			if(checkError(mProfile.mAllCounts)) return mProfile;
			break;
		case 0:
			// Example: with locale l and GUID g the URL is avatarUrlString +
			// "/l/avatar/public/g/default/146.png".
			String urlAvatar = uplaydata.avatarUrlString+"/"+uplaydata.deviceLocale+"/avatar/public/"+userGUID+"/default/"+146+".png";
			mProfile.setAvatar( urlAvatar );
			mProfile.mUserData = profService.getUserData(userGUID, userToken);
			if(checkError(mProfile.mUserData)) return mProfile;
			break;
		// Four calls in sequence; a null from any one skips the rest, so the later fields keep
		// whatever they held before.
		case 3:
			GamesServices gameSrv = new GamesServices();

			mProfile.mGlobalStats = profService.getGlobalStats(userGUID, userToken, userGUIDs, true);
			if(checkError(mProfile.mGlobalStats)) return mProfile;

			mProfile.mGameOwnedList = gameSrv.getGameList(userGUID, userToken);
			if(checkError(mProfile.mGameOwnedList)) return mProfile;

            WinService winSrv = new WinService();

			mProfile.mWinActionList = winSrv.getWinData("Actions", userGUID, userToken, true, false);
			if(checkError(mProfile.mWinActionList)) return mProfile;

			mProfile.mWinRewardList = winSrv.getWinData("Rewards", userGUID, userToken, true, false);
			if(checkError(mProfile.mWinRewardList)) return mProfile;

		default:
			break;
		}

		return mProfile;
	}

	/**
	 * Returns true and marks the profile as failed when a service returned null; a non-null result
	 * leaves the profile untouched.
	 */
	private boolean checkError(Object o)
	{
		boolean bError = false;

		if(o == null)
		{
			mProfile.setError();
			bError = true;
		}

		return bError;
	}

	/**
	 * Keeps the delivered profile as the held one but forwards it only while started, so a stopped
	 * loader still has it for the next onStartLoading.
	 */
	@Override
	public void deliverResult(ProfileData profs)
	{
		if (isReset()) { if (profs != null) onReleaseResources(profs); }

		ProfileData oldProfs = profs;
		mProfile = profs;

		if (isStarted()) { super.deliverResult(profs); }
		if (oldProfs != null) { onReleaseResources(oldProfs); }
	}
	@Override protected void onStartLoading()
	{
		if (mProfile != null) { deliverResult(mProfile); }
		else forceLoad();
	}
	@Override protected void onStopLoading()
	{
		cancelLoad();
	}
	@Override public void onCanceled(ProfileData profs)
	{
		super.onCanceled(profs);
		onReleaseResources(profs);
	}
	protected void onReleaseResources(ProfileData profs) {}
	@Override protected void onReset()
	{
		super.onReset();
		onStopLoading();
		if (mProfile != null) { mProfile = null; }
	}

}
