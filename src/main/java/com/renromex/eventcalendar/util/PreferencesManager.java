/*
 * Reads and writes the app's default SharedPreferences: per-level notification settings, a stored
 * version code, and a do-not-disturb window checked against the current time. getInstance
 * refreshes the static preferences handle on every call, so it must come before any other method.
 * Per-level keys come from AppSettings.prefKeys, where the row selects the setting and column 3 -
 * i selects the level. saveNotificationSettings writes the same keys that the getters read.
 */
package com.renromex.eventcalendar.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.renromex.eventcalendar.logging.FileLogger;
import com.renromex.eventcalendar.settings.AppSettings;

import java.util.Calendar;

public class PreferencesManager {
    private static SharedPreferences preferences = null;
    private static PreferencesManager instance;


    /**
     * Creates the instance lazily, with no locking, and fetches the preferences handle again even
     * when the instance already exists.
     */
    public static PreferencesManager getInstance(Context context) {
        if (instance == null)
            instance = new PreferencesManager();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return instance;
    }

    /**
     * Rows 1 to 4 are always written, but rows 5 and 6 only when sound is on, so switching sound
     * off leaves the stored ringtone and duration unchanged. apply commits in the background, and
     * the method returns true in every case.
     */
    public boolean saveNotificationSettings(int i, boolean remind1State, boolean remind2State, boolean remind3State, boolean soundState, int duration, String ringtoneUri) {
        // Same column rule as buildPreferenceKey: level 1 maps to column 2, and level 3 maps to
        // column 0.
        int j = 3-i;
        SharedPreferences.Editor editor = preferences.edit();
        String REMIND1_KEY = AppSettings.prefKeys[1][j];
        String REMIND2_KEY = AppSettings.prefKeys[2][j];
        String REMIND3_KEY = AppSettings.prefKeys[3][j];
        String SOUND_KEY = AppSettings.prefKeys[4][j];
        String RINGTONE_KEY = AppSettings.prefKeys[5][j];
        String DURATION_KEY = AppSettings.prefKeys[6][j];

        editor.putBoolean(REMIND1_KEY, remind1State);
        editor.putBoolean(REMIND2_KEY, remind2State);
        editor.putBoolean(REMIND3_KEY, remind3State);
        editor.putBoolean(SOUND_KEY, soundState);
        if (soundState) {
            editor.putInt(DURATION_KEY, duration);
            editor.putString(RINGTONE_KEY, ringtoneUri);
        }

        editor.apply();
        return true;
    }

    public int getVersionCode() {
        return preferences.getInt("prefVersionCode", 0);
    }

