/*
 * Stand-in for Google Play services' GoogleCloudMessaging (not served by any registry): tells what kind
 * of message a broadcast carries, as the service's intents say it (the "message_type" extra; a data
 * message has none, or "gcm"). The push service itself is not rebuilt.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null)
            instance = new GoogleCloudMessaging();
        return instance;
    }

    /** The message type of a push intent: "gcm" for a data message, "deleted_messages" or "send_error". */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
