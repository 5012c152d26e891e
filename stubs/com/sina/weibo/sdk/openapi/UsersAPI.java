/*
 * Stand-in for the Sina Weibo SDK's UsersAPI (not served by any registry): reads a user's profile
 * (users/show) with the token through AsyncWeiboRunner. The Weibo service is not rebuilt; its API host
 * is answered by the stand-in server.
 */
package com.sina.weibo.sdk.openapi;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

public class UsersAPI {
    public static final String SHOW_URL = "https://api.weibo.com/2/users/show.json";

    protected final Oauth2AccessToken accessToken;

    public UsersAPI(Oauth2AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public void show(long uid, RequestListener listener) {
        WeiboParameters params = new WeiboParameters();
        params.put("access_token", accessToken.getToken());
        params.put("uid", String.valueOf(uid));
        AsyncWeiboRunner.requestAsync(SHOW_URL, params, "GET", listener);
    }
}
