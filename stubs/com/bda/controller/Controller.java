/*
 * Stand-in for the MOGA controller SDK's Controller (not served by any registry): the link to a paired
 * game controller. No controller service runs here; deliver(...) is the controller's side, the events a
 * paired controller sends, passed to the listener as the service would while the link is up.
 */
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

public class Controller {
    public static final int STATE_CONNECTION = 1;
    public static final int ACTION_DISCONNECTED = 0;
    public static final int ACTION_CONNECTED = 1;

    private static Controller instance;

    private final Context context;
    private ControllerListener listener;
    private Handler handler;
    private boolean initialized = false;
    private boolean paused = false;
    private int connection = ACTION_DISCONNECTED;

    private Controller(Context context) {
        this.context = context;
    }

    public static synchronized Controller getInstance(Context context) {
        if (instance == null)
            instance = new Controller(context);
        return instance;
    }

    public boolean init() {
        initialized = true;
        return true;
    }

    public void setListener(ControllerListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    public void onResume() {
        paused = false;
    }

    public void onPause() {
        paused = true;
    }

    public void exit() {
        synchronized (Controller.class) {
            listener = null;
            initialized = false;
            connection = ACTION_DISCONNECTED;
            if (instance == this)
                instance = null;
        }
    }

    public int getState(int state) {
        return state == STATE_CONNECTION ? connection : 0;
    }

    /** The controller's side: a connection change. */
    public void deliver(final StateEvent event) {
        if (event.getState() == StateEvent.STATE_CONNECTION)
            connection = event.getAction() == StateEvent.ACTION_CONNECTED ? ACTION_CONNECTED : ACTION_DISCONNECTED;
        post(new Runnable() {
            public void run() {
                listener.onStateEvent(event);
            }
        });
    }

    /** The controller's side: a button. */
    public void deliver(final KeyEvent event) {
        post(new Runnable() {
            public void run() {
                listener.onKeyEvent(event);
            }
        });
    }

    /** The controller's side: a stick. */
    public void deliver(final MotionEvent event) {
        post(new Runnable() {
            public void run() {
                listener.onMotionEvent(event);
            }
        });
    }

    private void post(Runnable r) {
        if (!initialized || paused || listener == null)
            return;
        if (handler != null)
            handler.post(r);
        else
            r.run();
    }
}
