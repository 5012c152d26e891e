/*
 * Stand-in for the Sina Weibo SDK's WeiboAuth (not served by any registry): the web authorisation of an
 * app key, redirect URL and scope. The Weibo sign-in service is not rebuilt.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {
    protected final Context context;
    protected final String appKey;
    protected final String redirectUrl;
    protected final String scope;

    public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
        this.context = context;
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
        this.scope = scope;
    }

    public void authorize(WeiboAuthListener listener, int type) {
    }
}
