/*
 * Checks the database layer through the app's helper singleton. It covers creation on first
 * launch, upgrades of version 1 to 3 files to version 4, and moving a file from the legacy name.
 * It also covers repairing a version-4 file that lacks a column, the log file on external storage,
 * and the crash reporter chain. writeDb builds a database by hand with two rows and a chosen
 * layout and user version. The next db() call then opens it through the helper, so the upgrade
 * path runs there.
 */
package com.renromex.eventcalendar;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.google.android.gms.analytics.ExceptionReporter;
import com.renromex.eventcalendar.data.Event;
import com.renromex.eventcalendar.data.EventDatabaseHelper;
import com.renromex.eventcalendar.logging.FileLogger;
import com.renromex.eventcalendar.util.EventUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataTest extends AppTest {

    /**
     * Column lists of the older layouts; each version appends columns to the one before.
     */
    private static final String OLD = "_ID INTEGER PRIMARY KEY AUTOINCREMENT, Subject TEXT, StartDate INTEGER,"
            + " DurationInMinutes INTEGER, AllDay INTEGER, Alarm INTEGER, Priority INTEGER, Archive INTEGER, Done INTEGER";
    private static final String V1 = OLD + ", Category INTEGER, RepeatFrequency INTEGER, RepeatEndDate INTEGER, RepeatID INTEGER";
    private static final String V2 = V1 + ", RepeatEveryCalendarField INTEGER, Notes TEXT, RepeatUntil INTEGER,"
            + " RepeatUntilCalendarField INTEGER, Days INTEGER, DaysStatus TEXT";
    private static final String V3 = V2 + ", RepeatNoOfTimes INTEGER, RepeatNoOfTimesStatus INTEGER";
    private static final String CURRENT = "event_reminder_db.db";
    private static final String LEGACY = "event_calendar_db.db";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test is constructed and restored after it, since the analytics setup
     * replaces the process-wide handler.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /** Replaces the app's database by a file of the given layout and version with two rows, "Gym" weekly for two weeks. */
    private File writeDb(String name, String columns, int version, int priority1, int priority2) {
        // Closes the singleton and removes the current file so the next getInstance call opens,
        // and if needed upgrades, what this method writes.
        EventDatabaseHelper.getInstance(app).close();
        app.deleteDatabase(CURRENT);
        File file = app.getDatabasePath(name);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE Appointments (" + columns + ")");
        String insert = "INSERT INTO Appointments (Subject, StartDate, DurationInMinutes, AllDay, Alarm, Priority,"
                + " Archive, Done) VALUES (?, ?, 30, 0, 1, ?, 0, 0)";
        // Both rows start tomorrow at 09:00 with 30 minutes and the alarm set.
        long start = day(1, 9, 0).getTimeInMillis();
        db.execSQL(insert, new Object[]{"Gym", start, priority1});
        db.execSQL(insert, new Object[]{"Tax", start, priority2});
        if (columns.contains("RepeatFrequency")) {
            // Layouts with repeat columns make Gym repeat with frequency 3, ending 14 days (14 *
            // 86400000 ms) after its start.
            db.execSQL("UPDATE Appointments SET RepeatFrequency = 3, RepeatEndDate = ? WHERE Subject = 'Gym'",
                    new Object[]{start + 14 * 86400000L});
        }
        // Stored as SQLite's user_version, which the helper compares with 4 to choose the upgrade
        // steps.
        db.setVersion(version);
        db.close();
        return file;
    }

    private static SQLiteDatabase db() {
        return EventDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
    }

    private static List<String> columns() {
        List<String> names = new ArrayList<String>();
        Cursor cursor = db().rawQuery("PRAGMA table_info(Appointments)", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(1));
        }
        cursor.close();
        return names;
    }

    /** The given columns of every row, "a,b;" per row. */
    private static String rows(String columns) {
        Cursor cursor = db().rawQuery("SELECT " + columns + " FROM Appointments ORDER BY _ID", null);
        StringBuilder text = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Columns are joined by commas and each row ends with a semicolon; a SQL NULL
                // appends as the text "null".
                text.append(cursor.getString(i)).append(i + 1 < cursor.getColumnCount() ? "," : ";");
            }
        }
        cursor.close();
        return text.toString();
    }

    private static void assertCurrentLayout() {
        List<String> names = columns();
        assertEquals(Event.COLUMNS.length, names.size());
        for (int i = 0; i < names.size(); i++) {
            // Names must match Event.COLUMNS in count and order, each definition starting with the
            // name and a space.
            assertTrue(Event.COLUMNS[i].toSqlDefinition().startsWith(names.get(i) + " "));
        }
        assertEquals(4, db().getVersion());
    }

    @Test
    public void firstLaunchCreatesTableLaterLaunchesKeepRows() throws Exception {
        startApp();
        assertFalse(EventUtils.getInstance().isFirstTimeLaunch(app));
        assertCurrentLayout();
        storeEvent("Dentist", day(1, 9, 0), 5, false);

        startApp();
        // The second launch finds the table already there and keeps the stored row.
        assertEquals("Dentist;", rows("Subject"));

        EventDatabaseHelper.getInstance(app).close();
        app.deleteDatabase(CURRENT);
        // After the file is deleted, a helper opened again reports the table as missing.
        assertFalse(EventDatabaseHelper.getInstance(app).tableExists(EventDatabaseHelper.TABLE_NAME));
    }

    @Test
    public void versions1To3OpenAsVersion4WithRowsKept() {
        String[] layouts = {V1, V2, V3};
        // Marking the first launch done keeps startup logic from treating these files as a first
        // launch.
        EventUtils.getInstance().setFirstTimeLaunchDone(app);
        for (int version = 1; version <= 3; version++) {
            writeDb(CURRENT, layouts[version - 1], version, 2, 5);
            assertCurrentLayout();
            assertEquals("Gym,2,30;Tax,5,30;", rows("Subject, Priority, DurationInMinutes"));
            if (version == 1) {
                // In the version 1 file, Gym's old frequency 3 is expected to read back as
                // 1,3,3,3, and the non-repeating Tax as 0,6,0,6.
                assertEquals("1,3,3,3;0,6,0,6;", rows("RepeatFrequency, RepeatEveryCalendarField, RepeatUntil,"
                        + " RepeatUntilCalendarField"));
            }
        }
    }

    @Test
    public void helperForAnotherNameOpensItsOwnFileAndLeavesTheMainOneOpen() {
        SQLiteDatabase main = db();
        // A helper for another name gets its own file; closing it must leave the main connection
        // open.
        EventDatabaseHelper other = EventDatabaseHelper.openDatabase(app, "other.db");
        assertEquals(app.getDatabasePath("other.db").getPath(), other.getWritableDatabase().getPath());
        other.close();
        assertTrue(main.isOpen());
    }

    @Test
    public void firstLaunchMovesOldDatabaseIn() {
        File old = writeDb(LEGACY, OLD, 1, 1, 3);
        assertCurrentLayout();
        // The legacy file's priorities 1 and 3 are expected to read back as 2 and 8, with the
        // alarm still set and one alarm scheduled per row.
        assertEquals("Gym,2,30,1;Tax,8,30,1;", rows("Subject, Priority, DurationInMinutes, Alarm"));
        assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        assertFalse(old.exists());

        // writeDb returns the same legacy path, so old still points at this second file when its
        // deletion is checked.
        writeDb(LEGACY, V3, 3, 2, 8);
        assertCurrentLayout();
        assertEquals("Gym,2,0;Tax,8,0;", rows("Subject, Priority, Notified"));
        assertFalse(old.exists());
    }

    @Test
    public void missingColumnAtBootRestoreRunsUpgrade() {
        EventUtils.getInstance().setFirstTimeLaunchDone(app);
        // Version 4 is claimed, but the layout is V3 and lacks Notified, so only a column check
        // can start the upgrade.
        writeDb(CURRENT, V3, 4, 2, 5);

        EventUtils.getInstance().restoreBootListNotifications(app);

        assertCurrentLayout();
        assertEquals("Gym,0;Tax,0;", rows("Subject, Notified"));
    }

    @Test
    public void logFileIsWrittenAndRestartedWithDebugInfo() throws Exception {
        // With storage mounted, the log goes to er/er.log under the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startApp();
        File log = new File(Environment.getExternalStorageDirectory(), "er/er.log");
        assertEquals(log.getAbsolutePath(), EventUtils.getInstance().getLogFilePath(app));
        FileLogger.logInfo("Test", "first run");
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals("ER Log", lines.get(0));
        assertEquals("------------", lines.get(1));
        // After the two header lines each entry ends with the pattern " :  : message".
        assertTrue(lines.get(2).endsWith(" :  : first run"));

        startApp();
        lines = Files.readAllLines(log.toPath());
        assertEquals("ER Log", lines.get(0));
        assertTrue(lines.get(2).endsWith(" :  : Debug-infos:"));
        // A new start begins the file again with the debug info entry, and the earlier entry is
        // gone.
        assertFalse(lines.toString().contains("first run"));
    }

    @Test
    public void uncaughtExceptionIsDescribedAndHandedOn() {
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler previous = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                handedOn.add(throwable);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(previous);
        // The first tracking call installs an ExceptionReporter as the default handler, wrapping
        // the one set just above.
        EventUtils.getInstance().trackScreen(app, "ActivityHome");
        EventUtils.getInstance().trackEvent(app, "ActivityHome", "Event", "Save", "New");
        ExceptionReporter reporter = (ExceptionReporter) Thread.getDefaultUncaughtExceptionHandler();
        assertSame(previous, reporter.getDefaultHandler());

        IllegalStateException cause = new IllegalStateException("no row");
        cause.setStackTrace(new StackTraceElement[]{
                new StackTraceElement("android.database.CursorWindow", "getLong", "CursorWindow.java", 10),
                new StackTraceElement("com.renromex.eventcalendar.data.Event", "getId", "Event.java", 181)});
        RuntimeException crash = new RuntimeException("wrapped", cause);
        Thread worker = new Thread("worker");

        // The expected text names the innermost cause with its message and its Event frame, not
        // the CursorWindow frame above it, followed by the thread name in braces.
        assertEquals("IllegalStateException: no row (@Event:getId:181) {worker}",
                reporter.getExceptionParser().getDescription(worker.getName(), crash));
        reporter.uncaughtException(worker, crash);
        // The reporter hands the very same throwable on to the handler it wrapped.
        assertSame(crash, handedOn.get(0));
    }
}
