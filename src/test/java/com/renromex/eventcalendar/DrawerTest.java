/*
 * Robolectric tests that tap the home screen's navigation drawer by row position and check what
 * each row does. The rows are: 1 imports from the device calendar, 2 backs up and 3 restores
 * through ActivityFileExplorer, 4 shares, 5 opens help, 6 writes feedback and 7 reports a bug.
 * clickDrawer is the common entry: it empties the queue of started activities, clicks the row,
 * runs the main looper and returns whatever intent that click started. The tests then check the
 * app database, the alarms in the alarm manager shadow, the toasts and the static event lists of
 * EventListFragment.
 */
package com.renromex.eventcalendar;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.renromex.eventcalendar.activities.ActivityFileExplorer;
import com.renromex.eventcalendar.activities.ActivityHelp;
import com.renromex.eventcalendar.activities.ActivityHome;
import com.renromex.eventcalendar.data.Event;
import com.renromex.eventcalendar.data.EventDatabaseHelper;
import com.renromex.eventcalendar.fragments.EventListFragment;
import com.renromex.eventcalendar.util.EventUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends AppTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clicks a drawer row of the home screen and returns the intent it started. */
    static Intent clickDrawer(ActivityHome home, int position) {
        while (shadowOf(home).getNextStartedActivity() != null) ;
        ListView list = (ListView) home.findViewById(R.id.left_drawer);
        // performItemClick needs a row view, so one is built from the adapter at that position,
        // and the position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Runs work the click posted to the main thread, such as closing the drawer or showing a
        // toast, before the caller checks it.
        ShadowLooper.idleMainLooper();
        return shadowOf(home).getNextStartedActivity();
    }

    private static int eventCount() {
        // Counts every stored row, past or future, done or not, through the same query the app
        // uses.
        return EventUtils.getInstance().getAllAppointments(app()).size();
    }

    private static int alarmCount() {
        // Counts the alarms the app has scheduled, as recorded by Robolectric's alarm manager
        // shadow.
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    /**
     * Content provider that test importCopiesDeviceCalendarEvents registers under the calendar
     * authority. Every query gets the same two rows back, whatever uri, selection or sort it
     * passes. MatrixCursor takes its columns from the caller's projection, and addRow needs
     * exactly as many values as there are columns. The import must therefore ask for four columns,
     * read in the order subject, start time, notes, all-day flag, as the assertions show.
     */
    public static class DeviceCalendar extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The first row starts five days ahead at 9:00 with notes and no all-day flag. The
            // second started thirty days ago and is flagged all-day, so the two land on different
            // lists after the import.
            cursor.addRow(new Object[]{"Conference", day(5, 9, 0).getTimeInMillis(), "Hall B", 0});
            cursor.addRow(new Object[]{"Old party", day(-30, 20, 0).getTimeInMillis(), null, 1});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void importCopiesDeviceCalendarEvents() throws Exception {
        // Registering under CalendarContract.AUTHORITY sends the app's calendar query to
        // DeviceCalendar, not to a real calendar store.
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        // With the permission already granted, the drawer row imports at once instead of asking
        // for it, as the next test does.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR);
        ActivityHome home = startApp();

        // The import starts no activity, so clickDrawer returns null, and the result shows only as
        // the toast.
        assertNull(clickDrawer(home, 1));

        assertEquals("2 events imported", ShadowToast.getTextOfLatestToast());
        assertEquals(2, eventCount());
        // Two events are imported but only one alarm is scheduled: the row thirty days in the past
        // gets none.
        assertEquals(1, alarmCount());
        // Position 0 of each list is checked because each list holds a single imported event.
        Event conference = EventListFragment.upcomingEvents.get(0);
        assertEquals("Conference", conference.getSubject());
        assertEquals("Hall B", conference.getNotes());
        assertEquals("Old party", EventListFragment.expiredEvents.get(0).getSubject());
        assertTrue(EventListFragment.expiredEvents.get(0).isAllDay());
    }

    @Test
    public void importAsksForThePermissionFirst() throws Exception {
        ActivityHome home = startApp();
        clickDrawer(home, 1);
        // Without READ_CALENDAR the click only requests the permission, with request code 100, and
        // stores nothing.
        assertEquals(100, shadowOf(home).getLastRequestedPermission().requestCode);
        assertEquals(0, eventCount());
    }

    @Test
    public void backupSavesTheDatabaseInTheFolderShown() throws Exception {
        storeEvent("Dentist", day(1, 10, 0), 5, false);
        // Builds a storage root that holds both a folder and a plain file, so the explorer can be
        // checked on a file tap and on a folder tap.
        File folder = new File(Environment.getExternalStorageDirectory(), "Backups");
        assertTrue(folder.mkdirs());
        Files.write(new File(folder.getParentFile(), "notes.txt").toPath(), "hello".getBytes());
        Intent intent = clickDrawer(startApp(), 2);
        // explorer_action 2 starts the explorer in backup mode; the restore row passes 3.
        assertEquals(2, intent.getIntExtra("explorer_action", 0));
        ActivityFileExplorer explorer = launch(intent);

        ListView list = (ListView) explorer.findViewById(R.id.list_explorer);
        // At the root, also after a tapped file that opens nothing, there is no way back; in a folder there is.
        View back = explorer.findViewById(R.id.actionBack);
        assertEquals(View.INVISIBLE, back.getVisibility());
        int file = indexOf(list, "notes.txt");
        // In backup mode a tapped file opens nothing, so the back action stays hidden.
        list.performItemClick(null, file, file);
        assertEquals(View.INVISIBLE, back.getVisibility());
        int row = indexOf(list, "Backups/");
        // Folders are listed with a trailing slash, and tapping one enters it and shows the back
        // action.
        list.performItemClick(null, row, row);
        assertEquals(View.VISIBLE, back.getVisibility());
        // Save opens a dialog for the file name, and the backup is written into the folder now
        // shown, Backups.
        explorer.findViewById(R.id.btnSave).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etDialogFileName)).setText("events.bak");
        dialog.findViewById(R.id.btnAlertOk).performClick();

        File backup = new File(folder, "events.bak");
        // The backup must be a byte-for-byte copy of the app's database file.
        assertArrayEquals(Files.readAllBytes(app().getDatabasePath("event_reminder_db.db").toPath()),
                Files.readAllBytes(backup.toPath()));
        assertEquals("Events backed up", ShadowToast.getTextOfLatestToast());
        // A successful backup closes the explorer.
        assertTrue(explorer.isFinishing());
    }

    /**
     * Linear search for the adapter item equal to the shown name. A missing entry fails the test
     * with that name instead of returning -1.
     */
    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) return i;
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Opens the explorer from drawer row 3 and taps the named file at the storage root. It returns
     * once the restore and its result handling have run.
     */
    private static ActivityFileExplorer restoreFrom(ActivityHome home, String fileName) throws Exception {
        Intent intent = clickDrawer(home, 3);
        assertEquals(3, intent.getIntExtra("explorer_action", 0));
        ActivityFileExplorer explorer = launch(intent);
        // AppCompat's TintResources load drawable classes through the system class loader, which
        // under Robolectric is not the sandbox's: the ProgressDialog's spinner needs the sandbox's.
        ReflectionHelpers.setField(Resources.class, explorer.getResources(), "mClassLoader", Drawable.class.getClassLoader());
        // Dropping the cached inflater makes the next drawable inflation use the class loader set
        // just above.
        ReflectionHelpers.setField(Resources.class, explorer.getResources(), "mDrawableInflater", null);
        // Runs AsyncTask background work inline on the calling thread, so the restore finishes
        // inside performItemClick. idleMainLooper then runs what it posted back, such as the
        // toast.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ListView list = (ListView) explorer.findViewById(R.id.list_explorer);
        int row = indexOf(list, fileName);
        list.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
        return explorer;
    }

    @Test
    public void restoreAddsTheBackupsEventsAndReloadsHome() throws Exception {
        storeEvent("Trip", day(3, 8, 0), 8, false);
        storeEvent("Exam", day(-3, 8, 0), 5, false);
        // Closes the database before its file is copied, so the copy holds both stored rows.
        EventDatabaseHelper.getInstance(app()).close();
        File backup = new File(Environment.getExternalStorageDirectory(), "my_events");
        // The backup holds the same two rows that are already in the database.
        Files.copy(app().getDatabasePath("event_reminder_db.db").toPath(), backup.toPath());
        ActivityHome home = startApp();
        int alarms = alarmCount();

        ActivityFileExplorer explorer = restoreFrom(home, "my_events");

        assertEquals("Events restored", ShadowToast.getTextOfLatestToast());
        // Restore adds the backup's rows to the existing ones instead of replacing them: 2 stored
        // plus 2 restored gives 4.
        assertEquals(4, eventCount());
        // Restoring the two rows schedules exactly one more alarm; Exam lies three days in the
        // past.
        assertEquals(alarms + 1, alarmCount());
        assertTrue(explorer.isFinishing());
        // Hands the explorer's result to home as the app would, which reloads its lists. Both Trip
        // rows then show as upcoming.
        shadowOf(home).receiveResult(explorer.getIntent(), shadowOf(explorer).getResultCode(), null);
        assertEquals(2, EventListFragment.upcomingEvents.size());
    }

    @Test
    public void restoreRefusesAFileThatIsNoDatabase() throws Exception {
        Files.write(new File(Environment.getExternalStorageDirectory(), "notes.txt").toPath(), "hello".getBytes());
        ActivityHome home = startApp();

        ActivityFileExplorer explorer = restoreFrom(home, "notes.txt");

        // A file that is not a database yields the failure toast, adds no rows and leaves the
        // explorer open.
        assertEquals("Restore failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, eventCount());
        assertTrue(!explorer.isFinishing());
    }

    @Test
    public void shareOffersTheAppToOtherApps() throws Exception {
        Intent chooser = clickDrawer(startApp(), 4);
        // Share starts a chooser, and the ACTION_SEND intent it wraps carries the subject and the
        // text from resources.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Event Calendar", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app().getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void helpOpensTheHomeHelpPage() throws Exception {
        Intent intent = clickDrawer(startApp(), 5);
        assertEquals(ActivityHelp.class.getName(), intent.getComponent().getClassName());
        // help_page_id 1 is the page for the home screen; the editor opens page 2.
        assertEquals(1, intent.getIntExtra("help_page_id", 0));
        assertTrue(launch(intent) instanceof ActivityHelp);
    }

    @Test
    public void feedbackWritesAnEmail() throws Exception {
        Intent intent = clickDrawer(startApp(), 6);
        // A SENDTO intent with a bare mailto: uri, so only mail apps handle it.
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:", intent.getDataString());
        assertEquals("Event Calendar", intent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void reportBugSendsDebugInfoAndTheLog() throws Exception {
        // External storage must read as mounted for the log file checked below to exist.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityHome home = startApp();
        File log = new File(EventUtils.getInstance().getLogFilePath(home));
        assertTrue(log.exists());
        // Row 7 starts a chooser, and the ACTION_SEND intent it wraps is read from EXTRA_INTENT.
        Intent report = clickDrawer(home, 7).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, report.getAction());
        assertEquals(EventUtils.getInstance().getDebugInfo(home), report.getStringExtra(Intent.EXTRA_TEXT));
        // The log is attached as a file uri next to the debug info in the text.
        assertEquals(Uri.fromFile(log), report.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
