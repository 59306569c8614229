/*
 * Removes a notification's id from the boot list on the IntentService worker thread.
 * NotificationDeleteReceiver supplies the id under "prefNotificationId".
 */
package com.renromex.eventcalendar.notifications;

import android.app.IntentService;
import android.content.Intent;

import com.renromex.eventcalendar.logging.FileLogger;
import com.renromex.eventcalendar.util.EventUtils;

public class DeleteNotificationService extends IntentService {

	private static final String logTag = DeleteNotificationService.class.getSimpleName();

	public DeleteNotificationService() {
		super("DeleteNotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null)
			return;

		// The id is read as an int to match the int that NotificationDeleteReceiver stores. A
		// missing extra gives id 0.
		int notiId = intent.getIntExtra("prefNotificationId", 0);
		FileLogger.logInfo(logTag, "Resetting notification flag in DB for notification Id : " + notiId);

		EventUtils.getInstance().removeFromBootList(this.getApplicationContext(), notiId);
	}

}
