/*
 * Robolectric tests of the event editor ActivityEvent in new, view and edit mode, each started
 * from the home screen the way the app starts it. requested() takes the for-result intent home
 * queued, checks its action and request code (11 for new, 12 for view or edit) and launches a copy
 * of it. save() clicks save, checks the result and hands it back to home, which reloads its lists;
 * the tests then read the lists, the database and the scheduled alarms. The home and request
 * fields carry state between these helpers. A test must go through newFromHome or editFromOptions
 * before save, since save returns its result through request.
 */
package com.renromex.eventcalendar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.renromex.eventcalendar.activities.ActivityEvent;
import com.renromex.eventcalendar.activities.ActivityHelp;
import com.renromex.eventcalendar.activities.ActivityHome;
import com.renromex.eventcalendar.data.Event;
import com.renromex.eventcalendar.fragments.EventListFragment;
import com.renromex.eventcalendar.util.EventUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorTest extends AppTest {

    /**
     * Id of the OK button in the date and time picker library's dialogs; both pickers use it.
     */
    private static final int MDTP_OK = com.wdullaer.materialdatetimepicker.R.id.ok;

    /**
     * Created once per test by newFromHome and reused, so every editor in a test reports back to
     * the same home screen.
     */
    private ActivityHome home;
    /**
     * The latest for-result start recorded by requested(); save() passes its intent back to home
     * with the editor's result.
     */
    private IntentForResult request;

    @Test
    public void newEventIsSavedShownTomorrowAndAlarmed() throws Exception {
        ActivityEvent editor = newFromHome();
        // The first new-event editor opens help page 2 on its own; the last line of this test
        // checks that a second one opens nothing.
        Intent help = shadowOf(editor).getNextStartedActivity();
        assertEquals(ActivityHelp.class.getName(), help.getComponent().getClassName());
        assertEquals(2, help.getIntExtra("help_page_id", 0));

        Event event = saveNew(editor, "Dentist", day(1, 9, 30), 0);

        // Priority spinner position 0 is stored as priority 8, while position 2 is stored as 2 in
        // the repeat test.
        assertEquals(8, event.getPriority());
        assertEquals(1, event.getCategory());
        assertEquals(day(1, 9, 30).getTimeInMillis(), event.getStartDate().getTimeInMillis());
        assertTrue(event.isAlarm());
        // The alarm fires at the event's start. Its pending intent carries the ERALARM action and
        // the row id that was stored.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(day(1, 9, 30).getTimeInMillis(), alarm.triggerAtTime);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.renromex.activities.ERALARM", fired.getAction());
        assertEquals(event.getId(), fired.getLongExtra("notification_row_id", -1));
        // A second new event from the same home starts no help page.
        assertNull(shadowOf(newFromHome()).getNextStartedActivity());
    }

    @Test
    public void tappedRowOpensForViewing() throws Exception {
        Event event = saveNew(newFromHome(), "Dentist", day(1, 9, 30), 0);

        ListView list = listOf(home, EventListFragment.adapterTomorrow);
        // A plain tap on a row asks for the viewer with request code 12 and the row id in RowId.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        ActivityEvent viewer = requested(R.string.action_view, 12);

        assertEquals(event.getId(), request.intent.getLongExtra("RowId", 0));
        EditText subject = (EditText) viewer.findViewById(R.id.edit_subject);
        assertEquals("Dentist", subject.getText().toString());
        // View mode shows the stored values in disabled fields and hides save. Priority 8 shows as
        // spinner position 0.
        assertFalse(subject.isEnabled());
        assertEquals(EventUtils.getInstance().formatTimeWithPref(viewer, day(1, 9, 30).getTime()),
                ((Button) viewer.findViewById(R.id.btn_time)).getText().toString());
        assertEquals(EventUtils.getInstance().formatDateWithPref(viewer, day(1, 9, 30).getTime()),
                ((Button) viewer.findViewById(R.id.btn_date)).getText().toString());
        assertEquals(0, ((Spinner) viewer.findViewById(R.id.spin_priority)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) viewer.findViewById(R.id.spin_category)).getSelectedItemPosition());
        assertTrue(((CheckBox) viewer.findViewById(R.id.chk_alarm)).isChecked());
        assertEquals(View.GONE, viewer.findViewById(R.id.btn_save).getVisibility());

        // The toolbar's up arrow leaves the viewer.
        ViewGroup toolbar = (ViewGroup) viewer.findViewById(R.id.tool_bar);
        // The toolbar's up arrow is its ImageButton child, so clicking every ImageButton child
        // clicks it.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void editFromRowOptionsUpdatesTheSameRowAndItsAlarm() throws Exception {
        long id = saveNew(newFromHome(), "Dentist", day(1, 9, 30), 0).getId();

        ActivityEvent editor = editFromOptions(id);
        ((EditText) editor.findViewById(R.id.edit_subject)).setText("Doctor");
        // Only the time changes; the date stays tomorrow, so the row stays first on the tomorrow
        // page.
        pickTime(editor, 11, 15);
        // State 2 marks an edit, where a new event reports 1.
        save(editor, 2);

        List<Event> rows = EventUtils.getInstance().getAllAppointments(home);
        // Editing updates the same row instead of adding one, and keeps the priority it had.
        assertEquals(1, rows.size());
        assertEquals(id, rows.get(0).getId());
        assertEquals("Doctor", rows.get(0).getSubject());
        assertEquals(day(1, 11, 15).getTimeInMillis(), rows.get(0).getStartDate().getTimeInMillis());
        assertEquals(8, rows.get(0).getPriority());
        assertEquals("Doctor", ((Event) EventListFragment.adapterTomorrow.getItem(0)).getSubject());
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // The alarm is moved rather than added: still one alarm, now at 11:15, for the same row
        // id.
        assertEquals(1, scheduled.size());
        assertEquals(day(1, 11, 15).getTimeInMillis(), scheduled.get(0).triggerAtTime);
        assertEquals(id, shadowOf(scheduled.get(0).operation).getSavedIntent().getLongExtra("notification_row_id", -1));

        editor = editFromOptions(id);
        ((CheckBox) editor.findViewById(R.id.chk_alarm)).setChecked(false);
        save(editor, 2);
        assertFalse(EventUtils.getInstance().getAllAppointments(home).get(0).isAlarm());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    /**
     * Opens the options popup of the first row on the tomorrow page and picks Edit. It expects an
     * edit request with code 12 for the given row id.
     */
    private ActivityEvent editFromOptions(long id) throws Exception {
        ListView list = listOf(home, EventListFragment.adapterTomorrow);
        // The options icon inside the row opens the popup that home keeps in its popup field.
        list.getChildAt(0).findViewById(R.id.iv_event_options).performClick();
        home.popup.getContentView().findViewById(R.id.actionEdit).performClick();
        ActivityEvent editor = requested(R.string.action_edit, 12);
        assertEquals(id, request.intent.getLongExtra("RowId", 0));
        return editor;
    }

    @Test
    public void repeatEveryDayThreeTimesMakesThreeRows() throws Exception {
        ActivityEvent editor = newFromHome();
        ((Spinner) editor.findViewById(R.id.spin_repeat_unit)).setSelection(2);
        ((EditText) editor.findViewById(R.id.edit_repeat_count)).setText("3");
        saveNew(editor, "Gym", day(1, 9, 30), 2);

        List<Event> rows = EventUtils.getInstance().getAllAppointments(home);
        assertEquals(3, rows.size());
        for (int i = 0; i < 3; i++) {
            Event row = rows.get(i);
            // Row i starts i days after the first at the same time: tomorrow, the day after and
            // the day after that, all at 9:30. All three share one non-zero repeat id and the same
            // repeat fields.
            assertEquals(day(1 + i, 9, 30).getTimeInMillis(), row.getStartDate().getTimeInMillis());
            assertEquals(rows.get(0).getRepeatId(), row.getRepeatId());
            assertEquals(1, row.getRepeatFrequency());
            assertEquals(Calendar.DAY_OF_YEAR, row.getRepeatEveryCalendarField());
            assertEquals(Calendar.DAY_OF_YEAR, row.getRepeatUntilCalendarField());
            assertEquals(3, row.getRepeatUntil());
            assertEquals(2, row.getPriority());
        }
        assertNotEquals(0, rows.get(0).getRepeatId());
        // Each row of the series gets its own alarm.
        assertEquals(3, alarms().getScheduledAlarms().size());
    }

    /** Starts the app, taps the floating button and starts the editor it asks for. */
    private ActivityEvent newFromHome() throws Exception {
        // Home is started only for the first editor of a test.
        if (home == null) {
            home = startApp();
        }
        // Clears earlier starts so the request read next is the floating button's.
        shadowOf(home).clearNextStartedActivities();
        home.floatingButton.performClick();
        return requested(R.string.action_new, 11);
    }

    private ActivityEvent requested(int action, int requestCode) throws Exception {
        request = shadowOf(home).getNextStartedActivityForResult();
        // Also discards the plain started-activity record of the same start, so later reads of
        // that queue see only newer starts.
        shadowOf(home).getNextStartedActivity();
        assertEquals(home.getString(action), request.intent.getAction());
        assertEquals(requestCode, request.requestCode);
        // Launches a copy, so the editor cannot change the intent that save() later hands back to
        // home.
        return launch(new Intent(request.intent));
    }

    /** Fills in a new event (category 1), saves it and returns the first row of the tomorrow page. */
    private Event saveNew(ActivityEvent editor, String subject, Calendar start, int priority) {
        ((EditText) editor.findViewById(R.id.edit_subject)).setText(subject);
        // Picking a date opens the picker dialog. Setting the day on it and pressing its OK button
        // applies the date to the editor.
        editor.findViewById(R.id.btn_date).performClick();
        DatePickerDialog date = (DatePickerDialog) picker(editor, "DATE_PICKER");
        date.onDayOfMonthSelected(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        date.getDialog().findViewById(MDTP_OK).performClick();
        pickTime(editor, start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
        ((Spinner) editor.findViewById(R.id.spin_priority)).setSelection(priority);
        ((Spinner) editor.findViewById(R.id.spin_category)).setSelection(1);
        // State 1 marks a new event.
        save(editor, 1);
        // The event is read back from the first row of the tomorrow page, so start must be
        // tomorrow and no earlier event may already be on that page.
        assertEquals(subject, ((Event) EventListFragment.adapterTomorrow.getItem(0)).getSubject());
        return (Event) EventListFragment.adapterTomorrow.getItem(0);
    }

    private void pickTime(ActivityEvent editor, int hour, int minute) {
        editor.findViewById(R.id.btn_time).performClick();
        TimePickerDialog time = (TimePickerDialog) picker(editor, "TIME_PICKER");
        ((RadialPickerLayout) time.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker))
                .setTime(new Timepoint(hour, minute));
        time.getDialog().findViewById(MDTP_OK).performClick();
    }

    private static android.app.Fragment picker(ActivityEvent editor, String tag) {
        FragmentManager fragments = editor.getFragmentManager();
        // The picker is shown through a fragment transaction that has not run yet. Running pending
        // transactions first lets findFragmentByTag find it.
        fragments.executePendingTransactions();
        return fragments.findFragmentByTag(tag);
    }

    /** Saves, checks the result and hands it back to home. */
    private void save(ActivityEvent editor, int state) {
        // Saving must finish the editor with RESULT_OK and an EventState extra that tells a new
        // event (1) from an edit (2).
        editor.findViewById(R.id.btn_save).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(state, result.getExtras().getInt("EventState"));
        // Delivers the result to home as the app would for this request. Idling the looper then
        // lets home's reload finish before the lists are read.
        shadowOf(home).receiveResult(request.intent, shadowOf(editor).getResultCode(), result);
        ShadowLooper.idleMainLooper();
    }

    /** The home page's list that shows the given adapter. */
    private ShadowAlarmManager alarms() {
        // Robolectric's alarm manager shadow, which lists the alarms the app has scheduled.
        return shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
    }
}
