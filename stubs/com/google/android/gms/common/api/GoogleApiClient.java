/*
 * Stand-in for Google Play services' GoogleApiClient (not served by any registry): the client the game
 * connects to Play Games with, with only the members the code calls. The sign-in service is not rebuilt:
 * connect() answers later on the main thread; until the player has signed in on SignInActivity it fails
 * with SIGN_IN_REQUIRED and that screen as its resolution, afterwards it connects.
 */
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * This stub never calls onConnectionSuspended, unlike the real client, which calls it when
         * its link to the service drops.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    protected final Context context;
    protected final List<ConnectionCallbacks> connectionCallbacks;
    protected final List<OnConnectionFailedListener> failedListeners;
    protected boolean connected = false;
    protected boolean connecting = false;

    protected GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
        failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        if (connected || connecting)
            return;
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!connecting)
                    return;
                connecting = false;
                // Success rests only on the sign-in flag SignInActivity keeps on this device, with
                // no account or network check as the real service makes.
                if (SignInActivity.isSignedIn(context)) {
                    connected = true;
                    for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(connectionCallbacks))
                        callbacks.onConnected(null);
                } else {
                    Intent signIn = new Intent(context, SignInActivity.class);
                    PendingIntent resolution = PendingIntent.getActivity(context, 0, signIn, PendingIntent.FLAG_IMMUTABLE);
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution);
                    for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(failedListeners))
                        listener.onConnectionFailed(result);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
        connecting = false;
    }

    public Context getContext() {
        return context;
    }

    public static final class Builder {
        final Context context;
        final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        /** The stand-in serves every API the game adds. */
        public Builder addApi(Api api) {
            return this;
        }

        /**
         * The scope is ignored in this stub, unlike the real Builder, which adds it to the scopes
         * sign-in asks for.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
