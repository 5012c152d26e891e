/*
 * Stand-in for the Sina Weibo SDK's StatusesAPI (not served by any registry): posts statuses for the
 * token's account. The Weibo service is not rebuilt.
 */
package com.sina.weibo.sdk.openapi;

import android.graphics.Bitmap;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

public class StatusesAPI {
    protected final Oauth2AccessToken accessToken;

    public StatusesAPI(Oauth2AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public void upload(String content, Bitmap bitmap, String lat, String lon, RequestListener listener) {
    }
}
