/*
 * Lets the user postpone an alert: by 5, 10 or 15 minutes, by one day, by a value picked from a
 * preset list, or to a custom date and time. Opening it cancels the notification whose ID comes
 * from the prefNotificationId extra. Every choice calls snoozeFor, which moves the stored
 * appointment's start to now plus the minutes, schedules a new alarm, and for a repeating series
 * deletes the alarms of series rows that now start earlier. closeAndClearAlert then returns
 * RESULT_OK, which makes the launching ActivityAlert finish, cancels the notification keyed by the
 * row ID and removes its boot-list entry.
 */
package com.renromex.eventcalendar.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renromex.eventcalendar.R;
import com.renromex.eventcalendar.data.AppointmentStore;
import com.renromex.eventcalendar.data.Event;
import com.renromex.eventcalendar.data.EventDatabaseHelper;
import com.renromex.eventcalendar.data.EventDatabaseHelper.DbResult;
import com.renromex.eventcalendar.logging.FileLogger;
import com.renromex.eventcalendar.settings.LabelPair;
import com.renromex.eventcalendar.util.EventUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;

public class ActivityAlertSnooze extends Activity {
	private static final String TAG = ActivityAlertSnooze.class.getSimpleName();

	private String title = "";
	/**
	 * Fetched afresh in every snoozeFor call and shared with each AppointmentStore built there.
	 */
	private EventDatabaseHelper db = null;

