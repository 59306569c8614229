/*
 * Robolectric tests that follow a reminder from its alarm to the screens and flags it leaves
 * behind. Each test stores events and schedules their alarms through EventUtils.setAlarm. It then
 * takes the next alarm from the shadow AlarmManager and hands its saved Intent straight to
 * EventReceiver, as the system would. The resulting notification, alert activity, snooze screen,
 * dismiss paths and boot restore are checked through the shadow notification manager and through
 * rows reloaded from the database. Services that receivers start are only queued under
 * Robolectric, so runService must be called before any state those services change is asserted.
 */
package com.renromex.eventcalendar;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renromex.eventcalendar.activities.ActivityAlert;
import com.renromex.eventcalendar.activities.ActivityAlertSnooze;
import com.renromex.eventcalendar.data.AppointmentStore;
import com.renromex.eventcalendar.data.Event;
import com.renromex.eventcalendar.data.EventDatabaseHelper;
import com.renromex.eventcalendar.notifications.BootUpReceiver;
import com.renromex.eventcalendar.notifications.BootUpService;
import com.renromex.eventcalendar.notifications.DeleteNotificationService;
import com.renromex.eventcalendar.notifications.EventReceiver;
import com.renromex.eventcalendar.util.EventUtils;
import com.renromex.eventcalendar.util.PreferencesManager;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest extends AppTest {

    /**
     * Ringtone URI that startLoud stores for priority group 3 and registers with
     * ShadowMediaPlayer. The alert test compares it with the player's source.
     */
    private static final Uri TONE = Uri.parse("content://media/internal/audio/media/7");
    /**
     * Robolectric application used as the Context for every receiver, service and preference call
     * in these tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stores the event and schedules its alarm with a clone of start, so any change setAlarm makes
     * to that Calendar never reaches the caller. The returned row id is also the notification id,
     * cast to int, that fireNextAlarm and the assertions use.
     */
    private long alarmed(String subject, Calendar start, int priority, int repeat) {
        long id = storeEvent(subject, start, priority, false);
        EventUtils.getInstance().setAlarm(app, subject, priority, repeat, (Calendar) start.clone(), id);
        return id;
    }

    /**
     * Shadow over the real AlarmManager service, so tests can read the alarms setAlarm scheduled.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Shadow over the NotificationManager, used to look up posted notifications by id and to count
     * them.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Fires the alarm the system would fire next, as the system delivers it. */
    private Notification fireNextAlarm() {
        // Takes the next scheduled alarm, unwraps the Intent held by its PendingIntent and
        // delivers it synchronously. The notification is then found under the id carried in
        // notification_row_id; a missing extra gives 0.
        Intent fired = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        new EventReceiver().onReceive(app, fired);
        return notifications().getNotification((int) fired.getLongExtra("notification_row_id", 0));
    }

    private static Intent saved(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    /**
     * Pops the next service start recorded by the shadow application and checks it targets the
     * expected class. It then builds the service and calls onHandleIntent through reflection,
     * which reaches the method whatever its visibility. This runs the work synchronously on the
     * test thread.
     */
    private void runService(Class<?> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        // The raw Class cast lets a Class<?> through to buildService, whose parameter must be a
        // Service subclass.
        Object created = Robolectric.buildService((Class) service, intent).create().get();
        ReflectionHelpers.callInstanceMethod(created, "onHandleIntent", ClassParameter.from(Intent.class, intent));
    }

    /**
     * Reloads the stored row by id through AppointmentStore.fillForEdit, so assertions see what
     * was written to the database rather than an object held in memory.
     */
    private Event row(long id) {
        Event event = new Event();
        return new AppointmentStore(EventDatabaseHelper.getInstance(app), event).fillForEdit(id, event);
    }

    /**
     * Stores a DND window from the previous hour's start to the next hour's end, clamped to 0 and
     * 23, so the current time always falls inside it. For example, at 14:20 the window is
     * 13:00–15:59, and at 00:10 it is 00:00–01:59. commit writes synchronously, so the next read
     * already sees it.
     */
    private void setDndAroundNow(boolean on) {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefDND", on)
                .putInt("prefDNDStartHour", Math.max(hour - 1, 0)).putInt("prefDNDStartMinute", 0)
                .putInt("prefDNDEndHour", Math.min(hour + 1, 23)).putInt("prefDNDEndMinute", 59).commit();
    }

    @Test
    public void alarmPostsNotificationAndOpensAlertByGroupSettings() throws Exception {
        startApp();
        // Drops the activities startApp launched, so getNextStartedActivity below returns the
        // alert that the alarm started.
        shadowOf(app).clearNextStartedActivities();
        long high = alarmed("Dentist", day(1, 9, 30), 8, 0);
        Notification n = fireNextAlarm();
        assertEquals("Event Calendar", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Dentist", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Dismiss", n.actions[0].title.toString());
        assertEquals("Snooze", n.actions[1].title.toString());
        assertNull(n.sound);
        assertTrue(row(high).isNotified());
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityAlert.class.getName(), alert.getComponent().getClassName());
        assertEquals(high, alert.getLongExtra("ALERT_ROW_ID", 0));
        // A priority 8 event reaches the alert as notification priority 3, which is why startLoud
        // puts the ringtone on group 3.
        assertEquals(3, alert.getIntExtra("notification_priority", 0));

        // After group 1's settings change, the priority 2 event gets a sound, a six-entry
        // vibration pattern and no alert activity. This ties priority 2 to group 1.
        PreferencesManager.getInstance(app).saveNotificationSettings(1, false, true, true, false, 5, null);
        alarmed("Call", day(1, 8, 0), 2, 0);
        Notification low = fireNextAlarm();
        assertNotNull(low.sound);
        assertEquals(6, low.vibrate.length);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Under DND the notification loses both sound and vibration but keeps its text, and the
        // alert activity is still started.
        setDndAroundNow(true);
        alarmed("Quiet", day(1, 7, 0), 5, 0);
        Notification quiet = fireNextAlarm();
        assertNull(quiet.sound);
        assertNull(quiet.vibrate);
        assertEquals("Quiet", quiet.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Prepares audible alerts: alarm stream volume 5, TONE as the group 3 ringtone, and a
     * 60-second media entry so the shadow player can open and play TONE.
     */
    private AudioManager startLoud() throws Exception {
        startApp();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        PreferencesManager.getInstance(app).setRingtone(3, TONE.toString());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, TONE), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return audio;
    }

    /**
     * Clears earlier started activities, fires a fresh alarm for tomorrow 9:30 and launches the
     * alert activity the receiver started.
     */
    private ActivityAlert alertFor(String subject, int priority, int repeat) throws Exception {
        shadowOf(app).clearNextStartedActivities();
        alarmed(subject, day(1, 9, 30), priority, repeat);
        fireNextAlarm();
        return launch(shadowOf(app).getNextStartedActivity());
    }

    private MediaPlayer player(ActivityAlert alert) {
        // Reads the alert's private player. A null value means playback was stopped and the player
        // released.
        return ReflectionHelpers.getField(alert, "mediaPlayer");
    }

    @Test
    public void alertPlaysUntilMutedAndDismissClearsNotification() throws Exception {
        startLoud();
        ActivityAlert alert = alertFor("Series", 8, 1);
        long id = alert.getIntent().getLongExtra("ALERT_ROW_ID", 0);
        assertEquals("Series", ((TextView) alert.findViewById(R.id.alert_title)).getText().toString());
        // A repeat value of 1 shows the repeat icon; the second alert, with repeat 0, hides it.
        assertEquals(View.VISIBLE, alert.findViewById(R.id.repeatIconAlert).getVisibility());
        assertEquals(View.GONE, alert.findViewById(R.id.alert_volume_warning).getVisibility());
        assertTrue(player(alert).isPlaying());
        assertEquals(TONE, shadowOf(player(alert)).getSourceUri());
        // Four minutes of main-looper time leave the tone playing, and one more releases the
        // player. Playback therefore stops between 4 and 5 minutes.
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        assertTrue(player(alert).isPlaying());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertNull(player(alert));

        alert.findViewById(R.id.rlBtnDismiss).performClick();
        assertTrue(alert.isFinishing());
        assertNull(notifications().getNotification((int) id));
        assertFalse(row(id).isNotified());

        ActivityAlert back = alertFor("Again", 8, 0);
        long againId = back.getIntent().getLongExtra("ALERT_ROW_ID", 0);
        assertEquals(View.GONE, back.findViewById(R.id.repeatIconAlert).getVisibility());
        back.findViewById(R.id.muteIconAlert).performClick();
        assertNull(player(back));
        // The back key ends the alert in the same way as the dismiss button: the activity
        // finishes, the notification is cancelled and the row's notified flag is cleared.
        back.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(back.isFinishing());
        assertNull(notifications().getNotification((int) againId));
        assertFalse(row(againId).isNotified());
    }

    /**
     * Each silent case must leave the player null. The silent-ringer and zero-volume cases must
     * also show their own warning text, checked in that order; the DND case checks only the
     * player.
     */
    @Test
    public void alertStaysSilentUnderDndOrMutedRingerAndSaysWhy() throws Exception {
        AudioManager audio = startLoud();
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ActivityAlert silent = alertFor("Silent", 8, 0);
        assertNull(player(silent));
        assertEquals("The ringer is silent. The alarm will not sound.",
                ((TextView) silent.findViewById(R.id.alert_volume_warning)).getText().toString());

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        ActivityAlert zero = alertFor("Zero", 8, 0);
        assertNull(player(zero));
        assertEquals("The alarm volume is off. The alarm will not sound.",
                ((TextView) zero.findViewById(R.id.alert_volume_warning)).getText().toString());

        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        setDndAroundNow(true);
        assertNull(player(alertFor("Night", 8, 0)));
    }

    @Test
    public void alertSnoozeOpensSnoozeScreenAndItsOkClosesAlert() throws Exception {
        startLoud();
        ActivityAlert alert = alertFor("Dentist", 8, 0);
        assertTrue(player(alert).isPlaying());
        // Snoozing stops playback before the snooze screen starts and passes the event subject as
        // ALERT_TITLE.
        alert.findViewById(R.id.rlBtnSnooze).performClick();
        assertNull(player(alert));
        Intent snooze = shadowOf(alert).getNextStartedActivity();
        assertEquals(ActivityAlertSnooze.class.getName(), snooze.getComponent().getClassName());
        assertEquals("Dentist", snooze.getStringExtra("ALERT_TITLE"));
        ActivityAlertSnooze screen = launch(snooze);
        screen.findViewById(R.id.btn_time).performClick();
        assertTrue(screen.isFinishing());
        // Robolectric does not route activity results by itself, so the snooze screen's result
        // code is handed back to the alert here; the alert must finish on it.
        shadowOf(alert).receiveResult(snooze, shadowOf(screen).getResultCode(), null);
        assertTrue(alert.isFinishing());
    }

    /** Snoozes from the notification's snooze action by a button, or else by an item of the list. */
    private void assertSnoozed(int button, int listItem, int minutes) throws Exception {
        long id = alarmed("Dentist", day(1, 9, 30), 5, 0);
        Notification n = fireNextAlarm();
        // The snooze screen is opened from the notification's second action, the snooze
        // PendingIntent, just as tapping that action would open it.
        ActivityAlertSnooze screen = launch(saved(n.actions[1].actionIntent));
        Calendar expected = Calendar.getInstance();
        if (button != 0) {
            screen.findViewById(button).performClick();
        } else {
            screen.findViewById(R.id.btn_time_spinner).performClick();
            // The spinner opens a dialog holding a list. The test maps item 4 to 60 minutes and
            // item 6 to 1440.
            ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_listview);
            shadowOf(list).performItemClick(listItem);
        }
        expected.add(Calendar.MINUTE, minutes);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        assertSnoozedTo(screen, id, expected);
    }

    /**
     * A finished snooze must have moved the row's start to expected and kept its subject. It must
     * also clear the notified flag and cancel the notification. Finally, it must schedule an
     * EventReceiver alarm for the same row at exactly expected.
     */
    private void assertSnoozedTo(ActivityAlertSnooze screen, long id, Calendar expected) {
        assertTrue(screen.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(expected.getTimeInMillis(), row(id).getStartDate().getTimeInMillis());
        assertEquals("Dentist", row(id).getSubject());
        assertFalse(row(id).isNotified());
        assertNull(notifications().getNotification((int) id));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(expected.getTimeInMillis(), alarm.triggerAtTime);
        Intent next = saved(alarm.operation);
        assertEquals(EventReceiver.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getLongExtra("notification_row_id", 0));
    }

    @Test
    public void snoozeButtonsAndListMoveStartAndScheduleAlarm() throws Exception {
        // The three time buttons give 5, 10 and 15 minutes, and the tomorrow button gives 1440.
        assertSnoozed(R.id.btn_time, 0, 5);
        assertSnoozed(R.id.btn_time2, 0, 10);
        assertSnoozed(R.id.btn_time3, 0, 15);
        assertSnoozed(R.id.btn_tomorrow, 0, 1440);
        assertSnoozed(0, 4, 60);
        assertSnoozed(0, 6, 1440);
    }

    @Test
    public void snoozeToCustomDateAndTime() throws Exception {
        long id = alarmed("Dentist", day(1, 9, 30), 5, 0);
        Notification n = fireNextAlarm();
        ActivityAlertSnooze screen = launch(saved(n.actions[1].actionIntent));
        screen.findViewById(R.id.btn_custom).performClick();
        // The custom button shows the date picker as a fragment; idling the looper commits it so
        // findFragmentByTag can find it.
        ShadowLooper.idleMainLooper();
        Calendar expected = day(2, 10, 45);
        DatePickerDialog date = (DatePickerDialog) screen.getFragmentManager().findFragmentByTag("DATE_PICKER");
        date.onDayOfMonthSelected(expected.get(Calendar.YEAR), expected.get(Calendar.MONTH), expected.get(Calendar.DAY_OF_MONTH));
        // Confirming the date opens the time picker under TIME_PICKER. The second idle lets that
        // fragment be committed before it is looked up.
        date.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog time = (TimePickerDialog) screen.getFragmentManager().findFragmentByTag("TIME_PICKER");
        ((com.wdullaer.materialdatetimepicker.time.RadialPickerLayout) time.getDialog().findViewById(
                com.wdullaer.materialdatetimepicker.R.id.time_picker)).setTime(
                new com.wdullaer.materialdatetimepicker.time.Timepoint(10, 45));
        // The radial layout is set to 10:45 and the listener is then notified directly, so the
        // snooze lands on day 2 at 10:45.
        time.notifyOnDateListener();
        assertSnoozedTo(screen, id, expected);
    }

    @Test
    public void dismissActionAndSwipeClearNotificationAndFlag() throws Exception {
        long dismissed = alarmed("Dentist", day(1, 9, 30), 5, 0);
        Notification n = fireNextAlarm();
        // The dismiss action is a broadcast whose receiver cancels the notification and clears the
        // flag once the main looper runs.
        app.sendBroadcast(saved(n.actions[0].actionIntent));
        ShadowLooper.idleMainLooper();
        assertNull(notifications().getNotification((int) dismissed));
        assertFalse(row(dismissed).isNotified());

        long swiped = alarmed("Call", day(1, 8, 0), 5, 0);
        Notification s = fireNextAlarm();
        assertTrue(row(swiped).isNotified());
        app.sendBroadcast(saved(s.deleteIntent));
        ShadowLooper.idleMainLooper();
        // Swiping away the notification only queues DeleteNotificationService, so the flag stays
        // set until that service is run.
        runService(DeleteNotificationService.class);
        assertFalse(row(swiped).isNotified());
    }

    @Test
    public void bootRestoresAlarmsStickyNotificationAndBootList() throws Exception {
        // Rows: Shown, dated yesterday and on the boot list; Later, today at 23:59; Tomorrow at
        // 9:00; and Done, whose last storeEvent argument is true. Sticky mode is on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefSticky", true).commit();
        long notified = storeEvent("Shown", day(-1, 9, 0), 5, false);
        EventUtils.getInstance().addToBootList(app, notified);
        long later = storeEvent("Later", day(0, 23, 59), 5, false);
        long tomorrow = storeEvent("Tomorrow", day(1, 9, 0), 5, false);
        storeEvent("Done", day(1, 10, 0), 5, true);

        // A time change runs BootUpService but must schedule nothing and post nothing; only the
        // boot actions below restore state.
        new BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
        runService(BootUpService.class);
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals(0, notifications().size());

        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON",
                Intent.ACTION_REBOOT, "com.htc.intent.action.QUICKBOOT_POWERON"}) {
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            app.sendBroadcast(new Intent(action));
            ShadowLooper.idleMainLooper();
            runService(BootUpService.class);

            List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
            // Only Later and Tomorrow are rescheduled, in that order. The count stays 2 on every
            // pass, so rescheduling the same rows never adds duplicate alarms.
            assertEquals(2, scheduled.size());
            assertEquals(later, saved(scheduled.get(0).operation).getLongExtra("notification_row_id", 0));
            assertEquals(tomorrow, saved(scheduled.get(1).operation).getLongExtra("notification_row_id", 0));
            assertEquals(day(1, 9, 0).getTimeInMillis(), scheduled.get(1).triggerAtTime);
            // The sticky summary under its fixed id counts only Later, because Shown is yesterday
            // and the others are tomorrow. The boot-list row is posted again under its own row id.
            assertEquals("1 event for today", notifications().getNotification(945894598).extras
                    .getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals("Shown", notifications().getNotification((int) notified).extras
                    .getCharSequence(Notification.EXTRA_TEXT).toString());
        }
    }

    @Test
    public void snoozingAnOccurrenceRemovesOnlyEarlierRowsOfItsSeries() throws Exception {
        // Gym stands outside the series. The three Pill rows share repeat id 77 and start at 9:00
        // two days ago, yesterday and today.
        long other = storeEvent("Gym", day(-1, 8, 0), 5, false);
        long[] series = new long[3];
        for (int i = 0; i < 3; i++) {
            Event event = new Event();
            event.setSubject("Pill");
            event.setStartDate(day(i - 2, 9, 0));
            event.setRepeatFrequency(1);
            event.setRepeatId(77);
            series[i] = new AppointmentStore(EventDatabaseHelper.getInstance(app), event).saveAppointment(true, -1).rowId;
        }
        // The alarm belongs to the newest occurrence. Snoozing it by 5 minutes must delete the two
        // older Pill rows, keeping Gym and the snoozed row.
        EventUtils.getInstance().setAlarm(app, "Pill", 5, 1, day(0, 23, 59), series[2]);
        ActivityAlertSnooze screen = launch(saved(fireNextAlarm().actions[1].actionIntent));
        screen.findViewById(R.id.btn_time).performClick();

        List<Event> rows = EventUtils.getInstance().getAllAppointments(app);
        assertEquals(2, rows.size());
        assertEquals("Gym", row(other).getSubject());
        assertEquals("Pill", row(series[2]).getSubject());
    }

    @Test
    public void dndWindowAcrossMidnightHoldsTheTimesOutsideItsGap() {
        Calendar now = Calendar.getInstance();
        // minute counts minutes since midnight, so adding 1439 or 1438 and reducing modulo 1440
        // gives one or two minutes before now.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        PreferencesManager manager = PreferencesManager.getInstance(app);
        // At 10:00 (minute 600), the first window is 9:59 to 9:58 of the next day, which contains
        // now. The second is 10:01 to 9:59, whose gap from 9:59 to 10:01 holds now, so it reports
        // false.
        setDnd(manager, minute + 1439, minute + 1438);
        assertTrue(manager.isInDndWindow());
        setDnd(manager, minute + 1, minute + 1439);
        assertFalse(manager.isInDndWindow());
    }

    private static void setDnd(PreferencesManager manager, int start, int end) {
        // Splits a minute count into hour and minute after wrapping at 1440. For example, 2039
        // becomes 599, which is 9:59. Taking start % 60 directly works because 1440 is a multiple
        // of 60.
        manager.setDndStart(start % 1440 / 60, start % 60);
        manager.setDndEnd(end % 1440 / 60, end % 60);
    }
}
