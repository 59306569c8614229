package com.renromex.eventcalendar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.renromex.eventcalendar.R;
import com.renromex.eventcalendar.data.AppointmentStore;
import com.renromex.eventcalendar.data.Event;
import com.renromex.eventcalendar.data.EventDatabaseHelper;
import com.renromex.eventcalendar.settings.AppSettings;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

/**
 * Shows (action_view), edits (action_edit) or makes (action_new) one event. A new repeating event
 * is saved as one row per occurrence, all sharing one RepeatID.
 */
public class ActivityEvent extends BaseActivity {

	/** The Calendar fields of the repeat units; position 0 is no repeat. */
	private static final int[] REPEAT_UNITS = {0, Calendar.HOUR_OF_DAY, Calendar.DAY_OF_YEAR,
			Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR};
	/** Stored priorities of high, medium and low, the order of AppSettings.priorityLabels. */
	private static final int[] PRIORITIES = {8, 5, 2};

	private Event event;
	private long rowId;
	private EditText subjectView;
	private EditText notesView;
	private EditText repeatCountView;
	private Button dateButton;
	private Button timeButton;
	private Spinner prioritySpinner;
	private Spinner categorySpinner;
	private Spinner repeatSpinner;
	private CheckBox alarmBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event);
		Bundle extras = extractBundle(getIntent());
		rowId = extras == null ? -1 : extras.getLong("RowId", -1);
		boolean viewOnly = getString(R.string.action_view).equals(getIntent().getAction());
		setupToolbar(getString(rowId == -1 ? R.string.title_new_event
				: viewOnly ? R.string.title_view_event : R.string.title_edit_event));
		eventUtils.trackScreen(getApplication(), "ActivityEvent");

		event = new Event();
		if (rowId != -1) {
			new AppointmentStore(EventDatabaseHelper.getInstance(this), event).fillForEdit(rowId, event);
		} else if (extras != null) {
			Calendar start = Calendar.getInstance();
			start.setTimeInMillis(extras.getLong("bundleSelectedDate", System.currentTimeMillis()));
			start.add(Calendar.DAY_OF_YEAR, extras.getInt("bundleDaysToAdd", 0));
			event.setStartDate(start);
		}

		subjectView = (EditText) findViewById(R.id.edit_subject);
		notesView = (EditText) findViewById(R.id.edit_notes);
		repeatCountView = (EditText) findViewById(R.id.edit_repeat_count);
		dateButton = (Button) findViewById(R.id.btn_date);
		timeButton = (Button) findViewById(R.id.btn_time);
		prioritySpinner = (Spinner) findViewById(R.id.spin_priority);
		categorySpinner = (Spinner) findViewById(R.id.spin_category);
		repeatSpinner = (Spinner) findViewById(R.id.spin_repeat_unit);
		alarmBox = (CheckBox) findViewById(R.id.chk_alarm);
		Button saveButton = (Button) findViewById(R.id.btn_save);

		String[] categories = eventUtils.loadCategories(this);
		if (categories == null) {
			categories = getResources().getStringArray(R.array.categories);
		}
		String[] repeatLabels = new String[REPEAT_UNITS.length];
		repeatLabels[0] = getString(R.string.labRepeatNone);
		for (int i = 1; i < REPEAT_UNITS.length; i++) {
			repeatLabels[i] = eventUtils.getTimeUnitLabel(getResources(), REPEAT_UNITS[i], 2);
		}
		prioritySpinner.setAdapter(spinnerAdapter(AppSettings.priorityLabels));
		categorySpinner.setAdapter(spinnerAdapter(categories));
		repeatSpinner.setAdapter(spinnerAdapter(repeatLabels));

		subjectView.setText(event.getSubject());
		notesView.setText(event.getNotes());
		// Priority groups 3, 2 and 1 are high, medium and low.
		prioritySpinner.setSelection(3 - eventUtils.getPriorityGroup(event.getPriority()));
		if (event.getCategory() < categories.length) {
			categorySpinner.setSelection(event.getCategory());
		}
		alarmBox.setChecked(event.isAlarm());
		if (event.getRepeatFrequency() != 0) {
			for (int i = 1; i < REPEAT_UNITS.length; i++) {
				if (REPEAT_UNITS[i] == event.getRepeatEveryCalendarField()) {
					repeatSpinner.setSelection(i);
				}
			}
			repeatCountView.setText(String.valueOf(event.getRepeatUntil()));
		}
		showStart();

		dateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar start = event.getStartDate();
				eventUtils.showDatePicker(ActivityEvent.this, R.string.labDate, start.get(Calendar.YEAR),
						start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH),
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePickerDialog view, int year, int month, int day) {
								event.getStartDate().set(year, month, day);
								showStart();
							}
						});
			}
		});
		timeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar start = event.getStartDate();
				eventUtils.showTimePicker(ActivityEvent.this, R.string.labTime, start.get(Calendar.HOUR_OF_DAY),
						start.get(Calendar.MINUTE), new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(RadialPickerLayout view, int hour, int minute, int second) {
								event.getStartDate().set(Calendar.HOUR_OF_DAY, hour);
								event.getStartDate().set(Calendar.MINUTE, minute);
								showStart();
							}
						});
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		// Only a new event is made into a series; viewing changes nothing.
		boolean editable = !viewOnly;
		for (View view : new View[]{subjectView, notesView, dateButton, timeButton, prioritySpinner,
				categorySpinner, alarmBox}) {
			view.setEnabled(editable);
		}
		repeatSpinner.setEnabled(rowId == -1);
		repeatCountView.setEnabled(rowId == -1);
		saveButton.setVisibility(editable ? View.VISIBLE : View.GONE);

		if (eventUtils.isHelpShown(this, 2)) {
			Intent help = new Intent(this, ActivityHelp.class);
			help.putExtra("help_page_id", 2);
			startActivity(help);
			eventUtils.markHelpShown(this, 2);
		}
	}

	private ArrayAdapter<String> spinnerAdapter(String[] labels) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	private void showStart() {
		dateButton.setText(eventUtils.formatDateWithPref(this, event.getStartDate().getTime()));
		timeButton.setText(eventUtils.formatTimeWithPref(this, event.getStartDate().getTime()));
	}

	private void save() {
		event.setSubject(subjectView.getText().toString());
		event.setNotes(notesView.getText().toString());
		event.setPriority(PRIORITIES[prioritySpinner.getSelectedItemPosition()]);
		event.setCategory(categorySpinner.getSelectedItemPosition());
		event.setAlarm(alarmBox.isChecked());
		AppointmentStore store = new AppointmentStore(EventDatabaseHelper.getInstance(this), event);
		int state;
		if (rowId == -1) {
			int unit = REPEAT_UNITS[repeatSpinner.getSelectedItemPosition()];
			int count = 1;
			if (unit != 0) {
				String text = repeatCountView.getText().toString().trim();
				count = text.isEmpty() ? 1 : Math.max(1, Integer.parseInt(text));
				event.setRepeatFrequency(1);
				event.setRepeatEveryCalendarField(unit);
				event.setRepeatUntilCalendarField(unit);
				event.setRepeatUntil(count);
				event.setRepeatId(System.currentTimeMillis());
			}
			Calendar last = (Calendar) event.getStartDate().clone();
			if (unit != 0) {
				last.add(unit, count - 1);
			}
			event.setEndDate(last);
			for (int i = 0; i < count; i++) {
				EventDatabaseHelper.OperationResult result = store.saveAppointment(true, -1);
				setAlarm(result.rowId);
				if (unit != 0) {
					event.getStartDate().add(unit, 1);
				}
			}
			state = 1;
		} else {
			// The old alarm goes before the save clears the row id from the event's values.
			eventUtils.cancelAlarm(this, event);
			store.saveAppointment(false, rowId);
			setAlarm(rowId);
			state = 2;
		}
		Bundle bundle = new Bundle();
		bundle.putInt("EventState", state);
		finishWithResult(bundle);
		finish();
	}

	private void setAlarm(long id) {
		if (event.isAlarm() && id > 0 && event.getStartDate().after(Calendar.getInstance())) {
			eventUtils.setAlarm(this, event.getSubject(), event.getPriority(), event.getRepeatFrequency(),
					(Calendar) event.getStartDate().clone(), id);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The up arrow leaves without saving, as Back does.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void initContent() {
	}
}