	private int repeatIndex;
	private long alertRowId;
	private Resources resources;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert_snooze);
		setFinishOnTouchOutside(false);
		resources = getResources();

		title = "";
		try {
			Intent i = getIntent();
			title = i.getStringExtra("ALERT_TITLE");
			// The default is the field's current value, 0 on a new instance.
			alertRowId = i.getLongExtra("ALERT_ROW_ID", alertRowId);

			repeatIndex = i.getIntExtra("ALERT_REPEAT_INDEX", 0);
			i.putExtra("ALERT_REPEAT_INDEX", repeatIndex);

			// Defaults to 0; ActivityAlert's snooze intent does not put this extra, so from there
			// notification 0 is cancelled.
			long lNotiID = i.getLongExtra("prefNotificationId", 0);
			int notificationId = (int) (lNotiID);
			FileLogger.logInfo("NOTIFICATION", "NotiId on snooze= " + notificationId);
			NotificationManager mNotificationMgr = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
			mNotificationMgr.cancel(notificationId);

		} catch (Exception ex) {
			ex.printStackTrace();
			FileLogger.logThrowable(TAG, "onCreate", ex);
		}

		ImageView repeatIconAlertSnooze = (ImageView) findViewById(R.id.repeatIconAlertSnooze);
		if (repeatIndex != 0) {
			repeatIconAlertSnooze.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space so the layout does not shift.
			repeatIconAlertSnooze.setVisibility(View.INVISIBLE);
		}

		TextView tv = (TextView) findViewById(R.id.alert_snooze_title);
		tv.setText(title);

		// Tomorrow
		Button btnTomorrow = (Button) findViewById(R.id.btn_tomorrow);
		btnTomorrow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 1440 minutes is 24 hours from the moment of the click, not from the event's own
				// start.
				snoozeFor(1440);
				Toast.makeText(ActivityAlertSnooze.this, R.string.strEventRescheduledTomorrow, Toast.LENGTH_SHORT)
						.show();
				closeAndClearAlert();
			}
		});

		// Custom
		Button custom_btn = (Button) findViewById(R.id.btn_custom);
		custom_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts at now; the date picker then the time picker overwrite its fields, and
				// seconds and milliseconds stay those of now.
				final Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());

				final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(RadialPickerLayout view, int hour, int minute, int seconds) {
						// The picker's seconds argument is ignored.
						calendar.set(Calendar.HOUR_OF_DAY, hour);
						calendar.set(Calendar.MINUTE, minute);

						Calendar currentCalendar = Calendar.getInstance();
						currentCalendar.setTimeInMillis(System.currentTimeMillis());
						currentCalendar.set(Calendar.SECOND, 0);
						currentCalendar.set(Calendar.MILLISECOND, 0);

						Calendar chosenCal = Calendar.getInstance();
						chosenCal.setTimeInMillis(calendar.getTimeInMillis());

						String fDate = EventUtils.getInstance().formatDateWithPref(ActivityAlertSnooze.this,
								chosenCal.getTime());
						String fTime = EventUtils.getInstance().formatTimeWithPref(ActivityAlertSnooze.this,
								chosenCal.getTime());
						String message = resources.getString(R.string.strEventRescheduledAt, fDate + " " + fTime);

						Toast.makeText(ActivityAlertSnooze.this, message, Toast.LENGTH_LONG).show();

						// Whole minutes from the start of the current minute to the chosen time, so
						// that now plus them falls in the chosen minute. Negative for a past time.
						final int diffInMinutes = (int) ((chosenCal.getTimeInMillis() - currentCalendar.getTimeInMillis()) / (60 * 1000));

						// E.g. now 10:07:45 and 10:30 chosen: chosenCal is 10:30:45, the base
						// 10:07:00, so 23 minutes, and snoozeFor lands at 10:30:45.
						snoozeFor(diffInMinutes);
						closeAndClearAlert();
					}
				};

				final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePickerDialog view, int year, int month, int dayOfMonth) {
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, month);
						calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

						// Still the current hour and minute, so the time picker opens at the
						// present time.
						final int hour = calendar.get(Calendar.HOUR_OF_DAY);
						final int minute = calendar.get(Calendar.MINUTE);

						// next - show time picker
						EventUtils.getInstance().showTimePicker(ActivityAlertSnooze.this, R.string.labTime, hour,
								minute, timeSetListener);
					}
				};

				// first show date picker
				final int year = calendar.get(Calendar.YEAR);
				final int month = calendar.get(Calendar.MONTH);
				final int day = calendar.get(Calendar.DAY_OF_MONTH);
				EventUtils.getInstance().showDatePicker(ActivityAlertSnooze.this, R.string.labDate, year, month, day,
						dateSetListener);
			}
		});

		// 5 minutes snooze
		Button btnSnooze5 = (Button) findViewById(R.id.btn_time);
		btnSnooze5.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				snoozeFor(5);
				String sValue = resources.getString(R.string.btnTime);
				String message = resources.getString(R.string.strEventRescheduledAfter, sValue);
				Toast.makeText(ActivityAlertSnooze.this, message, Toast.LENGTH_SHORT).show();

				closeAndClearAlert();
			}
		});

		// 10 minutes snooze
		Button btnSnooze10 = (Button) findViewById(R.id.btn_time2);
		btnSnooze10.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				snoozeFor(10);
				String sValue = resources.getString(R.string.btnTime2);
				String message = resources.getString(R.string.strEventRescheduledAfter, sValue);
				Toast.makeText(ActivityAlertSnooze.this, message, Toast.LENGTH_SHORT).show();

				closeAndClearAlert();
			}
		});

		// 15 minutes snooze
		Button btnSnooze15 = (Button) findViewById(R.id.btn_time3);
		btnSnooze15.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				snoozeFor(15);
				String sValue = resources.getString(R.string.btnTime3);
				String message = resources.getString(R.string.strEventRescheduledAfter, sValue);
				Toast.makeText(ActivityAlertSnooze.this, message, Toast.LENGTH_SHORT).show();

				closeAndClearAlert();
			}
		});

		ImageView btnTimeSpinner = (ImageView) findViewById(R.id.btn_time_spinner);
		btnTimeSpinner.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Labels only; the tapped position indexes both snooze_time_display and
				// snooze_time_values, so the two arrays must match in length and order.
				String[] arrDisplay = getResources().getStringArray(R.array.snooze_time_display);

				ArrayList<LabelPair> listDataset = new ArrayList<LabelPair>();

				for (String sDispalyValue : arrDisplay) {
					LabelPair label = new LabelPair();
					label.setPrimary(sDispalyValue);
					listDataset.add(label);
				}

				OnItemClickListener itemClickListener = new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						String sValue = resources.getStringArray(R.array.snooze_time_display)[position];
						int minutes = resources.getIntArray(R.array.snooze_time_values)[position];
						snoozeFor(minutes);
						String message = resources.getString(R.string.strEventRescheduledAfter, sValue);
						Toast.makeText(ActivityAlertSnooze.this, message, Toast.LENGTH_SHORT).show();

						closeAndClearAlert();
					}
				};
				// The popup is built from the labels with the alert title and repeat index; its
				// click listener performs the snooze.
				EventUtils.getInstance().showListPopupWithTitle(ActivityAlertSnooze.this, title, repeatIndex,
						listDataset, itemClickListener);
				final Dialog dialog = new Dialog(ActivityAlertSnooze.this);
				dialog.setContentView(R.layout.alert_snooze_values);
			}
		});
	}

	/**
	 * Sets the start to now plus minutes, so 0 or a negative value from the custom picker gives
	 * now or a past time.
	 */
	private void snoozeFor(final int minutes) {
		// save the appointment
		Calendar calNewStart = Calendar.getInstance();
		calNewStart.setTimeInMillis(System.currentTimeMillis());
		calNewStart.add(Calendar.MINUTE, minutes);

		Event event = new Event();
		db = EventDatabaseHelper.getInstance(this);
		AppointmentStore apptsStore = new AppointmentStore(db, event);
		// Loads the stored row for alertRowId into the event, so the update changes only the start
		// date.
		Event filledEvent = apptsStore.fillForEdit(alertRowId, event);

		filledEvent.setStartDate(calNewStart);

		// The alarm is rescheduled only on Success; a failed update is logged and nothing is
		// scheduled, yet the caller still closes and clears the alert.
		if (DbResult.Success.equals(apptsStore.updateAppointment(alertRowId, filledEvent).status)) {
			saveAlertTime(calNewStart);

			// A positive repeat frequency marks a series sharing one repeat ID.
			if (filledEvent.getRepeatFrequency() > 0) {
				ArrayList<Event> evList = EventUtils.getInstance().getAllAppointments(this);

				EventUtils eventUtils = EventUtils.getInstance();

				for (int i = 0; i < evList.size(); i++) {
					Event evl = evList.get(i);
					// Only the rows of this series that now start before the new time are removed.
					if (evl.getRepeatId() == filledEvent.getRepeatId() && evl.getStartDate().before(calNewStart)) {
						AppointmentStore eliminationStore = new AppointmentStore(db, evl);
						eventUtils.deleteAlarmForEvent(this, eliminationStore, evl);
					}
				}
			}
		} else {
			FileLogger.logInfo(TAG, "Alert Snooze Save Error!!");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void saveAlertTime(final Calendar cal) {
		// Schedules the alarm at cal with the title, repeat index and the same row ID, so the next
		// alert reloads this appointment.
		EventUtils.getInstance().scheduleAlarm(this, title, -1, repeatIndex, cal, alertRowId);
	}

	private void closeAndClearAlert() {
		// When embedded, the result goes to the parent, so ActivityAlert receives RESULT_OK either
		// way and finishes too.
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, null);
		} else {
			getParent().setResult(Activity.RESULT_OK, null);
		}
		// finish does not end this method; the notification and boot-list cleanup below still run.
		finish();

		NotificationManager mNotificationMgr = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
		int notificationId = (int) (alertRowId);
		mNotificationMgr.cancel(notificationId);

		EventUtils.getInstance().removeFromBootList(this, notificationId);
	}
}
