/*
 * Stand-in for the Pushwoosh SDK's PushManager (not served by any registry): the push registration the
 * game starts. The push service is not rebuilt.
 */
package com.arellomobile.android.push;

import android.content.Context;

public class PushManager {
    protected final Context context;
    protected final String appId;
    protected final String senderId;

    public PushManager(Context context, String appId, String senderId) {
        this.context = context;
        this.appId = appId;
        this.senderId = senderId;
    }

    public void onStartup(Context context) {
    }
}
