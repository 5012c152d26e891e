/*
 * Bridges a game's native code to Google Play Games and Google+ services: static methods start
 * requests, and each outcome goes back through the native callbacks declared near the end of the
 * class. Initialize builds one shared helper from the game activity. Connect and AutoConnect call
 * Initialize, and most other methods read that helper's API client, so one of them must run first.
 * A successful sign-in starts a background OAuth token fetch, whose result goes to
 * ConnectionCallback. Achievement calls share a static cache, and activity results arrive through
 * onActivityResult.
 */
package ubisoft.mobile.mobileSDK.social.GameServices;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import ubisoft.mobile.mobileSDK.Utils;

public class GameServicesUtils {
	/**
	 * Bit-style client flags; CLIENT_ALL equals 1 | CLIENT_PLUS | CLIENT_APPSTATE. None of them is
	 * read inside this class.
	 */
	public static final int CLIENT_PLUS = 2;
	public static final int CLIENT_APPSTATE = 4;
	public static final int CLIENT_ALL = 7;
	
	/**
	 * Read only when Initialize builds the helper, so EnableLogs must be called before Connect or
	 * AutoConnect for the setting to apply.
	 */
	private static boolean m_logsEnabled = false;
	/**
	 * Null until Initialize runs, and replaced with a new helper on every Connect or AutoConnect.
	 * Only GetCurrentPlayer and GetCurrentPerson check it for null.
	 */
	private static MobilesdkGameHelper m_Helper;
	/**
	 * Passed as the client mask to the helper constructor. Nothing in this class changes it from
	 * 3.
	 */
	private static int m_RequestedClients = 3;
	private static String[] m_AdditionalScopes;
	
	/**
	 * Achievements keyed by achievement id, shared by the list and update calls. Empty means "not
	 * loaded", so any successful load refills it and InternalUpdateAchievement empties it.
	 */
	static Hashtable<String, Achievement> AchievementBuffer = new Hashtable<String, Achievement>();
	
	/**
	 * Receives sign-in results from the helper that Initialize registers it with.
	 */
	private static class MsdkGameHelperListener implements MobilesdkGameHelper.MobilesdkGameHelperListener {

		public void onSignInFailed()	{
			// Failure reports FAIL's ordinal, which is 1, with no token.
			Utils.Log(Utils.MSDK_LOG_WARNING,"MsdkGameHelperListener.onSignInFailed: " + ConnectionResult.MSDK_GAME_SERVICES_FAIL.ordinal());
			ConnectionCallback(ConnectionResult.MSDK_GAME_SERVICES_FAIL.ordinal(), null);
		}

		public void onSignInSucceeded()	{
			
			Utils.Log(Utils.MSDK_LOG_INFORMATION,"MsdkGameHelperListener.onSignInSucceeded: " + ConnectionResult.MSDK_GAME_SERVICES_SUCCESS.ordinal());
			// The token fetch runs off the calling thread because GoogleAuthUtil.getToken blocks
			// on network I/O. The connection is only reported once the fetch finishes.
			new GetOauthInBackground().execute();

		}
	}
	
	/**
	 * Reports the connection from a background thread. If GetOauth2Token returns null after
	 * catching an auth error, this still reports SUCCESS with a null token; only an exception
	 * escaping it reports FAIL.
	 */
	private static class GetOauthInBackground extends AsyncTask<String, Void, Void> {
		protected Void doInBackground(String... params) {
			try {
				ConnectionCallback(ConnectionResult.MSDK_GAME_SERVICES_SUCCESS.ordinal(), GetOauth2Token());
			} catch (Exception ex) {
				Utils.Log(Utils.MSDK_LOG_ERR, "GetOauthInBackground.doInBackground: " + ex.getMessage());
				ConnectionCallback(ConnectionResult.MSDK_GAME_SERVICES_FAIL.ordinal(), null);
			}
			return null;
		}
	}
	
	/**
	 * Builds a fresh helper from the current game activity with the requested clients and log
	 * flag, then registers the listener. Calling it again drops the previous helper.
	 */
	public static void Initialize()	{
		
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "Enter java GameServicesUtils.Initialize()");
		Activity act = Utils.GetGameActivity();
		m_Helper = new MobilesdkGameHelper(act, m_RequestedClients);
		m_Helper.enableDebugLog(m_logsEnabled);
		
