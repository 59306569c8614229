package com.renromex.eventcalendar.chart;

import android.database.Cursor;

import com.renromex.eventcalendar.DayInfo;
import com.renromex.eventcalendar.data.EventDatabaseHelper;
import com.renromex.eventcalendar.data.EventDatabaseHelper.DbResult;
import com.renromex.eventcalendar.logging.FileLogger;
import com.renromex.eventcalendar.settings.AppSettings;
import com.renromex.eventcalendar.util.EventUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * Loads every row of the Appointments table, sorts the events, and marks which grid cells each one
 * falls on. dayCells has 42 entries (6 weeks of 7 days), so AppSettings.weekRowCount * 7 must
 * stay within 42, which also fits the 64-bit day mask.
 */
public class EventLoader {

	protected EventDatabaseHelper database = null;
	protected String tableName = "";
	protected ArrayList<EventItem> events = new ArrayList<>();
	
	private Calendar startCalendar = Calendar.getInstance();
	private Calendar cursorCalendar = Calendar.getInstance();
	protected Calendar gridCalendar = Calendar.getInstance();

	/**
	 * Days of the displayed grid, one per cell.
	 */
	protected DayInfo[] dayCells = new DayInfo[42];

	private Calendar calA = Calendar.getInstance();
	private Calendar calB = Calendar.getInstance();

	/**
	 * Holds the start time of the event being matched.
	 */
	private Calendar scratchCalendar = Calendar.getInstance();

	private EventComparator comparator = null;
	
	protected int firstDayOfWeek;
	
	/**
	 * compare writes the shared calA and calB, so only one sort per loader may run at a time.
	 */
	public class EventComparator implements Comparator {
		
		@Override
		public int compare(Object o1, Object o2) {

			return compareEvents((EventItem) o1, (EventItem) o2);
		}

		public int compareEvents(EventItem a, EventItem b) {

			calA.setTimeInMillis(a.getStartMillis());
			calB.setTimeInMillis(b.getStartMillis());

			// Sort by title if both are all-day events.
			if (a.allDay && b.allDay) {
				return a.title.compareTo(b.title);
			}

			// All-day events should float to the top.
			else if (a.allDay) {
				return -1;
			} else if (b.allDay) {
				return 1;
			}

			// Both are non-allday events, sort in numeric order of start time of day.
			else if (EventUtils.getSecondsOfDay(calA) > EventUtils.getSecondsOfDay(calB)) {
				return 1;
			} else if (EventUtils.getSecondsOfDay(calA) < EventUtils.getSecondsOfDay(calB)) {
				return -1;
			} else if (EventUtils.getSecondsOfDay(calA) == EventUtils.getSecondsOfDay(calB)) {
				// Equal times fall back to title order.
				return a.title.compareTo(b.title);
			} else {
				return 0;
			}
		}

	}

	public EventLoader(EventDatabaseHelper database, int firstDayOfWeek) {

		this.database = database;
		this.firstDayOfWeek = firstDayOfWeek;

		tableName = "Appointments";
		
		comparator = new EventComparator();
		
		// Every slot is filled up front so that fillDayCells can reuse them.
		for (int i = 0; i < 42; i++) {
			dayCells[i] = new DayInfo();
		}
	}
	
	public boolean reloadEvents() {
		
		// Each call runs the full query again and replaces the loaded events.
		return (queryEvents() == DbResult.Success);
	}
	
