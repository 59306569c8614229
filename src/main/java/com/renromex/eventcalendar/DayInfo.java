/*
 * Holds the calendar fields of one day, read from a Calendar after moving it to noon of that day,
 * so the millisecond value, weekday and daylight offset all refer to midday.
 */
package com.renromex.eventcalendar;

import java.util.Calendar;

public class DayInfo {
	// Полдень дня в мс
	  public long timeMillis = 0;
	  public int year = 0;
	  public int month = 0;
	  public int dayOfMonth = 0;
	  public int dayOfWeek = 0;
	  public int dstOffset = 0;
	  public int maxDayOfMonth = 0;
	  public void fillFrom(Calendar startDate) {
		year = startDate.get(Calendar.YEAR);
		month = startDate.get(Calendar.MONTH);
		dayOfMonth = startDate.get(Calendar.DAY_OF_MONTH);
		// This moves the caller's own Calendar to 12:00:00.000 of the same date, and the caller
		// keeps that change. The weekday, millis and DST offset are read after it, so they come
		// from the noon instant.
		startDate.set(year, month, dayOfMonth, 12, 0, 0);
		startDate.set(Calendar.MILLISECOND, 0);
		dayOfWeek = startDate.get(Calendar.DAY_OF_WEEK);
		timeMillis = startDate.getTimeInMillis();
		dstOffset = startDate.get(Calendar.DST_OFFSET);
		maxDayOfMonth = startDate.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	  
  }
