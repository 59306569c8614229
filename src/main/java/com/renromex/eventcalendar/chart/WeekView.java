/*
 * Draws one calendar row: a week number, an optional day-name header band, seven day cells whose
 * background and number colour depend on per-day flags, and a small coloured square per event
 * along the top of each cell. setWeek fills the per-column arrays (flags, day of month, day of
 * week) from the row's first date, and addEvent adds event colours to those arrays. onDraw then
 * recomputes the layout and reshapes the shared header and cell rectangles column by column. On
 * touch, a long move goes to the context as a SwipeListener swipe, while a tap is turned into a
 * date that opens the new-event screen or a list of options.
 */
package com.renromex.eventcalendar.chart;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.renromex.eventcalendar.R;
import com.renromex.eventcalendar.activities.ActivityCalendar;
import com.renromex.eventcalendar.activities.ActivityDayEvents;
import com.renromex.eventcalendar.activities.BaseActivity;
import com.renromex.eventcalendar.listeners.SwipeListener;
import com.renromex.eventcalendar.settings.AppSettings;
import com.renromex.eventcalendar.settings.LabelPair;
import com.renromex.eventcalendar.settings.ThemeColors;
import com.renromex.eventcalendar.util.EventUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * State is kept in parallel arrays indexed by column 0..6, counted from the date passed to
 * setWeek. One Paint and three RectF objects are reused for every column and every draw.
 */
