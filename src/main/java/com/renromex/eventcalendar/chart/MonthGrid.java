package com.renromex.eventcalendar.chart;

import android.graphics.Paint;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.renromex.eventcalendar.activities.ActivityCalendar;
import com.renromex.eventcalendar.settings.AppSettings;
import com.renromex.eventcalendar.util.EventUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Builds the month view as one WeekView row per week and tallies the bound events into AppSettings
 * counters. The row count is kept in AppSettings.weekRowCount, which EventLoader also reads to
 * size its day cells.
 */
public class MonthGrid {
	
	private ActivityCalendar activity = null;	
	private LinearLayout root = null;
	private LinearLayout.LayoutParams rootParams = null;
	private LinearLayout.LayoutParams headerParams = null;
	private LinearLayout header = null;
	
	/** First day shown in the grid of the current month **/
	private Calendar currentCalendar = Calendar.getInstance();
	protected Calendar today = Calendar.getInstance();
	
	/** Month and year of the currently displayed month **/
	private int month = -1;
	private int year = -1;
	
	/**
	 * Only Calendar.MONDAY and Calendar.SUNDAY move the grid start back; any other value leaves
	 * the grid starting on the 1st of the month.
	 */
	private int firstDayOfWeek = Calendar.SUNDAY;
	
	/** The week rows of the grid **/
	private ArrayList<WeekView> cells = new ArrayList<>();
	
	private LinearLayout grid = null;

	/** This is the calendar that is used to build the grid of days for the view **/
	private Calendar weekCalendar = Calendar.getInstance();
	private Paint paint = new Paint();
	
	public MonthGrid(ActivityCalendar activity) {
		
		this.activity = activity;		
		
		rootParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		headerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		root = new LinearLayout(activity);
		root.setPadding(0, 0, 0, 0);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(rootParams);
		
		header = new LinearLayout(activity);
		header.setPadding(0, 0, 0, 2);
		header.setOrientation(LinearLayout.VERTICAL);	
		header.setLayoutParams(headerParams);
		
		// The container height is read once here, while rebuildCells reads getListHeight again on
		// every rebuild to size the rows.
		final LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, activity.getListHeight());

