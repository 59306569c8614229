/*
 * Process-wide settings held in static fields: fixed format patterns, preference keys and menu
 * resources, plus values filled at run time, such as the screen-size class, section titles and
 * priority labels written by BaseActivity.onCreate, and event counters. Every field starts from
 * its initializer when the class loads.
 */
package com.renromex.eventcalendar.settings;

import android.provider.Settings;

import com.renromex.eventcalendar.R;

public class AppSettings {
    public static final String defaultRingtoneUri= Settings.System.DEFAULT_RINGTONE_URI.toString();
    /**
     * The ringtone that the first-launch alarm settings store for every priority group.
     */
    public static final String DEFAULT_ALARM_RINGTONE=defaultRingtoneUri;
    /**
     * When set, every help page shows each time its screen opens.
     */
    public static boolean alwaysShowHelp=false;
    /**
     * 0 by default; BaseActivity sets it to 1 for diagonals of at least 7 inches and to 2 for at
     * least 10.
     */
    public static int screenSizeClass;
    public static boolean hideDoneEvents=false;
    public static boolean newEventOnPastDays =true;
    public static final int[] reminderMinutes=new int[]{11,11,5,3,2,1};
    /**
     * Null until the first BaseActivity.onCreate; index order matches ThemeColors.eventColors, and
     * priorityLabels below matches priorityColors.
     */
    public static String[] sectionTitles;
    public static String[] priorityLabels;
    public static int weekRowCount=6;
    public static boolean showWeekNumbers=false;
    public static int eventCount=0;
    public static int highPriorityCount=0;
    public static int mediumPriorityCount=0;
    public static int lowPriorityCount =0;
    public static int finishedCount=0;
    public static int expiredCount=0;
    public static int dueCount=0;
    /**
     * The date and time format preferences select an entry here and in timeFormats by index, so
     * entries must keep their positions.
     */
    public static final String[] dateFormats = new String[]{"MMM dd, yyyy", "dd-MM-yyyy", "MM/dd/yyyy", "MM/dd/yy", "dd/MM/yyyy",
            "dd.MM.yyyy", "MM-dd-yyyy", "yyyy-MM-dd", "yyyy/MM/dd", "EEEE, d MMMM yyyy", "E yyyy.MM.dd"};
    /**
     * hh with a is the 12-hour clock with AM/PM, and HH is the 24-hour clock.
     */
    public static final String[] timeFormats=new String[]{"hh:mm a","HH:mm"};
    public static final String[] durationFormats=new String[]{" - 12 "," - 24 "};
    /**
     * Each row is one setting, and its columns are the high, medium and low priority groups in the
     * same order as priorityLabels.
     */
    public static final String[][] prefKeys= new String[][]
    {
            {"prefEventsHigh","prefEventsMedium","prefEventsLow"},
            {"prefNotificationPopupH","prefNotificationPopupM","prefNotificationPopupL"},
            {"prefSoundH","prefSoundM","prefSoundL"},
            {"prefVibrateH","prefVibrateM","prefVibrateL"},
            {"prefAlarmH","prefAlarmM","prefAlarmL"},
            {"prefAlarmFileH","prefAlarmFileM","prefAlarmFileL"},
            {"prefAlarmTimeH","prefAlarmTimeM","prefAlarmTimeL"}
    };
    /**
     * Parallel to menuIcons: both hold 8 entries, and the title at index i goes with the icon at
     * index i, so an entry added to one needs its match in the other.
     */
    public static final int[] menuTitles=new int[]{
            R.string.action_settings,
            R.string.action_import_events,
            R.string.action_backup_events,
            R.string.action_restore_events,
            R.string.action_share,
            R.string.action_help,
            R.string.action_feedback,
            R.string.action_report_bug
    };

    public static final int[] menuIcons=new int[]{
            R.drawable.ic_action_settings_dark,
            R.drawable.ic_action_import_dark,
            R.drawable.ic_action_backup_dark,
            R.drawable.ic_action_restore_dark,
            R.drawable.ic_action_share,
            R.drawable.ic_action_help_dark,
            R.drawable.ic_action_feedback,
            R.drawable.ic_action_bug_report
    };

    public static int chartPageIndex =0;
}
