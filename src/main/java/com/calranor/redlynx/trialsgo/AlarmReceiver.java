/*
 * Turns an incoming alarm broadcast into a status-bar notification. The message extra becomes the
 * text, and the sound extra is resolved to a raw resource or the system default. A tap opens
 * CustomNativeActivity carrying the deep_link extra. On Android O and later a channel is created
 * first, because builders there need a channel id.
 */
package com.calranor.redlynx.trialsgo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

/**
 * Receives the alarm that SetAlarmNotification sets, with the extras alarm_message, deep_link and
 * alarm_sound, and shows a notification with the message and the sound (a raw resource of that name,
 * else the default notification sound). Tapping it opens CustomNativeActivity with the deep link.
 */
public class AlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "AlarmReceiver";
	private static final String CHANNEL_ID = "alarm";
	/**
	 * Every alarm posts under the same id, so a new one replaces the previous notification instead
	 * of stacking.
	 */
	private static final int NOTIFICATION_ID = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("alarm_message");
		String deepLink = intent.getStringExtra("deep_link");
		Log.i(TAG, "alarm: " + message + " deep link " + deepLink);

		Intent open = new Intent(context, CustomNativeActivity.class);
		// NEW_TASK is needed to start an activity from a receiver's context, and SINGLE_TOP reuses
		// the activity when it is already on top.
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		open.putExtra("deep_link", deepLink);
		// Request code 0 with FLAG_UPDATE_CURRENT means all alarms share one PendingIntent, and
		// its deep_link extra is replaced by the latest one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.icon)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(message)
			.setSound(soundUri(context, intent.getStringExtra("alarm_sound")))
			.setContentIntent(contentIntent)
			.setAutoCancel(true);
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	private static Uri soundUri(Context context, String sound) {
		if (sound != null && sound.length() > 0) {
			// The extension is cut at the last dot, so "ding.mp3" looks up raw "ding". A name with
			// no dot is used as it is.
			String name = sound.contains(".") ? sound.substring(0, sound.lastIndexOf('.')) : sound;
			int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
			// getIdentifier gives 0 when no such raw resource exists, and that case falls through
			// to the default notification sound.
			if (id != 0)
				return Uri.parse("android.resource://" + context.getPackageName() + "/" + id);
		}
		return Settings.System.DEFAULT_NOTIFICATION_URI;
	}
}
