package com.renromex.eventcalendar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.renromex.eventcalendar.R;
import com.renromex.eventcalendar.chart.EventLoader;
import com.renromex.eventcalendar.chart.MonthGrid;
import com.renromex.eventcalendar.data.EventDatabaseHelper;
import com.renromex.eventcalendar.fragments.ChartFragment;
import com.renromex.eventcalendar.fragments.TrendFragment;
import com.renromex.eventcalendar.listeners.SwipeListener;
import com.renromex.eventcalendar.settings.AppSettings;
import com.renromex.eventcalendar.util.EventUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Month calendar screen with a two-page pager below the grid. Month changes arrive through
 * SwipeListener and move both currentView and the toolbar title.
 */
public class ActivityCalendar extends BaseActivity
		implements SwipeListener
{
	
	private ViewPager pager;
	private CalendarPagerAdapter adapter;
	
	/** This is used to initialize calendar for the view to "today" */
	private Calendar calendar2 = Calendar.getInstance();
	
	/** Index of the currently shown page */
	private int currentPage = 0;
	
	/**
	 * Points at monthView once page 0 is loaded. loadPage never reassigns it for any other page.
	 */
	private MonthGrid currentView = null;
	
	/** Top-level data for Month view */
	private MonthGrid monthView = null;
	
	/** Used for database management and to load data into grid views */
	private EventLoader dataAdapter = null;
	
	private LinearLayout agendaLayout = null;
	private ScrollView scrollView = null;
	
	int colorR = 255;
	int colorG = 255;
	int colorB = 255;
	int colorA = 255;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar);
		// The title follows calendar, not calendar2. The "go to today" action and the month
		// callbacks also move calendar.
		setupToolbar(formatMonthTitle(calendar));
		
		eventUtils = EventUtils.getInstance();
		eventUtils.trackScreen(getApplication(), "ActivityCalendar");
		
		// Set up view pager
		pager = (ViewPager) findViewById(R.id.pagerGraph);
		adapter = new CalendarPagerAdapter();
		pager.setAdapter(adapter);
		// Opens on the page last shown, which chartPageIndex still names, so the grid's squares match it.
		pager.setCurrentItem(AppSettings.chartPageIndex);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int pageIndex)
			{
				// Remember the selected page index
				AppSettings.chartPageIndex = pageIndex;
				// Rebinds events after every page switch. It needs currentView to be set, which
				// setupLayout and reloadCalendar below take care of.
				bindAgendaData();
			}
			
			@Override
			public void onPageScrolled(int pageIndex, float pageOffset, int pixelOffset)
			{
			}
			
			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});
		
		// Number of weeks in the current month
		Calendar tmp = Calendar.getInstance();
		tmp.setTimeInMillis(System.currentTimeMillis());
		// The first day is fixed to Monday here for the first rows; MonthGrid.setDate counts the
		// weeks again with the first day from the settings.
		tmp.setFirstDayOfWeek(Calendar.MONDAY);
		AppSettings.weekRowCount = tmp.getActualMaximum(Calendar.WEEK_OF_MONTH);
		
		// setupLayout must run before reloadCalendar, because it creates dataAdapter, monthView
		// and scrollView, which loadPage relies on.
		setupLayout();
		reloadCalendar();
		if (eventUtils.isHelpShown(this, 4))
		{
			Intent i = new Intent(this, ActivityHelp.class);
			i.putExtra("help_page_id", 4);
			// onActivityResult does not act on request code 18, so closing help triggers no
			// reload.
			startActivityForResult(i, 18);
			eventUtils.markHelpShown(this, 4);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_activity_calendar, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				finishWithResult(new Bundle());
				finish();
				break;
			}
			
			case R.id.action_goto_today:
			{
				Calendar today = Calendar.getInstance();
				today.setTimeInMillis(System.currentTimeMillis());
				
				int year = today.get(Calendar.YEAR);
				int day = today.get(Calendar.DATE);
				int month = today.get(Calendar.MONTH);
				// Only year, month and day are copied. The time of day already held in calendar
				// stays as it was.
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);
				// Passing calendar itself keeps the grid and the toolbar title on the same date.
				this.loadPage(currentPage, calendar);
				setupToolbar(formatMonthTitle(calendar));
				refreshPager();
				break;
			}
			
			case R.id.action_help:
			{
				Intent i = new Intent(this, ActivityHelp.class);
				i.putExtra("help_page_id", 4);
				startActivityForResult(i, 20);
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	/** Reloads and binds the events after an event was added or edited */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			// Results for requests 12 and 13 reload from the database before rebinding. All other
			// codes, including the help requests, are ignored.
			case 12:
			case 13:
				refreshData();
				bindAgendaData();
				
				break;
		}
	}
	
	@Override
	protected void initContent()
	{
	}
	
	/**
	 * Returns the common calendar with the first day of week taken from the settings.
	 */
	public Calendar getCalendar()
	{
		// Any setting other than SUNDAY maps to MONDAY. For example, a stored Saturday still
		// yields a Monday-first week.
		int ifirstday = eventUtils.getFirstDayOfWeek(this);
		
		if (ifirstday == Calendar.SUNDAY)
			calendar2.setFirstDayOfWeek(Calendar.SUNDAY);
		else
			calendar2.setFirstDayOfWeek(Calendar.MONDAY);
		
		return calendar2;
	}
	
	/**
	 * Resets the common calendar to the current system time and returns it.
	 */
	private Calendar getRefreshedCalendar()
	{
		updateCalendarTime();
		return getCalendar();
	}
	
	/** Refreshes the calendar time */
	private synchronized void updateCalendarTime()
	{
		calendar2.setTimeInMillis(System.currentTimeMillis());
		int ifirstday = eventUtils.getFirstDayOfWeek(this);
		
		if (ifirstday == Calendar.SUNDAY)
			calendar2.setFirstDayOfWeek(Calendar.SUNDAY);
		else
			calendar2.setFirstDayOfWeek(Calendar.MONDAY);
	}
	
	/**
	 * Opens and loads the calendar page to the given date
	 * 
	 * @param page
	 * @param date
	 */
	private synchronized void loadPage(int page, Calendar date)
	{
		EventDatabaseHelper s = EventDatabaseHelper.getInstance(this);
		// When the database is closed nothing changes, not even currentPage.
		if (s.isOpen())
		{
			currentPage = page;
			// Only page 0 has a view. For any other page, currentView keeps whatever it pointed at
			// before.
			if (currentPage == 0)
				currentView = monthView;
			
			if (currentView != null)
			{
				int ifirstday = eventUtils.getFirstDayOfWeek(this);
				
				this.currentView.setDate(date, ifirstday);
			}
			// Order matters: events are bound into the view first, then the containers are emptied
			// and the root is added again.
			refreshViews();
			clearViews();
			
			addAgendaView();
		}
	}
	
	private synchronized void refreshViews()
	{
		EventDatabaseHelper s = EventDatabaseHelper.getInstance(this);
		if (s.isOpen())
		{
			dataAdapter.updateEventStatus(currentView.getCalendar());
			
			currentView.bindEvents(dataAdapter);
		}
		// Runs even when the database is closed.
		scrollView.scrollTo(0, 0);
	}
	
	private void clearViews()
	{
		agendaLayout.removeAllViews();
		scrollView.removeAllViews();
	}
	
	private void addAgendaView()
	{
		// For any page other than 0, agendaLayout stays empty after clearViews.
		if (currentPage == 0)
			agendaLayout.addView(currentView.getRoot());
	}
	
	private void initViews()
	{
		this.monthView = new MonthGrid(this);
		this.monthView.rebuildCells();
		
		// Set up the main scroll view
		scrollView = new ScrollView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		scrollView.setLayoutParams(params);
	}
	
	private void setupLayout()
	{
		agendaLayout = (LinearLayout) findViewById(R.id.llayAgendaData);
		int margin = Math.round(getResources().getDimension(R.dimen.marginCalendar));
		// Rounds the width down to a multiple of seven cells and centres it. For example,
		// screenWidth 1080 and margin 16 give (1048 / 7) * 7 = 1043, so offX = 18.
		int grid_width = ((screenWidth - (margin * 2)) / 7) * 7;
		int offX = (screenWidth - grid_width) / 2;
		agendaLayout.setPadding(offX, 0, 0, 0);
		EventDatabaseHelper s = EventDatabaseHelper.getInstance(this);
		int firstday = eventUtils.getFirstDayOfWeek(this);
		// Built once, using the first-day setting read at creation.
		dataAdapter = new EventLoader(s, firstday);
		
		this.initViews();
	}
	
	private void reloadCalendar()
	{
		// Data is reloaded before the first page loads, so the grid binds fresh events.
		refreshData();
		loadPage(0, getRefreshedCalendar());
	}
	
	/** Refresh data from the Database */
	private void refreshData()
	{
		EventDatabaseHelper s = EventDatabaseHelper.getInstance(this);
		if (s.isOpen())
			dataAdapter.reloadEvents();
	}
	
	/**
	 * A utility method to generate the current date string based on the year and month
	 * 
	 * @return A localized date string
	 */
	private String formatMonthTitle(Calendar calendar)
	{
		// Gives the full month name followed by the four-digit year, in the language of locale.
		return new SimpleDateFormat("MMMM yyyy", locale).format(calendar.getTime());
	}
	
	/** Refresh the data in agenda view */
	private void bindAgendaData()
	{
		// Both calls need currentView to be non-null, and only loadPage sets it, for page 0.
		dataAdapter.updateEventStatus(currentView.getCalendar());
		currentView.bindEvents(dataAdapter);
	}
	
	// -------------- Methods overriden from SwipeListener interface -------------------------
	
	@Override
	public void onSwipeUp()
	{
	}
	
	@Override
	public void onSwipeRight()
	{
		// Previous month
		currentView.previousMonth();
		bindAgendaData();
		if (currentPage == 0)
		{
			// The toolbar calendar moves only on page 0. On other pages the grid changes month
			// while the title stays.
			calendar.add(Calendar.MONTH, -1);
		}
		setupToolbar(formatMonthTitle(calendar));
		refreshPager();
	}
	
	@Override
	public void onSwipeLeft()
	{
		// Next month
		currentView.nextMonth();
		bindAgendaData();
		if (currentPage == 0)
		{
			// Same rule as the previous month: the title only follows on page 0.
			calendar.add(Calendar.MONTH, 1);
		}
		setupToolbar(formatMonthTitle(calendar));
		refreshPager();
	}
	
	@Override
	public void onSwipeDown()
	{
	}
	
	/** Redraws the pager pages */
	private void refreshPager()
	{
		adapter.notifyDataSetChanged();
		pager.invalidate();
	}
	
	// View pager adapter.
	public class CalendarPagerAdapter extends FragmentStatePagerAdapter
	{
		// Page count.
		final int pageCount = 2;
		
		public CalendarPagerAdapter()
		{
			super(getSupportFragmentManager());
		}
		
		@Override
		public int getItemPosition(Object object)
		{
			// Pages are always recreated on refresh (POSITION_NONE)
			return POSITION_NONE;
		}
		
		@Override
		public Fragment getItem(int position)
		{
			Fragment fragment = new TrendFragment();
			
			switch (position)
			{
				case 0:
					fragment = new TrendFragment();
					break;
				
				case 1:
					fragment = new ChartFragment();
					break;
			}
			
			return fragment;
		}
		
		@Override
		public int getCount()
		{
			return pageCount;
		}
		
		@Override
		public CharSequence getPageTitle(int position)
		{
			String titleString = null;
			// Any position other than 0 or 1 gives a null title.
			switch (position)
			{
				case 0:
					titleString = getString(R.string.str_summary_status);
					break;
				
				case 1:
					titleString = getString(R.string.str_summary_priority);
					break;
			}
			return titleString;
		}
	}
}
