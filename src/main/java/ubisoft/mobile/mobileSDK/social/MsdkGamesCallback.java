/*
 * Connects the game to Amazon GameCircle. init starts AmazonGamesClient on the main thread with a
 * new instance of this class as callback, and its callbacks store the ready client in
 * agsGameClient and report status to native code through MsdkGameCircleEvent. The achievement,
 * leaderboard and player methods forward to the matching sub-client and return its response
 * handle, or null while no client is stored, so callers must check for null. resume initializes
 * again with an anonymous callback that only logs and stores the client, and release frees the
 * client and clears the field.
 */
package ubisoft.mobile.mobileSDK.social;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.RequestResponse;
import com.amazon.ags.api.achievements.GetAchievementsResponse;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.leaderboards.GetPlayerScoreResponse;
import com.amazon.ags.api.leaderboards.GetScoresResponse;
import com.amazon.ags.api.leaderboards.SubmitScoreResponse;
import com.amazon.ags.api.player.RequestPlayerResponse;
import com.amazon.ags.constants.LeaderboardFilter;

import java.util.EnumSet;

import ubisoft.mobile.mobileSDK.Utils;

@SuppressWarnings("unused")
public class MsdkGamesCallback implements AmazonGamesCallback
{
	/**
	 * The features requested by both initialize calls in this class.
	 */
	static final EnumSet<AmazonGamesFeature> agsGameFeatures = EnumSet.of(AmazonGamesFeature.Achievements, AmazonGamesFeature.Leaderboards);
	/**
	 * Null until onServiceReady runs, and null again after release; every forwarding method checks
	 * it before use.
	 */
	static AmazonGamesClient agsGameClient;

