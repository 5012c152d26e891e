/*
 * Stand-in for the Sina Weibo SDK's WeiboAuth (not served by any registry): the web authorisation of an
 * app key, redirect URL and scope: the sign-in page (the code flow) in a WeiboAuthDialog. The Weibo
 * sign-in service is not rebuilt; its host is answered by the stand-in server.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.net.Uri;

public class WeiboAuth {
    public static final String AUTHORIZE_URL = "https://open.weibo.cn/oauth2/authorize";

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

    /** Opens the sign-in page; the listener gets the redirect's code, an error, or the cancel. */
    public void authorize(WeiboAuthListener listener, int type) {
        String url = Uri.parse(AUTHORIZE_URL).buildUpon()
                .appendQueryParameter("client_id", appKey)
                .appendQueryParameter("redirect_uri", redirectUrl)
                .appendQueryParameter("scope", scope)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("display", "mobile")
                .build().toString();
        new WeiboAuthDialog(context, url, redirectUrl, listener).show();
    }
}
