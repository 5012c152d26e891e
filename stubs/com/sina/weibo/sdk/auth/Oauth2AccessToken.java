/*
 * Stand-in for the Sina Weibo SDK's Oauth2AccessToken (not served by any registry): an OAuth 2 access
 * token (token, uid, refresh token, expiry time in ms), read from the redirect's Bundle or the token
 * endpoint's JSON reply (fields access_token, uid, refresh_token, expires_in in seconds).
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Oauth2AccessToken {
    private String token = "";
    private String uid = "";
    private String refreshToken = "";
    private long expiresTime = 0;

    public Oauth2AccessToken() {
    }

    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        if (bundle == null)
            return null;
        Oauth2AccessToken t = new Oauth2AccessToken();
        t.setToken(bundle.getString("access_token"));
        t.setUid(bundle.getString("uid"));
        t.setRefreshToken(bundle.getString("refresh_token"));
        t.setExpiresIn(bundle.getString("expires_in"));
        return t;
    }

    public static Oauth2AccessToken parseAccessToken(String json) {
        if (TextUtils.isEmpty(json) || json.indexOf('{') < 0)
            return null;
        try {
            JSONObject o = new JSONObject(json);
            Oauth2AccessToken t = new Oauth2AccessToken();
            t.setToken(o.optString("access_token"));
            t.setUid(o.optString("uid"));
            t.setRefreshToken(o.optString("refresh_token"));
            t.setExpiresIn(o.optString("expires_in"));
            return t;
        } catch (JSONException e) {
            return null;
        }
    }

    /** A token that is set and not expired. */
    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && expiresTime > System.currentTimeMillis();
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token == null ? "" : token;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid == null ? "" : uid;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken == null ? "" : refreshToken;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }

    /** Seconds from now, as the token endpoint gives them. */
    public void setExpiresIn(String expiresIn) {
        if (!TextUtils.isEmpty(expiresIn) && !expiresIn.equals("0"))
            setExpiresTime(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L);
    }
}