public class WeekView extends View {
	private Context context = null;
	/**
	 * Digits in a monospace face share one width, so measuring "00" gives a width that fits any
	 * one- or two-digit week number.
	 */
	private static final Typeface monoTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);  
	/**
	 * These sizes are static, so all instances share them. Each constructor call overwrites them
	 * from resources, so the static measure methods use the declared defaults until the first
	 * WeekView has been built.
	 */
	private static int margin = 1;
    private static int space = 4 ;
    private static int weekNrFontSize = 12;
    private static int dayHeaderFontSize = 18;
    private static int dayNumberFontSize = 20;

    private RectF headerRect = new RectF();
    private RectF cellsRect = new RectF();
    private RectF eventRect = new RectF();

    // Bit flags stored per day in dayFlags
    private final byte flagToday = 0x01;
    private final byte flagFirstDay = 0x02;
    /**
     * Each flag is its own bit, so several combine in one byte; for example, a weekend day of the
     * shown month that is also today stores 0x01 | 0x04 | 0x10 = 0x15.
     */
    private final byte flagCurrentMonth = 0x04;
    private final byte flagHasEvents = 0x08;
    private final byte flagHoliday = 0x10;

    /**
     * Column from the last ACTION_DOWN; it can fall outside 0..6, which is why onTouchEvent checks
     * the range before it indexes the arrays.
     */
    private int selectedColumn;
    protected Paint paint = null;
    private boolean showDayHeader = false;
    /**
     * setSize writes into this object, which the constructor passes to setLayoutParams.
     */
    private LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    private String weekNumberText = "";
    /**
     * Holds Calendar.DAY_OF_WEEK values and is only rewritten by setWeek when the header is shown.
     */
    private int[] dayOfWeek = new int[7];
    private int[] dayOfMonth = new int[7];
    private byte[] dayFlags = new byte[7];
    /**
     * One list per column, created in the constructor; addEvent appends to them and nothing in
     * this class empties them.
     */
    List<List<Integer>> eventColorsPrimary = new ArrayList<List<Integer>>(7);
    List<List<Integer>> eventColorsSecondary = new ArrayList<List<Integer>>(7);
    private int[] dayColors = new int[7];
    /**
     * Zero means no header band; computeLayout then leaves headerRect unset.
     */
    private int headerHeight = 0;
    private int weekNumberWidth = 0;
    /**
     * Recomputed in computeLayout on every draw; getColumnAt divides by the last value.
     */
    private int columnWidth = 0;
    private boolean touching = false;
    /**
     * setWeek steps this through the seven days and then resets it to the date it was given, so
     * getWeekStartDate returns the row's first day.
     */
    private Calendar weekStartDate = Calendar.getInstance();
    /**
     * Compared against Calendar.DAY_OF_WEEK values in setWeek to set flagHoliday.
     */
    private int[] weekendDays = null;
    /**
     * Screen coordinates taken with getRawX/getRawY, not view-relative ones.
     */
    float touchDownX = 0f;
    float touchDownY = 0f;

    /**
     * Loads the phone sizes first, then replaces them with the tablet sizes when the is_tablet
     * boolean resource is true. Seven empty colour lists are created so that addEvent and onDraw
     * can call get(day) for every column 0..6.
     */
    public WeekView(Context context, int headerHeight, int weekNumberWidth) {
        super(context);
        this.context = context;

        margin = (int)context.getResources().getDimension(R.dimen.calendarMargin);
        space = (int)context.getResources().getDimension(R.dimen.calendarSpace);
        weekNrFontSize = (int)context.getResources().getDimension(R.dimen.calendarWeekNrFontSize);
        dayHeaderFontSize = (int)context.getResources().getDimension(R.dimen.calendarDayHeaderFontSize);
        dayNumberFontSize = (int)context.getResources().getDimension(R.dimen.calendarDayNumberFontSize);
        
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        if (isTablet) {
            margin = (int)context.getResources().getDimension(R.dimen.calendarMarginTablet);
            space = (int)context.getResources().getDimension(R.dimen.calendarSpaceTablet);
            weekNrFontSize = (int)context.getResources().getDimension(R.dimen.calendarWeekNrFontSizeTablet);
            dayHeaderFontSize = (int)context.getResources().getDimension(R.dimen.calendarDayHeaderFontSizeTablet);
            dayNumberFontSize = (int)context.getResources().getDimension(R.dimen.calendarDayNumberFontSizeTablet);
        }
        
        weekendDays = EventUtils.getInstance().getWeekendDays(context);

        this.headerHeight = headerHeight;
        this.weekNumberWidth = weekNumberWidth;

        for (int i = 0; i < 7; i++) {
            List<Integer> newListPrimary = new ArrayList<Integer>();
            List<Integer> newListSecondary = new ArrayList<Integer>();
            eventColorsPrimary.add(newListPrimary);
            eventColorsSecondary.add(newListSecondary);
        }
        paint  = new Paint();
        setFocusable(true);
        setLayoutParams(layoutParams);
    }

    /**
     * Width is the measured "00" plus space on each side. For example, a text width of 14 with
     * space 4 gives 22. It leaves the given paint set to the monospace, bold, week-number size.
     */
    public static int measureWeekNumberWidth(Paint paint) {
        paint.setTypeface(monoTypeface);
        paint.setTextSize(weekNrFontSize);
        paint.setFakeBoldText(true);
        return space + (int) paint.measureText("00") + space;
    }

    /**
     * Text height plus two spaces and two margins; computeLayout takes the two margins off again
     * for headerRect. For example, ascent -14 and descent 4 with space 4 and margin 1 give 18 + 8
     * + 2 = 28.
     */
    public static int measureDayHeaderHeight(Paint paint) {
        paint.setTypeface(null);
        paint.setTextSize(dayHeaderFontSize);
        paint.setFakeBoldText(true);
        return (int) (-paint.ascent() + paint.descent()) + space + space + margin + margin;
    }
    
    /**
     * Only changes the stored width and height; it does not request a new layout itself.
     */
    public void setSize(int w, int h) {
        layoutParams.width = w;
        layoutParams.height = h;
    }

    /**
     * Focus feeds isActive, which decides whether the selected column is highlighted, so the view
     * must be redrawn.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
            Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        invalidate();
    }

    /**
     * day is a column index 0..6. The stored day colour is replaced only while it is 0 or 4;
     * otherwise the first value kept stays. Each call appends one colour to both lists, so both
     * grow in step.
     */
    public void addEvent(int day, int color1, int color2, int dayColor) {
        dayFlags[day] |= flagHasEvents;
        if ((dayColors[day] == 0) || (dayColors[day] == 4))
            dayColors[day] = dayColor;
        List<Integer> eventsPrimary = eventColorsPrimary.get(day);
        eventsPrimary.add(color1);
        eventColorsPrimary.set(day, eventsPrimary);
        List<Integer> eventsSecondary = eventColorsSecondary.get(day);
        eventsSecondary.add(color2);
        eventColorsSecondary.set(day, eventsSecondary);
    }
    
    /**
     * date is the first day of the row (column 0), month is the displayed month compared with each
     * day's MONTH, and todayDate marks today. Each flag byte is rewritten, which clears
     * flagHasEvents, but the colour lists and dayColors keep their contents.
     */
    public void setWeek(boolean show, Calendar date, int month, Calendar todayDate) {
        showDayHeader = show;
        weekStartDate.setTimeInMillis(date.getTimeInMillis());
        Calendar currentDate = EventUtils.getStartOfWeek(weekStartDate);
        weekNumberText = Integer.toString(currentDate.get(Calendar.WEEK_OF_YEAR));
        byte flag;
        int year = todayDate.get(Calendar.YEAR);
        int mon = todayDate.get(Calendar.MONTH);
        int day = todayDate.get(Calendar.DAY_OF_MONTH);
        for(int n=0; n<7; n++) {
            flag = 0x00;
            int year1 = weekStartDate.get(Calendar.YEAR);
            int month1 = weekStartDate.get(Calendar.MONTH);
            int day1 = weekStartDate.get(Calendar.DAY_OF_MONTH);
            int dayOfWeek = weekStartDate.get(Calendar.DAY_OF_WEEK);
            // Compares the year, month and day fields, so the time of day in either Calendar plays
            // no part.
            boolean isToday = month1 == mon && day1 == day && year1 == year;
            boolean isHoliday = false;
            for (int wd = 0; wd < weekendDays.length; wd++) {
                int weekendDay = weekendDays[wd];
                if (dayOfWeek == weekendDay) {
                    isHoliday = true;
                    break;
                }
            }
            // Only 1 January counts as a first day.
            boolean isFirstDay = (month1 == Calendar.JANUARY) && (day1 == 1); 
            boolean isCurrentMonth = month1 == month;
            flag |= isToday ? flagToday : 0; 
            flag |= isFirstDay ? flagFirstDay : 0; 
            flag |= isCurrentMonth ? flagCurrentMonth : 0; 
            flag |= isHoliday ? flagHoliday : 0; 
            dayFlags[n] = flag;
            dayOfMonth[n] = day1;
            if (showDayHeader)
            	this.dayOfWeek[n] = dayOfWeek;
            weekStartDate.add(Calendar.DAY_OF_YEAR, 1);
        }
        // Undoes the seven daily steps made in the loop.
        weekStartDate.setTimeInMillis(date.getTimeInMillis());
    }

    public Calendar getWeekStartDate() {
        return weekStartDate;
    }
    
    /**
     * Depends on the text size and typeface currently set on the paint, so callers set them first.
     */
    public float getTextHeight() {
        return -paint.ascent() + paint.descent();
    }

    /**
     * Right-aligns the number inside the week-number column. For example, weekNumberWidth 22, text
     * width 14 and space 4 give x = 4. The baseline is headerHeight plus the text height, which
     * puts the number just below the header band.
     */
    private void drawWeekNumberText(Canvas canvas) {

        paint.setAntiAlias(true);
        paint.setShader(null);
        paint.setTypeface(monoTypeface);
        paint.setTextSize(weekNrFontSize);
        paint.setFakeBoldText(true);
        paint.setColor(0xFF1177BB);
        
        int width = (int) paint.measureText(this.weekNumberText);
        int x = weekNumberWidth - width - space;
        int y = headerHeight;
        float textHeight = getTextHeight();

        canvas.drawText(this.weekNumberText, x, textHeight + y , paint);        
    }
    
    /**
     * Integer division spreads the width left after the week-number column and two side margins
     * over seven columns. For example, a width of 720, weekNumberWidth 22 and marginCalendar 8
     * give (720 - 22 - 16) / 7 = 97. Only the top and bottom set here last, because setColumnRect
     * replaces left and right for each column.
     */
    private void computeLayout() {
        int marginWeek = Math.round(getResources().getDimension(R.dimen.marginCalendar));
        int viewWidth = getWidth();
        columnWidth = (viewWidth - weekNumberWidth - marginWeek * 2) / 7;        
        
        if (headerHeight != 0) {
            headerRect.top = margin;
            headerRect.left = weekNumberWidth + margin;
            headerRect.right = getWidth() - margin;
            headerRect.bottom = headerRect.top + headerHeight - margin - margin;
        }
        
        // Spans the whole row for now; onDraw narrows it to one column before each cell is drawn.
        cellsRect.set(weekNumberWidth + margin, headerHeight + margin, getWidth() - margin, getHeight() - margin);
    }
     
    /**
     * Centres the label with halving shifts: left + width/2 - textWidth/2. headerRect must already
     * have been narrowed to the column by setColumnRect.
     */
    private void drawDayHeader(Canvas canvas, int day, boolean isToday, boolean isFirstDay) {
    	if (showDayHeader) {
	        paint.setColor(ThemeColors.dayHeaderBackground);
	        canvas.drawRoundRect(headerRect, 1f, 1f, paint);
	        paint.setTypeface(null);
	        paint.setTextSize(dayHeaderFontSize);
	        paint.setAntiAlias(true);
	        paint.setFakeBoldText(true); 
	        paint.setColor(0xFFffffff);
	        int y = (int)getTextHeight();
	        String headerText = getDayName(dayOfWeek[day], context.getResources());
	        	
	        canvas.drawText(headerText, (int)headerRect.left + ((int)headerRect.width() >> 1) - ((int)paint.measureText(headerText) >> 1), y + headerRect.top, paint); 
    	}
    }
    
    /**
     * Maps Calendar.SUNDAY..SATURDAY to label resources; any other value returns an empty string.
     */
    public String getDayName(int day, Resources res) {
    	String dayLabel = "";
    	switch(day) {
    		case Calendar.SUNDAY: 
    			dayLabel = res.getString(R.string.labSun); 
    			break;
    		case Calendar.MONDAY: 
    			dayLabel = res.getString(R.string.labMon); 
    			break;
    		case Calendar.TUESDAY: 
    			dayLabel = res.getString(R.string.labTue); 
    			break;
    		case Calendar.WEDNESDAY: 
    			dayLabel = res.getString(R.string.labWed); 
    			break;
    		case Calendar.THURSDAY: 
    			dayLabel = res.getString(R.string.labThu); 
    			break;
    		case Calendar.FRIDAY: 
    			dayLabel = res.getString(R.string.labFri); 
    			break;
    		case Calendar.SATURDAY: 
    			dayLabel = res.getString(R.string.labSat); 
    			break;
    	}
    	return dayLabel;
    }

    /**
     * Chooses the fill by priority: active cell, then today, then weekend, then first day, then
     * the plain cell colour. The active branch puts back the paint colour it found after drawing.
     */
    private void drawCellBackground(Canvas canvas, boolean isCurrentMonth, boolean isActiveCell, boolean isToday, boolean isFirstDay, boolean isHoliday, int dayColor) {
        paint.setAlpha(255);

        if (isActiveCell) {
        	int colorPrev = paint.getColor();
        	paint.setColor(ThemeColors.activeCellBackground);
        	canvas.drawRoundRect(cellsRect, 2f, 2f, paint);
        	paint.setColor(colorPrev);
        }
        else {
	        if (isToday) {
	            paint.setColor(ThemeColors.todayBackground);
	        }
	        else {
	            if (isHoliday) {
	                paint.setColor(ThemeColors.holidayBackground);
	            }
	            else {
		            if (isFirstDay) {
		                paint.setColor(ThemeColors.firstDayBackground);
		            }
		            else {
		                if (isCurrentMonth) {
		                    paint.setColor(ThemeColors.cellBackground);
		                }
		                else {
		                    paint.setColor(ThemeColors.cellBackground);
		                }
		            }
	            }
	        }
	        canvas.drawRoundRect(cellsRect, 2f, 2f, paint);
        }
    }
    
    /**
     * Today's number is drawn at one and a half times the size, using integer halving, so 20
     * becomes 30. Grey for days outside the displayed month is set last, so it overrides the
     * active and today colours.
     */
    private void drawDayNumber(Canvas canvas, int day, boolean isCurrentMonth, boolean isActiveCell, boolean isToday, boolean isFirstDay) {
        String dayNum = Integer.toString(day);
        paint.setTypeface(null);
        paint.setAntiAlias(true);
        paint.setShader(null);
        paint.setFakeBoldText(true);
        paint.setAlpha(255);

        if (isToday) {
            paint.setTextSize(dayNumberFontSize + (dayNumberFontSize / 2));        	
        } else {
            paint.setTextSize(dayNumberFontSize);        	
        }
            
        int num_width = (int) paint.measureText(dayNum);
        // bottom + |ascent| - (|ascent| + descent) - space equals bottom - descent - space, so the
        // text's descent sits space pixels above the cell bottom before margin is added.
        int y = (int)cellsRect.bottom + (int) -paint.ascent() - (int)getTextHeight() - space;
        // Right-aligns the number with one and a half spaces of padding; space 4 gives 6 pixels.
        int x = (int)cellsRect.right - num_width - space - (space >> 1);
        
        if (isActiveCell) {
        	paint.setColor(0xFF221100);
        }
        else {
	        if (isToday) {
	            paint.setColor(0xFFFFFFFF);
	        }
	        else {
	            if (isFirstDay) {
	                paint.setColor(0xFF000000);
	            }
	            else {
	            	paint.setColor(0xFF000000);        	
	            }
	        }
        }
        if (!isCurrentMonth)
            paint.setColor(Color.GRAY);
        canvas.drawText(dayNum, x, y + margin, paint);
    }
    
    /**
     * Column left edges step by columnWidth, and each right edge stops one margin short, which
     * leaves a gap. For example, weekNumberWidth 22, margin 1, columnWidth 97 and column 2 give
     * left 217 and right 313.
     */
    private void setColumnRect(RectF rect, int column) {
    	int columnsLeft = weekNumberWidth + margin;
        rect.left = columnsLeft + columnWidth * column;
        rect.right = rect.left + columnWidth - margin;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // The layout runs on every draw, so size changes show without any further call.
        computeLayout();

        // The week number text is only drawn when showWeekNumbers is set.
        if (AppSettings.showWeekNumbers)
        	drawWeekNumberText(canvas);
        
        for(int n=0; n<7; n++) {
            int day = dayOfMonth[n];
            int currentDay = n;
            boolean isActiveCell = isActive();
            byte flag = dayFlags[n];
            boolean isToday = (flag & flagToday) != 0;
            boolean isFirstDay = (flag & flagFirstDay) != 0;
            boolean isCurrentMonth = (flag & flagCurrentMonth) != 0;
            boolean isHasEvents = (flag & flagHasEvents) != 0;
            boolean isHoliday = (flag & flagHoliday) != 0;
            int dayColor = dayColors[n];

            // headerRect and cellsRect are shared, so each has to be narrowed to this column
            // before its draw call.
            setColumnRect(headerRect, currentDay);
            drawDayHeader(canvas, n, isToday, isFirstDay);            

            setColumnRect(cellsRect, currentDay);
            // Focus or touch alone would highlight every column; this limits the highlight to the
            // column picked by the last touch.
            isActiveCell = isActiveCell && n == this.selectedColumn; 
            drawCellBackground(canvas, isCurrentMonth, isActiveCell, isToday, isFirstDay, isHoliday, dayColor);
            drawDayNumber(canvas, day, isCurrentMonth, isActiveCell, isToday, isFirstDay);

            if (isHasEvents) {
            	paint.setShader(null);
            	paint.setAntiAlias(true);
                paint.setAlpha(0xff);
                int eventsCount = 0;
                // The colour lists are copied into int arrays before drawing.
                List<Integer> eventsPrimaryC = eventColorsPrimary.get(n);
            	eventsCount = eventsPrimaryC.size(); 
            	int[] eventsPrimary = new int[eventsCount];
            	for (int i = 0; i < eventsPrimaryC.size(); i++) {
            		int color = eventsPrimaryC.get(i);
            		eventsPrimary[i] = color;
            	}
                List<Integer> eventsSecondaryC = eventColorsSecondary.get(n);
            	int[] eventsSecondary = new int[eventsSecondaryC.size()];
            	for (int i = 0; i < eventsSecondaryC.size(); i++) {
            		int color = eventsSecondaryC.get(i);
            		eventsSecondary[i] = color;
            	}
            	
            	// One small square per event along the top of the cell
            	float squareSize = cellsRect.width() / 8f;
                for(int e=0; e < eventsPrimary.length; e++) {
                	// chartPageIndex selects which palette is drawn. Both lists are indexed by the
                	// primary list's length.
                	if (AppSettings.chartPageIndex == 1)
                		paint.setColor(eventsPrimary[e]);
                	else
                		paint.setColor(eventsSecondary[e]);
                    // Square e starts e square widths from the cell's left edge; a cell 96 wide
                    // gives 12-pixel squares at 0, 12, 24 and so on.
                    eventRect.set(cellsRect.left + e * squareSize, cellsRect.top, cellsRect.left + e * squareSize + squareSize, cellsRect.top + squareSize);
                    canvas.drawRoundRect(eventRect, 2f, 2f, paint);  
                }
            	
            }
        }
    }

    /**
     * True while the view has focus or a finger is down on it.
     */
    public boolean isActive() {
    	return isFocused() || touching;
    }
    
	/**
	 * ACTION_DOWN returns true so the later events of the gesture arrive here. ACTION_UP decides
	 * between a swipe and a tap. Its thresholds come from cellsRect, which after onDraw holds the
	 * size of the last column drawn.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			result = true;
			touching = true;
			touchDownX = event.getRawX();
			touchDownY = event.getRawY();
			// Uses the raw screen X; see getColumnAt.
			selectedColumn = getColumnAt(touchDownX);
			invalidate();
		}
		if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			result = true;
			touching = false;
			invalidate();
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			touching = false;
			invalidate();
			float touchUpX = event.getRawX();
			float touchUpY = event.getRawY();
			float deltaX = touchDownX - touchUpX;
			float deltaY = touchDownY - touchUpY;
			float columnWidth = cellsRect.width();
			float columnHeight = cellsRect.height();
			// A move larger than one cell in its dominant direction is a swipe
			if ((Math.abs(deltaX)  > columnWidth && Math.abs(deltaX) > Math.abs(deltaY)) || (Math.abs(deltaY) > columnHeight && Math.abs(deltaY) > Math.abs(deltaX))) {
				result = false;
				SwipeListener swipeListener = (SwipeListener)context;
				if (Math.abs(deltaX) > Math.abs(deltaY)) {
					// deltaX < 0 means the finger moved right. The context must implement
					// SwipeListener, or the cast throws.
					if (deltaX < 0) swipeListener.onSwipeRight(); else swipeListener.onSwipeLeft();
				}
				else
					if (Math.abs(deltaY) > Math.abs(deltaX)) {
						if (deltaY < 0) swipeListener.onSwipeDown(); else swipeListener.onSwipeUp();
					}
			} 
			else if (selectedColumn >= 0 && selectedColumn < 7) { 
				// The context must be an ActivityCalendar; its calendar gives the displayed month,
				// and the date starts at the 1st of that month.
				final ActivityCalendar activity = (ActivityCalendar)context;
				final Calendar dayDate = Calendar.getInstance();
				dayDate.setTime(activity.calendar.getTime());
				dayDate.set(Calendar.DAY_OF_MONTH, 1);
				int dayOfMonth = this.dayOfMonth[selectedColumn];
				byte dayFlag = this.dayFlags[selectedColumn];
				final boolean isHasEvents = (dayFlag & flagHasEvents) != 0;
				// 0x06 is flagFirstDay | flagCurrentMonth. Days of the shown month are reached by
				// adding dayOfMonth - 1 to the 1st.
				if ((dayFlag & flagCurrentMonth) == flagCurrentMonth || (dayFlag & 0x06) == 0x06) {
					dayOfMonth--;
					dayDate.add(Calendar.DAY_OF_MONTH, dayOfMonth);
				}
				else { 
					// A day outside the shown month above 7 is taken as belonging to the previous
					// month, otherwise to the next. For example, day 3 shown while March is
					// displayed becomes April 1 plus 2 days, which is April 3.
					if (dayOfMonth > 7) {
						dayDate.add(Calendar.MONTH, -1);
						dayOfMonth--;
						dayDate.add(Calendar.DAY_OF_MONTH, dayOfMonth);
					}
					else {
						dayDate.add(Calendar.MONTH, 1);
			            dayOfMonth--;
			            dayDate.add(Calendar.DAY_OF_MONTH, dayOfMonth);
					}
				}
				// The chosen date takes the current hour and minute; other time fields come from
				// the activity's calendar.
				Calendar nowDate = Calendar.getInstance();
				nowDate.setTimeInMillis(System.currentTimeMillis());
                int nowHour = nowDate.get(Calendar.HOUR_OF_DAY);
                int nowMinute = nowDate.get(Calendar.MINUTE);
	            dayDate.set(Calendar.HOUR_OF_DAY, nowHour);
	            dayDate.set(Calendar.MINUTE, nowMinute);

				EventUtils eventUtils = EventUtils.getInstance();
            	boolean isToday = eventUtils.isToday(dayDate);
            	final long selectedDate = dayDate.getTimeInMillis();
            	// Days with events show a popup whose rows come from the dayWithEventsOptions
            	// array. Row 0 opens the new-event screen with request code 12, and row 1 opens
            	// the day's event list with request code 13.
            	if (isHasEvents) {
            		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
							if (position == 0) {
								String action = context.getString(R.string.action_new);
							    startNewEventActivity(activity, 12, action, selectedDate);
							}
							else if (position == 1) {
								Intent i = new Intent(context, ActivityDayEvents.class);
								i.putExtra("selected_date_from_calendar",selectedDate);
								activity.startActivityForResult(i, 13);
							}
						}
						
					};
            		String[] dayOptions = activity.getResources().getStringArray(R.array.dayWithEventsOptions);
            		ArrayList<LabelPair> items = new ArrayList<LabelPair>();
            		for (String s : dayOptions) {
            			LabelPair item = new LabelPair();
            			item.setPrimary(s);
            			items.add(item);
            		}
                	eventUtils.showListPopupWithTitle(activity, null, 0, items, listener);            		
            	}
            	else {
            		// A day without events opens the new-event screen only when newEventOnPastDays is
            		// set, the day is today, or checkDateNotPast returns false. Otherwise the tap
            		// does nothing.
            		if (AppSettings.newEventOnPastDays || (isToday || !eventUtils.checkDateNotPast(activity, dayDate))) {
            			String action = context.getString(R.string.action_new);
                        startNewEventActivity(activity, 12, action, selectedDate);
            		}
            	}
			}
			else {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * RowId -1 and a days-to-add of 0 go with the chosen date in millis. The screen is found by
	 * the action string, and results return under nextActivityId.
	 */
	private void startNewEventActivity(BaseActivity activity, int nextActivityId, String action, long selectedDate) {
        Bundle bundle = new Bundle();
        bundle.putLong("RowId", -1L);
        bundle.putLong("bundleSelectedDate", selectedDate);
        bundle.putInt("bundleDaysToAdd", 0);
        Intent i = new Intent(action);
        i.putExtras(bundle);
        activity.startActivityForResult(i, nextActivityId);		
	}
	
    /**
     * Takes the week-number width and two margins off the raw X, then truncates the division. For
     * example, x 250, weekNumberWidth 22, margin 1 and columnWidth 97 give 226 / 97 = 2. A small
     * negative delta also truncates to 0.
     */
    private int getColumnAt(Float x) {
    	float delta = x - weekNumberWidth - margin * 2;
    	return (int)(delta / columnWidth);
    }
}
