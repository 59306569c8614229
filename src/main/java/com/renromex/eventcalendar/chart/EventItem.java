package com.renromex.eventcalendar.chart;

import java.util.Calendar;

public class EventItem {
	
	public long eventId = -1;
	public String title = "";
	public String description = "";
	private long startMillis = 0;
	public long repeatEndDate = 0;
	public long dayMillis = 0;
	public int durationInMinutes = 0;
	public boolean alarm =false;
	public boolean done = false;
	public boolean allDay =false;
	public boolean archive = false;
	public boolean notified = false;
	public int priority = -1;

	/**
	 * Match state of the event, reset to 0 on every status update.
	 */
	public int matchState = 0;

	/**
	 * Bit mask of the grid cells the event falls on.
	 */
	private long dayMask = 0;

	public EventItem() {
		
	}

	/**
	 * Clears all marked grid cells.
	 */
	public void clearDayMask() {
		
		dayMask = 0;
	}
	
	/**
	 * dayMillis starts equal to the start time, and c is moved to the start as a side effect.
	 */
	public void setStart(Calendar c, long start) {
		
	    startMillis = start;
	    dayMillis = startMillis;
	    c.setTimeInMillis(startMillis);
	}

	public long getStartMillis() {
		
		return startMillis;
	}
	
	public int getPriority() {
	
		return priority;
	}

	public void markDay(int idx) {
		
		// idx must be 0 to 63, because Java uses only the low 6 bits of a long shift count, so 64
		// would mark bit 0 again.
		dayMask |= (1L << idx);
	}

	public boolean isDayMarked(int idx) {
		
		return ((dayMask & (1L << idx)) != 0);
	}
}
