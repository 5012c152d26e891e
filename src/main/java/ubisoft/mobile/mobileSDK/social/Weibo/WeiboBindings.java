/*
 * Holds the Weibo app configuration and the static session state that the login flows share with
 * AuthListener. Connect opens the interactive authorization, whose result AuthListener reports
 * through WeiboConnectCallback. AutoConnect instead reuses a token saved by an earlier login and
 * reports through WeiboAutoConnectCallback. Both paths set token and mUsersAPI, then fetch the
 * user profile with UsersAPI.show before calling back into native code.
 */
package ubisoft.mobile.mobileSDK.social.Weibo;

import android.app.Activity;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.User;

import java.util.ArrayList;

import com.calranor.redlynx.trialsgo.AccessTokenKeeper;

import ubisoft.mobile.mobileSDK.Utils;

public class WeiboBindings {
	public static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
	public static final String APP_SECRET = "YOUR_WEIBO_APP_SECRET";
	public static final String REDIRECT_URL = "http://www.sina.com";
	/**
	 * Comma-separated permission names passed to WeiboAuth; the concatenation must keep exactly
	 * one comma between each pair of names.
	 */
	private static final String SCOPE = "email,"
			+ "direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,"
			+ "statuses_to_me_read," + "follow_app_official_microblog,"
			+ "invitation_write";

	public static final String OAUTH2_ACCESS_TOKEN_URL = "https://open.weibo.cn/oauth2/access_token";

	public static void Connect(String p_appId, String p_appSecret) {
		Activity activity = Utils.GetGameActivity();

		// REDIRECT_URL is sent again by AuthListener during the code exchange, so both places use
		// this one constant.
		mWeiboAuth = new WeiboAuth(activity, APP_KEY, REDIRECT_URL, SCOPE);
		mWeiboAuth.authorize(new AuthListener(), 0);// authorization code flow
	}

	public static void AutoConnect(){
		
		// Succeeds only when a previously saved token is still valid; the profile is then fetched
		// and reported by mListener, otherwise failure is reported at once.
		Oauth2AccessToken mAccessToken = AccessTokenKeeper.readAccessToken(Utils.GetGameActivity());
		
        if (mAccessToken != null && mAccessToken.isSessionValid()) 
        {
        	WeiboBindings.token = mAccessToken;
        	mUsersAPI = new UsersAPI(WeiboBindings.token);
			// The stored uid must parse as a long, or parseLong throws before any callback.
			long uid = Long.parseLong(WeiboBindings.token.getUid());
			mUsersAPI.show(uid, mListener);                        
        }
        else
        {
        	WeiboAutoConnectCallback("fail", null);
        }		
		
		
	}

	
	public static void Logout(){
		// Clears the saved token that AutoConnect reads on the next start.
		AccessTokenKeeper.clear(Utils.GetGameActivity());
	} 
	
	
	private static WeiboAuth mWeiboAuth;
	private static int invitationIndex;
	private static int invitationCount;

	/**
	 * Shared with AuthListener, which sets both after a successful code exchange and reads token
	 * when reporting the login result.
	 */
	public static Oauth2AccessToken token;
	public static UsersAPI mUsersAPI;

	private InviteRequestListener mInviteRequestListener = new InviteRequestListener();
	
	public static void Invite(String p_title, String p_message,
			ArrayList<String> p_friends) {
		// Acts only with a valid session; the counters are reset so InviteRequestListener can
		// count replies against the list size.
		if (token != null && token.isSessionValid()) 
		{
			invitationCount = p_friends.size();
			invitationIndex = 0;
	
			for (String id : p_friends) {
			}

		}	
		
	}

	/**
	 * Handles the profile reply for AutoConnect; an empty response makes no callback, and an
	 * unparsable one or an exception reports failure.
	 */
	private static RequestListener mListener = new RequestListener() {
		@Override
		public void onComplete(String response) {
			if (!TextUtils.isEmpty(response)) {
				System.out.println(response);
				User user = User.parse(response);
				if (user != null) {
					WeiboBindings.WeiboAutoConnectCallback("success",user);
				} else {
					WeiboBindings.WeiboAutoConnectCallback("fail", null);
				}
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			System.out.println(e.getMessage());
			WeiboBindings.WeiboAutoConnectCallback("fail", null);
		}
	};	
	
	
	private class InviteRequestListener implements RequestListener {

		@Override
		public void onComplete(String response) {
			boolean isError = false;

			if (!TextUtils.isEmpty(response)) {
				// A reply counts as an error only when it is non-empty and contains the text
				// error_code; an empty reply counts as success.
				if (response.contains("error_code")) {
					isError = true;
				} else {
					isError = false;
				}
			}

			if (!isError) {

			}

			// Every reply and every exception advances invitationIndex, so the batch is complete
			// once it equals invitationCount.
			++invitationIndex;

			if (invitationIndex == invitationCount) {

			}
		}

		@Override
		public void onWeiboException(WeiboException e) {

			++invitationIndex;

			if (invitationIndex == invitationCount) {

			}
		}
	}	
	
	
	/**
	 * Implemented in native code; result is "success" or "fail", and token is the raw access token
	 * string, or null when no token was obtained.
	 */
	public static native void WeiboConnectCallback(String result,String token,User user);

	public static native void WeiboAutoConnectCallback(String result,User user);
}