    public void setVersionCode(int v) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("prefVersionCode", v);
        editor.apply();
    }

    public void setDndStart(int hour, int min) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("prefDNDStartHour", hour);
        editor.putInt("prefDNDStartMinute", min);
        editor.apply();
    }

    public void setDndEnd(int hour, int min) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("prefDNDEndHour", hour);
        editor.putInt("prefDNDEndMinute", min);
        editor.apply();
    }

    public int getDndStartHour() {
        return preferences.getInt("prefDNDStartHour", 0);
    }
    public int getDndStartMinute() {
        return preferences.getInt("prefDNDStartMinute", 0);
    }
    /**
     * Together with the start defaults of 0, an unset window runs from 00:00 to 06:00.
     */
    public int getDndEndHour() {
        return preferences.getInt("prefDNDEndHour", 6);
    }
    public int getDndEndMinute() {
        return preferences.getInt("prefDNDEndMinute", 0);
    }

    public boolean isReminder1Enabled(int i) {
        String key = buildPreferenceKey(i, 1);
        return preferences.getBoolean(key, false);
    }

    public boolean isReminder2Enabled(int i) {
        String key = buildPreferenceKey(i, 2);
        return preferences.getBoolean(key, false);
    }

    public boolean isReminder3Enabled(int i) {
        String key = buildPreferenceKey(i, 3);
        return preferences.getBoolean(key, false);
    }

    /**
     * Row 4 is the key under which saveNotificationSettings stores the sound flag, so this reports
     * whether sound is on for level i.
     */
    public boolean isReminder4Enabled(int i) {
        String key = buildPreferenceKey(i, 4);
        return preferences.getBoolean(key, false);
    }

    /**
     * Tries the stored ringtone first, then the device's current ringtone, then the default alarm
     * sound, and returns the title of the first one RingtoneManager can load. Exceptions are
     * logged, and an empty string is returned when nothing loads.
     */
    public String getRingtoneTitle(Context context, int i) {
        String key = buildPreferenceKey(i, 5);
        String s = preferences.getString(key, AppSettings.defaultRingtoneUri);
        Ringtone pickedRingtone = null;

        try {
            pickedRingtone = RingtoneManager.getRingtone(context, parseRingtoneUri(context, s));
            if (pickedRingtone == null) {
                pickedRingtone = RingtoneManager.getRingtone(context, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
                if (pickedRingtone == null) {
                    pickedRingtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                }
            }
        } catch (Exception e) {
            FileLogger.logThrowable("UtilPreference", e.toString(), e);
            e.printStackTrace();
        }

        if (pickedRingtone == null) {
            return "";
        }
        return pickedRingtone.getTitle(context);
    }

    public void setRingtone(int i, String s) {
        String key = buildPreferenceKey(i, 5);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, s);
        editor.apply();
    }

    public Uri getRingtoneUri(Context ctx, int i) {
        String key = buildPreferenceKey(i, 5);
        String val = preferences.getString(key, AppSettings.defaultRingtoneUri);
        // A stored -1, with surrounding spaces ignored, is treated like the default marker.
        if (val.trim().equals("-1")) {
            val =  AppSettings.defaultRingtoneUri;
        }
        return parseRingtoneUri(ctx, val);
    }

    public int getReminderDuration(int i) {
        String key = buildPreferenceKey(i, 6);
        // A level with no saved duration reports 5.
        return preferences.getInt(key, 5);
    }

    private String buildPreferenceKey(int i, int pref) {
        // For example, buildPreferenceKey(0, 6) reads prefKeys[6][3]; i must keep 3 - i inside the
        // row.
        return AppSettings.prefKeys[pref][3-i];
    }

    /**
     * The AppSettings default marker resolves to the device's current ringtone, or to the default
     * alarm URI when no ringtone is set. Any other string is parsed as a URI, and s must not be
     * null because equals is called on it.
     */
    private Uri parseRingtoneUri(Context context, String s) {
        Uri uri;
        if (s.equals(AppSettings.defaultRingtoneUri)) {
            uri = RingtoneManager.getActualDefaultRingtoneUri(context.getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
            if (uri == null) {
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            }
        } else {

            uri = Uri.parse(s);
        }

        return uri;
    }
    /**
     * Decides whether the current local time lies strictly inside the stored window. A window that
     * crosses midnight is compared in minutes since midnight; any other window is checked hour
     * first, then minute.
     */
    public boolean isInDndWindow() {


        int dndStartHour = getDndStartHour();
        int dndStartMinute = getDndStartMinute();
        int dndEndHour = getDndEndHour();
        int dndEndMinute = getDndEndMinute();

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);

        // A window that crosses midnight, e.g. 22:00 - 06:00, holds the times after its start or
        // before its end.
        int start = dndStartHour * 60 + dndStartMinute;
        int end = dndEndHour * 60 + dndEndMinute;
        if (start > end) {
            // Both ends are excluded: for 22:00 to 06:00, start is 1320 and end is 360, so 23:10
            // (1390) and 05:59 (359) match, while 22:00 and 06:00 do not.
            return hour * 60 + minute > start || hour * 60 + minute < end;
        }

        // From here the window lies within one day, and any hour strictly between its ends
        // matches, e.g. 10:05 in 09:30 to 11:15.
        if ((hour > dndStartHour) && (hour < dndEndHour)) {
            return true;
        }

        // Both ends fall in the same hour, so only the minutes decide; 09:30 matches 09:10 to
        // 09:50.
        if ((hour == dndStartHour) && (hour == dndEndHour)
                && (minute > dndStartMinute) && (minute < dndEndMinute)) {
            return true;
        }

        // In the starting hour, with the end in a later hour, minutes past the start match, e.g.
        // 09:45 in 09:30 to 11:15.
        if ((hour == dndStartHour) && (hour < dndEndHour)
            && (minute > dndStartMinute)) {
            return true;
        }
        // In the ending hour, minutes before the end match, e.g. 11:00 in 09:30 to 11:15, but not
        // 11:15 itself.
        if ((hour == dndEndHour) && (hour > dndStartHour)
                && (minute < dndEndMinute)) {
            return true;
        }

        // A window whose start equals its end fails every check above, so it never reports a
        // match.
        return false;
    }
}
