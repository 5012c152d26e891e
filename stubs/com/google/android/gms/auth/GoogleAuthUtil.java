/*
 * Stand-in for Google Play services' GoogleAuthUtil (not served by any registry): an OAuth 2 token for an
 * account on the device and a scope ("oauth2:<scopes>"), made at the first request and kept; an account
 * the device doesn't hold is refused. The token service is not rebuilt.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (scope == null || !scope.startsWith("oauth2:"))
            throw new GoogleAuthException("InvalidScope");
        boolean known = false;
        for (Account account : AccountManager.get(context).getAccountsByType("com.google"))
            known |= account.name.equals(accountName);
        if (!known)
            throw new GoogleAuthException("BadUsername");
        SharedPreferences tokens = context.getSharedPreferences("google_auth_standin", Context.MODE_PRIVATE);
        String key = accountName + " " + scope;
        if (!tokens.contains(key))
            tokens.edit().putString(key, "ya29." + UUID.randomUUID().toString().replace("-", "")).commit();
        return tokens.getString(key, null);
    }
}
