/*
 * Stand-in for the APK expansion downloader library (it can't be had here): the service's end
 * of the client/service link. The proxy sends a client's requests to the service's messenger;
 * the stub's messenger hands them to the service on the main thread.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    private static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
    private static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    private static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    private static final int MSG_REQUEST_CLIENT_UPDATE = 4;

    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            // Each request rides in the message's what, arg1 and replyTo fields here, while the
            // library's marshaller passes arguments in a Bundle set with setData. This stub
            // carries only pause, continue, flags and client update, none of the library's abort
            // or status requests.
            private void send(int what, int arg, Messenger replyTo) {
                Message message = Message.obtain(null, what, arg, 0);
                message.replyTo = replyTo;
                try {
                    service.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            public void requestPauseDownload() {
                send(MSG_REQUEST_PAUSE_DOWNLOAD, 0, null);
            }

            public void requestContinueDownload() {
                send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
            }

            public void setDownloadFlags(int flags) {
                send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
            }

            public void onClientUpdated(Messenger clientMessenger) {
                send(MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
            }
        };
    }

    public static IStub CreateStub(final IDownloaderService service) {
        return new IStub() {
            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case MSG_REQUEST_PAUSE_DOWNLOAD:
                        service.requestPauseDownload();
                        break;
                    case MSG_REQUEST_CONTINUE_DOWNLOAD:
                        service.requestContinueDownload();
                        break;
                    case MSG_SET_DOWNLOAD_FLAGS:
                        service.setDownloadFlags(msg.arg1);
                        break;
                    case MSG_REQUEST_CLIENT_UPDATE:
                        service.onClientUpdated(msg.replyTo);
                        break;
                    }
                }
            });

            public Messenger getMessenger() {
                return mMessenger;
            }

            /** The service's end is reached through its binder; it links to nothing itself. */
            public void connect(Context c) {
            }

            public void disconnect(Context c) {
            }
        };
    }
}
