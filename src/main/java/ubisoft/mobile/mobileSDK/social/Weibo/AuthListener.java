/*
 * Finishes the interactive Weibo login that WeiboBindings.Connect starts and reports the result to
 * native code. A code from onComplete is exchanged for an access token by an asynchronous POST. A
 * valid token is stored in WeiboBindings.token, persisted, and used to build
 * WeiboBindings.mUsersAPI, whose profile request is answered in mListener. Errors, cancellation, a
 * missing code and an invalid token report "fail" through WeiboConnectCallback.
 */
package ubisoft.mobile.mobileSDK.social.Weibo;

import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.User;

import com.calranor.redlynx.trialsgo.AccessTokenKeeper;

import ubisoft.mobile.mobileSDK.Utils;

class AuthListener implements WeiboAuthListener
{

	@Override
	public void onWeiboException(WeiboException e)
	{
		WeiboBindings.WeiboConnectCallback("fail", null,null);
	}

	@Override
	public void onComplete(Bundle values)
	{
		// The authorization result carries a one-time code; a missing or empty code ends the flow
		// with a failure and no network request.
		String code = values.getString("code");
		
        if (TextUtils.isEmpty(code)) 
        {
        	WeiboBindings.WeiboConnectCallback("fail", null,null);
        }else
        {
        	// Exchanges the code for an access token; redirect_uri must equal the REDIRECT_URL
        	// given to WeiboAuth in WeiboBindings.Connect.
        	WeiboParameters requestParams = new WeiboParameters();
        	requestParams.put("client_id", WeiboBindings.APP_KEY);
        	requestParams.put("client_secret", WeiboBindings.APP_SECRET);
        	requestParams.put("grant_type", "authorization_code");
        	requestParams.put("code", code);
        	requestParams.put("redirect_uri", WeiboBindings.REDIRECT_URL);
            AsyncWeiboRunner.requestAsync(WeiboBindings.OAUTH2_ACCESS_TOKEN_URL, requestParams, "POST", new RequestListener() 
            {
                
                @Override
                public void onWeiboException(WeiboException e) 
                {
                	WeiboBindings.WeiboConnectCallback("fail", null,null);
                }
                
                @Override
                public void onComplete(String response) 
                {
                	// The token is written to the shared static field before it is validated,
                	// because mListener later reads it to report the token string.
                	WeiboBindings.token = Oauth2AccessToken.parseAccessToken(response);
                	
                    if (WeiboBindings.token != null && WeiboBindings.token.isSessionValid()) 
                    {
                        // Persisting the token lets WeiboBindings.AutoConnect reuse it on a later
                        // start without a new authorization.
                        AccessTokenKeeper.writeAccessToken(Utils.GetGameActivity(), WeiboBindings.token);
                        
                        WeiboBindings.mUsersAPI = new UsersAPI( WeiboBindings.token);
            			// The uid string must parse as a long; otherwise parseLong throws before
            			// any callback is made.
            			long uid = Long.parseLong(WeiboBindings.token.getUid());
            			WeiboBindings.mUsersAPI.show(uid, mListener);                        
                    }
                    else
                    {
                    	WeiboBindings.WeiboConnectCallback("fail", null,null);
                    }
                }
            });        	
        }
	}

	/**
	 * Receives the profile for this login. A parsed user reports success with the token string,
	 * while an unparsable reply or an exception reports failure but still passes the token string.
	 * An empty reply makes no callback.
	 */
	private RequestListener mListener = new RequestListener() 
	{
		@Override
		public void onComplete(String response) 
		{
			if (!TextUtils.isEmpty(response)) 
			{
				System.out.println(response);
				User user = User.parse(response);
				if (user != null) 
				{
					WeiboBindings.WeiboConnectCallback("success", WeiboBindings.token.getToken(),user);
				} else
				{
					WeiboBindings.WeiboConnectCallback("fail", WeiboBindings.token.getToken(),null);
				}
			}
		}

		@Override
		public void onWeiboException(WeiboException e) 
		{
			System.out.println(e.getMessage());
			WeiboBindings.WeiboConnectCallback("fail", WeiboBindings.token.getToken(),null);
		}
	};

	@Override
	public void onCancel()
	{
		WeiboBindings.WeiboConnectCallback("fail", null,null);
	}

}
