/*
 * Stand-in for the APK expansion downloader library (it can't be had here): the client's end of
 * the client/service link. Its stub binds the download service and hands each report the
 * service sends to the client's callbacks, on the main thread; its proxy is how the service
 * sends them.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderClientMarshaller {
    public static final int LVL_CHECK_REQUIRED = 1;

    private static final int MSG_ONDOWNLOADSTATE_CHANGED = 1;
    private static final int MSG_ONDOWNLOADPROGRESS = 2;

    /** The service's way to the client: each report goes to the client's messenger. */
    public static IDownloaderClient CreateProxy(final Messenger client) {
        return new IDownloaderClient() {
            private void send(Message message) {
                try {
                    client.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            public void onServiceConnected(Messenger m) {
            }

            public void onDownloadStateChanged(int newState) {
                send(Message.obtain(null, MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
            }

            public void onDownloadProgress(DownloadProgressInfo progress) {
                send(Message.obtain(null, MSG_ONDOWNLOADPROGRESS, progress));
            }
        };
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService) {
        return new IStub() {
            private boolean mBound;

            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case MSG_ONDOWNLOADSTATE_CHANGED:
                        client.onDownloadStateChanged(msg.arg1);
                        break;
                    case MSG_ONDOWNLOADPROGRESS:
                        client.onDownloadProgress((DownloadProgressInfo) msg.obj);
                        break;
                    }
                }
            });

            private final ServiceConnection mConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // A host may report a link to a service that hands no binder: nothing to reach.
                    if (service != null) {
                        client.onServiceConnected(new Messenger(service));
                    }
                }

                public void onServiceDisconnected(ComponentName name) {
                }
            };

            public Messenger getMessenger() {
                return mMessenger;
            }

            /** Links to the service whenever it runs; binding does not start it. */
            public void connect(Context c) {
                mBound = c.bindService(new Intent(c, downloaderService), mConnection, 0);
            }

            public void disconnect(Context c) {
                if (mBound) {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }
        };
    }

    /**
     * Starts the download service. Which files to fetch, and from where, only the licence
     * server's answer to the service tells, so a licence check is always required first.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        context.startService(new Intent(context, serviceClass));
        return LVL_CHECK_REQUIRED;
    }
}