		m_Helper.setup(new MsdkGameHelperListener());
		
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "Leave java GameServicesUtils.Initialize");
	}
	
	public static void EnableLogs(boolean p_enable) {
		m_logsEnabled = p_enable;
		
	}

	public static void onStop() {
		m_Helper.onStop();
		
	}
	
	/**
	 * Returns null, rather than throwing, when the helper or its API client is missing, and logs
	 * which one was absent.
	 */
	public static Player GetCurrentPlayer()	{
	
		Utils.Log(Utils.MSDK_LOG_DBG, "Enter java GameServicesUtils.GetCurrentPlayer()");

		Player res = null;

		if (m_Helper == null) {
			Utils.Log(Utils.MSDK_LOG_ERR, "Java GameServicesUtils.GetCurrentPlayer: m_Helper == null");
		} else if (m_Helper.getApiClient() == null) {
			Utils.Log(Utils.MSDK_LOG_ERR, "Java GameServicesUtils.GetCurrentPlayer: m_Helper.getApiClient() == null");
		} else {
			res = Games.Players.getCurrentPlayer(m_Helper.getApiClient());
		}
		if (res != null) {
			Utils.Log(Utils.MSDK_LOG_DBG, "Leave java GameServicesUtils.GetCurrentPlayer: " + res.getPlayerId());
		} else {
			Utils.Log(Utils.MSDK_LOG_DBG, "Leave java GameServicesUtils.GetCurrentPlayer: null");
		}

		return res;
	}

	/**
	 * Same guarded pattern as GetCurrentPlayer, but it reads the Google+ profile instead of the
	 * Games player.
	 */
	public static Person GetCurrentPerson() {
		Utils.Log(Utils.MSDK_LOG_DBG, "Enter java GameServicesUtils.GetCurrentPerson()");

		Person res = null;

		if (m_Helper == null) {
			Utils.Log(Utils.MSDK_LOG_ERR, "Java GameServicesUtils.GetCurrentPerson: m_Helper == null");
		} else if (m_Helper.getApiClient() == null) {
			Utils.Log(Utils.MSDK_LOG_ERR, "Java GameServicesUtils.GetCurrentPerson: m_Helper.getApiClient() == null");
		} else {
			res = Plus.PeopleApi.getCurrentPerson(m_Helper.getApiClient());
		}
		if (res != null) {
			Utils.Log(Utils.MSDK_LOG_DBG, "Leave java GameServicesUtils.GetCurrentPerson: " + res.getId());
		} else {
			Utils.Log(Utils.MSDK_LOG_DBG, "Leave java GameServicesUtils.GetCurrentPerson: null");
		}

		return res;
	}
	
	/**
	 * Loads the first page of visible people (null page token) and reports them asynchronously. On
	 * status 0 it sends code 0 with the friends list; on any other status it sends code 1 with an
	 * empty list, never null.
	 */
	public static void CallFriendsList() {
		Plus.PeopleApi
				.loadVisible(m_Helper.getApiClient(), null)
				.setResultCallback(new ResultCallback<People.LoadPeopleResult>()
		{

					@Override
					public void onResult(People.LoadPeopleResult p_result) {
						Utils.Log(Utils.MSDK_LOG_VERBOSE, "Enter onPeopleLoaded(" + p_result.getStatus() + ", " + p_result.getNextPageToken() + ")");
						ArrayList<Person> friends = new ArrayList<Person>();
						Utils.Log(Utils.MSDK_LOG_VERBOSE, "------------- ");
						if (p_result.getStatus().getStatusCode() == 0) {
							for (Person frd : p_result.getPersonBuffer()) {
									Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: userid: " + frd.getId());
									Utils.Log(Utils.MSDK_LOG_VERBOSE,"java: birthday: " + frd.getBirthday());
									Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: displayName: " + frd.getDisplayName());
									Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: gender: " + frd.getGender());
									Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: language: " + frd.getLanguage());
									Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: nickname: " + frd.getNickname());
									Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: +1Count: " + frd.getPlusOneCount());
									Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: url: " + frd.getUrl());
									Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: url image: " + (frd.getImage()==null ? "null" : frd.getImage().getUrl()));
									Utils.Log(Utils.MSDK_LOG_VERBOSE, "------------- ");
									friends.add(frd);
							}
						}
						FriendsCallback(p_result.getStatus().getStatusCode() == 0 ?
								0 :
								1, 
						friends);
					}
					
				});
	}
	
	public static void CallGameAchievements() {

		// The buffer acts as a cache: once any load succeeds, later calls answer from it. An
		// achievement update empties it, so the next call loads the new state.
		if (AchievementBuffer.isEmpty()) {

			// The false argument asks the service not to force a reload, so the service's own
			// cached data may be returned.
			Games.Achievements.load(m_Helper.getApiClient(), false)
					.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
						public void onResult(Achievements.LoadAchievementsResult p_result) {
							if (p_result.getStatus().getStatusCode() == 0) {
								// Cleared again inside the callback because two loads started
								// while the cache was empty could both finish; clearing first
								// keeps one set of entries.
								AchievementBuffer.clear();
								ArrayList<Achievement> gameAchievements = new ArrayList<Achievement>();
								for (Achievement ach : p_result.getAchievements()) {
									AchievementBuffer.put(ach.getAchievementId(), ach);
									Utils.Log(Utils.MSDK_LOG_DBG, "Game achievement id: " + ach.getAchievementId());
									Utils.Log(Utils.MSDK_LOG_DBG, "     ach name : " + ach.getName());
									Utils.Log(Utils.MSDK_LOG_DBG, "     ach type : " + ach.getType());
									Utils.Log(Utils.MSDK_LOG_DBG, "     ach desc : " + ach.getDescription());
									Utils.Log(Utils.MSDK_LOG_DBG, "     ach revealed uri : " + ach.getRevealedImageUri());
									gameAchievements.add(ach);
								}
								
								GameAchievementsCallback(0, gameAchievements);

							} else {
								Utils.Log(Utils.MSDK_LOG_WARNING, "GameAchievements onAchievementsLoaded status code: " + p_result.getStatus().getStatusCode());
								GameAchievementsCallback(1, null);
							}
						}
					});
		} else {
			// A cache hit answers synchronously, before this method returns, and in Hashtable
			// order, which can differ from the order a fresh load reports.
			ArrayList<Achievement> gameAchievements = new ArrayList<Achievement>();
			for (Achievement ach : AchievementBuffer.values()) {
				gameAchievements.add(ach);
			}
			GameAchievementsCallback(0, gameAchievements);
		}
	}
	
	/**
	 * Same load-or-cache flow as CallGameAchievements, but it reports only achievements the player
	 * has made progress on. Both paths apply the same filter.
	 */
	public static void CallUserAchievements() {

		if (AchievementBuffer.isEmpty()) {

			Games.Achievements.load(m_Helper.getApiClient(), false)
					.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
						public void onResult(Achievements.LoadAchievementsResult p_result) {
							if (p_result.getStatus().getStatusCode() == 0) {
								AchievementBuffer.clear();
								ArrayList<Achievement> gameAchievements = new ArrayList<Achievement>();
								for (Achievement ach : p_result.getAchievements()) {
									AchievementBuffer.put(ach.getAchievementId(), ach);
									Utils.Log(Utils.MSDK_LOG_DBG, "Game achievement id: " + ach.getAchievementId());
									Utils.Log(Utils.MSDK_LOG_DBG, "     ach name : " + ach.getName());
									Utils.Log(Utils.MSDK_LOG_DBG, "     ach type : " + ach.getType());
									Utils.Log(Utils.MSDK_LOG_DBG, "     ach desc : " + ach.getDescription());
									Utils.Log(Utils.MSDK_LOG_DBG, "     ach revealed uri : " + ach.getRevealedImageUri());
									// A standard achievement counts only when unlocked; an
									// incremental one counts once it has at least one step, even
									// if it is not complete.
									if ((ach.getType() == Achievement.TYPE_STANDARD && ach.getState() == Achievement.STATE_UNLOCKED) || 
										(ach.getType() == Achievement.TYPE_INCREMENTAL && ach.getCurrentSteps() > 0)) {
										gameAchievements.add(ach);
									}
								}
								
								UserAchievementsCallback(0, gameAchievements);

							} else {
								Utils.Log(Utils.MSDK_LOG_WARNING, "CallUserAchievements onAchievementsLoaded status code: " + p_result.getStatus().getStatusCode());
								UserAchievementsCallback(1, null);
							}
						}
					});
		} else {
			ArrayList<Achievement> gameAchievements = new ArrayList<Achievement>();
			for (Achievement ach : AchievementBuffer.values()) {
				if ((ach.getType() == Achievement.TYPE_STANDARD && ach.getState() == Achievement.STATE_UNLOCKED) || 
						(ach.getType() == Achievement.TYPE_INCREMENTAL && ach.getCurrentSteps() > 0)) {
						gameAchievements.add(ach);
				}
			}
			UserAchievementsCallback(0, gameAchievements);
		}
	}

	/**
	 * Sends the change and reports status 0 at once, without waiting for the service's answer.
	 */
	private static void InternalUpdateAchievement(Achievement ach, int p_completion) {
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "java enter InternalUpdateAchievement(" + ach.getAchievementId() + ", " + p_completion + ")");
		// The cached entries no longer show this achievement's state; the next list reloads them.
		AchievementBuffer.clear();
		if (ach.getType() == Achievement.TYPE_STANDARD) {
			// Standard achievements ignore p_completion, so any value unlocks them.
			Games.Achievements.unlock(m_Helper.getApiClient(), ach.getAchievementId());
			UpdateAchievementCallback(0);
		} else {
			// Worked example: an incremental achievement with 50 total steps and p_completion 30
			// gives (int)(50 * 0.30) = 15 steps. The cast truncates, so 3 total steps at 50% gives
			// 1, and small percentages can give 0, which is not sent. The value is set as the
			// achievement's steps.
			int stepsCompleted = (int) (ach.getTotalSteps() * (p_completion / 100f));
			if (stepsCompleted > 0)
				Games.Achievements.setSteps(m_Helper.getApiClient(), ach.getAchievementId(), stepsCompleted);
			UpdateAchievementCallback(0);
		}
	}
	
	/**
	 * Reports status 0 after the update is sent, 1 when no achievement has the given id, and 2
	 * when loading the achievement list fails.
	 */
	public static void CallUpdateAchievement(final String p_achievementId, final int p_completion) {
		if (AchievementBuffer.size() == 0) {

			Games.Achievements.load(m_Helper.getApiClient(), false)
					.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
						public void onResult(Achievements.LoadAchievementsResult p_result) {
							if (p_result.getStatus().getStatusCode() == 0) {
								AchievementBuffer.clear();
								Achievement toUpdate = null;
								for (Achievement ach : p_result.getAchievements()) {
									// The whole list is cached even though only one entry is
									// needed. InternalUpdateAchievement then clears it, so after
									// an update the cache is empty again.
									AchievementBuffer.put(ach.getAchievementId(), ach);
									if (ach.getAchievementId().equals(p_achievementId)) {
										toUpdate = ach;
									}
								}

								if (toUpdate != null) {
									InternalUpdateAchievement(toUpdate, p_completion);
								} else {
									UpdateAchievementCallback(1);
								}

							} else {
								Utils.Log(Utils.MSDK_LOG_WARNING, "CallUpdateAchievement onAchievementsLoaded status code: " + p_result.getStatus().getStatusCode());
								UpdateAchievementCallback(2);
							}
						}
					});
		} else {
			// Served from the cache with no network call when it is already filled.
			Achievement toUpdate = null;
			if (AchievementBuffer.containsKey(p_achievementId)) {
				toUpdate = AchievementBuffer.get(p_achievementId);
			}
			if (toUpdate != null) {
				InternalUpdateAchievement(toUpdate, p_completion);
			} else {
				UpdateAchievementCallback(1);
			}
		}
	}
	
	/**
	 * The result comes back through onActivityResult with REQUEST_ACHIEVEMENT, which is not the
	 * wall-post code, so it is forwarded to the helper.
	 */
	public static void ShowAchievementInterface() {
		Intent achievementIntent = Games.Achievements.getAchievementsIntent(m_Helper.getApiClient());
		Utils.GetGameActivity().startActivityForResult(achievementIntent, Utils.REQUEST_ACHIEVEMENT);
	}
	
	public static void ShowLeaderboardInterface() {
		Intent leaderboardIntent = Games.Leaderboards.getAllLeaderboardsIntent(m_Helper.getApiClient());
		Utils.GetGameActivity().startActivityForResult(leaderboardIntent, Utils.REQUEST_LEADERBOARD);
	}

	/**
	 * The score arrives as text so native code can pass a 64-bit value. "1500" submits 1500, while
	 * "15.5", "" or null throw NumberFormatException and report 2. Status 0 is sent right after
	 * the submit call, not after the service confirms it.
	 */
	public static void CallSubmitScore(final String p_leaderboardId, final String p_value) {
		try {
			long score = Long.parseLong(p_value);
			Games.Leaderboards.submitScore(m_Helper.getApiClient(), p_leaderboardId, score);
			SubmitScoreCallback(0);
		} catch (NumberFormatException ex) {
			Utils.Log(Utils.MSDK_LOG_ERR, "java CallSubmitScore NumberFormatException error: " + ex.getMessage());
			SubmitScoreCallback(2);
		}
	}

	/**
	 * Loads at most 25 top scores and reports them asynchronously. p_range is not included in the
	 * entry log.
	 */
	public static void CallScoreList(String p_leaderboardId, int p_timeSpan, int p_range) {
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "Java enter CallScoreList(" + p_leaderboardId + ", " + p_timeSpan + ")");
		
		int span;
		// Clamps the time span: 0 and 1 pass through and any other value, such as -1 or 7, becomes
		// 2.
		if (p_timeSpan == 0) {
			span = 0;
		} else if (p_timeSpan == 1) {
			span = 1;
		} else {
			span = 2;
		}
		
		int range;
		// Any nonzero p_range, such as 3 or -1, becomes 1 and is passed as the collection
		// argument.
		if (p_range == 0) {
			range = 0;
		} else {
			range = 1;
		}
		
		Games.Leaderboards
				.loadTopScores(m_Helper.getApiClient(), p_leaderboardId, span, range, 25)
				.setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {
					public void onResult(Leaderboards.LoadScoresResult p_result) {
						Utils.Log(Utils.MSDK_LOG_INFORMATION, "Enter onLeaderboardScoresLoaded");

						// Service status codes are folded into five callback codes: 0 maps to 0
						// with the scores, 7 to 1, 4 to 2, 11 to 3, and anything else to 4. The
						// list is null for every code except 0.
						if (p_result.getStatus().getStatusCode() == 0) {
							ArrayList<LeaderboardScore> scores = new ArrayList<LeaderboardScore>();
							for (LeaderboardScore scr : p_result.getScores()) {
								Utils.Log(Utils.MSDK_LOG_VERBOSE, "Score retrieved : " + scr.getRank() + " from: " + scr.getScoreHolder().getDisplayName());
								scores.add(scr);
							}
							
							ScoreListCallback(0, scores);
						} else if (p_result.getStatus().getStatusCode() == 7) {
							ScoreListCallback(1, null);
						} else if (p_result.getStatus().getStatusCode() == 4) {
							ScoreListCallback(2, null);
						} else if (p_result.getStatus().getStatusCode() == 11) {
							ScoreListCallback(3, null);
						} else {
							ScoreListCallback(4, null);
						}

						Utils.Log(Utils.MSDK_LOG_INFORMATION, "Leave onLeaderboardScoresLoaded");
					}
				});
	}
	
	/**
	 * Loads up to 25 scores around the current player, always with collection 0. The time span is
	 * clamped the same way as in CallScoreList, and status codes map to the same callback codes.
	 */
	public static void CallSurroundingScoresList(String p_leaderboardId, int p_timeSpan) {
		
		int span;
		if (p_timeSpan == 0) {
			span = 0;
		} else if (p_timeSpan == 1) {
			span = 1;
		} else {
			span = 2;
		}
		
		Games.Leaderboards
				.loadPlayerCenteredScores(m_Helper.getApiClient(), p_leaderboardId, span, 0, 25)
				.setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {
					public void onResult(Leaderboards.LoadScoresResult p_result) {

						if (p_result.getStatus().getStatusCode() == 0) {
							ArrayList<LeaderboardScore> scores = new ArrayList<LeaderboardScore>();
							for (LeaderboardScore scr : p_result.getScores()) {
									Utils.Log(Utils.MSDK_LOG_VERBOSE, "Score retrieved : " + scr.getRank() + " from: " + scr.getScoreHolder().getDisplayName());
									scores.add(scr);
							}
							
							SurroundingScoresListCallback(0, scores);
						} else if (p_result.getStatus().getStatusCode() == 7) {
							SurroundingScoresListCallback(1, null);
						} else if (p_result.getStatus().getStatusCode() == 4) {
							SurroundingScoresListCallback(2, null);
						} else if (p_result.getStatus().getStatusCode() == 11) {
							SurroundingScoresListCallback(3, null);
						} else {
							SurroundingScoresListCallback(4, null);
						}
					}
				});
	}
	
	
	/**
	 * Must be forwarded from the game activity's own onActivityResult. Wall-post results are
	 * handled here, and every other request code goes to the helper, including the recovery
	 * request that GetOauth2Token starts.
	 */
	public static void onActivityResult(int request, int response, Intent data) {
		if (request == Utils.REQUEST_WALL_POST) {
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					Utils.Log(Utils.MSDK_LOG_INFORMATION, "Intent Data:");
					for (String key : extras.keySet()) {
						Utils.Log(Utils.MSDK_LOG_INFORMATION, "[" + key + "]: " + extras.get(key));
					}
				}
			}
			// Result codes other than OK and CANCELED send no WallPostCallback.
			if (response == Activity.RESULT_OK) {
				WallPostCallback(0);
			}
			if (response == Activity.RESULT_CANCELED) {
				WallPostCallback(1);
			}
		
		} else {
			m_Helper.onActivityResult(request, response, data);
		}
	}
	
	/**
	 * Builds a new helper and starts an interactive sign-in whose outcome reaches
	 * MsdkGameHelperListener.
	 */
	public static void Connect() {
		Initialize();		
		m_Helper.beginUserInitiatedSignIn();
	}
	
	public static void AutoConnect() {

		Utils.LogT("Social", Utils.MSDK_LOG_VERBOSE, "-> AutoConnect");
		
		Initialize();

		// This check runs on a helper that was just created, and the result is only logged.
		if (m_Helper.isSignedIn()) {
			Utils.LogT("Social", Utils.MSDK_LOG_VERBOSE, "Already logged !!");
		} else {
			Utils.LogT("Social", Utils.MSDK_LOG_VERBOSE, "Not logged !!");
		}
		
		// Starting the helper here lets it attempt a sign-in without user action. The outcome
		// again arrives through the listener.
		m_Helper.onStart(Utils.GetGameActivity());
		
		Utils.LogT("Social", Utils.MSDK_LOG_VERBOSE, "<- AutoConnect");
	}
	
	public static void LogOut() {
		m_Helper.signOut();
	}
	
	/**
	 * Opens the URL in whatever app handles ACTION_VIEW. No result is requested, so no callback
	 * follows.
	 */
	public static void OpenWall(String p_url) {
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "Enter OpenPlusOne(" + p_url + ")");
		Utils.GetGameActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(p_url)));
	}

	/**
	 * Builds a Google+ share intent and opens it. WallPostCallback fires later from
	 * onActivityResult; nothing is reported when the activity is null or no app handles the
	 * intent.
	 */
	public static void PostWall(String p_body, String p_url, String p_localUrl) {
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "Java Enter PostWall(" + p_body + ", " + p_url + ", " + p_localUrl + ")");
		if (Utils.GetGameActivity() != null)
		{
			PlusShare.Builder builder = new PlusShare.Builder(Utils.GetGameActivity());
			builder.setType("text/plain");
			if (p_body != null) {
				builder.setText(p_body);
			}
			if (p_url != null) {
				builder.setContentUrl(Uri.parse(p_url));
			}
			if (p_localUrl != null) {
				if (!p_localUrl.startsWith("content://")) {
					File tmpFile = new File(p_localUrl);
					try {
						String photoUri = MediaStore.Images.Media.insertImage(Utils.GetGameActivity().getContentResolver(), tmpFile.getAbsolutePath(), null, null);
						// insertImage returns null when the insert fails, in which case the post
						// goes out without an image.
						if (photoUri != null)
							builder.setStream(Uri.parse(photoUri));	
						} catch (FileNotFoundException ex) {
						Utils.Log(Utils.MSDK_LOG_WARNING, "Java PostWall can't create an image in the mediastore");
					}
				} else {
					builder.setStream(Uri.parse(p_localUrl));
				}
			}

			Intent intent = builder.getIntent();
	
			try
			{
				Utils.GetGameActivity().startActivityForResult(intent, Utils.REQUEST_WALL_POST);
			}
			catch(ActivityNotFoundException ex)
			{
				Utils.Log(Utils.MSDK_LOG_ERR, "Java PostWall error: " + ex.getMessage());
			}
		}
	}
	
	/**
	 * Blocks on network I/O, so it must not run on the main thread; GetOauthInBackground calls it
	 * from a worker. It returns null after logging any of the three caught auth errors.
	 */
	public static String GetOauth2Token() {
		
		String email = Plus.AccountApi.getAccountName(m_Helper.getApiClient());
		Utils.Log(Utils.MSDK_LOG_INFORMATION,  "GetOauth2Token email " + email);
		String token = null;
		try {
	 		token = GoogleAuthUtil.getToken(Utils.GetGameActivity(), email, "oauth2:https://www.googleapis.com/auth/plus.login");
	 		Utils.Log(Utils.MSDK_LOG_INFORMATION,  "GetOauth2Token token " + (token != null ? "received" : "null"));
	 		return token;
		} catch (final UserRecoverableAuthException e) {
			Utils.Log(Utils.MSDK_LOG_WARNING, "GetOauth2Token UserRecoverableAuthException " + e.getMessage());
			// Starts the consent screen for a recoverable error, but still returns null. The
			// result, with request code 5000, arrives through onActivityResult and is forwarded to
			// the helper.
			Utils.GetGameActivity().startActivityForResult(e.getIntent(), 5000);
		} catch (final IOException e) {
			Utils.Log(Utils.MSDK_LOG_WARNING, "GetOauth2Token IOException " + e.getMessage());
		} catch (final GoogleAuthException e) {
			Utils.Log(Utils.MSDK_LOG_WARNING, "GetOauth2Token GoogleAuthException " + e.getMessage());
		}
		return null;
    }
	
	/**
	 * Implemented in native code through JNI. Most are called from asynchronous result callbacks
	 * and ConnectionCallback from a worker thread, so the native side cannot assume the calling
	 * thread.
	 */
	public native static void ConnectionCallback(int p_cback, String p_token);
	public native static void FriendsCallback(int p_cback, ArrayList<Person> p_friends);
	public native static void ScoreListCallback(int p_status, ArrayList<LeaderboardScore> scores);
	public native static void SurroundingScoresListCallback(int p_status, ArrayList<LeaderboardScore> scores);
	public native static void SubmitScoreCallback(int p_status);
	public native static void WallPostCallback(int p_status);
	public native static void GameAchievementsCallback(int p_status, ArrayList<Achievement> achievements);
	public native static void UserAchievementsCallback(int p_status, ArrayList<Achievement> achievements);
	public native static void UpdateAchievementCallback(int p_status);

	/**
	 * Only the ordinals reach native code, so SUCCESS is 0 and FAIL is 1. Reordering these
	 * constants changes the values ConnectionCallback receives.
	 */
	enum ConnectionResult {
		MSDK_GAME_SERVICES_SUCCESS,
		MSDK_GAME_SERVICES_FAIL 
	};

}
