/*
 * Wraps android.util.Log behind one static switch that starts off, because a static boolean
 * defaults to false. Each level method drops the call when logging is disabled or the message is
 * null, and prefixes the tag with a fixed marker.
 */
package com.seldato.tools;

import android.util.Log;

public class LogUplay {
    /**
     * Shared by all callers process-wide; enableLog and disableLog only set it.
     */
    private static boolean mIsLoggable;

    public static boolean isLoggable() {
        return mIsLoggable;
    }

    public static void setLoggableFlag(boolean bFlag) {
        mIsLoggable = bFlag;
    }

    public static void enableLog() {
        setLoggableFlag(true);
    }

    public static void disableLog() {
        setLoggableFlag(false);
    }

    /**
     * The same prefix is added at every level, so all messages logged through this class share it.
     */
    public static String uplayTag(String tag) { return  "Uplay || "+tag; }

    /* Info logging */
    public static void i(String tag, String msg) {
        if(!isLoggable() || msg == null) return;
        Log.i(uplayTag(tag), msg);
    }

    /* Error logging */
    public static void e(String tag, String msg) {
        if(!isLoggable() || msg == null) return;
        Log.e(uplayTag(tag), msg);
    }

    /* Debug logging */
    public static void d(String tag, String msg) {
        if(!isLoggable() || msg == null) return;
        Log.d(uplayTag(tag), msg);
    }

    /* Verbose logging */
    public static void v(String tag, String msg) {
        if(!isLoggable() || msg == null) return;
        Log.v(uplayTag(tag), msg);
    }

    /* Warn logging */
    public static void w(String tag, String msg) {
        if(!isLoggable() || msg == null) return;
        Log.w(uplayTag(tag), msg);
    }
}