		grid = new LinearLayout(activity);
		grid.setOrientation(LinearLayout.VERTICAL);
		grid.setLayoutParams(gridParams);
	}
	
	public LinearLayout getRoot() {
		
		return root;
	}
	
	public void setDate(Calendar c, int firstDayOfWeek) {
		
		if (c == null) {
			
			currentCalendar.setTimeInMillis(System.currentTimeMillis());
		}
		else {
			
			currentCalendar.setTimeInMillis(c.getTimeInMillis());
		}		
		
		// Both the field and the calendar's own first day must be set before resetToMonthStart,
		// because moveToWeekStart reads the field and WEEK_OF_MONTH depends on the calendar
		// setting.
		this.firstDayOfWeek = firstDayOfWeek;
		
		currentCalendar.setFirstDayOfWeek(firstDayOfWeek);		
		// Any week with a day of the month is a row, whatever the locale's minimal first week.
		currentCalendar.setMinimalDaysInFirstWeek(1);
		// The number of week rows follows the date's month and the first day of week.
		AppSettings.weekRowCount = currentCalendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
		
		resetToMonthStart();
	}
	
	/**
	 * Moves the calendar back to the first day of its week.
	 * Only Monday and Sunday are handled as first day of the week.
	 */
	private void moveToWeekStart() {
		
		int moveBack = 0;

		if (firstDayOfWeek == Calendar.MONDAY) {
			
			// Example: Thursday (5) moves back 3 days to Monday, and Sunday (1) gives -1, which
			// wraps to 6.
			moveBack = currentCalendar.get(Calendar.DAY_OF_WEEK) - 2;
			if (moveBack < 0) {
				
				moveBack = 6;
			}
		}
		else if (firstDayOfWeek == Calendar.SUNDAY) {
			
			moveBack = currentCalendar.get(Calendar.DAY_OF_WEEK) - 1;
			if (moveBack < 0) {
				
				moveBack = 6;
			}
		}
		
		// A negative day count rolls back into the previous month or year. For example, a month
		// that starts on a Wednesday goes back 3 days to the preceding Sunday.
		currentCalendar.add(Calendar.DAY_OF_WEEK, -moveBack);
	}
	
	/**
	 * Stores month and year, then moves the calendar to the first day of the month
	 * and back to the start of that week.
	 */
	private void resetToMonthStart() {
		
		// Month and year are read before stepping back, because the week start can fall in the
		// previous month while getMonth must still name the displayed month.
		month = currentCalendar.get(Calendar.MONTH);
		year = currentCalendar.get(Calendar.YEAR);
		currentCalendar.set(Calendar.DAY_OF_MONTH, 1);
		moveToWeekStart();
	}
	
	/**
	 * Returns the calendar positioned at the first day shown in the grid
	 */
	public Calendar getCalendar() {
		
		return currentCalendar;
	}
	
	public void previousMonth() {

		// This steps from the stored month, not from currentCalendar, because currentCalendar may
		// sit in the previous month at its week start.
		month--;
		if (month == -1) {
			month = 11;
			year--;
		}

		// Day 1 is set before the month so that a day such as 31 cannot spill into the following
		// month when the target month is shorter.
		currentCalendar.set(Calendar.DAY_OF_MONTH, 1);
		currentCalendar.set(Calendar.MONTH, month);
		currentCalendar.set(Calendar.YEAR, year);	
		
		// This is the number of week rows for the new month, and it follows the calendar's first
		// day of week. For example, a 31-day month starting on a Saturday spans 6 Sunday-first
		// rows.
		AppSettings.weekRowCount = currentCalendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
		
		resetToMonthStart();
	}
	
	public void nextMonth() {

		month++;
		if (month == 12) {
			month = 0;
			year++;
		}		
		
		currentCalendar.set(Calendar.DAY_OF_MONTH, 1);
		currentCalendar.set(Calendar.MONTH, month);
		currentCalendar.set(Calendar.YEAR, year);

		AppSettings.weekRowCount = currentCalendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
		
		resetToMonthStart();
	}
	
	private int getMonth() {
		
		return month;
	}
	
	/**
	 * Creates the week rows of the grid and sizes them to fill the grid height.
	 * The first row also holds the day header.
	 */
	public void rebuildCells() {

		// grid is added back to root below, and Android rejects adding a view that already has a
		// parent, so it is removed here first.
		root.removeAllViews();
		grid.removeAllViews();
	
		int screenWidth = activity.getScreenWidth();

		int dayHeaderHeight = 0;
	    int weekNumberWidth = WeekView.measureWeekNumberWidth(paint);
        
       	// The week number column only takes width when showWeekNumbers is set; otherwise its width is 0.
       	weekNumberWidth = (AppSettings.showWeekNumbers == true) ? weekNumberWidth : 0;
        dayHeaderHeight = WeekView.measureDayHeaderHeight(paint);

        
		cells.clear();
		
		WeekView row = null;
		int rowHeight = 0;
		int cellHeight = 0;
		
		// With zero weeks no rows are made, and the division below is never reached.
		for (int i = 0; i < AppSettings.weekRowCount; i++) {

			if (i == 0) {
				
				row = new WeekView(activity, dayHeaderHeight, weekNumberWidth);			
				
				// Integer division, so the remainder stays unused. Example: height 630, header 25
				// and 6 weeks give rows of 100, a first row of 125, and 5 px left over.
				rowHeight = (activity.getListHeight() - dayHeaderHeight) / AppSettings.weekRowCount;
				cellHeight = rowHeight + dayHeaderHeight;
				
				row.setSize(screenWidth, cellHeight);
			}
			else {
				
				row = new WeekView(activity, 0, weekNumberWidth);			
				
				cellHeight = rowHeight;
				row.setSize(screenWidth, cellHeight);
			}			
			
			cells.add(row);
			grid.addView(row);
		}
		
		root.addView(grid);
	}
	
	/**
	 * Fills the week rows with the days of the month, adds the events to their days
	 * and counts them.
	 */
	public void bindEvents(EventLoader eventData) {

		weekCalendar.setTimeInMillis(getCalendar().getTimeInMillis());
		weekCalendar.setFirstDayOfWeek(firstDayOfWeek);
		
		Calendar selectedDate = activity.getCalendar();		
		
		// Rows are rebuilt before filling, so cells holds exactly weekRowCount fresh rows for
		// the loop below.
		rebuildCells();
		
		for (int i = 0; i < AppSettings.weekRowCount; i++) {
			final boolean isFirstWeek = (i == 0);
			cells.get(i).setWeek(isFirstWeek, weekCalendar, getMonth(), selectedDate);
			weekCalendar.add(Calendar.WEEK_OF_YEAR, 1);
		}
		
		// Reset the event counters
		AppSettings.eventCount = 0;
		AppSettings.expiredCount = 0;
		AppSettings.finishedCount = 0;
		AppSettings.dueCount = 0;
		AppSettings.highPriorityCount = 0;
		AppSettings.mediumPriorityCount = 0;
		AppSettings.lowPriorityCount = 0;
		
		EventItem event = null;
		int dayIndex = 0;
		int priority = 0;
		int priorityGroup = 0;
		int eventColor = 0;
		long eventTicks = 0;
		int eventStatus = -1;
		int priorityColor = 0;
		Calendar tempDate = null;

		final int eventCount = eventData.getEventCount();
		
		for (int i = 0; i < eventCount; i++) {

			event = eventData.getEvent(i);
			
			if (event != null) {
				
				tempDate = Calendar.getInstance();
				tempDate.setTimeInMillis(event.dayMillis);
				
				priority = event.getPriority();
				priorityGroup = EventUtils.getInstance().getPriorityGroup(priority);
				priorityColor = EventUtils.getInstance().getPriorityColor(priority);
				
				eventColor = EventUtils.getInstance().getEventColor(event, activity.getResources());
					
				dayIndex = 0;
				
				// Status is compared with the clock at bind time and does not change until the
				// next bindEvents call.
				eventTicks = event.getStartMillis(); 
				
				// Events that already started get status 4, the others -1
				if (eventTicks < System.currentTimeMillis()) {
				
					eventStatus = 4;
				}
				else {
				
					eventStatus = -1;
				}
				
				for (int j = 0; j < AppSettings.weekRowCount; j++) {

					WeekView weekRow = cells.get(j);
					
					for (int k = 0; k < 7; k++) {

						// dayIndex runs row by row as j*7+k, the same cell numbering that
						// markEventDays uses for the mask.
						if (event.isDayMarked(dayIndex) == true) {

							weekRow.addEvent(k, priorityColor, eventColor, eventStatus);

							// Each marked cell counts once in eventCount and once in exactly one of
							// finishedCount, expiredCount or dueCount, so those three always
							// add up to eventCount.
							AppSettings.eventCount++;
							if (event.done == true) {
								
								AppSettings.finishedCount++;
							}
							else {
								
								if (eventStatus == 4) {
								
									AppSettings.expiredCount++;
								}
								else {	
									
									AppSettings.dueCount++;								
								}
							}
							
							// Only priority groups 1 to 3 are counted; any other group adds to
							// none of these counters.
							if (priorityGroup == 3) {
								
								AppSettings.highPriorityCount++;
							}
							else if (priorityGroup == 2) {
							
								AppSettings.mediumPriorityCount++;
							}
							else if (priorityGroup == 1) {
							
								AppSettings.lowPriorityCount++;
							}							
						}

						dayIndex = dayIndex + 1;					
					}
				} 	
			}	
		}
		
		grid.requestLayout();
		grid.invalidate();
	}

}
