/*
 * Robolectric tests of the actions on event rows, on the home pages and on the day screen
 * ActivityDayEvents. They cover the options popup, finishing and deleting one event or a whole
 * series, selection mode with its buttons, sorting, the sticky notification and adding or moving
 * events from the day screen. Each action that changes data is confirmed through the
 * DIALOG_CONFIRM dialog by confirm(). The results are read from the database by rows(), from the
 * adapters by subjects() and from the alarm manager shadow. The main looper is idled after each
 * step so that dialogs show and lists reload before anything is checked.
 */
package com.renromex.eventcalendar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renromex.eventcalendar.activities.ActivityDayEvents;
import com.renromex.eventcalendar.activities.ActivityEvent;
import com.renromex.eventcalendar.activities.ActivityHome;
import com.renromex.eventcalendar.activities.BaseActivity;
import com.renromex.eventcalendar.adapter.EventListAdapter;
import com.renromex.eventcalendar.data.AppointmentStore;
import com.renromex.eventcalendar.data.Event;
import com.renromex.eventcalendar.data.EventDatabaseHelper;
import com.renromex.eventcalendar.fragments.EventListFragment;
import com.renromex.eventcalendar.util.EventUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListActionsTest extends AppTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A series of three: same subject, RepeatFrequency 1, one RepeatID, consecutive days from today. */
    private static long[] storeSeries(String subject) {
        long[] ids = new long[3];
        for (int i = 0; i < ids.length; i++) {
            Event event = new Event();
            event.setSubject(subject);
            event.setStartDate(day(i, 23, 55));
            event.setPriority(2);
            event.setRepeatFrequency(1);
            event.setRepeatEveryCalendarField(Calendar.DAY_OF_YEAR);
            event.setRepeatUntil(3);
            event.setRepeatId(4242);
            // Saves through AppointmentStore directly, bypassing the editor, and takes the new
            // row's id from the result.
            ids[i] = new AppointmentStore(EventDatabaseHelper.getInstance(app()), event).saveAppointment(true, -1).rowId;
        }
        return ids;
    }

    /** Subject, Done and Notified of every row, in row order. */
    private static String rows() {
        Cursor c = EventDatabaseHelper.getInstance(app()).getReadableDatabase()
                .rawQuery("select Subject, Done, Notified from Appointments order by _ID", null);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            rows.add(c.getString(0) + " " + c.getInt(1) + c.getInt(2));
        }
        c.close();
        return rows.toString();
    }

    /**
     * Subjects in the adapter's current order, printed like "[Art, Mail, Zumba]".
     */
    private static String subjects(EventListAdapter adapter) {
        List<String> subjects = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            subjects.add(adapter.getEvent(i).getSubject());
        }
        return subjects.toString();
    }

    /** The home page list showing the given adapter. */
    private static ListView list(ActivityDayEvents dayEvents) {
        // Returns the day screen's own event list, found by R.id.event_list.
        return (ListView) dayEvents.findViewById(R.id.event_list);
    }

    private static String subjects(ActivityDayEvents dayEvents) {
        return subjects((EventListAdapter) list(dayEvents).getAdapter());
    }

    private static boolean noAlarms() {
        // True when the alarm manager shadow holds no scheduled alarm at all.
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty();
    }

    /** Opens a row's options popup and returns the popup's view. */
    private static View popup(BaseActivity activity, ListView list, int position) {
        // Clicking the row's options icon fills the activity's popup field, whose content view
        // holds the action items.
        list.getChildAt(position).findViewById(R.id.iv_event_options).performClick();
        return activity.popup.getContentView();
    }

    private static void clickRow(ListView list, int position) {
        // Passes the row's real view and id, so the item-click listener sees what a touch would
        // give it.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /** Presses OK or Cancel on the confirm dialog. */
    private static void confirm(FragmentActivity activity, boolean ok) {
        // Idles first so the confirm dialog fragment is added and can be found by its tag. Idles
        // again after the click so the action and the list reload run.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_CONFIRM")).getDialog();
        ((AlertDialog) dialog).getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static ActivityDayEvents dayScreen(int daysFromToday) throws Exception {
        // 23:58 on the chosen day is passed as the selected date; day 10 ahead is used below as a
        // day with no events.
        return launch(new Intent(app(), ActivityDayEvents.class)
                .putExtra("selected_date_from_calendar", day(daysFromToday, 23, 58).getTimeInMillis()));
    }

    private static void longPress(ListView list, int position) {
        // Calls the list's long-click listener directly with the row's view and id. In these tests
        // that enters selection mode.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    private static void press(ActivityHome home, ListView list, int button) {
        ((View) list.getParent()).findViewById(button).performClick();
        confirm(home, true);
    }

    private static void sortBy(Activity activity, int position) {
        // The sort menu item opens a dialog with a list of orders. Position 0 sorts by subject
        // (Art, Mail, Zumba), and position 2 by priority from high to low (8, 5, 2).
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_listview)).performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    private static String notificationText() {
        // Text of the notification posted under id 945894598.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(945894598).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void rowPopupOffersTheRowsActionsAndEdits() throws Exception {
        // A single event is stored for today and the Gym series for today through the day after
        // tomorrow.
        long dentist = storeEvent("Dentist", day(0, 23, 50), 5, false);
        long[] gym = storeSeries("Gym");
        ActivityHome home = startApp();
        ListView today = listOf(home, EventListFragment.adapterToday);

        View single = popup(home, today, 0);
        // A single event's popup hides the actions that act on a whole series.
        assertEquals(View.GONE, single.findViewById(R.id.actionDeleteAll).getVisibility());
        assertEquals(View.GONE, single.findViewById(R.id.actionFinishAll).getVisibility());
        assertEquals(View.VISIBLE, single.findViewById(R.id.actionFinished).getVisibility());
        single.findViewById(R.id.actionEdit).performClick();
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals(home.getString(R.string.action_edit), edit.getAction());
        assertEquals(dentist, edit.getLongExtra("RowId", 0));

        ActivityDayEvents dayEvents = dayScreen(1);
        // Tomorrow's day screen lists only the series' second row, so its popup shows the series
        // actions and Edit opens gym[1].
        View series = popup(dayEvents, list(dayEvents), 0);
        assertEquals(View.VISIBLE, series.findViewById(R.id.actionDeleteAll).getVisibility());
        assertEquals(View.VISIBLE, series.findViewById(R.id.actionFinishAll).getVisibility());
        series.findViewById(R.id.actionEdit).performClick();
        assertEquals(gym[1], shadowOf(dayEvents).getNextStartedActivity().getLongExtra("RowId", 0));
    }

    @Test
    public void finishOneMovesItToTheFinishedPageAndCancelsItsAlarm() throws Exception {
        long dentist = storeEvent("Dentist", day(0, 23, 50), 5, false);
        storeEvent("Lunch", day(0, 23, 52), 5, false);
        // Schedules an alarm for Dentist and adds it to the boot list, so finishing has an alarm
        // to cancel.
        EventUtils.getInstance().setAlarm(app(), "Dentist", 5, 0, day(0, 23, 50), dentist);
        EventUtils.getInstance().addToBootList(app(), dentist);
        ActivityHome home = startApp();
        ListView today = listOf(home, EventListFragment.adapterToday);

        popup(home, today, 0).findViewById(R.id.actionFinished).performClick();
        // Declining the confirm dialog leaves Done at 0.
        confirm(home, false);
        assertEquals("[Dentist 01, Lunch 00]", rows());
        popup(home, today, 0).findViewById(R.id.actionFinished).performClick();
        confirm(home, true);

        // Confirming sets Done to 1 and Notified to 0 for Dentist only, and cancels its alarm.
        assertEquals("[Dentist 10, Lunch 00]", rows());
        assertTrue(noAlarms());
        assertEquals("[Lunch]", subjects(EventListFragment.adapterToday));
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals("[Dentist]", subjects(EventListFragment.adapterFinished));
    }

    @Test
    public void finishSeriesOnTheDayScreenMarksEveryRowDone() throws Exception {
        storeEvent("Dentist", day(1, 9, 0), 5, false);
        storeSeries("Gym");
        startApp();
        ActivityDayEvents dayEvents = dayScreen(1);
        // On tomorrow's day screen Dentist at 9:00 comes before Gym at 23:55, so position 1 is
        // Gym.
        popup(dayEvents, list(dayEvents), 1).findViewById(R.id.actionFinishAll).performClick();
        confirm(dayEvents, true);

        // Finish all marks every row of the series done, the ones on other days included.
        assertEquals("[Dentist 00, Gym 10, Gym 10, Gym 10]", rows());
        assertTrue(((EventListAdapter) list(dayEvents).getAdapter()).getEvent(1).isDone());
    }

    @Test
    public void deleteOneOnHomeAndSeriesOnTheDayScreen() throws Exception {
        long dentist = storeEvent("Dentist", day(0, 23, 50), 5, false);
        storeEvent("Lunch", day(1, 9, 0), 5, false);
        storeSeries("Gym");
        EventUtils.getInstance().setAlarm(app(), "Dentist", 5, 0, day(0, 23, 50), dentist);
        ActivityHome home = startApp();

        // Deleting one event removes only its row and its alarm, and today's list keeps the
        // series' first row.
        popup(home, listOf(home, EventListFragment.adapterToday), 0).findViewById(R.id.actionDelete).performClick();
        confirm(home, true);
        assertEquals("[Lunch 00, Gym 00, Gym 00, Gym 00]", rows());
        assertTrue(noAlarms());
        assertEquals("[Gym]", subjects(EventListFragment.adapterToday));

        ActivityDayEvents dayEvents = dayScreen(2);
        // Delete all on the series' last day removes all three Gym rows, today's and tomorrow's
        // included.
        popup(dayEvents, list(dayEvents), 0).findViewById(R.id.actionDeleteAll).performClick();
        confirm(dayEvents, true);
        assertEquals("[Lunch 00]", rows());
        assertEquals(0, (list(dayEvents)).getCount());
    }

    @Test
    public void selectionModeMarksRowsAndItsButtonsActOnThem() throws Exception {
        storeEvent("Dentist", day(0, 23, 50), 5, false);
        storeEvent("Lunch", day(0, 23, 52), 5, false);
        storeSeries("Gym");
        storeEvent("Meeting", day(1, 9, 30), 5, false);
        storeEvent("Breakfast", day(-1, 8, 0), 5, false);
        ActivityHome home = startApp();
        ListView today = listOf(home, EventListFragment.adapterToday);
        View buttons = ((View) today.getParent()).findViewById(R.id.action_buttons);

        // Today's rows, in time order, are Dentist, Lunch and Gym's first row. A long press on row
        // 0 selects it, shows the action buttons and hides the floating button.
        longPress(today, 0);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        assertEquals(View.GONE, home.floatingButton.getVisibility());
        // Two clicks on row 1 select and then deselect it, which leaves the mode on because row 0
        // is still selected.
        clickRow(today, 1);
        clickRow(today, 1);
        assertTrue(EventListFragment.selectionMode);
        // Deselecting the last selected row ends selection mode and brings back the floating
        // button.
        clickRow(today, 0);
        assertEquals(View.GONE, buttons.getVisibility());
        assertEquals(View.VISIBLE, home.floatingButton.getVisibility());

        longPress(today, 0);
        clickRow(today, 1);
        // Finishing the two selected rows marks Dentist and Lunch done. The next long press then
        // selects Gym's today row, the only one left on the page, and deletes just that row.
        press(home, today, R.id.finish_button);
        longPress(today, 0);
        press(home, today, R.id.delete_button);
        assertEquals("[Dentist 10, Lunch 10, Gym 00, Gym 00, Meeting 00, Breakfast 00]", rows());

        ListView tomorrow = listOf(home, EventListFragment.adapterTomorrow);
        longPress(tomorrow, 0);
        // Finish all on the tomorrow page finishes both its rows, Meeting and the series' tomorrow
        // row. The series' third row stays open.
        press(home, tomorrow, R.id.finish_all_button);
        ListView expired = listOf(home, EventListFragment.adapterExpired);
        longPress(expired, 0);
        // Delete all on the expired page removes Breakfast.
        press(home, expired, R.id.delete_all_button);
        assertEquals("[Dentist 10, Lunch 10, Gym 10, Gym 00, Meeting 10]", rows());
        assertEquals("[]", subjects(EventListFragment.adapterTomorrow));
        // Four finished events: Dentist, Lunch, Gym and Meeting.
        assertEquals(4, EventListFragment.finishedEvents.size());
    }


    @Test
    public void sortingFollowsThePopupsOrder() throws Exception {
        storeEvent("Zumba", day(0, 23, 50), 8, false);
        storeEvent("Art", day(0, 23, 52), 2, false);
        storeEvent("Mail", day(0, 23, 54), 5, false);
        ActivityHome home = startApp();
        // Before any sorting the rows follow their times, 23:50, 23:52 and 23:54.
        assertEquals("[Zumba, Art, Mail]", subjects(EventListFragment.adapterToday));

        sortBy(home, 0);
        assertEquals("[Art, Mail, Zumba]", subjects(EventListFragment.adapterToday));
        sortBy(home, 2);
        assertEquals("[Zumba, Mail, Art]", subjects(EventListFragment.adapterToday));
        // The home order is saved under its own preference, and the day screen below saves its
        // order under another.
        assertEquals(2, EventUtils.getInstance().getIntPreference(home, "sort_type_events_home"));

        ActivityDayEvents dayEvents = dayScreen(0);
        sortBy(dayEvents, 0);
        assertEquals("[Art, Mail, Zumba]", subjects(dayEvents));
        assertEquals(0, EventUtils.getInstance().getIntPreference(home, "sort_type_event_day"));

        // Ten days ahead has no events, so the sort menu shows a warning dialog instead of the
        // list of orders.
        ActivityDayEvents emptyDay = dayScreen(10);
        shadowOf(emptyDay).clickMenuItem(R.id.action_sort);
        ShadowLooper.idleMainLooper();
        Dialog warning = ((DialogFragment) emptyDay.getSupportFragmentManager().findFragmentByTag("DIALOG_WARNING")).getDialog();
        assertEquals(home.getString(R.string.msgNoEventsToSort), ((TextView) warning.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void stickyNotificationCountsTodaysEventsOnReload() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("prefSticky", true).commit();
        storeEvent("Dentist", day(0, 23, 50), 5, false);
        storeEvent("Lunch", day(0, 23, 52), 5, false);
        storeEvent("Meeting", day(1, 9, 30), 5, false);
        ActivityHome home = startApp();

        // Sorting reloads the home lists, and the reload posts the notification with today's
        // count: 2, as Meeting is tomorrow.
        sortBy(home, 1);
        assertEquals("2 events for today", notificationText());
        popup(home, listOf(home, EventListFragment.adapterToday), 0).findViewById(R.id.actionFinished).performClick();
        confirm(home, true);
        // Finishing one of today's events brings the count to 1, in the singular form.
        assertEquals("1 event for today", notificationText());
    }

    @Test
    public void dayScreenListsItsDayAndItsButtonAddsOnThatDay() throws Exception {
        storeEvent("Dentist", day(0, 23, 50), 5, false);
        storeSeries("Gym");
        startApp();
        ActivityDayEvents dayEvents = dayScreen(1);
        // Tomorrow's day screen lists only the series' tomorrow row.
        assertEquals("[Gym]", subjects(dayEvents));

        dayEvents.findViewById(R.id.iv_add_event_day).performClick();
        ShadowActivity.IntentForResult request = shadowOf(dayEvents).getNextStartedActivityForResult();
        assertEquals(dayEvents.getString(R.string.action_new), request.intent.getAction());
        ActivityEvent editor = launch(new Intent(request.intent));
        ((EditText) editor.findViewById(R.id.edit_subject)).setText("Swim");
        // Saved without picking a date, Swim shows up on this day's list, so the editor takes its
        // date from the day screen.
        editor.findViewById(R.id.btn_save).performClick();
        // Returning the editor's result to the day screen reloads its list with the new event.
        shadowOf(dayEvents).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        assertEquals("[Dentist 00, Gym 00, Gym 00, Gym 00, Swim 00]", rows());
        assertEquals("[Gym, Swim]", subjects(dayEvents));
    }

    @Test
    public void dayScreenClosesWhenTheEditorMovesItsLastEventAway() throws Exception {
        storeEvent("Party", day(5, 20, 0), 5, false);
        startApp();
        ActivityDayEvents dayEvents = dayScreen(5);
        popup(dayEvents, list(dayEvents), 0).findViewById(R.id.actionEdit).performClick();
        ShadowActivity.IntentForResult request = shadowOf(dayEvents).getNextStartedActivityForResult();
        ActivityEvent editor = launch(new Intent(request.intent));
        editor.findViewById(R.id.btn_date).performClick();
        editor.getFragmentManager().executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) editor.getFragmentManager().findFragmentByTag("DATE_PICKER");
        Calendar next = day(6, 20, 0);
        picker.onDayOfMonthSelected(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));
        // Applies the picked date to the editor without pressing the dialog's OK button.
        picker.notifyOnDateListener();
        editor.findViewById(R.id.btn_save).performClick();
        // The day screen stays open until it gets the editor's result.
        assertFalse(dayEvents.isFinishing());

        shadowOf(dayEvents).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Once the result arrives and the day has no events left, the day screen closes. The row
        // count is unchanged because the edit updated the same row.
        assertTrue(dayEvents.isFinishing());
        assertEquals("[Party 00]", rows());
    }
}
