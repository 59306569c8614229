/*
 * Passes a notification-delete broadcast to DeleteNotificationService, which removes the id from
 * the boot list.
 */
package com.renromex.eventcalendar.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renromex.eventcalendar.logging.FileLogger;

public class NotificationDeleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent == null)
			return;

		int notiId = (int) intent.getLongExtra("prefNotificationId", 0);
		FileLogger.logInfo("NotificationDelReceiver", "Notification delete request for notification Id : " + notiId);

		Intent i = new Intent(intent);
		// Replaces the long extra with an int under the same key, because the service reads it
		// with getIntExtra.
		i.putExtra("prefNotificationId", notiId);
		i.setClass(context, DeleteNotificationService.class);
		context.startService(i);

	}

}
