/*
 * Stand-in for the Pushwoosh SDK's PushManager (not served by any registry): the push registration the
 * game starts. The push service is not rebuilt: onStartup registers the device without a server (a
 * push token made once and kept on the device) and sends the registration broadcast as the SDK does.
 */
package com.arellomobile.android.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    public static final String REGISTER_BROAD_CAST_ACTION = "com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION";
    public static final String REGISTER_EVENT = "REGISTER_EVENT";
    public static final String PUSH_MESSAGE_RECEIVE = "action.PUSH_MESSAGE_RECEIVE";

    protected final Context context;
    protected final String appId;
    protected final String senderId;

    public PushManager(Context context, String appId, String senderId) {
        this.context = context;
        this.appId = appId;
        this.senderId = senderId;
    }

    /** Registers the device for pushes and tells the app its push token. */
    public void onStartup(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pushwoosh", Context.MODE_PRIVATE);
        String token = prefs.getString("push_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("push_token", token).putString("app_id", appId).commit();
        }
        context.sendBroadcast(new Intent(context.getPackageName() + "." + REGISTER_BROAD_CAST_ACTION)
                .putExtra(REGISTER_EVENT, token));
    }
}
