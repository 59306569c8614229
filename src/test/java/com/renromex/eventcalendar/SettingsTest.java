/*
 * Robolectric tests of ActivitySettings, opened from drawer item 0. The tests find the
 * PreferenceFragment in android.R.id.content and tap preference rows through its ListView, as a
 * user would. They then drive the dialogs those taps open: list choices, the DND window with its
 * time pickers, and the notification group dialog with its ringtone picker. Stored values are read
 * back through EventUtils and PreferencesManager, and settings is reopened to check that summaries
 * and checkboxes survive.
 */
package com.renromex.eventcalendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renromex.eventcalendar.activities.ActivitySettings;
import com.renromex.eventcalendar.util.EventUtils;
import com.renromex.eventcalendar.util.PreferencesManager;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    /**
     * Item 0 of the drawer must start ActivitySettings. The started Intent is launched as a fresh
     * activity, so every call builds a new settings screen over the same stored preferences.
     */
    private static ActivitySettings openSettings() throws Exception {
        Intent intent = DrawerTest.clickDrawer(startApp(), 0);
        assertEquals(ActivitySettings.class.getName(), intent.getComponent().getClassName());
        return launch(intent);
    }

    private static PreferenceFragment fragment(Activity settings) {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Preference pref(Activity settings, String key) {
        return fragment(settings).findPreference(key);
    }

    /** Taps the preference's row in the settings list and returns the dialog it opens, if any. */
    private static Dialog tap(Activity settings, String key) {
        // Finds the preference's list position by identity with the fragment's Preference object,
        // then clicks that position. Idling lets any dialog appear.
        ListView list = (ListView) fragment(settings).getView().findViewById(android.R.id.list);
        int row = 0;
        while (list.getAdapter().getItem(row) != pref(settings, key)) row++;
        list.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
        // getLatestDialog returns the most recently shown dialog, so for checkbox rows callers
        // ignore the result.
        return ShadowDialog.getLatestDialog();
    }

    private static void choose(Activity settings, String key, int index) {
        ((AlertDialog) tap(settings, key)).getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listChoicesAreStoredAndStayChosen() throws Exception {
        ActivitySettings settings = openSettings();
        Date now = new Date();
        ListPreference date = (ListPreference) pref(settings, "prefDateFormat");
        // Entry 7 of the date format list previews today as yyyy-MM-dd, which is why index 7 is
        // chosen below.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now), date.getEntries()[7]);

        choose(settings, "prefDateFormat", 7);
        choose(settings, "prefTimeFormat", 1);
        choose(settings, "prefStartDay", 1);
        choose(settings, "prefWeekEnd", 1);

        EventUtils utils = EventUtils.getInstance();
        // Index 1 of the time format gives 24-hour HH:mm. Index 1 of the start-day and weekend
        // lists gives Sunday, with Sunday as the only weekend day.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(now), utils.formatDateWithPref(settings, now));
        assertEquals(new SimpleDateFormat("HH:mm").format(now), utils.formatTimeWithPref(settings, now));
        assertTrue(utils.is24HourFormat(settings));
        assertEquals(Calendar.SUNDAY, utils.getFirstDayOfWeek(settings));
        assertArrayEquals(new int[]{Calendar.SUNDAY}, utils.getWeekendDays(settings));

        ActivitySettings again = openSettings();
        // The list stores the chosen index as its value, here "7", and a reopened screen shows the
        // chosen entries as summaries.
        assertEquals("7", ((ListPreference) pref(again, "prefDateFormat")).getValue());
        assertEquals(date.getEntries()[7], pref(again, "prefDateFormat").getSummary());
        assertEquals("Sunday", pref(again, "prefStartDay").getSummary());
        assertEquals("Sunday", pref(again, "prefWeekEnd").getSummary());
    }

    @Test
    public void stickyNotificationFollowsTheBox() throws Exception {
        // One event today at 23:59 makes the sticky notification read "1 event for today".
        storeEvent("Dentist", day(0, 23, 59), 5, false);
        ActivitySettings settings = openSettings();
        NotificationManager manager = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);

        // Checking the box posts the notification under its fixed id; unchecking cancels it.
        tap(settings, "prefSticky");
        assertEquals("1 event for today",
                shadowOf(shadowOf(manager).getNotification(945894598)).getContentText().toString());

        tap(settings, "prefSticky");
        assertNull(shadowOf(manager).getNotification(945894598));
    }

    /**
     * executePendingTransactions makes the TIME_PICKER fragment findable right after the click.
     * After OK, running pending transactions and idling delivers the picked time back to the DND
     * dialog.
     */
    private static void pickTime(Activity settings, AlertDialog dnd, int button, int hour, int minute) {
        dnd.findViewById(button).performClick();
        settings.getFragmentManager().executePendingTransactions();
        TimePickerDialog picker = (TimePickerDialog) settings.getFragmentManager().findFragmentByTag("TIME_PICKER");
        ((RadialPickerLayout) picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker))
                .setTime(new Timepoint(hour, minute));
        picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        settings.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dndStoresItsWindowAndRefusesAnEmptyOne() throws Exception {
        ActivitySettings settings = openSettings();
        Preference dndPref = pref(settings, "prefDND");

        AlertDialog dnd = (AlertDialog) tap(settings, "prefDND");
        pickTime(settings, dnd, R.id.btnDNDStart, 6, 0);
        // With only the start changed to 6:00, confirming is refused with the equal-times toast
        // and the DND checkbox stays off.
        dnd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Start time and end time can't be same", ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBoxPreference) dndPref).isChecked());

        // The refused dialog stays open; the corrected window is stored and turns DND on.
        pickTime(settings, dnd, R.id.btnDNDStart, 22, 30);
        pickTime(settings, dnd, R.id.btnDNDEnd, 7, 15);
        dnd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        PreferencesManager prefs = PreferencesManager.getInstance(settings);
        // Hours and minutes are stored separately and unpadded, so this concatenation reads
        // 22:30-7:15.
        assertEquals("22:30-7:15", prefs.getDndStartHour() + ":" + prefs.getDndStartMinute() + "-"
                + prefs.getDndEndHour() + ":" + prefs.getDndEndMinute());
        assertFalse(dnd.isShowing());
        assertTrue(((CheckBoxPreference) dndPref).isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("prefDND", false));
        // The summary shows the window in 12-hour form, both right away and on a reopened screen.
        assertEquals("10:30 PM - 07:15 AM", dndPref.getSummary());
        assertEquals("10:30 PM - 07:15 AM", pref(openSettings(), "prefDND").getSummary());
    }

    @Test
    public void notificationDialogStoresItsChoicesAndRingtone() throws Exception {
        ActivitySettings settings = openSettings();
        Dialog dialog = tap(settings, "prefEventsMedium");
        // The dialog opened from prefEventsMedium edits group 2; the assertions at the end show
        // group 3 left untouched.
        dialog.findViewById(R.id.prefVibrate).performClick();
        dialog.findViewById(R.id.prefAlarm).performClick();
        assertFalse(((CheckBox) dialog.findViewById(R.id.cbPrefSound)).isChecked());
        dialog.findViewById(R.id.prefAlarmDuration).performClick();
        EditText duration = (EditText) dialog.findViewById(R.id.etPrefAlarmDuration);
        assertEquals("5", duration.getText().toString());
        // The duration field rejects out-of-range input: 75 leaves it empty, and inserting 6
        // before 5 (65) keeps 5. 30 is accepted and later stored.
        duration.setText("75");
        assertEquals("", duration.getText().toString());
        duration.setText("5");
        duration.getText().insert(0, "6");
        assertEquals("5", duration.getText().toString());
        duration.setText("30");

        dialog.findViewById(R.id.prefAlarmFile).performClick();
        // The alarm file row starts the system ringtone picker for a result. The tone gets shadow
        // media info before the result is delivered back through receiveResult.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/12");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(settings, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals("12", ((TextView) dialog.findViewById(R.id.tvPrefAlarmFile)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        PreferencesManager prefs = PreferencesManager.getInstance(settings);
        // After the positive button, group 2 stores its four switches, the 30-minute duration and
        // the picked tone. Reopening shows the vibrate and alarm boxes checked.
        assertTrue(prefs.isReminder1Enabled(2));
        assertFalse(prefs.isReminder2Enabled(2));
        assertTrue(prefs.isReminder3Enabled(2));
        assertTrue(prefs.isReminder4Enabled(2));
        assertEquals(30, prefs.getReminderDuration(2));
        assertEquals(tone, prefs.getRingtoneUri(settings, 2));
        assertFalse(prefs.isReminder3Enabled(3));

        Dialog again = tap(openSettings(), "prefEventsMedium");
        assertTrue(((CheckBox) again.findViewById(R.id.cbPrefVibrate)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.cbPrefAlarm)).isChecked());
    }
}
