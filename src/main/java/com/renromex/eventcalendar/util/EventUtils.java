/*
 * Gathers the app's shared helpers behind one lazily created singleton: priority grouping, date
 * and time formatting driven by SharedPreferences, event status, alarm scheduling and cancellation
 * through AlarmManager, notifications, a boot list kept as the Notified flag of appointment rows,
 * stored preferences and small popup dialogs. Alarms are built by createAlarmIntent and keyed by
 * the row id as PendingIntent request code, so setAlarm and cancelAlarm address the same alarm.
 * The series and single-event operations cancel alarms and clear the Notified flag through
 * removeFromBootList. restoreBootListNotifications reads the rows whose flag is set and reposts
 * each one through buildAlarmNotification. The status and counting methods share isSameDay for
 * calendar-day comparisons.
 */
package com.renromex.eventcalendar.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.renromex.eventcalendar.DayInfo;
import com.renromex.eventcalendar.EventCalendarApp;
import com.renromex.eventcalendar.R;
import com.renromex.eventcalendar.activities.ActivityAlertSnooze;
import com.renromex.eventcalendar.activities.ActivityHome;
import com.renromex.eventcalendar.activities.BaseActivity;
import com.renromex.eventcalendar.adapter.PopupListAdapter;
import com.renromex.eventcalendar.chart.EventItem;
import com.renromex.eventcalendar.data.AppointmentStore;
import com.renromex.eventcalendar.data.Event;
import com.renromex.eventcalendar.data.EventDatabaseHelper;
import com.renromex.eventcalendar.logging.FileLogger;
import com.renromex.eventcalendar.notifications.DismissButtonReceiver;
import com.renromex.eventcalendar.notifications.EventReceiver;
import com.renromex.eventcalendar.notifications.NotificationDeleteReceiver;
import com.renromex.eventcalendar.settings.AppSettings;
import com.renromex.eventcalendar.settings.LabelPair;
import com.renromex.eventcalendar.settings.ThemeColors;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Declares no instance fields, so every method works only from its arguments, SharedPreferences,
 * the event database and system services; the one instance acts purely as a namespace.
 */
public class EventUtils {

	/**
	 * Created on the first getInstance call and then reused; nothing in this class ever resets it.
	 */
	private static EventUtils instance;

	/**
	 * Public and not final, so any code can change these values at runtime; no method in this
	 * class reads MAX_LIST_SIZE or DEFAULT_SNOOZE_MINUTES.
	 */
	public static int MAX_LIST_SIZE = 100;

	public static int DEFAULT_SNOOZE_MINUTES = 30;
	
	// message dialog types
	public static int TYPE_NONE = 0;
	/**
	 * showMessage compares its type argument with these values; any other value, including
	 * TYPE_NONE, keeps the application name as the title.
	 */
	public static int TYPE_INFO = 1;
	public static int TYPE_WARNING = 2;
	public static int TYPE_ERROR = 3;
	
	/**
	 * Private, so getInstance is the only way to get an instance.
	 */
	private EventUtils() {
	}

	public static EventUtils getInstance() {
		// The instance is built on first use only; later calls return the same object.
		if (instance == null) {
			instance = new EventUtils();
		}
		return instance;
	}

	// priority groups: 1..low; 2..medium; 3..high
	public int getPriorityGroup(int priority) {
		// Maps a priority to low (1), medium (2) or high (3). For example, 2 gives 1, 5 gives 2
		// and 8 gives 3; zero and negative priorities also fall into group 1 because the first
		// test is only an upper bound.
		int group = 3;
		if (priority <= 3) {
			group = 1;
		} else if (priority > 3 && priority <= 6) {
			group = 2;
		} else if (priority <= 6) {
			group = 0;
		}
		return group;
	}

	public int getEventColor(EventItem evt, Resources resources){
		// Starts from the due colour, which covers statuses 2, 3 and 4 (today, tomorrow, later),
		// and replaces it only for finished (0) and expired (1) events.
		int color = resources.getColor(R.color.color_event_due);
		int status = EventUtils.getInstance().getEventStatus(evt);
		if(status == 0){
			color = resources.getColor(R.color.color_event_finished);
		}else if(status == 1){
			color = resources.getColor(R.color.color_event_expired);
		}

		return  color;
	}

	public int getPriorityColor(int priority) {
		// Keeps 1 only if getPriorityGroup returns a value outside 1..3; otherwise one of the
		// three ThemeColors priority values is returned.
		int icon = 1;
		int priorityGroup = getPriorityGroup(priority);

		switch (priorityGroup) {
		case 1:
			icon = ThemeColors.priorityLow;
			break;
		case 2:
			icon = ThemeColors.priorityMedium;
			break;
		case 3:
			icon = ThemeColors.priorityHigh;
			break;
		default:
			break;
		}
		return icon;
	}

	public String getPriorityLabel(Resources resources, int priority) {
		// Starts with the low label, so a group outside 1..3 still yields a string and never null.
		String label = resources.getString(R.string.labLow);
		int priorityGroup = getPriorityGroup(priority);

		switch (priorityGroup) {
		case 1:
			label = resources.getString(R.string.labLow);
			break;
		case 2:
			label = resources.getString(R.string.labMedium);
			break;
		case 3:
			label = resources.getString(R.string.labHigh);
			break;
		default:
			break;
		}
		return label;
	}

	public String formatDate(Calendar cal){
		// Reads the locale from BaseActivity.locale rather than from the resource configuration
		// the other formatters use. A new SimpleDateFormat is built on each call, so no formatter
		// instance is shared between threads.
		SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy", BaseActivity.locale);
		return sdf.format(cal.getTime());
	}
	
	// return 12/24 hour format
	public boolean is24HourFormat(Activity act) {
		boolean is24Hour = false;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(act);
		// The preference is stored as a string and parsed; a stored value that is not an integer
		// makes parseInt throw NumberFormatException. 0 means 12-hour, any other number 24-hour.
		int timeFormat = Integer.parseInt(sharedPref.getString("prefTimeFormat", "0"));
		if (timeFormat != 0) {
			is24Hour = true;
		}
		return is24Hour;
	}