	/**
	 * Posts a message to a Handler on the main looper, so initialize runs on the main thread
	 * whichever thread calls init. init returns before that happens, so agsGameClient is still
	 * null right after the call.
	 */
	@SuppressWarnings("unused")
	public static void init()
	{
		// Ensures initialization is done from the main thread
		Handler myHandler = new Handler(Utils.GetGameActivity().getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// GetGameActivity is read again when the message is handled, not when init was
				// called.
				AmazonGamesClient.initialize(Utils.GetGameActivity(), new MsdkGamesCallback(), agsGameFeatures);
			}
		};
		myHandler.sendMessage(myHandler.obtainMessage());
	}

	/**
	 * Acts only once a client has been stored; before onServiceReady nothing is released.
	 */
	public static void release()
	{
		if(agsGameClient != null)
		{
			AmazonGamesClient.release();
			agsGameClient = null;
		}
	}

	/**
	 * Makes the same main-thread hop as init, but with an anonymous callback. A not-ready status
	 * is only logged and no native event is sent, while readiness just replaces agsGameClient. The
	 * leave message is logged before initialize has run.
	 */
	@SuppressWarnings("unused")
	public static void resume()
	{
        Log.i("MSDK", "Java enter MsdkGamesCallback.resume()");

		// Ensures initialization is done from the main thread
		Handler myHandler = new Handler(Utils.GetGameActivity().getMainLooper()) {
			@Override
			public void handleMessage(Message msg)
			{
                AmazonGamesClient.initialize(Utils.GetGameActivity(), new AmazonGamesCallback()
                                     {
                                         @Override
                                         public void onServiceNotReady(AmazonGamesStatus p_status)
										 {
                                             Log.e("MSDK", "Java MsdkGamesCallback.resume() onServiceNotReady");
                                         }

                                         @Override
                                         public void onServiceReady(AmazonGamesClient p_amazonGamesClient)
										 {
                                             Log.i("MSDK", "Java MsdkGamesCallback.resume() onServiceReady");
											 agsGameClient = p_amazonGamesClient;
                                         }
                                     },
						agsGameFeatures);
			}
		};
		myHandler.sendMessage(myHandler.obtainMessage());

        Log.i("MSDK", "Java leave MsdkGamesCallback.resume");
	}

	// Native Game Circle events
	public native void MsdkGameCircleEvent(int event);

	// Achievements functions
	///////////////////////
	public static AGResponseHandle<UpdateProgressResponse> updateAchievement(String p_achievementID, int p_progression)
	{
		// Sends the progress as given (logged as a percentage) and returns the request's handle,
		// or null with nothing sent when no client is ready.
		AGResponseHandle<UpdateProgressResponse> handle = null;
		if(agsGameClient != null)
		{
			Log.v("MSDK", "Updating achievement: " + p_achievementID + "to: " + p_progression + "%");
			handle = agsGameClient.getAchievementsClient().updateProgress(p_achievementID, p_progression);
		}
		return handle;
	}

	public static AGResponseHandle<GetAchievementsResponse> getAchievements()
	{
		AGResponseHandle<GetAchievementsResponse> handle = null;
		if(agsGameClient != null)
		{
			Log.v("MSDK", "Getting achievements");
			handle = agsGameClient.getAchievementsClient().getAchievements();
		}
		return handle;
	}

	public static AGResponseHandle<RequestResponse> showAchievementsOverlay()
	{
		AGResponseHandle<RequestResponse> handle = null;
		if(agsGameClient != null)
		{
			Log.v("MSDK", "Showing achievements overlay");
			handle = agsGameClient.getAchievementsClient().showAchievementsOverlay();
		}
		return handle;
	}

	// Leaderboards functions
	///////////////////////
	public static AGResponseHandle<RequestResponse> showLeaderboardsOverlay()
	{
		AGResponseHandle<RequestResponse> handle = null;
		if(agsGameClient != null)
		{
			Log.v("MSDK", "Showing leaderboards overlay");
			handle = agsGameClient.getLeaderboardsClient().showLeaderboardsOverlay();
		}
		return handle;
	}

	// Player
	///////////////////////
	public static AGResponseHandle<RequestPlayerResponse> getUserInfos()
	{
		// Requests the local player from the player client; null when no client is stored.
		AGResponseHandle<RequestPlayerResponse> handle = null;
		if(agsGameClient != null)
		{
			Log.v("MSDK", "Getting user infos");
			handle = agsGameClient.getPlayerClient().getLocalPlayer();
		}
		return handle;
	}


	// Leaderboards functions
	///////////////////////
	public static AGResponseHandle<SubmitScoreResponse> submitScore(String p_leaderboardID, long p_score)
	{
		AGResponseHandle<SubmitScoreResponse> handle = null;
		if(agsGameClient != null)
		{
			Log.v("MSDK", "Submitting player score(" + p_score + ") to leaderboard: " + p_leaderboardID);
			handle = agsGameClient.getLeaderboardsClient().submitScore(p_leaderboardID, p_score);
		}
		return handle;
	}

	public static AGResponseHandle<GetScoresResponse> getScores(String p_leaderboardID, LeaderboardFilter p_filter, int p_startRank, int p_count)
	{
		AGResponseHandle<GetScoresResponse> handle = null;
		if(agsGameClient != null)
		{
			// p_filter must not be null, because its name is logged before the request is made.
			Log.v("MSDK", "Getting scores of leaderboard: (" + p_leaderboardID + ", "+ p_filter.name() + ", " + p_startRank + ", " + p_count + ")");
			handle = agsGameClient.getLeaderboardsClient().getScores(p_leaderboardID, p_filter, p_startRank, p_count);
		}
		return handle;
	}

	public static AGResponseHandle<GetPlayerScoreResponse> getLocalPlayerScore(String p_leaderboardID, LeaderboardFilter p_filter)
	{
		AGResponseHandle<GetPlayerScoreResponse> handle = null;
		if(agsGameClient != null)
		{
            Log.v("MSDK", "Getting local player score: (" + p_leaderboardID + ", "+ p_filter.name() + ")");
			handle = agsGameClient.getLeaderboardsClient().getLocalPlayerScore(p_leaderboardID, p_filter);
		}
		return handle;
	}

    // Service callback
    ///////////////////////
    @Override
    public void onServiceNotReady(AmazonGamesStatus p_status)
	{
        // Maps three statuses to native event codes: NOT_AUTHENTICATED to 4, NOT_AUTHORIZED to 5
        // and CANNOT_INITIALIZE to 9. Any other status is only logged, and agsGameClient is left
        // as it was.
        Log.v("MSDK", "Java: onServiceNotReady(" + p_status.name() + ")");

        switch(p_status)
        {
            case NOT_AUTHENTICATED:
                MsdkGameCircleEvent(4);
                break;
            case NOT_AUTHORIZED:
                MsdkGameCircleEvent(5);
                break;
            case CANNOT_INITIALIZE:
                MsdkGameCircleEvent(9);
                break;
            default:
                Log.e("MSDK", "MsdkGamesCallback.onServiceNotReady reach default case in switch statement: " + p_status.toString());
        }

    }

    @Override
    public void onServiceReady(AmazonGamesClient p_amazonGamesClient)
	{
        Log.v("MSDK", "Java onServiceReady");
        // The client is stored before event 6 goes to native code, so forwarding methods called
        // while that event is handled already find it.
        agsGameClient = p_amazonGamesClient;
        MsdkGameCircleEvent(6);
    }
}
