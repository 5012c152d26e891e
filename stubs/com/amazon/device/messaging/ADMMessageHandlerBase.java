/*
 * Stand-in for Amazon Device Messaging's ADMMessageHandlerBase (not served by any registry): the app's
 * service that gets the registration id or a message from ADMMessageReceiver.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {
    protected ADMMessageHandlerBase(String name) {
        super(name);
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistered(String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (ADM.ACTION_RECEIVE.equals(intent.getAction()))
            onMessage(intent);
        else
            onRegistered(intent.getStringExtra(ADM.REGISTRATION_ID));
    }
}
