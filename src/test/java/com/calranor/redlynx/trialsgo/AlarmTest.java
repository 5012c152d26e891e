/*
 * Checks that setting an alarm notification replaces any earlier one and that the alarm posts its
 * notification with the default sound. It also checks that tapping the notification reopens the
 * game activity and hands the deep link to the engine.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import engine.EngineLog;
import java.util.List;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

public class AlarmTest extends GameJobTestSupport {

    @Test
    public void oneAlarmAtATimeShowsItsNotificationAndTheTapBringsItsDeepLinkToTheEngine() throws Exception {
        ActivityController<CustomNativeActivity> controller = startGame();
        CustomNativeActivity activity = controller.get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

        activity.SetAlarmNotification("Your daily ride is ready", "trials://daily", "chime.ogg", 90);
        // Taken between the two calls; the one-minute tolerance below covers the gap.
        long now = System.currentTimeMillis();
        activity.SetAlarmNotification("Come back and ride", "trials://track/3", "chime.ogg", 30);
        // The second call replaces the first, so only one alarm remains.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The last argument is in minutes: 30 gives now + 30 × 60000 ms = now + 1,800,000 ms.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - (now + 30 * 60000L)) < 60000L);
        activity.CancelAlarm();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        activity.SetAlarmNotification("Come back and ride", "trials://track/3", "chime.ogg", 30);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Come back and ride", shadowOf(shown.get(0)).getContentText().toString());
        // The sound is the system default, not the file name passed in.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, shown.get(0).sound);

        // Cleared so that only the engine call caused by the tap is checked.
        EngineLog.clear();
        shown.get(0).contentIntent.send();
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(CustomNativeActivity.class.getName(), opened.getComponent().getClassName());
        // The started intent is delivered to the running activity as a new intent, which passes
        // the deep link to onMessageReceived.
        controller.newIntent(opened);
        assertEquals(List.of("onMessageReceived(trials://track/3)"), engineCalls("onMessageReceived"));
    }
}
