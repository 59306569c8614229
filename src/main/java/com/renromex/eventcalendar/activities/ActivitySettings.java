/*
 * Builds the app's settings screen: the activity only hosts SettingsFragment, which inflates the
 * preference XML and passes each preference to a static setup helper. The list helpers use index
 * strings ("0", "1", ...) as stored values and readable labels as entries, and set each summary
 * from the stored index. The checkbox helpers attach change listeners that show or cancel the app
 * notification, or open a dialog to edit the do-not-disturb window. Static fields carry state
 * between these pieces: the three notification preferences and ringtoneTarget let onActivityResult
 * route a picked ringtone, so pickRingtone must run before the result arrives, and the dnd fields
 * hold the window being edited until it is saved.
 */
package com.renromex.eventcalendar.activities;


import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.renromex.eventcalendar.NotificationPreference;
import com.renromex.eventcalendar.R;
import com.renromex.eventcalendar.fragments.EventListFragment;
import com.renromex.eventcalendar.logging.FileLogger;
import com.renromex.eventcalendar.settings.AppSettings;
import com.renromex.eventcalendar.util.EventUtils;
import com.renromex.eventcalendar.util.PreferencesManager;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog.OnTimeSetListener;
import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings( "deprecation" )
public class ActivitySettings extends PreferenceActivity implements
        OnSharedPreferenceChangeListener {
    /**
     * Tag passed to every FileLogger call in this class.
     */
    private static final String tag = ActivitySettings.class.getSimpleName();
    /**
     * Assigned in SettingsFragment.onCreate; onActivityResult saves a picked ringtone into one of
     * these, chosen by ringtoneTarget.
     */
    private static NotificationPreference firstNotification,
            secondNotification, thirdNotification;
    /**
     * Remembers which slot pickRingtone was called for, because the picker's answer comes back in
     * the separate onActivityResult callback. There, 3 selects firstNotification, 2
     * secondNotification and 1 thirdNotification.
     */
    private static int ringtoneTarget;
    /**
     * Working copy of the do-not-disturb window, shared by setupDnd and its dialog listeners. It
     * is reloaded from PreferencesManager when setupDnd runs with the box checked and each time
     * the dialog opens, and written back only when OK accepts the window.
     */
    private static int dndStartHour = 24;
    private static int dndStartMinute = 0;
    private static int dndEndHour = 6;
    private static int dndEndMinute = 0;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Crashlytics is started before any other work, and the string key marks crash reports as
        // coming from this screen.
        Fabric.with(this, new Crashlytics());
        Crashlytics.setString("onCreate", "ActivitySettings");
        EventUtils.getInstance().trackScreen(ActivitySettings.this.getApplication(), "ActivitySettings");

        // The fragment does all preference setup, so the activity itself inflates no preferences.
        showSettingsFragment();
    }

    @Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        // Ignores resid and first and always applies the Holo light style with a dark action bar,
        // whatever theme resource the platform passes in.
        theme.applyStyle(android.R.style.Theme_Holo_Light_DarkActionBar, true);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showSettingsFragment() {
        // Because this is a replace into android.R.id.content, a fragment restored after
        // recreation is swapped out rather than stacked under a second copy.
        getFragmentManager().beginTransaction().replace(
                android.R.id.content, new SettingsFragment()).commit();
    }

    /**
     * Stores target for onActivityResult and opens the system ringtone picker with a "default"
     * entry listed. Only targets 1, 2 and 3 are acted on when the result comes back.
     */
    public void pickRingtone( int target ) {
        ringtoneTarget = target;
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                getResources().getString(R.string.msgSelectRingtone));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                RingtoneManager.TYPE_ALL);
        // onActivityResult does not compare the request code, so any RESULT_OK reaching this
        // activity goes through the ringtone branch.
        startActivityForResult(intent, 7868);
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // The picker returns a null URI when "Silent" is chosen, and the null check below
            // means that choice saves nothing.
            Uri ringtoneUri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            FileLogger.logMessage(tag, "onActivityResult", "uri=" + ringtoneUri);

            if (ringtoneUri != null) {
                if (ringtoneTarget == 3) {
                    // The target number itself is passed on to saveRingtone along with the URI.
                    firstNotification.saveRingtone(ringtoneTarget, ringtoneUri);
                }
                else if (ringtoneTarget == 2) {
                    secondNotification.saveRingtone(ringtoneTarget, ringtoneUri);
                }
                else if (ringtoneTarget == 1) {
                    thirdNotification.saveRingtone(ringtoneTarget, ringtoneUri);
                }
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key ) {
        // The preference is looked up by the changed key. Only list preferences get their summary
        // refreshed, to the label of the newly chosen entry.
        Preference pref = findPreference(key);

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary( listPref.getEntry() );
        }
    }

    /**
     * Fills the checkbox summary from the stored window, then installs a listener that opens the
     * editing dialog when the box is ticked. The context must be an Activity, since it is cast
     * here and used to build the dialog and the time pickers.
     */
    private static void setupDnd( final CheckBoxPreference checkBox, final Context context ) {
        final PreferencesManager manager = PreferencesManager.getInstance(context);
        final EventUtils utils = EventUtils.getInstance();
        final Activity activity = (Activity) context;

        // When checked, the summary reads "start - end". One Calendar is reused and only its hour
        // and minute change, so both times fall on today's date.
        if (checkBox.isChecked()) {
            dndStartHour = manager.getDndStartHour();
            dndStartMinute = manager.getDndStartMinute();

            Calendar calendar = buildCalendar(dndStartHour, dndStartMinute);
            String startTime = utils.formatTimeWithPref(activity,
                    calendar.getTime());

            dndEndHour = manager.getDndEndHour();
            dndEndMinute = manager.getDndEndMinute();

            calendar.set(Calendar.HOUR_OF_DAY, dndEndHour);
            calendar.set(Calendar.MINUTE, dndEndMinute);
            String endTime = utils.formatTimeWithPref(activity,
                    calendar.getTime());

            checkBox.setSummary(startTime + " - " + endTime);
        }
        else {
            // When unchecked, the summary shows the generic resource text instead of times.
            checkBox.setSummary(R.string.pref_dnd_summary);
        }

        checkBox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange( Preference preference, Object newValue ) {
                // CheckBoxPreference passes its new state as a Boolean.
                boolean isChecked = (Boolean) newValue;

                // The listener returns true below, so the box is already ticked while the dialog
                // is open. Cancelling the dialog unticks it, and only OK with a valid window saves
                // the times.
                if (isChecked) {
                    LayoutInflater inflater = activity.getLayoutInflater();
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            activity);
                    View layout = inflater.inflate(R.layout.dnd, null);
                    builder.setView(layout);
                    builder.setTitle(R.string.pref_dnd);
                    // The real click handling is attached to the button after show() so the dialog can stay open
                    builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which ) {

                        }
                    });
                    // Back or a touch outside the dialog cancels it, which reverts the tick.
                    builder.setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel( DialogInterface dialog ) {
                            checkBox.setChecked(false);
                        }
                    });

                    final AlertDialog dialog = builder.create();
                    dialog.show();

                    // getButton returns the button only after show(), which is why this lookup
                    // comes after the call above.
                    Button okBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                    okBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick( View view ) {
                            // Equal start and end times are rejected. The box is unchecked but the
                            // dialog is not dismissed, so the user can correct the times; an
                            // accepted window ticks the box again.
                            if (dndStartHour == dndEndHour &&
                                    dndStartMinute == dndEndMinute) {
                                Toast.makeText(activity,
                                        "Start time and end time can't be same",
                                        Toast.LENGTH_SHORT).show();
                                checkBox.setChecked(false);
                            }
                            else {
                                // Only equality is rejected, so a window crossing midnight is
                                // accepted: start 22:00 and end 06:00 give a summary like "22:00 -
                                // 06:00" in the chosen time format. Fresh calendars are built
                                // because startCal is shared with the picker listeners.
                                Calendar startCal = buildCalendar(dndStartHour, dndStartMinute);
                                String startTime = utils.formatTimeWithPref(activity, startCal.getTime());

                                Calendar endCal = buildCalendar(dndEndHour, dndEndMinute);
                                String endTime = utils.formatTimeWithPref(activity, endCal.getTime());

                                checkBox.setSummary(startTime + " - " + endTime);

                                // The window is persisted only here, so a cancelled dialog leaves
                                // the stored times untouched.
                                manager.setDndStart(dndStartHour, dndStartMinute);
                                manager.setDndEnd(dndEndHour, dndEndMinute);
                                // Calling setChecked from code does not invoke the change
                                // listener, so ticking the box here does not reopen the dialog.
                                checkBox.setChecked(true);

                                dialog.dismiss();
                            }
                        }
                    });

                    final Button startBtn = (Button) layout.findViewById(R.id.btnDNDStart);
                    final Button endBtn = (Button) layout.findViewById(R.id.btnDNDEnd);

                    // The working fields are reloaded each time the dialog opens, so edits from a
                    // dialog that was cancelled do not carry over.
                    dndStartHour = manager.getDndStartHour();
                    dndStartMinute = manager.getDndStartMinute();
                    dndEndHour = manager.getDndEndHour();
                    dndEndMinute = manager.getDndEndMinute();

                    // startCal is shared by both button labels and both time listeners. Each use
                    // sets hour and minute together, so nothing left over from one use shows up in
                    // another.
                    final Calendar startCal = buildCalendar(dndStartHour,
                            dndStartMinute);
                    startBtn.setText(utils.formatTimeWithPref(activity,
                            startCal.getTime()));

                    startCal.set(Calendar.HOUR_OF_DAY, dndEndHour);
                    startCal.set(Calendar.MINUTE, dndEndMinute);
                    endBtn.setText(utils.formatTimeWithPref(
                            activity, startCal.getTime()));

                    final OnTimeSetListener startListener = new OnTimeSetListener() {
                        @Override
                        public void onTimeSet( RadialPickerLayout view, int hourOfDay, int minute, int secondOfMinute ) {
                            // The picked time goes into the static fields that the OK handler
                            // validates and saves.
                            dndStartHour = hourOfDay;
                            dndStartMinute = minute;

                            startCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            startCal.set(Calendar.MINUTE, minute);
                            startBtn.setText(utils.formatTimeWithPref(activity,
                                    startCal.getTime()));
                        }
                    };

                    startBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick( View v ) {
                            // The picker opens at the current working time, so reopening it shows
                            // the last pick, not the stored one.
                            utils.showTimePicker(activity,
                                    R.string.lblDNDStart, dndStartHour,
                                    dndStartMinute, startListener);
                        }
                    });

                    final OnTimeSetListener endListener = new OnTimeSetListener() {
                        @Override
                        public void onTimeSet( RadialPickerLayout view, int hourOfDay, int minute, int secondOfMinute ) {
                            dndEndHour = hourOfDay;
                            dndEndMinute = minute;
                            startCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            startCal.set(Calendar.MINUTE, minute);
                            endBtn.setText(utils.formatTimeWithPref(activity,
                                    startCal.getTime()));
                        }
                    };
                    endBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick( View v ) {
                            utils.showTimePicker(activity,
                                    R.string.lblDNDEnd, dndEndHour,
                                    dndEndMinute, endListener);
                        }
                    });
                }
                else {
                    // Unticking resets the summary to the generic text but leaves the stored
                    // window in PreferencesManager.
                    checkBox.setSummary(R.string.pref_dnd_summary);
                }
                return true;
            }
        });
    }

    private static Calendar buildCalendar(int hourOfDay, int minute) {
        // Gives today's date with the given hour and minute. Seconds and milliseconds keep the
        // current time's values, which do not matter because the result is only formatted as a
        // time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        return calendar;
    }

    /**
     * The stored value is parsed as an index. If parsing fails, the error is logged and index 0 is
     * used. The parsed index must lie within weekEndOptions, because it picks the summary label
     * directly.
     */
    private static void setupWeekEndPreference( ListPreference pref, final Activity activity ) {
        String weekEndStr = pref.getValue();
        int weekEndValue = 0;
        try {
            weekEndValue = Integer.parseInt(weekEndStr);
        } catch (NumberFormatException e) {
            FileLogger.logThrowable(tag, "Settings : Ex in parsing weekEnd--", e);
        }
        Resources res = activity.getResources();
        String[] wkEndOptions = res.getStringArray(R.array.weekEndOptions);
        // Only the length of this integer array is used, to build the index strings "0", "1", ...
        // as entry values.
        int[] wkEndIds = res.getIntArray(R.array.weekEndValues);
        String[] wkEndIndexStr = new String[wkEndIds.length];
        for (int i = 0; i < wkEndIds.length; i++) {
            wkEndIndexStr[i] = "" + i;
        }
        pref.setEntries(wkEndOptions);
        pref.setEntryValues(wkEndIndexStr);
        pref.setDefaultValue(wkEndOptions[0]);
        pref.setSummary(wkEndOptions[weekEndValue]);
    }

    /**
     * Same scheme as the weekend helper: the stored index string picks the label from
     * startDayOptions, and a parse failure falls back to 0.
     */
    private static void setupStartDayPreference( ListPreference pref, Activity activity ) {
        String startDayStr = pref.getValue();
        int startDay = 0;
        try {
            startDay = Integer.parseInt(startDayStr);
        } catch (NumberFormatException e) {
            FileLogger.logThrowable(tag, "Settings : Ex in parsing startday--", e);
        }
        Resources res = activity.getResources();
        String[] dayOptions = res.getStringArray(R.array.startDayOptions);
        int[] dayIds = res.getIntArray(R.array.startDayValues);
        String[] daysIndexStr = new String[dayIds.length];
        for (int i = 0; i < dayIds.length; i++) {
            daysIndexStr[i] = "" + i;
        }
        pref.setEntries(dayOptions);
        pref.setEntryValues(daysIndexStr);
        pref.setDefaultValue(dayOptions[0]);
        pref.setSummary(dayOptions[startDay]);
    }

    /**
     * Turning the option on shows the app notification with today's event count; turning it off
     * cancels the notification. Returning true lets the checkbox keep the new state.
     */
    private static void setupStickyPreference( CheckBoxPreference pref, final Context context ) {
        pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange( Preference preference, Object newValue ) {
                boolean switchStatus = (Boolean) newValue;
                EventUtils utils = EventUtils.getInstance();
                int eventCount = 0;
                // The count is 0 when EventListFragment.todayEvents is null or empty.
                if (EventListFragment.todayEvents != null &&
                        EventListFragment.todayEvents.size() > 0) {
                    eventCount = EventListFragment.todayEvents.size();
                }
                if (switchStatus) {
                    utils.showAppNotification(context, eventCount, true);
                }
                else {
                    utils.cancelNotification(context);
                }
                return true;
            }
        });
    }

    /**
     * Each entry is the current date rendered with one pattern from AppSettings.dateFormats, so
     * the user picks by example. The stored value is that pattern's index, and a parse failure
     * falls back to 0.
     */
    private static void setupDateFormatPreference( ListPreference pref ) {
        String strDate = pref.getValue();
        int dateFormat = 0;
        try {
            dateFormat = Integer.parseInt(strDate);
        } catch (NumberFormatException e) {
            FileLogger.logThrowable(tag, "Settings : Ex in parsing date--", e);
        }

        String[] dateFormatValues = new String[AppSettings.dateFormats.length];
        String[] dateFormatIndexStrings = new String[AppSettings.dateFormats.length];

        Date refDate = new Date(System.currentTimeMillis());
        Locale currLocale = Locale.getDefault();

        for (int i = 0; i < AppSettings.dateFormats.length; i++) {
            // A new SimpleDateFormat is built for each pattern, using the device's default locale.
            dateFormatValues[i] = new SimpleDateFormat(AppSettings.dateFormats[i], currLocale).format(refDate);
            dateFormatIndexStrings[i] = "" + i;
        }
        pref.setEntries(dateFormatValues);
        pref.setEntryValues(dateFormatIndexStrings);
        pref.setDefaultValue(dateFormatValues[0]);
        pref.setSummary(dateFormatValues[dateFormat]);
    }

    private static void setupTimeFormatPreference( ListPreference pref, String hourLabel ) {

        String strTime = pref.getValue();
        int timeFormat = 0;

        try {
            timeFormat = Integer.parseInt(strTime);
        } catch (NumberFormatException e) {
            FileLogger.logThrowable(tag, "Settings : Ex in parsing time--", e);
        }

        // Entries are the current time in each pattern, followed by the matching durationFormats
        // element and the hour label. durationFormats therefore needs at least as many elements as
        // timeFormats.
        String[] timeFormatValues = new String[AppSettings.timeFormats.length];
        String[] timeFormatIndexStrings = new String[AppSettings.timeFormats.length];
        Date refDate = new Date(System.currentTimeMillis());
        Locale currLocale = Locale.getDefault();

        for (int i = 0; i < AppSettings.timeFormats.length; i++) {
            timeFormatValues[i] = new SimpleDateFormat(AppSettings.timeFormats[i], currLocale).
                    format(refDate) +
                    AppSettings.durationFormats[i] + hourLabel;
            timeFormatIndexStrings[i] = "" + i;
        }

        pref.setEntries(timeFormatValues);
        pref.setEntryValues(timeFormatIndexStrings);
        pref.setDefaultValue(timeFormatValues[0]);
        pref.setSummary(timeFormatValues[timeFormat]);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SettingsFragment extends PreferenceFragment
    implements OnSharedPreferenceChangeListener {
        @Override
        public void onCreate( Bundle savedInstanceState ) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            // getActivity() is used throughout this method, so the fragment must already be
            // attached to its activity.
            getActivity().setTheme(R.style.ThemePreference);

            EventUtils.getInstance().trackScreen(getActivity().getApplication(), "ActivitySettings");

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The hour label is appended to every time-format entry.
            String hourLabel = getResources().getString(R.string.labHour);

            // date format settings
            ListPreference datePref = (ListPreference) findPreference("prefDateFormat");
            datePref.setValueIndex(0);

            setupDateFormatPreference(datePref);

            // time format settings
            ListPreference timePref = (ListPreference) findPreference("prefTimeFormat");
            timePref.setValueIndex(0);
            setupTimeFormatPreference(timePref, hourLabel);

            // Row 0 of AppSettings.prefKeys gives the keys of the three notification preferences.
            // They are kept in static fields for onActivityResult.
            firstNotification = (NotificationPreference) findPreference(AppSettings.prefKeys[0][0]);
            secondNotification = (NotificationPreference) findPreference(AppSettings.prefKeys[0][1]);
            thirdNotification = (NotificationPreference) findPreference(AppSettings.prefKeys[0][2]);

            // Startday of the Week
            ListPreference startDayPref = (ListPreference) findPreference("prefStartDay");
            startDayPref.setValueIndex(0);
            // The start-day helper reads getActivity() for the string and integer arrays.
            setupStartDayPreference(startDayPref, getActivity());

            //Week end
            ListPreference endDayPref = (ListPreference) findPreference("prefWeekEnd");
            endDayPref.setValueIndex(0);
            setupWeekEndPreference(endDayPref, getActivity());

            //Sticky notification preference
            CheckBoxPreference stickyPref = (CheckBoxPreference) findPreference("prefSticky");
            // The sticky helper keeps the activity as the context for showing or cancelling the
            // notification.
            setupStickyPreference(stickyPref, getActivity());

			/* DND Preference */

            CheckBoxPreference pref_dnd = (CheckBoxPreference) findPreference("prefDND");
            // setupDnd casts this context to Activity to build its dialog.
            setupDnd(pref_dnd, getActivity());

            // Registered last, after every summary has been set, so later changes to a list
            // preference update its summary through the method below.
            preferences.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key ) {
            // Stored values are index strings, so getEntry gives the readable label for the new
            // choice. For example, choosing index "1" shows the second label as the summary.
            Preference pref = findPreference(key);

            if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                pref.setSummary( listPref.getEntry() );
            }
        }
    }
}
