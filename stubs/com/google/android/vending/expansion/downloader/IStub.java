/*
 * Stand-in for the APK expansion downloader library (it can't be had here): one side's end of
 * the client/service link, with the messenger that reaches it.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
