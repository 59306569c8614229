/*
 * Forwards the broadcast it receives to BootUpService, which checks the action and decides whether
 * to restore alarms.
 */
package com.renromex.eventcalendar.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renromex.eventcalendar.logging.FileLogger;

public class BootUpReceiver extends BroadcastReceiver {

	private static final String logTag = BootUpReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		FileLogger.logInfo(logTag, "reloading alarms!");
		if (context == null || intent == null)
			return;
		// The copy keeps the original action and extras for the service to check, and setClass
		// turns the copy into an explicit service intent.
		Intent i = new Intent(intent);
		i.setClass(context, BootUpService.class);
		context.startService(i);

	}

}
