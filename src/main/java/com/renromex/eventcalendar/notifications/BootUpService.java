/*
 * Restores reminders after the device starts. For a boot-type action it loads all appointments,
 * re-arms an alarm for each one that is still ahead and not done, and counts those that fall
 * today. It then shows the app notification with that count and restores the notifications kept in
 * the boot list. Any other action ends the work before anything is read.
 */
package com.renromex.eventcalendar.notifications;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.renromex.eventcalendar.data.Event;
import com.renromex.eventcalendar.logging.FileLogger;
import com.renromex.eventcalendar.util.EventUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class BootUpService extends IntentService {

	private static final String logTag = BootUpService.class.getSimpleName();

	public BootUpService() {
		super("BootUpService");

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String intentName = intent.getAction();
		FileLogger.logInfo(logTag, "reloading alarms! : Action: " + intentName);
		// return after checking the various cases
		if (!intentName.equals("android.intent.action.BOOT_COMPLETED")
				&& !intentName.equals("android.intent.action.QUICKBOOT_POWERON")
				&& !intentName.equals("android.intent.action.REBOOT")
				&& !intentName.equals("com.htc.intent.action.QUICKBOOT_POWERON")) {

			// Only the four actions above carry on; any other returns with no alarm set and no
			// notification shown.
			return;
		}

		EventUtils eventUtils = EventUtils.getInstance();

		Context context = getApplicationContext();

		ArrayList<Event> eventList = eventUtils.getAllAppointments(context);
		int n = eventList.size();

		int upcomingEventsTodayCount = 0;

		Calendar currentDate = Calendar.getInstance();
		currentDate.setTimeInMillis(System.currentTimeMillis());

		for (int i = 0; i < n; i++) {

			Event event = eventList.get(i);

			Calendar startDate = event.getStartDate();
			// The start must be strictly after now. At 10:00, an event at 15:00 today gets an
			// alarm and is counted, while one at 9:00 is skipped and not counted.
			boolean isDue = startDate.after(currentDate);
			boolean isEventDone = event.isDone();
			if (!isDue || isEventDone)
				continue;

			if (EventUtils.getInstance().isToday(startDate))
				upcomingEventsTodayCount++;

			long rowId = event.getId();
			String subject = event.getSubject();
			FileLogger.logInfo(logTag, "Setting Alarm for Due Event : " + subject);

			eventUtils.setAlarm(context, subject, event.getPriority(), event.getRepeatFrequency(), event.getStartDate(), rowId);

		}
		// Runs once after the loop, and is passed zero when nothing is due today.
		eventUtils.showAppNotification(context, upcomingEventsTodayCount, false);

		eventUtils.restoreBootListNotifications(context);

	}

}
