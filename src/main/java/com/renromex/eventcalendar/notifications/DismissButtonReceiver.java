/*
 * Handles the dismiss action by cancelling the notification whose id the intent carries and
 * removing that id from the boot list.
 */
package com.renromex.eventcalendar.notifications;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renromex.eventcalendar.logging.FileLogger;
import com.renromex.eventcalendar.util.EventUtils;

public class DismissButtonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// The id arrives as a long and is cut to int, the same conversion EventReceiver applies
		// when it posts with (int) rowId.
		int notiId = (int) intent.getLongExtra("prefNotificationId", 0);
		FileLogger.logInfo("NOTIFICATION", "NotiId on dismiss= " + notiId);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(notiId);

		EventUtils.getInstance().removeFromBootList(context, notiId);

	}

}
