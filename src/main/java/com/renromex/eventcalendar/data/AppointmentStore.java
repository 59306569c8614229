/*
 * Reads and writes rows of the Appointments table through handles that EventDatabaseHelper
 * supplies, moving data between SQLite and Event objects. Single-row saves go saveAppointment →
 * Event.fillContentValues → insert or update. Loads go locateRow → Event.readFromCursor →
 * Event.loadFromDataFields. The repeat-series methods pick rows by repeat frequency, subject and
 * repeat ID together, and then mark those rows done, load them or delete them. Methods that touch
 * the appointment field need the two-argument constructor, and loadForEdit and getAppointmentRow
 * overwrite that same Event on every call.
 */
package com.renromex.eventcalendar.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renromex.eventcalendar.logging.FileLogger;

import java.util.ArrayList;

public class AppointmentStore {

    private static final String logTag = AppointmentStore.class.getSimpleName();

    /**
     * Source of every database handle; each operation asks it anew for a readable or writable
     * database rather than keeping one.
     */
    private EventDatabaseHelper dbHelper = null;
    /**
     * Stays null with the one-argument constructor. insert, update, saveAppointment, loadForEdit
     * and getAppointmentRow dereference it, so those need the two-argument constructor.
     */
    private Event appointment = null;

    public AppointmentStore(EventDatabaseHelper theHelper) {
        dbHelper = theHelper;
    }

    public AppointmentStore(EventDatabaseHelper theHelper, Event theAppointment) {
        dbHelper = theHelper;
        appointment = theAppointment;
    }

    // DataRow methods
    public long insert(ContentValues insertValues) {

        long rowId = -1;
        // This runs before the write, so the held Event receives the values even if the insert
        // then fails.
        appointment.setValues(insertValues);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // SQLiteDatabase.insert returns the new row ID or -1 on error, so rowId stays -1 both
            // when the insert fails and when an exception skips this line.
            rowId = db.insert(EventDatabaseHelper.TABLE_NAME, null, insertValues);
        } catch (Exception e) {
            e.printStackTrace();
            if (insertValues == null) {
                FileLogger.logException(logTag, "insertValues = " + insertValues, e);
            } else {
                FileLogger.logException(logTag, "insertValues = " + insertValues.toString(), e);
            }
        }

