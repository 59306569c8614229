/*
 * Opens the app's SQLite database through SQLiteOpenHelper and keeps one static handle that the
 * getters, tableExists, executeSql and close share for the main file. getInstance builds the main
 * helper lazily; on first launch, its constructor creates the Appointments table from
 * Event.COLUMNS and migrates an earlier database file. That migration either renames the file into
 * place or hands its events to EventUtils. onUpgrade brings older schema versions forward, and
 * openDatabase makes helpers for other file names that skip both the setup and the shared handle.
 * close clears the handle and the singleton, so the next getInstance starts over.
 */
package com.renromex.eventcalendar.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renromex.eventcalendar.logging.FileLogger;
import com.renromex.eventcalendar.util.EventUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * SQLite helper class
 */

public class EventDatabaseHelper extends SQLiteOpenHelper {
    private static final String logTag = EventDatabaseHelper.class.getSimpleName();

    /**
     * Column names used in raw SQL across both classes and in the onUpgrade ALTER statements.
     */
    public final static String TABLE_NAME = "Appointments";
    public final static String COL_ID = "_ID";
    public final static String COL_REPEATFREQUENCY = "RepeatFrequency";
    public final static String COL_NOTES = "Notes";
    public final static String COL_REPEATUNTIL = "RepeatUntil";
    public final static String COL_REPEATUNTILCALFIELD = "RepeatUntilCalendarField";
    public final static String COL_REPEATEVERYCALFIELD = "RepeatEveryCalendarField";
    public final static String COL_REPEATNOOFTIMES = "RepeatNoOfTimes";
    public final static String COL_DAYS = "Days";
    public final static String COL_DAYSSTATUS = "DaysStatus";
    public final static String COL_REPEATNOOFTIMESSTATUS = "RepeatNoOfTimesStatus";
    public final static String COL_NOTIFIED = "Notified";
    /**
     * The constructor, both getters and close compare getDatabaseName against this name to decide
     * whether the shared handle applies.
     */
    private final static String DATABASE_NAME = "event_reminder_db.db";
    /**
     * Name of the earlier file that is migrated on first launch.
     */
    private final static String OLD_DATABASE_NAME = "event_calendar_db.db";

    // Result codes of database operations
    public enum DbResult {Success, errUnknown, errCantInsertNewData, errCantUpdateData, errCantCreateTable, errNoDbAccess,
        errCantGetDataFromTable, errCantFindData, errCantGetData, errCantDeleteData, errTableNotExists,
        errCantSetValuesForDataRow, errCantGetValuesFromDataRow};

    /**
     * An inner rather than static class, so instances are created through a helper, as in
     * dbHelper.new OperationResult().
     */
    public class OperationResult {
        public DbResult status;
        public String message;
        public long rowId;
    }

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, and onUpgrade
     * handles versions 1 to 3.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * Set both by getInstance and inside the constructor for the main name, and cleared by close.
     */
    private static EventDatabaseHelper instance = null;
    /**
     * Static, so every helper for the main name shares it; null means the next getter opens a new
     * handle.
     */
    private static SQLiteDatabase sharedDatabase = null;
    /**
     * Connection to the earlier file, opened directly through the Context and only during
     * construction.
     */
    private SQLiteDatabase oldDatabase = null;

    /**
     * Outcome of the last createTable call.
     */
    private DbResult status = DbResult.errUnknown;

