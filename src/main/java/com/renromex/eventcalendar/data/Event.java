/*
 * Event record that keeps the same data in two forms: typed fields used by the app, and a
 * ContentValues map written and read through the shared COLUMNS table, whose positions match the
 * database column order. readFromCursor brings a row in through the columns, and
 * loadFromDataFields then copies it into the typed fields. fillContentValues goes the other way
 * before storage. Every column access goes through getColumn, which first binds the shared Column
 * object to this event. Static comparators sort events by subject, start date, priority or
 * category.
 */
package com.renromex.eventcalendar.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.renromex.eventcalendar.logging.FileLogger;

import java.util.Calendar;
import java.util.Comparator;

/**
 * The unchecked warnings come from raw Comparator instances assigned to Comparator<Event> and from
 * the raw Comparable cast.
 */
@SuppressWarnings("unchecked")
public class Event implements Comparable {
    private static final String TAG = Event.class.getSimpleName();
    /**
     * Position in this array is the column index: readFromCursor reads cursor column i into
     * COLUMNS[i], so a query's column order must follow this order. The objects are static and
     * shared by every Event.
     */
    public static final Column[] COLUMNS= new Column[]{
            new Column(0,"_ID", Column.ColumnType.INT,true,true),
            new Column(1,"Subject", Column.ColumnType.TEXT,true,false),
            new Column(2,"StartDate", Column.ColumnType.INT,true,false),
            new Column(3,"DurationInMinutes", Column.ColumnType.INT,true,false),
            new Column(4,"AllDay", Column.ColumnType.BOOL,true,false),
            new Column(5,"Alarm", Column.ColumnType.BOOL,true,false),
            new Column(6,"Priority", Column.ColumnType.INT,true,false),
            new Column(7,"Archive", Column.ColumnType.BOOL,true,false),
            new Column(8,"Done", Column.ColumnType.BOOL,true,false),
            new Column(9,"Category", Column.ColumnType.INT,true,false),
            new Column(10,"RepeatFrequency", Column.ColumnType.INT,true,false),
            new Column(11,"RepeatEndDate", Column.ColumnType.INT,true,false),
            new Column(12,"RepeatID", Column.ColumnType.INT,true,false),
            new Column(13,"RepeatEveryCalendarField", Column.ColumnType.INT,true,false),
            new Column(14,"Notes", Column.ColumnType.TEXT,true,false),
            new Column(15,"RepeatUntil", Column.ColumnType.INT,true,false),
            new Column(16,"RepeatUntilCalendarField", Column.ColumnType.INT,true,false),
            new Column(17,"Days", Column.ColumnType.BOOL,true,false),
            new Column(18,"DaysStatus", Column.ColumnType.TEXT,true,false),
            new Column(19,"RepeatNoOfTimes", Column.ColumnType.INT,true,false),
            new Column(20,"RepeatNoOfTimesStatus", Column.ColumnType.BOOL,true,false),
            new Column(21,"Notified", Column.ColumnType.BOOL,true,false),

    };

    /**
     * Case-insensitive ascending order by subject, done by upper-casing both sides before
     * compareTo. setSubject stores empty text for null, so the subject is not null when set
     * through it.
     */
    public static Comparator<Event> SUBJECT_COMPARATOR = new Comparator() {
        public int compare(Object object1, Object object2) {
            return compareEvents((Event) object1, (Event) object2);
        }
        public int compareEvents(Event entry1, Event entry2) {
            return entry1.getSubject().toUpperCase().compareTo(entry2.getSubject().toUpperCase());
        }
    };

    /**
     * Ascending by start time, because Calendar.compareTo compares the millisecond instants.
     */
    public static Comparator<Event> START_DATE_COMPARATOR = new Comparator() {
        public int compare(Object object1, Object object2) {
            return compareEvents((Event) object1, (Event) object2);
        }
        public int compareEvents(Event entry1, Event entry2) {
            return entry1.getStartDate().compareTo(entry2.getStartDate());
        }
    };

    /**
     * Descending by priority number: for priorities 1 and 3, compare returns 3 - 1 = 2, so the
     * event with 3 sorts first.
     */
    public static Comparator<Event> PRIORITY_COMPARATOR = new Comparator() {
        public int compare(Object object1, Object object2) {
            return compareEvents((Event) object1, (Event) object2);
        }
        public int compareEvents(Event entry1, Event entry2) {
            int priority1=entry1.getPriority();
            int priority2=entry2.getPriority();
            return priority2-priority1;
        }
    };

