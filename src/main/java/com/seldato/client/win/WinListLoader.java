package com.seldato.client.win;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.AsyncTaskLoader;

import com.seldato.SharedMethods;
import com.seldato.general.UplayData;
import com.seldato.services.ProfileService;
import com.seldato.services.WinService;
import com.seldato.tools.LogUplay;

import java.util.HashMap;
import java.util.List;

public class WinListLoader extends AsyncTaskLoader<List<HashMap<String, Object>>> {

    Context mContext;
    List<HashMap<String, Object>> mWinDataList;
    private String winMode;
    private String pCode;
    private String gCode;

    public WinListLoader(Context context, String winMode, String pCode, String gCode) {
        super(context);
        this.mContext = context;
        this.winMode = winMode;
        this.pCode = pCode;
        this.gCode = gCode;
    }

    @Override
    public List<HashMap<String, Object>> loadInBackground() {

        SharedPreferences uplayPreferences = mContext.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        String userId = uplayPreferences.getString("userGUID", "");
        String token = uplayPreferences.getString("userToken", "");

        if (SharedMethods.isReachable(mContext)) {

            // Get Win Data
            WinService winService = new WinService(pCode, gCode);
            mWinDataList = winService.getWinData(winMode, userId, token, true, false);

            Thread.yield();

            // Update Account Balance
            if (SharedMethods.isReachable(mContext)) {
                ProfileService profileService = new ProfileService();
                UplayData.INSTANCE.accountBalance = profileService.getAccountBalance(userId, token);
            }
        }

        return mWinDataList;
    }

    /* Runs on the UI thread */
    @Override
    public void deliverResult(List<HashMap<String, Object>> apps) {
        if (isReset()) {
            /*
             * The Loader has been reset; ignore the result and invalidate the data.
             * This can happen when the Loader is reset while an asynchronous query
             * is working in the background.
             */
            if (apps != null) {
                onReleaseResources(apps);
            }
        }
        List<HashMap<String, Object>> oldApps = apps;
        mWinDataList = apps;
        if (isStarted()) {
            /*
             * If the Loader is in a started state, deliver the results to the
             * client. The superclass method does this for us.
             */
            super.deliverResult(apps);
        }
        if (oldApps != null) {
            onReleaseResources(oldApps);
        }
    }

    @Override
    protected void onStartLoading() {
        LogUplay.w("win list start loading", "here");
        if (mWinDataList != null) {
            // Deliver any previously loaded data immediately.
            deliverResult(mWinDataList);
        }

        if (mWinDataList == null) {
            // Force a new load
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        /*
         * The Loader has been put in a stopped state, so we should attempt to
         * cancel the current load (if there is one). cancelLoad() is a no-op if
         * there's no load going on.
         */
        cancelLoad();
    }

    @Override
    public void onCanceled(List<HashMap<String, Object>> apps) {
        super.onCanceled(apps);
        /* The load has been canceled, so we should release the resources. */
        onReleaseResources(apps);
    }

    @Override
    protected void onReset() {
        super.onReset();
        /*
         * Ensure the loader is stopped before setting the data to null
         */
        onStopLoading();
        
        LogUplay.w("Reset here", "reset");

        /*
         * Release all previously saved data as it is no longer needed.
         */
        if (mWinDataList != null) {
            LogUplay.w("Reset here", "kill old");
            mWinDataList = null;
        }
    }

    protected void onReleaseResources(List<HashMap<String, Object>> apps) {
    }

}