    /**
     * Setup runs only for the main name, and only on a first launch as EventUtils reports it;
     * helpers for other names do nothing beyond the base constructor.
     */
    private EventDatabaseHelper(Context context, String dbName) {
        super(context, dbName, null, DATABASE_VERSION);

        if(dbName.equals(DATABASE_NAME)) {
            // Stored here as well as in getInstance, so a helper for the main name becomes the
            // singleton however it was built, including through openDatabase.
            instance = this;
            if (EventUtils.getInstance().isFirstTimeLaunch(context)) {
                // The table is built here because onCreate does nothing.
                if (!tableExists(TABLE_NAME)) {
                    createTable();
                }
                //migrate from old database
                if(databaseFileExists(context, OLD_DATABASE_NAME)){
                    oldDatabase = context.openOrCreateDatabase(OLD_DATABASE_NAME, context.MODE_PRIVATE,null);
                    // The old file is closed and deleted only when migration returns true, which
                    // it does whenever it returns.
                    if (oldDatabase != null && migrateOldDatabase(context)){
                        //delete the old database
                        try{
                            oldDatabase.close();
                            boolean deleted = context.deleteDatabase(OLD_DATABASE_NAME);
                            FileLogger.logInfo(logTag, "Database Delete Status = " + deleted);
                        }catch (Exception e){
                            e.printStackTrace();
                            FileLogger.logException(logTag, "Database constr", e);
                        }

                    }
                }
            }
        }
    }

    /**
     * Looks only at the file on disk, without opening it.
     */
    private synchronized boolean databaseFileExists(Context context, String fileName){
        File file = context.getDatabasePath(fileName);
        return file.exists();
    }

