/*
 * Stand-in for the Google Play licensing library (it can't be had here): the policy that would
 * follow the licence server's answers. There is no licence server here, so it holds no answer.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