    /**
     * Descending by category number, computed the same way as the priority order.
     */
    public static Comparator<Event> CATEGORY_COMPARATOR = new Comparator() {
        public int compare(Object object1, Object object2) {
            return compareEvents((Event) object1, (Event) object2);
        }
        public int compareEvents(Event entry1, Event entry2) {
            int cat1=entry1.getCategory();
            int cat2=entry2.getCategory();
            return cat2-cat1;
        }
    };

    /**
     * Row data as stored in the database. The typed fields below are a separate copy, brought in
     * step with it only by fillContentValues and loadFromDataFields.
     */
    private ContentValues values;
    private String subject;
    private String notes;
    private Calendar startDate;
    private Calendar endDate;
    private int durationInMinutes;
    private int priority;
    private int category;
    private int repeatFrequency;
    private int repeatEveryCalendarField;
    private int repeatUntil;
    private int repeatUntilCalendarField;
    private int repeatNoOfTimes;
    private long repeatId;
    private boolean repeatByDays;
    private boolean repeatCountEnabled;
    private String daysStatus;
    private boolean allDay;
    private boolean alarm;
    private boolean done;
    private boolean archive;
    private boolean notified;
    private boolean finished;

    @Override
    public int compareTo(Object o) {
        return compareToEvent((Event)o);
    }

    /**
     * A new event defaults to 15 minutes, priority 2, alarm on, and start and end at the current
     * time; the columns are bound to it last.
     */
    public Event() {
        values=new ContentValues();
        subject="";
        notes="";
        startDate=Calendar.getInstance();
        endDate=Calendar.getInstance();
        durationInMinutes=15;
        priority=2;
        category=0;
        repeatFrequency=0;
        repeatEveryCalendarField=0;
        repeatUntil=0;
        repeatUntilCalendarField=0;
        repeatNoOfTimes=0;
        repeatId=0;
        repeatByDays=false;
        repeatCountEnabled=false;
        daysStatus="";
        allDay=false;
        alarm=true;
        done=false;
        archive=false;
        notified=false;
        finished=false;
        bindColumns(this);
    }


    private void bindColumns(Event event) {
        for(int i=0;i<COLUMNS.length;i++){
            COLUMNS[i].bind(event);
        }
    }

    /**
     * Writes only to the values map; the done field stays unchanged until loadFromDataFields runs.
     */
    public void markDone() {
        values.put("Done",true);
    }

    private void clearValues() {
        values.clear();
    }

    public ContentValues getValues(){
        return values;
    }

    /**
     * Reads _ID from the map. The entry must be present, because unboxing a missing value throws.
     */
    public long getId(){
        return values.getAsLong("_ID");
    }

    /**
     * Keeps the given map itself, not a copy, and rebinds the columns to this event.
     */
    public void setValues(ContentValues values){
        this.values=values;
        bindColumns(this);
    }

    public void rebind(){
        bindColumns(this);
    }

    private Column getColumn(int i){
        // The columns are shared by every Event, so each use binds them to this one first.
        COLUMNS[i].bind(this);
        return COLUMNS[i];
    }

