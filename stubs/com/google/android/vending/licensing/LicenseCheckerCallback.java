/*
 * Stand-in for the Google Play licensing library (it can't be had here): what the licence check
 * answers, given the policy code or error code.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
