/*
 * Stand-in for the APK expansion downloader library (it can't be had here): what a client asks
 * of the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /** Download flag: the download may go on over a cellular network. */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** The client to report to from now on, reached through its messenger. */
    void onClientUpdated(Messenger clientMessenger);
}