    /**
     * Needs a cursor moved onto a row; null or position -1 (before the first row) returns false
     * and reads nothing. INT columns are read as long and TEXT as string. BOOL is true only when
     * the stored int is 1, so 2 reads as false. A SQL NULL sets the column to null.
     */
    public boolean readFromCursor(Cursor cursor){
        if(cursor!=null && cursor.getPosition()!=-1){
            // An older table has fewer columns; only those it has are read.
            for(int i=0;i<COLUMNS.length && i<cursor.getColumnCount();i++){
                Column column=getColumn(i);
                if(cursor.isNull(i)){
                    column.setNull();
                }
                else{
                    Column.ColumnType type=column.getType();
                    if(type== Column.ColumnType.INT) {
                        column.setValue(cursor.getLong(i));
                    }
                    if(type== Column.ColumnType.TEXT) {
                        column.setValue(cursor.getString(i));
                    }
                    if(type== Column.ColumnType.BOOL) {
                        column.setValue((cursor.getInt(i)==1));
                    }
                }
            }
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Reads every entry of COLUMNS without checking the cursor's column count. An exception is
     * logged with the failing index and ends the loop: columns before it are set, later ones keep
     * their old values, and the result is still true.
     */
    public boolean readFromCursorSafely(Cursor cursor) {
        int i=0;
        if(cursor!=null && cursor.getPosition()!=-1){
            try{
                for(;i<COLUMNS.length;i++){
                    Column column=getColumn(i);
                    if(cursor.isNull(i)){
                        column.setNull();
                    }
                    else{
                        Column.ColumnType type=column.getType();
                        if(type== Column.ColumnType.INT) {
                            column.setValue(cursor.getLong(i));
                        }
                        if(type== Column.ColumnType.TEXT) {
                            column.setValue(cursor.getString(i));
                        }
                        if(type== Column.ColumnType.BOOL) {
                            column.setValue((cursor.getInt(i)==1));
                        }
                    }
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
                FileLogger.logException(TAG,ex);
                FileLogger.logInfo(TAG,"Exception "+ex.toString()+" : at index : "+i);
            }
            return true;
        }
        else {
            return false;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isArchive() {
        return archive;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isRepeatCountEnabled() {
        return repeatCountEnabled;
    }

    public void setRepeatCountEnabled(boolean repeatNoOfTimesStatus) {
        this.repeatCountEnabled = repeatNoOfTimesStatus;
    }

    public boolean isRepeatByDays() {
        return repeatByDays;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setRepeatByDays(boolean repeatByDays) {
        this.repeatByDays = repeatByDays;
    }

    /**
     * Null becomes empty text and other input is trimmed, so the subject comparator can upper-case
     * the stored value.
     */
    public void setSubject(String subject) {
        if(subject==null){
            this.subject="";
        }
        else{
            this.subject=subject.trim();
        }
    }

    /**
     * Same null and trim handling as setSubject.
     */
    public void setNotes(String notes) {
        if(notes==null){
            this.notes="";
        }
        else{
            this.notes=notes.trim();
        }
    }

    /**
     * Stored as given, null included.
     */
    public void setDaysStatus(String daysStatus) {
        this.daysStatus = daysStatus;
    }

    /**
     * Copies the instant into this event's own Calendar instead of keeping the caller's object;
     * null means now. Seconds and milliseconds are then zeroed, so 10:15:42.500 becomes
     * 10:15:00.000.
     */
    public void setStartDate(Calendar startDate) {
        if(startDate==null){
            this.startDate.setTimeInMillis(System.currentTimeMillis());
        }
        else
        {
            this.startDate.setTimeInMillis(startDate.getTimeInMillis());
        }
        this.startDate.set(Calendar.SECOND,0);
        this.startDate.set(Calendar.MILLISECOND,0);
    }

    /**
     * Same copy, null and truncation rules as setStartDate.
     */
    public void setEndDate(Calendar endDate) {
        if(endDate==null){
            this.endDate.setTimeInMillis(System.currentTimeMillis());
        }
        else
        {
            this.endDate.setTimeInMillis(endDate.getTimeInMillis());
        }
        this.endDate.set(Calendar.SECOND,0);
        this.endDate.set(Calendar.MILLISECOND,0);
    }

    public void setRepeatEveryCalendarField(int repeatEveryCalendarField) {
        this.repeatEveryCalendarField = repeatEveryCalendarField;
    }

    public void setRepeatUntilCalendarField(int repeatUntilCalendarField) {
        this.repeatUntilCalendarField = repeatUntilCalendarField;
    }

    public void setRepeatFrequency(int repeatFrequency) {
        this.repeatFrequency = repeatFrequency;
    }

    public void setRepeatUntil(int repeatUntil) {
        this.repeatUntil = repeatUntil;
    }

    public void setRepeatNoOfTimes(int repeatNoOfTimes) {
        this.repeatNoOfTimes = repeatNoOfTimes;
    }

    public void setRepeatId(long repeatId) {
        this.repeatId = repeatId;
    }

    /**
     * Narrowed to int by a cast, so values beyond the int range wrap.
     */
    public void setDurationInMinutes(long durationInMinutes) {
        this.durationInMinutes = (int)durationInMinutes;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    public String getSubject() {
        return subject;
    }

    public String getNotes() {
        return notes;
    }

    public String getDaysStatus() {
        return daysStatus;
    }

    /**
     * Returns the event's own Calendar, so changing it changes the event.
     */
    public Calendar getStartDate() {
        return startDate;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    public int getDurationInMinutes() {
        return durationInMinutes;
    }

    public int getPriority() {
        return priority;
    }

    public int getCategory() {
        return category;
    }

    public int getRepeatEveryCalendarField() {
        return repeatEveryCalendarField;
    }

    public int getRepeatUntilCalendarField() {
        return repeatUntilCalendarField;
    }

    public int getRepeatFrequency() {
        return repeatFrequency;
    }

    public int getRepeatUntil() {
        return repeatUntil;
    }

    public int getRepeatNoOfTimes() {
        return repeatNoOfTimes;
    }

    public long getRepeatId() {
        return repeatId;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public boolean isAlarm() {
        return alarm;
    }

    /**
     * Clears the map, then writes each typed field through its column. Column 0 (_ID) is not
     * written, so afterwards the map carries no id and getId cannot be used until one is put back.
     */
    public void fillContentValues(){
        clearValues();
        getColumn(1).setValue(getSubject());
        getColumn(14).setValue(getNotes());
        getColumn(2).setValue(getStartDate());
        getColumn(5).setValue(isAlarm());
        getColumn(6).setValue(getPriority());
        getColumn(7).setValue(isArchive());
        getColumn(8).setValue(isDone());
        getColumn(11).setValue(getEndDate());
        getColumn(9).setValue(getCategory());
        getColumn(10).setValue(getRepeatFrequency());
        getColumn(13).setValue(getRepeatEveryCalendarField());
        getColumn(15).setValue(getRepeatUntil());
        getColumn(16).setValue(getRepeatUntilCalendarField());
        getColumn(12).setValue(getRepeatId());
        getColumn(17).setValue(isRepeatByDays());
        getColumn(18).setValue(getDaysStatus());
        getColumn(19).setValue(getRepeatNoOfTimes());
        getColumn(20).setValue(isRepeatCountEnabled());
        getColumn(3).setValue(getDurationInMinutes());
        getColumn(4).setValue(isAllDay());
        getColumn(21).setValue(isNotified());
    }

    /**
     * Copies the map back into the typed fields. The first six reads are outside the try, so an
     * error there propagates. An error in the rest is logged and returns false, with fields before
     * the failing read already updated. Start and end dates pass through their setters, so they
     * are copied and lose their seconds.
     */
    public boolean loadFromDataFields(){
        boolean result=true;
        setSubject(getColumn(1).getString());
        setStartDate(getColumn(2).getCalendar());
        setAlarm(getColumn(5).getBoolean());
        setPriority(getColumn(6).getInt());
        setArchive(getColumn(7).getBoolean());
        setDone(getColumn(8).getBoolean());
        try{
            setEndDate(getColumn(11).getCalendar());
            setCategory(getColumn(9).getInt());
            setRepeatFrequency(getColumn(10).getInt());
            setRepeatEveryCalendarField(getColumn(13).getInt());
            setRepeatUntil(getColumn(15).getInt());
            setRepeatUntilCalendarField(getColumn(16).getInt());
            setRepeatId(getColumn(12).getLong());
            setNotes(getColumn(14).getString());
            setRepeatByDays(getColumn(17).getBoolean());
            setDaysStatus(getColumn(18).getString());
            setRepeatNoOfTimes(getColumn(19).getInt());
            setRepeatCountEnabled(getColumn(20).getBoolean());
            setNotified(getColumn(21).getBoolean());
            setDurationInMinutes(getColumn(3).getLong());
            setAllDay(getColumn(4).getBoolean());
        }
        catch (Exception ex){
            ex.printStackTrace();
            FileLogger.logThrowable(TAG,"getContentValuesFromDataField",ex);
            result=false;
        }
        return result;
    }

    public int compareToEvent(Event event) {
        return 0;
    }

    /**
     * True only when the start instant is strictly before the current time; a start now or later
     * is not expired. Duration and end date are not considered.
     */
    public boolean isExpired(){
        boolean result=false;
        if(getStartDate().getTimeInMillis()<System.currentTimeMillis()){
            result=true;
        }
        return result;
    }

}
