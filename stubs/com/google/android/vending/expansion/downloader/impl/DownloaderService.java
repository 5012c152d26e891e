/*
 * Stand-in for the APK expansion downloader library (it can't be had here): the download
 * service that an app's own service extends. It answers its clients (through the messenger its
 * binder carries) and keeps what they ask for. Downloading itself needs the licence server's
 * answer (which files, from where), which the licence stand-in never gives, so no download
 * starts: the service waits (STATE_IDLE) unless a client pauses it.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public abstract class DownloaderService extends Service implements IDownloaderService {
    private final IStub mServiceStub = DownloaderServiceMarshaller.CreateStub(this);
    private IDownloaderClient mClient;
    private int mState = IDownloaderClient.STATE_IDLE;
    private int mFlags;

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceStub.getMessenger().getBinder();
    }

    public void requestPauseDownload() {
        setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    public void requestContinueDownload() {
        setState(IDownloaderClient.STATE_IDLE);
    }

    public void setDownloadFlags(int flags) {
        mFlags = flags;
    }

    /** The download flags clients have set (FLAGS_DOWNLOAD_OVER_CELLULAR). */
    public int getDownloadFlags() {
        return mFlags;
    }

    /** Reports to this client from now on, starting with the present state. */
    public void onClientUpdated(Messenger clientMessenger) {
        mClient = DownloaderClientMarshaller.CreateProxy(clientMessenger);
        mClient.onDownloadStateChanged(mState);
    }

    private void setState(int state) {
        mState = state;
        if (mClient != null) {
            mClient.onDownloadStateChanged(state);
        }
    }
}
