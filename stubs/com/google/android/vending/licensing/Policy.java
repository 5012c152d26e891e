/*
 * Stand-in for the Google Play licensing library (it can't be had here): the licence policy's
 * answer codes, handed to LicenseCheckerCallback.
 */
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 1;
    int NOT_LICENSED = 2;
    int RETRY = 3;
}
