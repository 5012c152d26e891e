/*
 * Stand-in for the AdColony SDK's entry point (not served by any registry): keeps the configured app and
 * zones and the reward listeners. The ad service is not rebuilt.
 */
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdColony {
    static Activity activity;
    static String appId;
    static final List<String> zones = new ArrayList<String>();
    static final List<AdColonyV4VCListener> v4vcListeners = new ArrayList<AdColonyV4VCListener>();
    static boolean paused = false;

    private AdColony() {
    }

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        AdColony.activity = activity;
        AdColony.appId = appId;
        zones.clear();
        zones.addAll(Arrays.asList(zoneIds));
        // A configure starts the process's ad session: listeners of an earlier session are gone.
        v4vcListeners.clear();
        paused = false;
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        v4vcListeners.add(listener);
    }

    public static void resume(Activity activity) {
        AdColony.activity = activity;
        paused = false;
    }

    public static void pause() {
        paused = true;
    }

    /** Whether an ad of the zone can be shown now: configured, with an activity, not paused. */
    static boolean canShow(String zoneId) {
        return activity != null && !paused && zones.contains(zoneId);
    }

    /** "active" for a zone that configure named, else "unknown". */
    public static String statusForZone(String zoneId) {
        return zones.contains(zoneId) ? "active" : "unknown";
    }
}