	public DbResult queryEvents() {
		
		DbResult result = DbResult.errUnknown;
		// The list is cleared first, so an empty or failing query leaves no events from an earlier
		// load.
		events.clear();

		String strCommand = String.format("select * from %s", tableName);

		Cursor cursor = null;
		try {
			
			cursor = database.getReadableDatabase().rawQuery(strCommand, null);
			
			if (cursor != null) {
				
				// An empty table returns errCantFindData rather than Success.
				if (cursor.getCount() > 0) {
					
					result = DbResult.Success;
					cursor.moveToFirst();
					
			        while (cursor.isAfterLast() == false) {
			        	
			        	readRow(cursor);
			        	cursor.moveToNext();
			        }
				}
				else {
					
					result = DbResult.errCantFindData;
				}
				
				// Sorting runs for every non-null cursor, even when no rows were read.
				this.sortEvents();
			}
			else {
				
				result = DbResult.errCantGetData;
			}
		}
		catch(Exception exc)
		{
			FileLogger.logThrowable("DataViewEvent", "collectRowsData", exc);
			result = DbResult.errCantGetDataFromTable;
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return result;
	}
	
	public EventItem getEvent(int idx) {

		return events.get(idx);
	}
	
	public int getEventCount() {
		
		return events.size();
	}
	
	public void updateEventStatus(Calendar date) {

		// date is copied, so the caller's calendar is not moved, and it is taken as the first grid
		// cell.
		startCalendar.setTimeInMillis(date.getTimeInMillis());
		startCalendar.setFirstDayOfWeek(firstDayOfWeek);

		// Cells must be filled before marking, because markEventDays compares against them.
		fillDayCells(startCalendar);

		int len = events.size();
		EventItem event = null;
		
		for (int i = 0; i < len; i++) {

			event = events.get(i);
			event.matchState = 0;
			
			markEventDays(event, startCalendar);
		}
	}
	
	public void readRow(Cursor cursor) {
        
		EventItem event = new EventItem();
		
		// Columns are read by their fixed index in the table
		event.eventId = cursor.getLong(0);        		
		event.title = cursor.getString(1);     			
		event.description = cursor.getString(14);
		event.setStart(cursorCalendar, cursor.getLong(2));

		event.durationInMinutes = cursor.getInt(3);
		// Each flag is true only for a stored value of exactly 1.
		event.allDay = (cursor.getLong(4) == 1);        		
        event.alarm = (cursor.getLong(5) == 1);
        event.done = (cursor.getLong(8) == 1);
        event.archive = (cursor.getLong(7) == 1);
        event.notified = (cursor.getLong(21) == 1);
        event.priority = cursor.getInt(6);
        
        event.matchState = 0;
        
        // repeatEndDate keeps 0 when column 11 is NULL.
        if (cursor.isNull(11) == false){
        
        	event.repeatEndDate = cursor.getLong(11);
        }

		events.add(event);
	}
	
	/**
	 * Marks the grid cells that fall on the event's day.
	 * With no grid cells only the given day is compared.
	 */
	public void markEventDays(EventItem event, Calendar startDate) {

		scratchCalendar.setTimeInMillis(event.getStartMillis());
		scratchCalendar.setFirstDayOfWeek(firstDayOfWeek);

		event.clearDayMask();

		EventUtils utils = EventUtils.getInstance();
		int cellCount = AppSettings.weekRowCount * 7;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(event.dayMillis);
		
		// With no week rows, the event is matched against startDate to the minute and marked on cell
		// 0.
		if (cellCount == 0)
		{
			if (utils.isSameMinute(calendar, startDate) == true) {
				
				event.markDay(0);
				event.matchState = 0;
			}
		}
		else {
			
			for (int i = 0; i < cellCount; i++) {
				
				// Only dates are compared, so the time of day does not matter, and since the cells
				// are consecutive days an event marks at most one cell.
				if (utils.isSameDateAs(calendar, dayCells[i]) == true) {
					
					event.markDay(i);
					event.matchState = 0;
				}
			}
		}
	}
	
	protected void fillDayCells(Calendar startDate) {

		final int cellCount = AppSettings.weekRowCount * 7;
		gridCalendar.setTimeInMillis(startDate.getTimeInMillis());
		gridCalendar.setFirstDayOfWeek(firstDayOfWeek);

		for (int i = 0; i < cellCount; i++) {
			
			dayCells[i].fillFrom(gridCalendar);
			// Adding to DAY_OF_YEAR also rolls over into the next month and year.
			gridCalendar.add(Calendar.DAY_OF_YEAR, 1);
		}
	}
	
	/**
	 * Sort by this pattern: First all-day events ordered by titles, then non all-day events ordered by numeric hour values.
	 */
	public void sortEvents() {

		Collections.sort(events, comparator);
	}
}
