/*
 * Stand-in for the APK expansion downloader library (it can't be had here): what the download
 * service reports to its client (the screen), and the download states.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    int STATE_IDLE = 1;
    int STATE_FETCHING_URL = 2;
    int STATE_CONNECTING = 3;
    int STATE_DOWNLOADING = 4;
    int STATE_COMPLETED = 5;
    int STATE_PAUSED_NETWORK_UNAVAILABLE = 6;
    int STATE_PAUSED_BY_REQUEST = 7;
    int STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION = 8;
    int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 9;
    int STATE_PAUSED_ROAMING = 10;
    int STATE_PAUSED_SDCARD_UNAVAILABLE = 11;
    int STATE_FAILED_UNLICENSED = 12;
    int STATE_FAILED_FETCHING_URL = 13;
    int STATE_FAILED_CANCELED = 14;
    int STATE_FAILED = 15;

    /** The client's stub has bound the download service; m reaches it. */
    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
