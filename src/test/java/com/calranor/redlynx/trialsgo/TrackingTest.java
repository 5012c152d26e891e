/*
 * Checks that GITracker builds session, install and transaction records and posts them to
 * TrackingHost. It also checks that an unfinished earlier run is reported as ended at the next
 * login, that records logged offline are cached and sent once tracking starts online, and that a
 * device id is derived without phone-state permission. Before each test, the static isRegistrated
 * flag and the host's received records are cleared, the game is started, and GITracker.init runs
 * on the new activity before any other GITracker call. Record bodies are joined and searched as
 * one text, so the asserts do not depend on the order in which records arrive.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.util.ReflectionHelpers;
import standin.server.TrackingHost;

public class TrackingTest extends GameJobTestSupport {
    private CustomNativeActivity activity;

    @Before
    public void startTracking() {
        // A new process: the statics of a previous run are gone.
        ReflectionHelpers.setStaticField(GITracker.class, "isRegistrated", false);
        TrackingHost.clear();
        activity = startGame().get();
        GITracker.init(activity);
    }

    /**
     * Appends each record's body followed by a newline, so a single contains check searches every
     * record at once.
     */
    private static String bodies(List<TrackingHost.Record> records) {
        StringBuilder all = new StringBuilder();
        for (TrackingHost.Record r : records)
            all.append(r.body).append('\n');
        return all.toString();
    }

    @Test
    public void sessionAndTransactionRecordsArePostedToTheTrackingHost() throws Exception {
        GITracker.setUserName("rider");
        GITracker.setUserInfo("uplay-7", 30, 1, 4, "role");
        GITracker.setStartType("login");
        GITracker.sessionStart("uplay-7", "CN", "", 4);
        GITracker.setTransactionInfo("tid-7", "com.calranor.redlynx.trialsfrontier.diamonds2", 12, 10, "CMCC", 0);
        GITracker.transaction("", 4);
        GITracker.sessionEnd("", 5);

        // Waits for four records, with a timeout of 60000, before reading them.
        List<TrackingHost.Record> records = TrackingHost.await(4, 60000);
        String all = bodies(records);
        assertTrue(all, all.contains("{\"GiSession\":[{\"pf\":\"Android\""));
        assertTrue(all, all.contains("\"sbt\":\"start\"") && all.contains("\"stp\":\"login\""));
        // The product id passed in is expected under "itn" as handful_of_gems, and the 12 and 10
        // arguments are expected as the doubles 12.0 and 10.0.
        assertTrue(all, all.contains("{\"GiTransaction\":[{") && all.contains("\"tid\":\"tid-7\"")
                && all.contains("\"itn\":\"handful_of_gems\"") && all.contains("\"pc\":90")
                && all.contains("\"op\":12.0") && all.contains("\"dtp\":10.0") && all.contains("\"pm\":\"CMCC\""));
        // The GiInstall record combines the name from setUserName, the age 30 and the 1 from
        // setUserInfo, and the country from sessionStart, in this key order.
        assertTrue(all, all.contains("{\"GiInstall\":[{") && all.contains("\"sbt\":\"registration\"")
                && all.contains("\"un\":\"rider\",\"gd\":1,\"ag\":30,\"cy\":\"CN\""));
        // The end record carries "pause" even though the last start type set was "login".
        assertTrue(all, all.contains("\"sbt\":\"end\"") && all.contains("\"stp\":\"pause\"") && all.contains("\"ul\":6"));
        assertTrue(all, all.contains("\"uuid\":\"uplay-7\""));
        for (TrackingHost.Record r : records) {
            // Every record goes to the same path and carries Basic authorization.
            assertEquals("/TrackingWeb/services/tracking/track", r.path);
            assertTrue(r.authorization, r.authorization.startsWith("Basic "));
        }
    }

    @Test
    public void aRunThatNeverEndedIsReportedEndedAtTheNextLogin() throws Exception {
        GITracker.setStartType("login");
        GITracker.sessionStart("", "CN", "", 0);
        awaitTasks(); // this run's records are sent, however many its state asked for
        TrackingHost.clear();

        // The next run of the game: its start first reports the last run's end.
        ReflectionHelpers.setStaticField(CustomNativeActivity.class, "m_activityInstance", null);
        GITracker.init(startGame().get());
        GITracker.setStartType("login");
        GITracker.sessionStart("", "CN", "", 0);
        List<TrackingHost.Record> records = TrackingHost.await(2, 60000);
        String all = bodies(records);
        // Exactly two records are expected: the earlier run's end with sid 1 and type logout, then
        // this run's start with sid 2, although sessionEnd was never called.
        assertEquals(all, 2, records.size());
        assertTrue(all, all.contains("\"sbt\":\"end\"") && all.contains("\"sid\":\"1\"") && all.contains("\"stp\":\"logout\""));
        assertTrue(all, all.contains("\"sbt\":\"start\"") && all.contains("\"sid\":\"2\"") && all.contains("\"stp\":\"login\""));
    }

    @Test
    public void aRecordLoggedOfflineIsCachedAndSentWhenTrackingStartsOnline() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager connectivity = Shadows.shadowOf(manager);
        android.net.NetworkInfo online = manager.getActiveNetworkInfo();
        // With no active network, sendLog writes each record to the cache file instead of posting
        // it, one per line, each ending in CR LF.
        connectivity.setActiveNetworkInfo(null);

        GITracker.sendLog("{\"offline\":1}");
        GITracker.sendLog("{\"offline\":2}");
        File cache = new File(GIHelper.filePath);
        assertEquals("{\"offline\":1}\r\n{\"offline\":2}\r\n",
                new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
        assertTrue(TrackingHost.received().isEmpty());

        connectivity.setActiveNetworkInfo(online);
        // Once the network is back, onGIStart(true) posts both cached lines and then deletes the
        // cache file.
        GITracker.onGIStart(true);
        String all = bodies(TrackingHost.await(2, 60000));
        assertTrue(all, all.contains("{\"offline\":1}") && all.contains("{\"offline\":2}"));
        assertFalse(cache.exists());
    }

    @Test
    public void aLogoutAndLoginInOneRunReportNoEarlierRunAsEnded() throws Exception {
        GITracker.setStartType("login");
        GITracker.sessionStart("", "CN", "", 0);
        GITracker.setStartType("logout");
        GITracker.sessionEnd("", 0);
        GITracker.setStartType("login");
        GITracker.sessionStart("", "CN", "", 0);
        awaitTasks();

        String all = bodies(TrackingHost.received());
        // Because this run logged out explicitly, the later login reports no extra end. Splitting
        // with limit -1 keeps trailing empty pieces, so n occurrences give n + 1 pieces: "a,b,"
        // split on a comma gives 3 pieces, and 3 − 1 = 2.
        assertEquals(all, 1, all.split("\"sbt\":\"end\"", -1).length - 1);
        assertEquals(all, 2, all.split("\"sbt\":\"start\"", -1).length - 1);
    }

    @Test
    public void aPhoneIdThatMayNotBeReadFallsBackToAKeptAndroidIdBasedId() {
        activity.getSharedPreferences("TrialsGo", 0).edit().remove("DeviceID").commit();
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Denying READ_PHONE_STATE and removing the stored DeviceID forces the id to be derived
        // another way.
        Shadows.shadowOf(phone).setReadPhoneStatePermission(false);

        String id = GITracker.getDeviceId();

        assertFalse(id, id.equals("unknown"));
        // The derived id is stored under DeviceID in the TrialsGo preferences.
        assertEquals(id, activity.getSharedPreferences("TrialsGo", 0).getString("DeviceID", null));
    }
}
