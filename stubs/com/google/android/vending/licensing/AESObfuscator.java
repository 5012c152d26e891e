/*
 * Stand-in for the Google Play licensing library (it can't be had here): the obfuscator of the
 * policy's cached answers. The stand-in policy caches nothing, so it keeps no state.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
