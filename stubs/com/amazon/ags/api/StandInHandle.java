/*
 * Part of the Amazon GameCircle stand-in (not served by any registry): a response handle whose answer is
 * known; a callback set on it gets the answer later on the main thread, as the service answers.
 */
package com.amazon.ags.api;

import android.os.Handler;
import android.os.Looper;

public class StandInHandle<T> implements AGResponseHandle<T> {
    private final T response;

    public StandInHandle(T response) {
        this.response = response;
    }

    public void setCallback(final AGResponseCallback<T> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onComplete(response);
            }
        });
    }
}