        return rowId;
    }

    public long update(long theRowId, ContentValues updateValues) {
        appointment.setValues(updateValues);
        // The number is formatted straight into the filter, so row 42 gives "_ID = 42"; the return
        // value counts matched rows, and is 0 when none match or an exception occurs.
        String strFilter = String.format("_ID = %d", theRowId);
        long numRows = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            numRows = db.update(EventDatabaseHelper.TABLE_NAME, updateValues, strFilter, null);
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logException(logTag, "updateValues error: ", e);
        }

        return numRows;
    }

    /**
     * Called only by deleteAppointment, which first checks that the table exists; it returns the
     * deleted row count, or 0 when the delete throws.
     */
    private long delete(long theRowId) {
        String strFilter = String.format("_ID = %d", theRowId);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long nOutRows = 0;
        try {
            nOutRows = db.delete(EventDatabaseHelper.TABLE_NAME, strFilter, null);
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logException(logTag, "deleteDataRow", e);
        }

        return nOutRows;
    }

    /**
     * Sets Done to '1' on every row of one repeat series and returns their _ID values in query
     * order, or null when no row matches, so callers must test for null rather than for an empty
     * array.
     */
    public int[] markRepeatDone(int repeatFrequency, String subject, long repeatID) {
        String whereArgs[] = {repeatFrequency + "", subject, repeatID + ""};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT _ID FROM Appointments WHERE RepeatFrequency = ? AND Subject = ? AND RepeatID = ?", whereArgs);
        int[] rowIDs = null;
        if (cursor.moveToFirst()) {
            ArrayList<Integer> list = new ArrayList<Integer>();
            do {
                int rowId = cursor.getInt(cursor.getColumnIndex(EventDatabaseHelper.COL_ID));
                list.add(rowId);
            } while (cursor.moveToNext());

            if (!list.isEmpty()) {
                int count = list.size();
                rowIDs = new int[count];
                for (int i = 0; i < count; i++) {
                    rowIDs[i] = list.get(i);
                    // Each row gets its own UPDATE statement, one for each ID that the select
                    // above found.
                    String strSql = "UPDATE Appointments SET Done='1' WHERE _ID=" + rowIDs[i];
                    Cursor cursor2 = db.rawQuery(strSql, null);
                    // Stepping the cursor is what makes rawQuery actually run the UPDATE; closing
                    // it unstepped would leave Done unchanged.
                    cursor2.moveToFirst();
                    cursor2.close();
                }
            }
        }
        cursor.close();

        return rowIDs;
    }

    /**
     * Builds a fresh Event for each matching row, calling readFromCursor and then
     * loadFromDataFields in that order; it returns an empty list, never null, when nothing matches
     * or the cursor is null.
     */
    public ArrayList<Event> getRepeatRows(int repeatFrequency, String subject, long repeatID) {
        ArrayList<Event> eventList = new ArrayList<Event>();
        String whereArgs[] = {repeatFrequency + "", subject, repeatID + ""};
        String strQuery = "SELECT * FROM Appointments WHERE RepeatFrequency = ? AND Subject = ? AND RepeatID = ?";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(strQuery, whereArgs);
        if (cursor == null) {
            FileLogger.logException(logTag, "cursor null on getRepeatRows", null);
        } else if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Event event = new Event();
                event.readFromCursor(cursor);
                event.loadFromDataFields();
                eventList.add(event);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return eventList;
    }

    /**
     * Collects the series' _ID values before deleting, because they can no longer be queried
     * afterwards; it returns them, or null when the select found none, and the delete runs in both
     * cases.
     */
    public int[] deleteRepeatRows(int repeatFrequency, String subject, long repeatID) {
        String whereArgs[] = {repeatFrequency + "", subject, repeatID + ""};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT _ID FROM Appointments WHERE RepeatFrequency = ? AND Subject = ? AND RepeatID = ?", whereArgs);
        int[] rowIDs = null;
        if (cursor.moveToFirst()) {
            ArrayList<Integer> list = new ArrayList<Integer>();
            do {
                int rowId = cursor.getInt(cursor.getColumnIndex(EventDatabaseHelper.COL_ID));
                list.add(rowId);
            } while (cursor.moveToNext());

            if (!list.isEmpty()) {
                int count = list.size();
                rowIDs = new int[count];
                for (int i = 0; i < count; i++) {
                    rowIDs[i] = list.get(i);
                }
            }
        }

        long result = db.delete(EventDatabaseHelper.TABLE_NAME, "RepeatFrequency = ? AND Subject = ? AND RepeatID = ?", whereArgs);

        // A count of zero is only logged; the returned array still comes from the earlier select.
        if (result <= 0) {
            String whereClause = String.format("RepeatFrequency = ? AND Subject = ? AND RepeatID = ?", (Object[]) whereArgs);
            FileLogger.logException(logTag, "delete event failed for WHERE condition = " + whereClause, null);
        }
        cursor.close();
        return rowIDs;
    }

    /**
     * Returns the _ID of each row whose Notified column is 1, or null when there are none.
     */
    public int[] getNotifiedIds() {
        String whereArgs[] = {"1"};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT _ID FROM Appointments WHERE Notified = ?", whereArgs);
        int[] rowIDs = null;
        if (cursor.moveToFirst()) {
            ArrayList<Integer> list = new ArrayList<Integer>();
            do {
                int rowId = cursor.getInt(cursor.getColumnIndex(EventDatabaseHelper.COL_ID));
                list.add(rowId);
            } while (cursor.moveToNext());

            if (!list.isEmpty()) {
                int count = list.size();
                rowIDs = new int[count];
                for (int i = 0; i < count; i++) {
                    rowIDs[i] = list.get(i);
                }
            }
        }
        cursor.close();
        return rowIDs;
    }

    /**
     * Returns a cursor on the row with this _ID, a cursor with zero rows when none matches, or
     * null if the query throws; every caller checks for null and for a zero count, and must close
     * the cursor.
     */
    private Cursor locateRow(long theRowId) {
        Cursor cursor = null;
        try {
            String strQuery = String.format("select * from %s where _ID = %d", EventDatabaseHelper.TABLE_NAME, theRowId);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(strQuery, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
            }
        } catch (Exception e) {
            FileLogger.logException(logTag, "locateDataRow", e);
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Serializes the held Event with fillContentValues, then either inserts it as a new row or
     * updates row rowId; after an insert, result.rowId carries the new ID. An insert succeeds only
     * with a positive row ID, and an update only when exactly one row changed.
     */
    public EventDatabaseHelper.OperationResult saveAppointment(boolean insertNew, long rowId) {

        EventDatabaseHelper.OperationResult result = dbHelper.new OperationResult();
        result.status = EventDatabaseHelper.DbResult.errUnknown;
        result.rowId = rowId;

        // try to set the values in the contentvalues
        try {
            // A failure here returns errCantSetValuesForDataRow with the exception text in
            // message, and no table is touched.
            appointment.fillContentValues();
        } catch (Exception e) {
            result.status = EventDatabaseHelper.DbResult.errCantSetValuesForDataRow;
            result.message = e.toString();
            FileLogger.logException(logTag, "updateData", e);
            return result; // failure
        }

        if (insertNew) {
            result.rowId = insert(appointment.getValues());
            // insert yields -1 on failure, so any positive ID counts as success.
            if (result.rowId > 0) {
                result.status = EventDatabaseHelper.DbResult.Success; // success
            } else {
                result.status = EventDatabaseHelper.DbResult.errCantInsertNewData; // failure
            }
        } else {
            long numRows = update(rowId, appointment.getValues());
            // Zero matched rows and more than one matched row both count as failure, since the
            // filter is on _ID.
            if (numRows == 1) {
                result.status = EventDatabaseHelper.DbResult.Success; // success
            } else {
                result.status = EventDatabaseHelper.DbResult.errCantUpdateData; // failure
            }
        }
        return result;
    }

    /**
     * Serializes a caller-supplied Event and updates row theRowId; because update also passes the
     * values to the held appointment, this method too needs the two-argument constructor.
     */
    public EventDatabaseHelper.OperationResult updateAppointment(long theRowId, Event theAppointment) {

        EventDatabaseHelper.OperationResult result = dbHelper.new OperationResult();
        result.status = EventDatabaseHelper.DbResult.errUnknown;
        result.rowId = theRowId;

        // try to set the values in the contentvalues
        try {
            theAppointment.fillContentValues();
        } catch (Exception e) {
            result.status = EventDatabaseHelper.DbResult.errCantSetValuesForDataRow;
            result.message = e.toString();
            FileLogger.logException(logTag, "updateDataRow", e);
            return result; // failure
        }

        long numRows = update(theRowId, theAppointment.getValues());
        if (numRows == 1) {
            result.status = EventDatabaseHelper.DbResult.Success;
        } else {
            result.status = EventDatabaseHelper.DbResult.errCantUpdateData;
        }
        return result;
    }

    /**
     * Returns 0 without touching any row when the Appointments table is missing; otherwise it
     * returns the count that delete reports.
     */
    public long deleteAppointment(long theRowId) {

        long nOutRows = 0; // default values for <no> table
        if (dbHelper.tableExists(EventDatabaseHelper.TABLE_NAME)) {
            nOutRows = delete(theRowId);
        }
        return nOutRows;
    }

    /**
     * Loads row theRowId into the held Event and reports the outcome: a null cursor gives
     * errCantGetData, no matching row gives errCantFindData, a false readFromCursor gives
     * errCantGetDataFromTable, an exception from loadFromDataFields gives
     * errCantGetValuesFromDataRow, and anything else gives Success.
     */
    public EventDatabaseHelper.DbResult loadForEdit(long theRowId) {

        EventDatabaseHelper.DbResult status = EventDatabaseHelper.DbResult.errUnknown;
        Cursor cursor = locateRow(theRowId);
        if (cursor == null) {
            // failure
            status = EventDatabaseHelper.DbResult.errCantGetData;
        } else if (cursor.getCount() > 0) {
            if (!appointment.readFromCursor(cursor)) {
                // failure
                status = EventDatabaseHelper.DbResult.errCantGetDataFromTable;
            } else {
                // success, load the private members
                try {
                    appointment.loadFromDataFields();
                    status = EventDatabaseHelper.DbResult.Success;
                } catch (Exception e) {
                    status = EventDatabaseHelper.DbResult.errCantGetValuesFromDataRow;
                    FileLogger.logException(logTag, "getRowDataForEdit", e);
                    // The early return closes the cursor itself, because the close below is
                    // skipped.
                    cursor.close();
                    return status; // failure
                }
            }
            cursor.close();
        } else {
            status = EventDatabaseHelper.DbResult.errCantFindData;
            cursor.close();
        }

        return status;
    }

    /**
     * Fills the caller's Event from row theRowId and returns that same object whether or not
     * loading worked, logging any failure; a null Event returns null at once.
     */
    public Event fillForEdit(long theRowId, Event theEvent) {
        if (theEvent == null) {
            return null;
        }
        Cursor cursor = locateRow(theRowId);

        // The subject is read before loading, so the log lines show the Event's previous subject.
        String subject = theEvent.getSubject();
        if (cursor == null) {
            // failure
            FileLogger.logInfo(logTag, "Couldn't Locate row for edit = " + subject + " : rowID = " + theRowId);
        } else if (cursor.getCount() > 0) {
            if (!theEvent.readFromCursor(cursor)) {
                // failure
                FileLogger.logInfo(logTag, "getValuesFromCursor failed = " + subject + " : rowID = " + theRowId);
            } else {
                // success, load the private members
                try {
                    theEvent.loadFromDataFields();
                } catch (Exception e) {
                    FileLogger.logException(logTag, "getContentValuesFromDataField failed2 = " + subject + " : rowID = " + theRowId, e);
                }
            }
            cursor.close();
        } else {
            FileLogger.logInfo(logTag, "cursor empty for getRowDataForEdit : " + subject + " : rowID = " + theRowId);
            cursor.close();
        }

        return theEvent;
    }

    // can be used to get a row on demand (e.g. in case new data is added)
    public Event getAppointmentRow(long theRowId) {

        Cursor cursor = locateRow(theRowId);
        if (cursor == null) {
            // failure
            FileLogger.logInfo(logTag, "Couldn't Locate row for edit : rowID = " + theRowId);
        } else if (cursor.getCount() > 0) {
            if (!appointment.readFromCursor(cursor)) {
                // failure
                FileLogger.logInfo(logTag, "getRowData getValuesFromCursor failed : rowID = " + theRowId);
            } else {
                // success, load the private members
                try {
                    appointment.loadFromDataFields();
                } catch (Exception e) {
                    FileLogger.logException(logTag, "getRowData", e);
                    cursor.close();
                    return null; // failure
                }
            }
            cursor.close();
        } else {
            FileLogger.logInfo(logTag, "cursor empty for getRowData : rowID = " + theRowId);
            cursor.close();
        }

        return appointment;
    }

}
