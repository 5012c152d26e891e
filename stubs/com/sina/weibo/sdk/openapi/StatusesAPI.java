/*
 * Stand-in for the Sina Weibo SDK's StatusesAPI (not served by any registry): posts statuses for the
 * token's account through AsyncWeiboRunner. The Weibo service is not rebuilt; its API host is answered
 * by the stand-in server.
 */
package com.sina.weibo.sdk.openapi;

import android.graphics.Bitmap;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

public class StatusesAPI {
    public static final String UPLOAD_URL = "https://api.weibo.com/2/statuses/upload.json";

    protected final Oauth2AccessToken accessToken;

    public StatusesAPI(Oauth2AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /** Posts content with the picture (and the place, when given) for the token's account. */
    public void upload(String content, Bitmap bitmap, String lat, String lon, RequestListener listener) {
        WeiboParameters params = new WeiboParameters();
        params.put("access_token", accessToken.getToken());
        params.put("status", content);
        if (lat != null)
            params.put("lat", lat);
        if (lon != null)
            params.put("long", lon);
        if (bitmap != null)
            params.put("pic", bitmap);
        AsyncWeiboRunner.requestAsync(UPLOAD_URL, params, "POST", listener);
    }
}
