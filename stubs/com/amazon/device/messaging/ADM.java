/*
 * Stand-in for Amazon Device Messaging's ADM (not served by any registry): the app's registration with the
 * messaging service. The service is not rebuilt: startRegister gives this device a new registration id,
 * keeps it, and answers later on the main thread as the service does, with a REGISTRATION broadcast to
 * the app's ADMMessageReceiver.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class ADM {
    static final String PREFERENCES = "adm_standin";
    static final String REGISTRATION_ID = "registration_id";
    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";

    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The kept registration id, or null when the app has not registered. */
    public String getRegistrationId() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(REGISTRATION_ID, null);
    }

    public void startRegister() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                String id = "amzn1.adm-registration.v3." + UUID.randomUUID().toString().replace("-", "");
                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(REGISTRATION_ID, id).commit();
                context.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
                        .addCategory(context.getPackageName()).putExtra(REGISTRATION_ID, id));
            }
        });
    }
}
