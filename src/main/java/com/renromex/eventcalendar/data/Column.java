package com.renromex.eventcalendar.data;

import java.util.Calendar;

/**
 * One column of the Appointments table, bound to the ContentValues of an Event. Booleans and
 * dates are stored as integers; a date as its milliseconds.
 */
public class Column {

    public enum ColumnType {INT, TEXT, BOOL}

    private final String name;
    private final ColumnType type;
    private final boolean nullable;
    private final boolean primaryKey;
    private Event event;

    public Column(int index, String name, ColumnType type, boolean nullable, boolean primaryKey) {
        this.name = name;
        this.type = type;
        this.nullable = nullable;
        this.primaryKey = primaryKey;
    }

    public void bind(Event event) {
        this.event = event;
    }

    public ColumnType getType() {
        return type;
    }

    /**
     * The column's part of CREATE TABLE, e.g. "_ID INTEGER PRIMARY KEY AUTOINCREMENT". Other
     * columns get the defaults onUpgrade gives added columns, so rows inserted with only some
     * columns (addEventsToCalendar) read back without nulls.
     */
    public String toSqlDefinition() {
        String sql = name + (type == ColumnType.TEXT ? " TEXT" : " INTEGER");
        if (primaryKey) {
            sql += " PRIMARY KEY AUTOINCREMENT";
        } else if (!nullable) {
            sql += " NOT NULL";
        }
        if (!primaryKey) {
            sql += type == ColumnType.TEXT ? " DEFAULT ' '" : " DEFAULT 0";
        }
        return sql;
    }

    public void setNull() {
        event.getValues().putNull(name);
    }

    public void setValue(long value) {
        event.getValues().put(name, value);
    }

    public void setValue(int value) {
        event.getValues().put(name, value);
    }

    public void setValue(String value) {
        event.getValues().put(name, value);
    }

    public void setValue(boolean value) {
        event.getValues().put(name, value ? 1 : 0);
    }

    public void setValue(Calendar value) {
        if (value == null) {
            setNull();
        } else {
            setValue(value.getTimeInMillis());
        }
    }

    /** A missing or null value reads as 0 (false for a boolean). */
    public int getInt() {
        Integer value = event.getValues().getAsInteger(name);
        return value == null ? 0 : value;
    }

    public long getLong() {
        Long value = event.getValues().getAsLong(name);
        return value == null ? 0 : value;
    }

    public boolean getBoolean() {
        Boolean value = event.getValues().getAsBoolean(name);
        return value != null && value;
    }

    public String getString() {
        return event.getValues().getAsString(name);
    }

    public Calendar getCalendar() {
        Long millis = event.getValues().getAsLong(name);
        if (millis == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }
}