	// formats date and time with the preferred date and time formats
	public String formatDateTime(Context context, Date date) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Both preferences are indexes into AppSettings.dateFormats and AppSettings.timeFormats;
		// an index past the end of either array throws ArrayIndexOutOfBoundsException.
		int dateFormat = Integer.parseInt(sharedPref.getString("prefDateFormat", "0"));
		int  timeFormat = Integer.parseInt(sharedPref.getString("prefTimeFormat", "0"));
		Locale locale = context.getResources().getConfiguration().locale;
		// Joins the date pattern, the literal text " -  " (two spaces after the dash) and the time
		// pattern, so a single format call renders both parts.
		String dateTimeFormat = AppSettings.dateFormats[dateFormat] + " -  " + AppSettings.timeFormats[timeFormat];				
		SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat, locale);							
		return sdf.format(date);
	}

	public int[] getWeekendDays(Context context){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		int  wd = Integer.parseInt(sharedPref.getString("prefWeekEnd", "0"));
		// Starts as a one-slot array; preference value 0 replaces it with Saturday and Sunday,
		// while any other value fills the single slot with Sunday only.
		int weekendDays[] = new int[1];
		if(wd == 0){
			weekendDays = new int[2];
			weekendDays[0] = Calendar.SATURDAY;
			weekendDays[1] = Calendar.SUNDAY;
		}else{
			weekendDays[0] = Calendar.SUNDAY;
		}		
		return weekendDays;
	}

	public int getFirstDayOfWeek(Context context){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// 0, which is also the default when the key is absent, gives Monday; any other number
		// gives Sunday.
		int  weekday = Integer.parseInt(sharedPref.getString("prefStartDay", "0"));
		int dayOfWeek = Calendar.MONDAY;

		if(weekday != 0){
			dayOfWeek = Calendar.SUNDAY;
		}
		return dayOfWeek;
	}

	//format is dd-MM-yyyy HH:mm - ex: 25-02-2013 11:12
	public String formatDateAndTime(Activity act, Date date){
		// A fixed pattern that ignores the date and time preferences; HH always gives 24-hour
		// time.
		String dateFormat = "dd-MM-yyyy HH:mm";
		Locale locale = act.getResources().getConfiguration().locale; 
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, locale);
		return sdf.format(date);
	}

	// format date 
	public String formatDateWithPref(Activity act, Date date) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(act);
		// The preference value indexes AppSettings.dateFormats, with the same parse and bounds
		// rules as formatDateTime.
		int dateFormat = Integer.parseInt(sharedPref.getString("prefDateFormat", "0"));
		Locale locale = act.getResources().getConfiguration().locale; 
		SimpleDateFormat sdf = new SimpleDateFormat(AppSettings.dateFormats[dateFormat], locale);
		return sdf.format(date);
	}
	
	// format time 
	public String formatTimeWithPref(Activity act, Date date) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(act);
		// The preference value indexes AppSettings.timeFormats; 24-hour or 12-hour output depends
		// on the pattern stored at that index.
		int timeFormat = Integer.parseInt(sharedPref.getString("prefTimeFormat", "0"));
		Locale locale = act.getResources().getConfiguration().locale; 
		SimpleDateFormat sdf = new SimpleDateFormat(AppSettings.timeFormats[timeFormat], locale);
		return sdf.format(date);
	}
	
	// gets delimiter for string split
	public String getListSeparator() {
		String listSeparator = "?";
		// getDisplayLanguage returns a language name, not a code. A name containing "za" gives
		// ";", and every other name gives the default separator.
		String language = Locale.getDefault().getDisplayLanguage();
		if (language.contains("za")) {
			listSeparator = ";";
		}
		return listSeparator;
	}

	public void setButtonContent(Resources resources, RelativeLayout button, int textId, int imageId) {
		TextView textOfPanel = (TextView) button.findViewById(R.id.btnText);
		textOfPanel.setText(textId);
		// setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
		// to the drawable's intrinsic size first; a null drawable leaves the text without an icon.
		Drawable btnIcon = resources.getDrawable(imageId);
		if(btnIcon != null) {
			btnIcon.setBounds(0, 0, btnIcon.getIntrinsicWidth(), btnIcon.getIntrinsicHeight());
			// The drawable goes in the top slot, so the icon is shown above the label.
			textOfPanel.setCompoundDrawables(null, btnIcon, null, null); 
		}
	}

	public void setButtonIcon(RelativeLayout button, int imageId) {
		ImageView btnImage = (ImageView) button.findViewById(R.id.btnImage);				
		// Applied as the background, so the image is scaled to the view's size rather than drawn
		// as the view's source image.
		btnImage.setBackgroundResource(imageId);
	}

	//Date picker
	public void showDatePicker(Activity act, int dialogTitle, int year, int month, int day, com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener onDateSetListener){
		// A new dialog is created on each call, with the given date preselected and the listener
		// receiving the picked date.
		com.wdullaer.materialdatetimepicker.date.DatePickerDialog datePickerDialog = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(onDateSetListener, year, month, day);
		datePickerDialog.setStyle(R.style.ERTheme_DatePicker, R.style.ERTheme_DatePicker);		
		// The fragment tag identifies the dialog in the activity's FragmentManager; the title is
		// set after show on the same instance.
		datePickerDialog.show(act.getFragmentManager(), "DATE_PICKER");
		// dialog title
		datePickerDialog.setTitle(act.getResources().getString(dialogTitle));
	}	

	//Time picker
	public void showTimePicker(Activity act,int dialogTitle, int hour, int minute, TimePickerDialog.OnTimeSetListener onTimeSetListener){
		// The 24-hour mode follows the stored time-format preference through is24HourFormat, so
		// the picker matches the app's formatted times.
		TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(onTimeSetListener, hour, minute, is24HourFormat(act));
		timePickerDialog.setStyle(R.style.ERTheme_DatePicker, R.style.ERTheme_DatePicker);
		timePickerDialog.show(act.getFragmentManager(), "TIME_PICKER");		
		// dialog title
		timePickerDialog.setTitle(act.getResources().getString(dialogTitle));
	}
	
	//status: 0..finished; 1..expired; 2..today; 3..tomorrow; 4..due
	public int getEventStatus(EventItem evt){
		// Worked through with a now of 14:00 today: a pending event at 09:00 today is expired (1),
		// at 18:00 today is today (2), at any time tomorrow is tomorrow (3), and later than that
		// is due (4). Done events are 0 whatever their date.
		int status = 1;
		if(evt.done){
			status = 0;
		}else{
			Calendar startDateTime = Calendar.getInstance();
			startDateTime.setTimeInMillis(evt.getStartMillis());
			
			Calendar today = Calendar.getInstance();
			today.setTimeInMillis(System.currentTimeMillis());

			Calendar tomorrow = Calendar.getInstance();
			tomorrow.setTimeInMillis(System.currentTimeMillis());
			tomorrow.add(Calendar.DATE, 1);
			// before compares exact instants, so an event earlier today that is not done already
			// counts as expired rather than today.
			if(startDateTime.before(today)){
				status = 1;
			}else{
				if(isSameDay(startDateTime, today)){
					status = 2;
				}else if(isSameDay(startDateTime, tomorrow)){
					status = 3;
				}else if(startDateTime.after(tomorrow)){
					status = 4;
				}else{
					// Reached only when the start is not before now, falls on neither today's nor
					// tomorrow's date and is not after the same time tomorrow; such a start is
					// treated as today.
					status = 2;
				}
			}
		}

		return  status;
	}

	public int getAppointmentStatus(Event event){
		// Applies the same rules as getEventStatus, but to the Calendar returned by
		// Event.getStartDate, which is compared as it is and not copied.
		int status = 1;
		if(event.isDone()){
			status = 0;
		}else{
			Calendar startDateTime = event.getStartDate();

			Calendar today = Calendar.getInstance();
			today.setTimeInMillis(System.currentTimeMillis());

			Calendar tomorrow = Calendar.getInstance();
			tomorrow.setTimeInMillis(System.currentTimeMillis());
			tomorrow.add(Calendar.DATE, 1);
			if(startDateTime.before(today)){
				status = 1;
			}else{
				if(isSameDay(startDateTime, today)){
					status = 2;
				}else if(isSameDay(startDateTime, tomorrow)){
					status = 3;
				}else if(startDateTime.after(tomorrow)){
					status = 4;
				}else{
					status = 2;
				}
			}
		}
		return  status;
	}

	public boolean finishSeries(Context context, int repeatFrequency, String subject, long repeatId) {
		// Returns true only when markRepeatDone reports at least one affected id; in that case the
		// Notified flag of each of those rows is cleared too.
		boolean status = false;
		int[] alarmIds = null;
		EventDatabaseHelper databaseHelper = EventDatabaseHelper.getInstance(context);
		AppointmentStore appointmentStore = new AppointmentStore(databaseHelper);
		// Every alarm in the series is cancelled before the rows are changed, while the row data
		// needed to rebuild each alarm intent is still available.
		ArrayList<Event> list = appointmentStore.getRepeatRows(repeatFrequency, subject, repeatId);
		for (int i = 0; i < list.size(); i++) {
			Event e = list.get(i);
			cancelAlarm(context, e);
		}

		// A null or empty id array leaves status false, and the boot-list loop below is skipped.
		alarmIds = appointmentStore.markRepeatDone(repeatFrequency, subject, repeatId);
		if (alarmIds != null && alarmIds.length > 0) {
			status = true;
		}

		if (status) {
			// Clears the Notified flag of every row marked done, so restoreBootListNotifications
			// no longer reposts them.
			for (int i = 0; i < alarmIds.length; i++) {
				removeFromBootList(context, alarmIds[i]);
			}
		}
		return status;
	}

	public boolean deleteSeries(Context context, int repeatFrequency, String subject, long repeatId) {
		boolean status = false;
		int[] alarmIds = null;
		EventDatabaseHelper databaseHelper = EventDatabaseHelper.getInstance(context);
		AppointmentStore appointmentStore = new AppointmentStore(databaseHelper);
		// The rows are loaded before deletion, because their ids and fields are needed to cancel
		// each alarm.
		ArrayList<Event> list = appointmentStore.getRepeatRows(repeatFrequency, subject, repeatId);
		for (int i = 0; i < list.size(); i++) {
			Event e = list.get(i);
			cancelAlarm(context, e);
		}

		// Deletion reports the affected ids in the same way as markRepeatDone; a null or empty
		// result makes the method return false.
		alarmIds = appointmentStore.deleteRepeatRows(repeatFrequency, subject, repeatId);
		if (alarmIds != null && alarmIds.length > 0) {
			status = true;			
		}
		if(status){
			for (int i = 0; i < alarmIds.length; i++) {
				removeFromBootList(context, alarmIds[i]);
			}
		}
		return status;
	}

	public boolean deleteAlarmForEvent(Context context, AppointmentStore appointmentStore, Event event) {
		boolean status = false;
		long deletedRows = 0;
		long row_id = event.getId();
		// The row is deleted first; the boot flag and the alarm are handled only if at least one
		// row was removed.
		deletedRows = appointmentStore.deleteAppointment(row_id);
		// alarm delete
		if (deletedRows > 0) {			
			status = true;
			// The long row id is narrowed to int, the same type used for the alarm request code.
			removeFromBootList(context, (int) row_id);
			cancelAlarm(context, event);
		} 
		return status;
	}

	public boolean updateEventAlarm(BaseActivity activity, AppointmentStore appointmentStore, Event event) {
		boolean status = false;
		long updatedRows = 0;
		long row_id = event.getId();
		// Writes the event's ContentValues to its row; the old alarm and boot flag are cleared
		// only when the update changed a row.
		updatedRows = appointmentStore.update(row_id, event.getValues());
		// alarm update
		if (updatedRows > 0) {
			status = true;
			// No new alarm is scheduled here; setAlarm must be called separately with the updated
			// time for the event to fire again.
			EventUtils.getInstance().removeFromBootList(activity, (int) row_id);
			EventUtils.getInstance().cancelAlarm(activity, event);
		} 		
		return status;
	}

	
	public void cancelAlarm(Context context, Event event) {
		String subject = event.getSubject();
		int priority = event.getPriority();
		int repeatFrequencyIndex = event.getRepeatFrequency();
		// The start date goes into the repeat end extra, matching setAlarm. Extras do not affect
		// which alarm is cancelled.
		long repeatEndDate = event.getStartDate().getTimeInMillis();

		// The row id becomes the PendingIntent request code in cancelAlarmIntent, the same code
		// setAlarm uses.
		long rowId = event.getId();

		FileLogger.logInfo("Utils","Canceling Alarm RowID:"+rowId);
		cancelAlarmIntent(context, subject, priority, repeatFrequencyIndex, rowId, repeatEndDate);			
	}

	private void cancelAlarmIntent(Context context, String subject, int priority, int repeatFrequencyIndex, long rowId, long endDate) {

		Intent intent = createAlarmIntent(context, subject, priority, repeatFrequencyIndex,
				rowId, endDate);
		FileLogger.logInfo("Utils","Cancelling Alarm for rowId = " + rowId);
		// The request code and the intent's action and component must match setAlarm exactly for
		// cancel to find the alarm. Extras play no part in PendingIntent matching, so the subject,
		// priority and end date passed here may differ from the ones used when scheduling.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				(int) rowId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Cancelling a PendingIntent that matches no scheduled alarm has no effect and raises no
		// error.
		alarmManager.cancel(pendingIntent);
	}



	public Intent createAlarmIntent(Context context, String subject, int priority, int repeatFrequencyIndex,
			long row_id, long repeatEndDate) {
		// The explicit EventReceiver component and the fixed action are what PendingIntent
		// matching compares; the extras only carry data to the receiver.
		Intent intent = new Intent(context, EventReceiver.class);										
		intent.setAction("com.renromex.activities.ERALARM");
		intent.putExtra("notification_subject", subject);
		intent.putExtra("notification_priority", priority);
		intent.putExtra("notification_repeat_frequency_index", repeatFrequencyIndex);
		intent.putExtra("notification_row_id", row_id);
		intent.putExtra("notification_repeat_end_date", repeatEndDate);
		return intent;
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void setAlarm(Context context, String subject, int priority, int repeatFrequencyIndex, Calendar alarmTime, long rowId) {
		// Truncates the caller's Calendar in place, so the alarm fires at the start of the minute;
		// 09:30:45.123 becomes 09:30:00.000, and the caller sees the change.
		alarmTime.set(Calendar.SECOND, 0);
		alarmTime.set(Calendar.MILLISECOND, 0);
		long timeInMillis = alarmTime.getTimeInMillis();
		// The truncated alarm time is also sent as the repeat end date extra.
		Intent intent = createAlarmIntent(context, subject, priority, repeatFrequencyIndex, rowId, timeInMillis);
		FileLogger.logInfo("Utils","Alarm for Subject = " + subject + " RowId = " + rowId);
		// FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras, so
		// scheduling the same row again replaces its earlier alarm rather than adding a second
		// one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) rowId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		try {
			// Android 6.0 and later use setExactAndAllowWhileIdle so the alarm can fire in Doze;
			// Android 4.4 to 5.1 use setExact, because set is inexact there; older versions use
			// set, which is already exact.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
			else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
			else
				alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
		} catch (SecurityException se) {
			// A failed scheduling is logged and swallowed, so the caller gets no signal and no
			// alarm is set.
			FileLogger.logThrowable("Utils", "setAlarm()", se);
			se.printStackTrace();
		} catch (Exception ex) {
			FileLogger.logThrowable("Utils", "setAlarm()", ex);
			ex.printStackTrace();
		}
	}

	public void scheduleAlarm(Context context, String subject, int priority, int repeatFrequencyIndex, Calendar alarmTime, long row_id) {
		// Truncates the caller's Calendar in place, in the same way as setAlarm.
		alarmTime.set(Calendar.SECOND, 0);
		alarmTime.set(Calendar.MILLISECOND, 0);

		Intent i = new Intent(context, EventReceiver.class);
		i.putExtra("notification_subject", subject);
		i.putExtra("notification_priority", priority);
		i.putExtra("notification_repeat_frequency_index",repeatFrequencyIndex);
		i.putExtra("notification_row_id", row_id);
		// The +7879 offset and the missing action make this PendingIntent differ from the one
		// setAlarm creates for the same row. cancelAlarmIntent therefore does not match it.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				(int) row_id + 7879, i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// From Android 4.4, AlarmManager.set is inexact, so the system may deliver this alarm
		// later than the requested time.
		alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(),
				pendingIntent);
	}


	public int countTodayEvents(Context context){
		int rowCount = 0;
		// get today's events
		ArrayList<Event> list = EventUtils.getInstance().getAllAppointments(context);
		int size = list.size();				
		int index = 0;
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(System.currentTimeMillis());
		while(index < size){
			Event event = list.get(index);
			// Only the calendar day of the start date is compared, so done and already-past events
			// of today are counted too.
			if(isSameDay(event.getStartDate(), today)){
				rowCount += 1;
			}
			index += 1;
		}
		return rowCount;
	}

	public void cancelNotification(Context context){
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// id of the sticky app notification
		notificationManager.cancel(945894598);
	}

	public void showAppNotification(Context context, int messageCount, boolean updateImmediate) {
		// updateImmediate forces the sticky notification; otherwise the prefSticky preference,
		// default false, decides, and nothing is posted when it is off.
		boolean isSticky = false;
		if(updateImmediate==true)
			isSticky = true;
		else{
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			isSticky = sharedPrefs.getBoolean("prefSticky", false);
		}
		if(isSticky){
			// Create the pending intent to launch the home activity			
			int notificationId = 945894598;
			int icon = R.drawable.ic_action_home;
			Intent intent = new Intent(context, ActivityHome.class);
			// The request code equals the notification id, and the same id is used in
			// cancelNotification, which therefore removes this notification.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			String title = context.getString(R.string.app_name);
			String message = null;			
			// Chooses the text by count: 0 uses msgOpenApp1, 1 uses msgOpenApp2, and any other
			// value, such as 5, uses msgOpenApp3; the count is passed as the format argument.
			int messageId = messageCount == 0 ? R.string.msgOpenApp1 : messageCount == 1 ? R.string.msgOpenApp2 : R.string.msgOpenApp3 ;				
			message = context.getResources().getString(messageId, messageCount);			
			// title, text, content intent and small icon
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setContentTitle(title).setContentText(message)
			.setContentIntent(pendingIntent).setSmallIcon(icon);				
			Notification n = builder.build();	
			// FLAG_NO_CLEAR and FLAG_ONGOING_EVENT keep the notification in place when the user
			// clears notifications.
			n.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;						
			// Posting again with the same id replaces the existing notification instead of adding
			// another.
			notificationManager.notify(notificationId, n);
		}

	}

	public Notification buildAlarmNotification(Context context,  String subject, long row_id, int priorityGroup, boolean dismissable, long repeatEndDate, int repeatFrequencyIndex) {

		// Only builds the Notification; posting it with the matching id is left to the caller, as
		// restoreBootListNotifications does.
		FileLogger.logInfo("Utils","Alarm getNotification notificationId = " + row_id);
		// Create the pending intent to launch the home activity
		Intent intent = new Intent(context, ActivityHome.class);
		// These extras reach ActivityHome when the notification is tapped and identify the row
		// that triggered it.
		intent.putExtra("notificationStart", true);
		intent.putExtra("RowId", row_id);
		intent.putExtra("notification_repeat_end_date", repeatEndDate);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(ActivityHome.class);
		stackBuilder.addNextIntent(intent);
		// TaskStackBuilder adds ActivityHome's declared parent stack, so Back after opening from
		// the notification follows the app hierarchy; the row id request code keeps each event's
		// intent separate.
		PendingIntent pendingIntent = stackBuilder.getPendingIntent((int) row_id,
				PendingIntent.FLAG_UPDATE_CURRENT);

		PreferencesManager preferencesManager = PreferencesManager.getInstance(context);

		// Sound and vibration are read per priority group from PreferencesManager.
		boolean isNotificationSound = preferencesManager.isReminder2Enabled(priorityGroup);
		boolean isVibrate = preferencesManager.isReminder3Enabled(priorityGroup);
		FileLogger.logInfo("Utils","isNotificationSound = " + isNotificationSound);
		FileLogger.logInfo("Utils","isVibrate = " + isVibrate);
		String title = context.getString(R.string.app_name);
		// The row id is narrowed to int and used as the request code for the dismiss, snooze and
		// delete intents.
		int notificationId = (int) row_id;

		Intent dismissIntent = new Intent(context,
				DismissButtonReceiver.class);
		dismissIntent.putExtra(
				"prefNotificationId", row_id);

		Intent snoozeAlertIntent = new Intent(context, ActivityAlertSnooze.class);
		snoozeAlertIntent.putExtra("prefNotificationId", row_id);
		snoozeAlertIntent.putExtra("ALERT_ROW_ID", row_id);
		snoozeAlertIntent.putExtra("ALERT_REPEAT_INDEX", repeatFrequencyIndex);
		snoozeAlertIntent.putExtra("ALERT_TITLE", subject);

		// Dismiss is a broadcast and snooze an activity intent, so the two PendingIntents stay
		// distinct despite the shared request code; FLAG_CANCEL_CURRENT discards any earlier
		// intent with the same key and its extras.
		PendingIntent dismissButtonIntent = PendingIntent.getBroadcast(context, notificationId,
				dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		PendingIntent snoozeButtonIntent = PendingIntent.getActivity(context,
				notificationId, snoozeAlertIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		String dismissString = context.getString(R.string.btnDismiss);
		String snoozeString = context.getString(R.string.btnSnooze);
		// small icon, title, dismiss and snooze actions, text
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context)
		.setSmallIcon(R.drawable.ic_action_home)
		.setContentTitle(title)
		.addAction(R.drawable.ic_action_dismiss,
				dismissString,
				dismissButtonIntent)
				.addAction(R.drawable.ic_action_snooze,
						snoozeString,
						snoozeButtonIntent)
						.setContentText(subject);

		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// RINGER_MODE_NORMAL is used when no AudioManager is available. The pattern below is
		// skipped in silent mode and for dismissable notifications.
		int ringerMode = AudioManager.RINGER_MODE_NORMAL;
		// A null AudioManager leaves the normal ringer mode, so vibration stays allowed.
		if (am != null) {
			ringerMode = am.getRingerMode();
		}
		if (isVibrate && ringerMode != AudioManager.RINGER_MODE_SILENT && !dismissable) {
			// The first value is the delay before vibrating, and the rest alternate on and off,
			// giving three one-second pulses over about six seconds.
			long[] vibrate = { 1000, 1000, 1000, 1000, 1000, 1000 };
			builder.setVibrate(vibrate);

		}
		// Uses the system's default notification sound and only for non-dismissable notifications;
		// the ringer mode is not checked here.
		if (isNotificationSound && !dismissable) {
			Uri ringerDefault = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			builder.setSound(ringerDefault);
		}

		// auto cancel
		builder.setAutoCancel(true);

		// content intent
		builder.setContentIntent(pendingIntent);

		// deletion intent
		Intent deleteIntent = new Intent(context, NotificationDeleteReceiver.class);
		deleteIntent.putExtra("prefNotificationId", row_id);
		// Flags 0 means an existing matching PendingIntent is reused with its old extras.
		PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context, notificationId, deleteIntent, 0);
		builder.setDeleteIntent(pendingDeleteIntent);

		return builder.build();
	}	

	public boolean addToBootList(Context context, long rowId) {
		boolean status = false;
		// Loads the row into a fresh Event, sets only the Notified flag and writes the whole event
		// back.
		Event event = new Event();
		EventDatabaseHelper databaseHelper = EventDatabaseHelper.getInstance(context);
		AppointmentStore appointmentStore = new AppointmentStore(databaseHelper, event);
		event = appointmentStore.fillForEdit(rowId, event);
		// set boot up parameter
		event.setNotified(true);
		// Returns true only when updateAppointment reports DbResult.Success; any other result
		// leaves the method returning false.
		EventDatabaseHelper.DbResult result = appointmentStore.updateAppointment(rowId, event).status;
		if (result == EventDatabaseHelper.DbResult.Success) {
			status = true;
			FileLogger.logInfo("Notification marked for bootlist addition=",rowId + ": " + event.getSubject());
		}
		return status;
	}


	/**
	 * Re-issues the notifications of the events marked in the boot list,
	 * e.g. after a reboot. If the database lacks a column, it is upgraded.
	 * 
	 * @param context
	 */
	public void restoreBootListNotifications(Context context) {
		EventDatabaseHelper databaseHelper = EventDatabaseHelper.getInstance(context);
		try{
			AppointmentStore appointmentStore = new AppointmentStore(databaseHelper);				
			// Gets the ids that the store reports as notified; a null array means nothing to
			// restore.
			int alarmIds[] = appointmentStore.getNotifiedIds();
			Event event = new Event();
			AppointmentStore appointmentStore2 = new AppointmentStore(databaseHelper, event);
			if ( alarmIds != null ) {
				for (int loop = 0; loop < alarmIds.length; loop++) {
					int id = alarmIds[loop];				
					// Each id is re-read and its Notified flag checked again before reposting.
					event = appointmentStore2.getAppointmentRow(id);
					// only events marked in the boot list
					if ( event.isNotified() ) {
						// issue notifications
						String title = event.getSubject();
						int priority = event.getPriority();
						int priorityGroup = EventUtils.getInstance().getPriorityGroup(priority);
						int repeatIndex = event.getRepeatFrequency();
						// The start time is passed as the repeat end date, the same value
						// cancelAlarm puts in that extra.
						long endDateInMillis = event.getStartDate().getTimeInMillis();
						NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);									
						FileLogger.logInfo("Utils","Alarm restoreBootListNotifications  : " + id);
						// dismissable is false, so the priority group's sound and vibration
						// settings apply to the restored notifications.
						Notification notification = buildAlarmNotification(context, title, id, priorityGroup, false, endDateInMillis, repeatIndex);
						// Using the row id as the notification id means a later notification for
						// the same row replaces this one.
						notificationManager.notify(id, notification);
					}
				}
			}
		}catch(SQLiteException e) {
			FileLogger.logThrowable("Utils","SQLiteException in restoreBootListNotifications : ",e);	
			e.printStackTrace();		
			// Only a missing-column error triggers an upgrade; other SQLite errors are just
			// logged.
			if (e.getMessage().contains("no such column")) {
				SQLiteDatabase db = databaseHelper.getWritableDatabase();				
				int oldVersion = db.getVersion();
				// A database already at version 4 is upgraded as if from version 3, so onUpgrade
				// reruns its 3-to-4 steps; any other stored version is passed as it is, always
				// with 4 as the target.
				if (oldVersion == 4) {
					oldVersion = 3;
				} 
				int newVersion = 4;
				databaseHelper.onUpgrade(db, oldVersion, newVersion);
			}
		}catch(Exception e) {
			FileLogger.logThrowable("Utils","Exception in restoreBootListNotifications : ",e);	
			e.printStackTrace();		
		}
	}

	/**
	 * The reverse of addToBootList: it loads the row, clears the Notified flag and writes the row
	 * back.
	 */
	public boolean removeFromBootList(Context context, int rowId) {
		boolean status = false;
		Event event = new Event();
		EventDatabaseHelper databaseHelper = EventDatabaseHelper.getInstance(context);
		AppointmentStore appointmentStore = new AppointmentStore(databaseHelper, event);
		event = appointmentStore.fillForEdit(rowId, event);
		// set boot up parameter
		event.setNotified(false);
		// True only when updateAppointment reports DbResult.Success.
		EventDatabaseHelper.DbResult result = appointmentStore.updateAppointment(rowId, event).status;
		if (result == EventDatabaseHelper.DbResult.Success) {
			status = true;
			FileLogger.logInfo("Notification marked for bootlist deletion=",rowId + ": " + event.getSubject());
		}
		return status;
	}

	@Deprecated
	public void clearNotificationIds(Context context) {
		// Empties the separate preferences file named erSharedPrefNotificationIds; commit writes
		// synchronously.
		SharedPreferences prefs = context.getSharedPreferences(
				"erSharedPrefNotificationIds", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			editor.commit();
		}
	}

	public ArrayList<Event> getAllAppointments(Context context) {
		ArrayList<Event> list = new ArrayList<Event>(); 
		
		// Reads every row of the Appointments table without a filter or ordering.
		String sql = String.format("select * from %s", "Appointments");
		try {
			EventDatabaseHelper databaseHelper = EventDatabaseHelper.getInstance(context);
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor == null) {
				FileLogger.logInfo("Utils", "cursor null on getAllRows");
			} else {
				int count = cursor.getCount();
				if (count > 0) {
					// Walks the cursor from the first row until it passes the last row.
					cursor.moveToFirst();
					while (cursor.isAfterLast() == false) {
						Event event = new Event();
						// Rows that readFromCursor rejects are skipped, so the list can be shorter
						// than the row count.
						boolean status = event.readFromCursor(cursor);
						if(status){
							// Each event that was read is then filled from its data fields through
							// loadFromDataFields before it is added to the list.
							event.loadFromDataFields();
							list.add(event);
						}
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
		} catch (Exception e) {
			// On any exception the rows collected so far are returned, so callers never get null,
			// only a possibly partial or empty list.
			e.printStackTrace();
			FileLogger.logThrowable("Utils", "getAllRows", e);
		}
		return list;
	}

	public String getStringById(Context context, int stringResourceId) {
		String message = "";
		Resources resources = context.getResources();
		// An unknown resource id makes getString throw Resources.NotFoundException.
		message = resources.getString(stringResourceId);
		return message;
	}
	
	
	public void showMessage(Context context, int message, int type) {
        
                // Builds a title from the type constants and writes it to the file log.
                String title = getStringById(context, R.string.app_name); // title
                if (type == TYPE_INFO) {
                        title = getStringById(context, R.string.msgTypeInfo);
                } else if (type == TYPE_WARNING) {
                        title = getStringById(context, R.string.msgTypeWarning);
                } else if (type == TYPE_ERROR) {
                        title = getStringById(context, R.string.msgTypeError);
                }
                FileLogger.logInfo("ER Message => ", title);
        }

	// converts time into seconds
	public static int getSecondsOfDay(Calendar cal) {
		// Seconds are ignored; for example 14:30 gives 14*3600 + 30*60 = 52200.
		return cal.get(Calendar.HOUR_OF_DAY) * 3600
				+ cal.get(Calendar.MINUTE) * 60;
	}

	// copies the date with ISO week settings (weeks start on Monday)
	public static Calendar getStartOfWeek(Calendar date) {
		// Works on a new Calendar, so the caller's Calendar is not changed.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date.getTimeInMillis());
		cal.clear(Calendar.WEEK_OF_YEAR);
		cal.setMinimalDaysInFirstWeek(4);
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		return cal;
	}

	public void initScreenDimensions(BaseActivity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		// getMetrics gives the usable area; the blocks below replace it with the full display size
		// where they can.
		display.getMetrics(outMetrics);
		activity.screenWidth = outMetrics.widthPixels;
		activity.screenHeight = outMetrics.heightPixels;
		

        // includes window decorations (statusbar bar/navigation bar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            try {
            	// On Android 4.0 to 4.1 the raw size comes from hidden methods called through
            	// reflection; if they fail, the getMetrics values remain.
            	activity.screenWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
            	activity.screenHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception e) {
            	FileLogger.logThrowable("Utils", "initDimentions", e);
            }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Point realSize = new Point();
                // From Android 4.2, getRealSize fills the Point with the full display size; if the
                // call fails, the values set earlier remain.
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                activity.screenWidth = realSize.x;
                activity.screenHeight = realSize.y;
            } catch (Exception e) {
            	FileLogger.logThrowable("Utils", "initDimensions17", e);
            }
        }
		        
	}
    
	
	public boolean checkDateNotPast(BaseActivity activity, Calendar dateTime){
		boolean result = false;

		// The result is true when dateTime is already past; the method then also logs the
		// invalid-date title through showMessage.
		Calendar now = Calendar.getInstance();
		if (dateTime.before(now)) {
			result = true;
			showMessage(activity, R.string.infoEnterValidDate, TYPE_INFO);
		} 
		return result;
	}

	public void setLogFilePath(Context context, String path){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		// apply writes to disk asynchronously, though the new value can be read at once.
		editor.putString("prefLogFilePath", path);
		editor.apply();
	}

	public String getLogFilePath(Context context){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// An empty string is returned when no path has been stored.
		return sharedPref.getString("prefLogFilePath", "");
	}
	
	public void setIntPreference(Context context, int value, String prefKey){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(prefKey, value);
		editor.apply();
	}

	public int getIntPreference(Context context, String prefKey){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);	
		// Returns 1 for a key that was never stored.
		return sharedPref.getInt(prefKey, 1);
	}

	public void saveSplashShownTime(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context); 
		SharedPreferences.Editor editor = sharedPref.edit();
		// Stores the current time in epoch milliseconds.
		editor.putLong("sp_splash_shown_date", System.currentTimeMillis());
		editor.apply();
	}

	public boolean shouldShowSplash(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		long currentTime = System.currentTimeMillis();
		// Without a stored value the default equals currentTime, so the result is false; any
		// stored time differing from the current millisecond gives true.
		long lSplashShownDate = sharedPref.getLong("sp_splash_shown_date", currentTime);
		return (lSplashShownDate != currentTime);
	}

	public void saveCategories(Context context, String categories[]) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context); 
		SharedPreferences.Editor editor = sharedPref.edit();
		// The count is stored with the entries, and loadCategories reads only that many, so
		// leftover entries from a longer earlier list are ignored.
		editor.putInt("prefCategoriesSize", categories.length);
		for (int i = 0; i < categories.length; i++) {
			editor.putString("prefCategory_" + i, categories[i]);
		}
		editor.apply();
	}

	public String[] loadCategories(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// A stored size of 0 or a missing size gives null, not an empty array; a missing entry
		// gives a null element.
		int size = sharedPref.getInt("prefCategoriesSize", 0);
		String labels[] = null;
		if (size != 0) {
			labels = new String[size];
			for (int i = 0; i < size; i++) {
				labels[i] = sharedPref.getString("prefCategory_" + i, null);
			}
		}
		return labels;
	}

	public boolean isSameMinute(Calendar startDate, Calendar endDate){
		// Compares the year, month, day, hour and minute fields; seconds are ignored, so 10:15:05
		// and 10:15:59 on the same day match.
		int startYear = startDate.get(Calendar.YEAR);
        int startMonth = startDate.get(Calendar.MONTH);
        int startDay = startDate.get(Calendar.DATE);
        int hour1 = startDate.get(Calendar.HOUR_OF_DAY);
        int minute1 = startDate.get(Calendar.MINUTE);
        
        int endYear = endDate.get(Calendar.YEAR);
        int endMonth = endDate.get(Calendar.MONTH);
        int endDay = endDate.get(Calendar.DATE);
        int hour2 = endDate.get(Calendar.HOUR_OF_DAY);
        int minute2 = endDate.get(Calendar.MINUTE);
        
        return (
                ((startYear == endYear) && (startMonth == endMonth) && (startDay == endDay)) &&
                ((hour1 == hour2) && (minute1 == minute2)) );
	}
	
	public boolean isSameDay(Calendar startDate, Calendar endDate){
		// Fields are read in each Calendar's own time zone, so two calendars in different zones
		// can name different days for the same instant.
		int startYear = startDate.get(Calendar.YEAR);
        int startMonth = startDate.get(Calendar.MONTH);
        int startDay = startDate.get(Calendar.DATE);
        int endYear = endDate.get(Calendar.YEAR);
        int endMonth = endDate.get(Calendar.MONTH);
        int endDay = endDate.get(Calendar.DATE);
        return ((startYear == endYear) && (startMonth == endMonth) && (startDay == endDay));
	}
	
	public boolean isSameInstant(Calendar startDate, Calendar endDate, boolean considerTime){
		boolean sameDate = false;
		// With considerTime set, the check is to the minute; otherwise only the calendar day is
		// compared.
		if(considerTime){
			sameDate = isSameMinute(startDate , endDate);
		}else{
			sameDate = isSameDay(startDate, endDate);
		}
		return sameDate;
	}

	public boolean isSameDateAs(Calendar cal, DayInfo eventDate) {				
		int startYear = cal.get(Calendar.YEAR);
		int startMonth = cal.get(Calendar.MONTH);
		int startDay = cal.get(Calendar.DATE);

		// Calendar.MONTH is zero-based (January is 0), so DayInfo.month must use the same base to
		// match.
		int endYear = eventDate.year;
		int endMonth = eventDate.month;
		int endDay = eventDate.dayOfMonth;

		boolean isSameDate = (startYear == endYear);
		isSameDate = isSameDate && (startMonth == endMonth);
		isSameDate = isSameDate && (startDay == endDay);             

		return isSameDate ;
	}

	//apply sorting to the given event list 
	public ArrayList<Event> sortAppointments(int sortIndex, ArrayList<Event> list){
		// Sorts the given list in place and returns that same list; an index outside 0..3 leaves
		// the order unchanged.
		switch (sortIndex) {
		case 0:
			//Sort: Subject
			Collections.sort(list, Event.SUBJECT_COMPARATOR);	
			break;
		case 1:
			//Sort: Date
			Collections.sort(list, Event.START_DATE_COMPARATOR);	
			break;
		case 2:
			//Sort: Priority
			Collections.sort(list, Event.PRIORITY_COMPARATOR);	
			break;
		case 3:
			//Sort: Category
			Collections.sort(list, Event.CATEGORY_COMPARATOR);	
			break;

		default:
			break;

		}
		return list;
	}

	// true if the help of viewId is not marked as shown, or always if alwaysShowHelp is set
	public boolean isHelpShown(Context context, int viewId){
		// viewId is used as a bit flag; with a stored status of 5 (bits 1 and 4), viewId 4 gives
		// false and viewId 2 gives true.
		boolean isShown = false;
		// check user settings
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		int status = sharedPref.getInt("sp_help_status", 0);
		int viewStatus = status & viewId;
		isShown = (viewStatus==0)? true: false;
		// AppSettings.alwaysShowHelp overrides the stored bits and forces true.
		if(AppSettings.alwaysShowHelp){
			isShown = true;
		}
		return isShown;
	}

	public void markHelpShown(Context context, int viewId){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		int status = sharedPref.getInt("sp_help_status", 0);		
		// ORs the bit into the stored mask, so marking 4 on status 1 stores 5 and earlier bits are
		// kept.
		status = status | viewId;
		editor.putInt("sp_help_status", status);
		editor.apply();
	}

	public boolean isFirstTimeLaunch(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true until setFirstTimeLaunchDone stores false.
		return sharedPref.getBoolean("prefFirstTimeLaunch", true);
	}


	public void setFirstTimeLaunchDone(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("prefFirstTimeLaunch", false);
		editor.apply();
	}


	// default notification settings for the low (1), medium (2) and high (3) priority groups
	public void initDefaultAlarmSettings(Context context) {
		PreferencesManager pm = PreferencesManager.getInstance(context);
		// Saves the settings for the low (1), medium (2) and high (3) groups, all with a value of
		// 5 and the default alarm ringtone.
		pm.saveNotificationSettings(1, false, true, false, false, 5,AppSettings.DEFAULT_ALARM_RINGTONE);
		pm.saveNotificationSettings(2, true, true, false, false, 5, AppSettings.DEFAULT_ALARM_RINGTONE);
		pm.saveNotificationSettings(3, true, false, false, true, 5, AppSettings.DEFAULT_ALARM_RINGTONE);

	}

	public boolean isToday(Calendar cal) {
		// Compares against the current date in the default time zone, field by field.
		Calendar today = Calendar.getInstance();
		return ((today.get(Calendar.YEAR) == cal.get(Calendar.YEAR))
				&& (today.get(Calendar.MONTH) == cal.get(Calendar.MONTH)) && (today
						.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH)));
	}

	public void trackScreen(Application app, String screenName){
		// The Application is cast to EventCalendarApp; a failed cast or tracker error is caught
		// and logged without reaching the caller.
		try {
			// send a hit to the tracker of the screen
			((EventCalendarApp) app).getTracker(screenName).send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception ex) {
			ex.printStackTrace();
			FileLogger.logThrowable("Utils", "addToGoogleAnalytics", ex);
		}
	}

	public void trackEvent(Application app, String screenName, String category, String action, String label){
		// Sends category, action and label as one event hit; failures are logged in the same way
		// as in trackScreen.
		try {
			// send category, action and label to the tracker of the screen
			((EventCalendarApp) app).getTracker(screenName).send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
		} catch (Exception ex) {
			ex.printStackTrace();
			FileLogger.logThrowable("Utils", "addEventToGoogleAnalytics", ex);
		}
	}


	public void showListPopup(Activity activity, int title, int icon, ArrayList<LabelPair> list, AdapterView.OnItemClickListener listener){		
		// Resolves the title resource to a string and passes it on, so the header is always shown
		// on this path.
		showListPopupWithTitle(activity, activity.getResources().getString(title), icon, list,listener);
	}

	public void showListPopupWithTitle(Activity activity, String title, int icon, ArrayList<LabelPair> list, final AdapterView.OnItemClickListener listener){		

		// A new dialog is built on each call; it stays open until an item is chosen or the user
		// touches outside it.
		final Dialog dialog = new Dialog(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.popup_list, null);
		final RelativeLayout titleLayout = (RelativeLayout) view.findViewById(R.id.titlePopupRow);
		TextView titleText = (TextView) titleLayout.findViewById(R.id.titlePopup);
		// A null title hides the whole header row, icon included.
		if(title == null){
			titleLayout.setVisibility(View.GONE);
		}else{
			titleText.setText(title);

			// Any nonzero icon value makes the header icon visible, showing the repeat drawable.
			if(icon != 0){
				ImageView iconView = (ImageView) titleLayout.findViewById(R.id.popupListHeaderIcon);
				iconView.setImageResource(R.drawable.ic_action_repeat);				
				iconView.setVisibility(View.VISIBLE);				
			}

		}
		PopupListAdapter adapter = new PopupListAdapter(activity, list);
		final ListView listView =  (ListView) view.findViewById(R.id.popup_listview);
		listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        { 

            @Override 
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
            { 
                // The caller's listener runs first, and the dialog is dismissed afterwards, so the
                // dialog is still open when the listener runs.
                listener.onItemClick(parent, itemView, position, id);		           
				dialog.dismiss();
            } 
        });


		
		// requestWindowFeature has to run before setContentView, or the window throws an
		// exception.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		view.setFocusable(false);
		dialog.setContentView(view);
		// Touching outside the dialog cancels it without calling the listener.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();	

	}
	

	
	public String getTimeUnitLabel(Resources resources, int units, int count) {
		boolean isPlural = false;
		String label = null;
		// Counts of 0 and 1 give the singular label; only counts above 1 give the plural.
		if (count > 1) {
			isPlural = true;
		}
		// Calendar.DATE is the same constant as DAY_OF_MONTH, so both give day labels.
		switch (units) {
		case Calendar.HOUR:
		case Calendar.HOUR_OF_DAY:
			label = resources.getString(isPlural ? R.string.labHours : R.string.labHour);
			break;

		case Calendar.DATE:
		case Calendar.DAY_OF_YEAR:
		case Calendar.DAY_OF_WEEK:
		case Calendar.DAY_OF_WEEK_IN_MONTH:
			label = resources.getString(isPlural ? R.string.labDays : R.string.labDay);
			break;

		case Calendar.WEEK_OF_YEAR:
		case Calendar.WEEK_OF_MONTH:
			label = resources.getString(isPlural ? R.string.labWeeks : R.string.labWeek);
			break;

		case Calendar.MONTH:
			label = resources.getString(isPlural ? R.string.labMonths : R.string.labMonth);
			break;

		case Calendar.YEAR:
			label = resources.getString(isPlural ? R.string.labYears : R.string.labYear);
			break;

		default:
			break;
		}
		// Null is returned for a unit that no case handles, such as MINUTE.
		return label;
	}

	
	public boolean addEventsToCalendar(Context context, ArrayList<Event> eventList){

		boolean result = false;
		 int count;

		 try {
			 // A null list throws here; the exception is caught below, and the method returns
			 // false.
			 count = eventList.size();				
			 for(int i = 0; i < count; i++){				
				 Event e = eventList.get(i);
				 Calendar startDate = e.getStartDate();									
				 int priority = e.getPriority();
				 // map the old priority to the new priority scale
				 int newPriority = 0;
				 // Maps the old 1..3 scale onto the new one: 1 becomes 2, 2 becomes 5 and 3
				 // becomes 8, which getPriorityGroup puts into low, medium and high; any other
				 // value becomes 0.
				 if(priority==1)
					 newPriority =2;
				 else if(priority==3)
					 newPriority =8;
				 else if(priority==2)
					 newPriority =5;

				 e.setPriority(newPriority);
				
				 // Category and repeat frequency are reset to 0 on the Event and in the stored
				 // values.
				 e.setCategory(0);
				 e.setRepeatFrequency(0);
                 
                 // The Event and the stored values share the same start Calendar instance for the
                 // start and end dates.
                 e.setEndDate(startDate);//make repeat end same as start date
                 
				 ContentValues values = new ContentValues();
				 values.put("Subject", e.getSubject());
				 values.put("Notes", e.getNotes());
				 values.put("StartDate", startDate.getTimeInMillis());
				 values.put("DurationInMinutes", e.getDurationInMinutes());
				 values.put("AllDay", e.isAllDay());
				 values.put("Alarm", e.isAlarm());
				 values.put("Priority", newPriority);
				 values.put("Archive", e.isArchive());
				 values.put("Done", e.isDone());
				 values.put("RepeatEndDate", startDate.getTimeInMillis());//set start date as repeat end date
				 values.put("Category", 0);
                 values.put("RepeatFrequency", 0);
                 // Stores 87487 plus the new priority as the repeat id; for example, priority 8
                 // gives 87495.
                 values.put("RepeatID", 87487+newPriority);
                 values.put("Notified", e.isNotified());
                 
                 e.setValues(values);
                 
                 // A new AppointmentStore is built for each event, bound to that event.
                 EventDatabaseHelper databaseHelper = EventDatabaseHelper.getInstance(context);
                 AppointmentStore appointmentStore = new AppointmentStore(databaseHelper,e);
                 Calendar now = Calendar.getInstance();                 
                 now.setTimeInMillis(System.currentTimeMillis());
                 // The alarm is set only if the insert returned a row id and the start is still
                 // ahead. setAlarm then zeroes the seconds of e's start Calendar, but only after
                 // the original time has been written to values.
                 long rowId = appointmentStore.insert(values);
                 // set alarm only for events still to come
                 if(rowId > 0 && startDate.after(now)){
                	 FileLogger.logInfo("Utils","Old events added >> " +i);
                	 setAlarm(context, e.getSubject(), newPriority, 0, e.getStartDate(), rowId);                	 
                 }
                 
			 }
			 // True only when every event was processed; an exception stops the loop, leaves
			 // earlier inserts and alarms in place and returns false. An empty list returns true.
			 result = true;
		 } catch(Exception ex) {
			 result = false;
			 FileLogger.logThrowable("Utils", "Error in addEventsToCalendar>> ",ex);
			 ex.printStackTrace();			 
		 }
		 return result;		 
		 
	}

	public String getDebugInfo(Context context){
		String info = null; 
		PackageManager pm = context.getPackageManager();
		PackageInfo pInfo = null;

		try
		{
			// Reads this app's own package info; if the lookup fails, the error is printed and
			// pInfo stays null.
			pInfo = pm.getPackageInfo(context.getPackageName(), 0);

		} catch (PackageManager.NameNotFoundException e1)
		{
			e1.printStackTrace();
		}
		String version = pInfo.versionName;

		info = "Debug-infos:";
		// Builds one string with a newline-separated line per item: OS, app version, API level and
		// device identifiers.
		info += "\n OS Version: " + System.getProperty("os.version") + "("+ android.os.Build.VERSION.INCREMENTAL + ")";
		info += "\n App Version: " + version;
		info += "\n OS API Level: " + android.os.Build.VERSION.SDK_INT;
		info += "\n Device: " + android.os.Build.DEVICE;
		info += "\n Model (and Product): " + android.os.Build.MODEL + " ("+ android.os.Build.PRODUCT + ")";
		info += "\n Brand: " + android.os.Build.BRAND;
		info += "\n MANUFACTURER: " + android.os.Build.MANUFACTURER;

		return info;
	}



}