    /**
     * Synchronized, so concurrent first calls build only one helper.
     */
    public static synchronized EventDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new EventDatabaseHelper(context, DATABASE_NAME);
        }

        return instance;
    }

    /**
     * Builds a new, uncached helper for any file name and returns null for a null name.
     */
    public static synchronized EventDatabaseHelper openDatabase(Context context, String databaseName) {
        EventDatabaseHelper helper = null;
        if(databaseName != null)
            helper = new EventDatabaseHelper(context, databaseName);
        return helper;
    }

    /**
     * Reads every row of the earlier file's Appointments table into Events. More than nine columns
     * marks the newer layout, and that file is renamed into place. Otherwise the events go to
     * EventUtils.addEventsToCalendar; an empty or unreadable table also takes that path, with an
     * empty list. Returns true on every path.
     */
    private synchronized boolean migrateOldDatabase(Context context) {
        boolean status = true; // default status

        // Read Events
        Cursor cursor = null;
        int nOldDBVersion = 0;
        ArrayList<Event> eventList = new ArrayList<Event>();
        String strQuery = String.format("select * from %s", TABLE_NAME);
        try {
            cursor = oldDatabase.rawQuery(strQuery, null);
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logException(logTag, "readNLoadOldDBEvents", e);
        }

        if (cursor != null && cursor.getCount() > 0) {
            // determine the version of the old database by its column count
            int nColCount = cursor.getColumnCount();
            if (nColCount > 9 ) {
                nOldDBVersion = 1; // 1 == new
            }

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Event event = new Event();
                // A failed read is logged, but the Event is still loaded and added to the list.
                if (!event.readFromCursorSafely(cursor)) {
                    FileLogger.logInfo(logTag, "getValuesFromCursorOld failed");
                }

                // old database, read and load the private members
                if (!event.loadFromDataFields()) {
                    // failure
                    FileLogger.logInfo(logTag, "getContentValuesFromDataField failed");
                }
                eventList.add(event);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        if(nOldDBVersion == 1){
            //no need to save it to the calendar rename the database
            sharedDatabase = getWritableDatabase();
            sharedDatabase.close();
            // Cleared so the next getter opens the renamed file instead of the closed handle.
            sharedDatabase = null;

            File newDBFile = context.getDatabasePath(DATABASE_NAME);
            // The old file is looked up beside the new path, in the app's database directory.
            File oldDBFile = new File(newDBFile.getParentFile(), OLD_DATABASE_NAME);
            boolean isSuccessful = oldDBFile.renameTo(newDBFile);
            if (!isSuccessful) {
                FileLogger.logInfo(logTag, "Old database not renamed!");
            }
        } else {
            //save the events to the calendar
            EventUtils.getInstance().addEventsToCalendar(context, eventList);
        }

        return status;
    }

    @Override
    public synchronized void close() {
        // A helper for another name closes only its own file; the shared handle is the main one's.
        if (!DATABASE_NAME.equals(getDatabaseName())) {
            super.close();
            return;
        }
        // For the main file, this closes the shared handle (opening one first if none is cached)
        // and clears the singleton, so the next getInstance builds a new helper and reruns its
        // first-launch check.
        try{
            sharedDatabase = getReadableDatabase();
            sharedDatabase.close();
            sharedDatabase = null;
            instance = null;
        }catch(Exception e){
            FileLogger.logException(logTag, "close", e);
            e.printStackTrace();
        }
    }

    /**
     * Runs one statement on the shared writable handle; it returns false only for SQLException,
     * while other exceptions reach the caller.
     */
    private synchronized boolean executeSql(String strSql) {
        boolean result = false;
        try {
            sharedDatabase = getWritableDatabase();
            sharedDatabase.execSQL(strSql);
            result = true;
        } catch (SQLException e) {
            FileLogger.logException(logTag, "execSQL", e);
        }
        return result;
    }

    /**
     * Queries sqlite_master with the name bound as a parameter; any exception, including one
     * raised while opening the database, yields false.
     */
    public synchronized boolean tableExists(String theTableName) {
        boolean result = true; // default to success (table exists)

        // Test SQL
        String strQuery = "select name from sqlite_master where type = 'table' and name = ?";
        Cursor cursor = null;
        try {
            sharedDatabase = getReadableDatabase();
            cursor = sharedDatabase.rawQuery(strQuery, new String[]{theTableName});
            result = (cursor.getCount() > 0);
            cursor.close();
        } catch (Exception e) {
            FileLogger.logException(logTag, "ifTableExists", e);
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Joins each column's toSqlDefinition with commas, so three columns a, b and c give CREATE
     * TABLE Appointments (a, b, c), and records the outcome in status.
     */
    private synchronized void createTable() {

        // prepare error handling for multiple operations
        OperationResult result = new OperationResult();
        result.status = DbResult.errUnknown; // initialize status

        String strSql = "CREATE TABLE " + TABLE_NAME + " (";
        for (int i = 0; i < Event.COLUMNS.length; i++) {
            strSql += Event.COLUMNS[i].toSqlDefinition();
            if (i < Event.COLUMNS.length - 1) {
                strSql += ", "; // all cols by comma except last one
            }
        }
        strSql += ")";
        if (executeSql(strSql)) {
            status = DbResult.Success; // success
        } else {
            status = DbResult.errCantCreateTable;
        }
    }

    /**
     * A live instance opens its handle if none is cached, so this check can itself open the
     * database.
     */
    public synchronized boolean isOpen() {
        // Uses the static instance; after close() cleared it the database counts as closed.
        sharedDatabase = instance == null ? null : instance.getReadableDatabase();
        if (sharedDatabase != null) {
            return sharedDatabase.isOpen();
        } else {
            return false;
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Caches the first handle opened, so readable and writable calls return the same object.
        // Only the main database shares it; a helper for another name opens its own file.
        if (!DATABASE_NAME.equals(getDatabaseName())) return super.getReadableDatabase();
        if (sharedDatabase == null) sharedDatabase = super.getReadableDatabase();
        return sharedDatabase;
    }

    /**
     * Returns the base class handle directly, neither reading nor filling the shared cache.
     */
    public SQLiteDatabase getRawReadableDatabase() {
        return super.getReadableDatabase();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Shares the cache with getReadableDatabase, so whichever getter runs first fixes the
        // handle that later calls on the main file receive.
        if (!DATABASE_NAME.equals(getDatabaseName())) return super.getWritableDatabase();
        if (sharedDatabase == null) sharedDatabase = super.getWritableDatabase();
        return sharedDatabase;
    }

    /**
     * Does nothing, so a fresh file gets no table from SQLiteOpenHelper; the constructor's
     * createTable builds it instead.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Applies changes from oldVersion upward; case 1 has no break, so a version-1 file also gets
     * the version-2 columns, while case 3 adds only Notified.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
        switch (oldVersion) {
            case 1:
                db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COL_REPEATEVERYCALFIELD+" INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COL_NOTES+" TEXT DEFAULT ' '");
                db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COL_REPEATUNTIL+" INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COL_REPEATUNTILCALFIELD+" INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COL_DAYS+" INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COL_DAYSSTATUS+" TEXT DEFAULT ' '");

                // Rewrites each existing row for the new repeat scheme: RepeatFrequency becomes 1
                // for any repeating event and 0 otherwise, and the old frequency code picks one
                // Calendar field for both the until and the every columns.
                String strQuery = String.format("select * from %s", TABLE_NAME);
                Cursor cursor = null;
                Event event = null;

                try {
                    cursor = db.rawQuery(strQuery, null);
                    if (cursor != null && cursor.getCount() > 0) {

                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            event = new Event();
                            event.readFromCursor(cursor);
                            event.loadFromDataFields();
                            ContentValues data = event.getValues();
                            // updating the values
                            int repeatFrequency = event.getRepeatFrequency();
                            if (repeatFrequency == 0) {
                                data.put(COL_REPEATFREQUENCY, 0);
                            } else {
                                data.put(COL_REPEATFREQUENCY,1);
                            }
                            //convert to calendar field
                            int repeatCalField = Calendar.DAY_OF_YEAR;
                            // Codes outside 0 to 5 keep DAY_OF_YEAR.
                            switch (repeatFrequency) {
                                case 0:
                                    repeatCalField = Calendar.DAY_OF_YEAR;
                                    break;
                                case 1:
                                    repeatCalField = Calendar.HOUR_OF_DAY;
                                    break;
                                case 2:
                                    repeatCalField = Calendar.DAY_OF_YEAR;
                                    break;
                                case 3:
                                    repeatCalField = Calendar.WEEK_OF_YEAR;
                                    break;
                                case 4:
                                    repeatCalField = Calendar.MONTH;
                                    break;
                                case 5:
                                    repeatCalField = Calendar.YEAR;
                                    break;
                            }
                            // Counts steps of the chosen field from the start until the date
                            // passes the end day. For a weekly event whose end is exactly three
                            // weeks after its start, three steps reach the end day, the same-day
                            // clause adds a fourth, and RepeatUntil becomes 4; a non-repeating
                            // event keeps 0.
                            int endCntr = 0;
                            if (repeatFrequency != 0) {
                                Calendar startDate = event.getStartDate();
                                Calendar endDate = event.getEndDate();
                                Calendar tempDate = Calendar.getInstance();
                                tempDate.setTimeInMillis(startDate.getTimeInMillis());
                                EventUtils utils = EventUtils.getInstance();
                                while (tempDate.before(endDate) || (!utils.isSameDay(tempDate, startDate) && utils.isSameDay(tempDate, endDate))) {
                                    tempDate.add(repeatCalField, 1);
                                    endCntr += 1;
                                }
                            }

                            data.put(COL_REPEATUNTIL, endCntr);
                            data.put(COL_REPEATUNTILCALFIELD, repeatCalField);
                            data.put(COL_REPEATEVERYCALFIELD, repeatCalField);

                            // update the event
                            long rowId = data.getAsLong(COL_ID);
                            String strFilter = String.format("_ID = %d", rowId);
                            long nOutRows = db.update(TABLE_NAME, data, strFilter, null);

                            if (nOutRows <= 0) {
                                FileLogger.logInfo(logTag, "updateEventsForRepeatChange failed for event = " + event.getSubject() + " : rowId = " + rowId);
                            }

                            cursor.moveToNext();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FileLogger.logException(logTag, "onUpgrade", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            case 2:
                db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COL_REPEATNOOFTIMES+" INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COL_REPEATNOOFTIMESSTATUS+" INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COL_NOTIFIED+" INTEGER DEFAULT 0");

                break;
            case 3:
                db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COL_NOTIFIED+" INTEGER DEFAULT 0");
                break;
            default:
                break;
        }
    }


}
