/*
 * Schedules local notifications through LocalPnManager and follows them to the alarm manager, the
 * notification manager, the engine log and the saved list file. An alarm is fired by sending its
 * pending intent and idling the main looper, which shows the notification and passes a JSON
 * message to the engine. The second test checks that reusing an id replaces the earlier entry and
 * that cancelling updates both the in-memory list and the LocalPn.data file.
 */
package ubisoft.mobile.mobileSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.calranor.redlynx.trialsgo.CustomNativeActivity;

import java.util.LinkedList;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import ubisoft.mobile.mobileSDK.localPN.LocalPn;
import ubisoft.mobile.mobileSDK.localPN.LocalPnManager;

@RunWith(RobolectricTestRunner.class)
public class LocalPnTest {
    @After
    public void endProcess() throws Exception {
        GameActivityStart.endProcess();
    }

    @Test
    public void scheduledNotificationsAreListedCancelledAndShownWhenTheirAlarmFires() throws Exception {
        CustomNativeActivity activity = GameActivityStart.start();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Parsed and then formatted in the default time zone, so the round trip shows that
        // DateToEpoch reads local time.
        long newYear = LocalPnManager.DateToEpoch("2031-01-01 10:00:00");
        assertEquals("2031-01-01 10:00:00", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(newYear)));

        // An existing file in the app's files directory, so the sound name horn.ogg resolves to
        // this file's Uri.
        java.io.File sound = activity.getFileStreamPath("horn.ogg");
        java.nio.file.Files.write(sound.toPath(), new byte[] {1, 2, 3});
        long before = System.currentTimeMillis();
        // With 1 the time is a delay from now (60000 ms); with 0 it is an epoch time, as the
        // asserted fire dates show.
        LocalPnManager.SchedulePn(7, 1, 60000, "Daily track", "New track", "Your daily track is ready", "horn.ogg", "icon");
        LocalPnManager.SchedulePn(8, 0, newYear, "Happy new year", "New year", "A gift is waiting", null, null);
        LinkedList<LocalPn> scheduled = LocalPnManager.GetScheduled();
        assertEquals(2, scheduled.size());
        assertEquals("Daily track", scheduled.get(0).GetTitle());
        long delay = scheduled.get(0).GetFireDate().getTime() - before;
        // Due 60000 ms after before, with up to 10 s of slack for the time scheduling takes.
        assertTrue(delay >= 60000 && delay < 70000);
        assertEquals("2031-01-01 10:00:00", scheduled.get(1).GetFormatedFireDate());
        // One alarm per scheduled notification.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        // True for a scheduled id and false for 9, which was never scheduled; the alarm for 8 goes
        // as well.
        assertTrue(LocalPnManager.CancelPn(8));
        assertFalse(LocalPnManager.CancelPn(9));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // The alarm goes off: AlarmManager sends its broadcast, which reaches MsdkGcmReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm left is id 7's, due at its fire date.
        assertEquals(scheduled.get(0).GetFireDate().getTime(), alarm.getTriggerAtMs());
        alarm.operation.send();
        ShadowLooper.idleMainLooper();

        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Daily track", shadowOf(shown).getContentTitle());
        assertEquals("Your daily track is ready", shadowOf(shown).getContentText());
        // The icon name resolves as a drawable of the game's package, and tapping the notification
        // opens the game activity.
        assertEquals(activity.getResources().getIdentifier("icon", "drawable", activity.getPackageName()), shown.icon);
        assertEquals(android.net.Uri.fromFile(sound), shown.sound);
        assertEquals(CustomNativeActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // The engine gets the id as a string and isLocal as 1.
        JSONObject pushed = new JSONObject((String) GameActivityStart.awaitEngine("PushNotificationCallback", 1).args[0]);
        assertEquals("7", pushed.getString("id"));
        assertEquals(1, pushed.getInt("isLocal"));

        // Resuming clears the shown notification; cancelling all then removes the remaining alarm.
        LocalPnManager.OnResume();
        assertEquals(0, shadowOf(notifications).size());
        LocalPnManager.CancelAllPns();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void aRescheduledIdShowsItsNewTextAndCancelledOnesLeaveTheListAndTheSavedFile() throws Exception {
        CustomNativeActivity activity = GameActivityStart.start();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 21 is scheduled twice: the second call replaces the first, so three entries remain
        // and the alarm for 21 shows the new text.
        LocalPnManager.SchedulePn(21, 1, 60000, "Daily track", "New track", "Your daily track is ready", null, null);
        LocalPnManager.SchedulePn(21, 1, 60000, "Weekly cup", "New cup", "The weekly cup is open", null, null);
        LocalPnManager.SchedulePn(22, 1, 120000, "Garage", "New bike", "A new bike is waiting", null, null);
        LocalPnManager.SchedulePn(23, 1, 180000, "Friends", "New time", "A friend beat your time", null, null);
        assertEquals("[Weekly cup, Garage, Friends]", titles(LocalPnManager.GetScheduled()));

        // The next alarm is the earliest one, id 21's at 60000 ms.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Weekly cup", shadowOf(shown).getContentTitle());
        assertEquals("The weekly cup is open", shadowOf(shown).getContentText());

        assertTrue(LocalPnManager.CancelPn(22));
        assertEquals("[Weekly cup, Friends]", titles(LocalPnManager.GetScheduled()));
        // The file matches the list after each cancel, so a restart would not bring cancelled
        // entries back.
        assertEquals("[Weekly cup, Friends]", titles(saved(activity)));
        LocalPnManager.CancelAllPns();
        assertEquals("[]", titles(LocalPnManager.GetScheduled()));
        assertEquals("[]", titles(saved(activity)));
    }

    /** The list the next start of the game loads. */
    @SuppressWarnings("unchecked")
    private static LinkedList<LocalPn> saved(Context context) throws Exception {
        // The list is stored in LocalPn.data as a serialized LinkedList.
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(context.openFileInput("LocalPn.data"))) {
            return (LinkedList<LocalPn>) in.readObject();
        }
    }

    /**
     * Titles come in list order, so order is part of each comparison.
     */
    private static String titles(LinkedList<LocalPn> pns) {
        java.util.List<String> titles = new java.util.ArrayList<String>();
        for (LocalPn pn : pns)
            titles.add(pn.GetTitle());
        return titles.toString();
    }
}
