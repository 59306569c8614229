/*
 * Runs when an event's alarm fires. It reads the subject, priority, repeat data and row id from
 * the extras, posts a notification built by EventUtils, and records the row id in the boot list.
 * It then either opens ActivityAlert as a popup or, when popups are off for the priority group,
 * may play the default notification sound. Do-not-disturb counts only when its preference is on
 * and the current time lies in the window; it is passed to the notification builder and also
 * blocks the sound.
 */
package com.renromex.eventcalendar.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.renromex.eventcalendar.activities.ActivityAlert;
import com.renromex.eventcalendar.logging.FileLogger;
import com.renromex.eventcalendar.util.PreferencesManager;
import com.renromex.eventcalendar.util.EventUtils;

public class EventReceiver extends BroadcastReceiver {

	private static final String logTag = EventReceiver.class.getSimpleName();

	@Override
	public void onReceive(final Context context, Intent intent) {

		final Bundle bundle = intent.getExtras();

		if (bundle == null) {
			FileLogger.logInfo(logTag, "bundle null in onRecieve");
			return;
		}

		// extract the details from the bundle
		final String subject = bundle.getString("notification_subject");
		// Missing keys read as zero, so an absent priority or repeat index becomes 0 and an absent
		// end date becomes 0L.
		final int priority = intent.getExtras().getInt("notification_priority");
		final int repeatFrequencyIndex = intent.getExtras().getInt("notification_repeat_frequency_index");
		final long repeatEndDate = intent.getExtras().getLong("notification_repeat_end_date");

		final EventUtils eventUtils = EventUtils.getInstance();

		// The raw priority is reduced to a group. The group selects the reminder settings and is
		// the value passed on to the builder and the popup.
		final int priorityGroup = eventUtils.getPriorityGroup(priority);

		final long rowId = bundle.getLong("notification_row_id");

		FileLogger.logInfo(logTag, "Event Occured Started !! ////////////////////////////////////");

		FileLogger.logInfo(logTag, "subject >> " + subject);
		FileLogger.logInfo(logTag, "rowId >> " + rowId);

		// Open a preferences manager instance and check
		// whether the current time is in the do-not-disturb window
		PreferencesManager preferencesManager = PreferencesManager.getInstance(context);

		// Load Preferences
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		boolean isDNDTime = sp.getBoolean("prefDND", false);

		// Check Do Not Disturb Option
		if (isDNDTime) {
			// Both the preference and the time window must agree, so outside the window DND is
			// false even when it is enabled.
			isDNDTime = preferencesManager.isInDndWindow();
		}

		FileLogger.logInfo(logTag, "isDNDTime >> " + isDNDTime);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		FileLogger.logInfo(logTag, "Alarm onReceive NO ID : " + rowId);
		Notification notification = eventUtils.buildAlarmNotification(context, subject, rowId, priorityGroup, isDNDTime, repeatEndDate,
				repeatFrequencyIndex);

		// The notification id is the row id cut to int, and a later cancel must use that same int.
		nm.notify((int) rowId, notification);

		FileLogger.logInfo(logTag, "Event priority = " + priorityGroup);

		EventUtils.getInstance().addToBootList(context, rowId);
		FileLogger.logInfo(logTag, "Event priority number = " + priority);

		boolean isPopup = preferencesManager.isReminder1Enabled(priorityGroup);
		FileLogger.logInfo(logTag, "is Popup = " + isPopup);

		if (isPopup) {

			Intent notificationIntent = new Intent(context, ActivityAlert.class);
			notificationIntent.putExtra("ALERT_TITLE", subject);
			notificationIntent.putExtra("ALERT_ROW_ID", rowId);
			notificationIntent.putExtra("ALERT_REPEAT_INDEX", repeatFrequencyIndex);
			notificationIntent.putExtra("notification_repeat_end_date", repeatEndDate);
			// This key carries the priority group, not the raw priority read above.
			notificationIntent.putExtra("notification_priority", priorityGroup);
			// NEW_TASK is required to start an activity from a receiver context, and MULTIPLE_TASK
			// lets each alert open in its own task.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			FileLogger.logInfo(logTag, "showingPopup" + rowId);

			context.startActivity(notificationIntent);

		} else {

			boolean isNotificationSound = preferencesManager.isReminder2Enabled(priorityGroup);
			FileLogger.logInfo(logTag, "isNotificationSound = " + isNotificationSound);

			// The sound plays only when popups are off for the group, sound is enabled for it, and
			// DND is not active.
			if (isNotificationSound && !isDNDTime) {

				// Playback runs on its own thread so onReceive returns at once, and any failure is
				// only logged.
				new Thread() {

					@Override
					public void run() {
						try {
							Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							Ringtone r = RingtoneManager.getRingtone(context, soundUri);
							r.play();
						} catch (Exception e) {
							FileLogger.logThrowable(logTag, "onReceive", e);
							e.printStackTrace();
						}

					}
				}.start();

			}

		}

		FileLogger.logInfo(logTag, "Event Occured End !! ////////////////////////////////////");

	}
}
