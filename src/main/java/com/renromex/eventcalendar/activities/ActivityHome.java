package com.renromex.eventcalendar.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.renromex.eventcalendar.R;
import com.renromex.eventcalendar.adapter.DrawerAdapter;
import com.renromex.eventcalendar.data.Event;
import com.renromex.eventcalendar.data.EventDatabaseHelper;
import com.renromex.eventcalendar.fragments.EventListFragment;
import com.renromex.eventcalendar.fragments.ExpiredFragment;
import com.renromex.eventcalendar.fragments.FinishedFragment;
import com.renromex.eventcalendar.fragments.TodayFragment;
import com.renromex.eventcalendar.fragments.TomorrowFragment;
import com.renromex.eventcalendar.fragments.UpcomingFragment;
import com.renromex.eventcalendar.logging.FileLogger;
import com.renromex.eventcalendar.permissions.PermissionHelper;
import com.renromex.eventcalendar.settings.AppSettings;
import com.renromex.eventcalendar.settings.LabelPair;
import com.renromex.eventcalendar.settings.NamedValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The home screen: five pages of events (finished, expired, today, tomorrow, upcoming), a floating
 * button for a new event and a drawer with the app's other jobs.
 */
public class ActivityHome extends BaseActivity {

	public DrawerLayout drawerLayout;
	public FloatingActionButton floatingButton;
	private ViewPager pager;
	private HomePagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		setupToolbar(getString(R.string.app_name));
		eventUtils.trackScreen(getApplication(), "ActivityHome");

		// The table is created while the first launch is still pending, so the helper is built
		// before the launch is marked done.
		EventDatabaseHelper.getInstance(this);
		if (eventUtils.isFirstTimeLaunch(this)) {
			FileLogger.initialize(this);
			eventUtils.initDefaultAlarmSettings(this);
			eventUtils.setFirstTimeLaunchDone(this);
		}

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		ListView drawerList = (ListView) findViewById(R.id.left_drawer);
		ArrayList<NamedValue> items = new ArrayList<NamedValue>();
		for (int i = 0; i < AppSettings.menuTitles.length; i++) {
			NamedValue item = new NamedValue();
			item.setName(getString(AppSettings.menuTitles[i]));
			item.setValue(AppSettings.menuIcons[i]);
			items.add(item);
		}
		drawerList.setAdapter(new DrawerAdapter(this, items));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawerLayout.closeDrawer(GravityCompat.START);
				onDrawerItemSelected(position);
			}
		});

		pager = (ViewPager) findViewById(R.id.pager);
		adapter = new HomePagerAdapter();
		pager.setAdapter(adapter);
		// The today page is shown first.
		pager.setCurrentItem(2);

		floatingButton = (FloatingActionButton) findViewById(R.id.fab);
		floatingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startEventActivity(11, getString(R.string.action_new), -1, 0);
			}
		});

		if (eventUtils.isHelpShown(this, 1)) {
			Intent help = new Intent(this, ActivityHelp.class);
			help.putExtra("help_page_id", 1);
			startActivity(help);
			eventUtils.markHelpShown(this, 1);
		}

		// Opened from an alarm notification: show that event.
		Intent intent = getIntent();
		if (intent.getBooleanExtra("notificationStart", false)) {
			startEventActivity(12, getString(R.string.action_view), intent.getLongExtra("RowId", -1), 0);
		}
	}

	/** The floating button hides while rows are being selected. */
	public void onSelectionModeChanged(boolean selecting) {
		floatingButton.setVisibility(selecting ? View.GONE : View.VISIBLE);
	}

	/** Reloads the five lists and posts the sticky notification with today's count. */
	public void reloadLists() {
		EventListFragment page = (EventListFragment) adapter.instantiateItem(pager, pager.getCurrentItem());
		page.loadEvents(this, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_activity_home, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				drawerLayout.openDrawer(GravityCompat.START);
				break;

			case R.id.action_calendar:
				startActivityForResult(new Intent(this, ActivityCalendar.class), 13);
				break;

			case R.id.action_sort:
				// Same order, and so the same codes, as the sort popup of ActivityDayEvents.
				ArrayList<LabelPair> listItems = new ArrayList<LabelPair>();
				int[] labelIds = {R.string.strSortSubject, R.string.strSortDate, R.string.strSortPriority, R.string.strSortCategory};
				for (int labelId : labelIds) {
					LabelPair pair = new LabelPair();
					pair.setPrimary(getString(labelId));
					listItems.add(pair);
				}
				eventUtils.showListPopup(this, R.string.strSortBy, 0, listItems, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						eventUtils.setIntPreference(ActivityHome.this, position, "sort_type_events_home");
						reloadLists();
					}
				});
				break;
		}
		return true;
	}

	private void onDrawerItemSelected(int position) {
		switch (position) {
			case 0:
				startActivityForResult(new Intent(this, ActivitySettings.class), 14);
				break;

			case 1:
				new PermissionHelper().requestPermission(this, 100);
				break;

			case 2:
			case 3:
				Intent explorer = new Intent(this, ActivityFileExplorer.class);
				explorer.putExtra("explorer_action", position);
				startActivityForResult(explorer, 15);
				break;

			case 4:
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
				startActivity(Intent.createChooser(share, getString(R.string.action_share)));
				break;

			case 5:
				Intent help = new Intent(this, ActivityHelp.class);
				help.putExtra("help_page_id", 1);
				startActivity(help);
				break;

			case 6:
				Intent feedback = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				feedback.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				startActivity(feedback);
				break;

			case 7:
				Intent report = new Intent(Intent.ACTION_SEND);
				report.setType("message/rfc822");
				report.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				report.putExtra(Intent.EXTRA_TEXT, eventUtils.getDebugInfo(this));
				File log = new File(eventUtils.getLogFilePath(this));
				if (log.exists()) {
					report.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(log));
				}
				startActivity(Intent.createChooser(report, getString(R.string.action_report_bug)));
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			importCalendarEvents();
		}
	}

	/** Copies the device calendar's events into the app's. */
	private void importCalendarEvents() {
		ArrayList<Event> events = new ArrayList<Event>();
		String[] projection = {CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART,
				CalendarContract.Events.DESCRIPTION, CalendarContract.Events.ALL_DAY};
		Cursor cursor = getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Event event = new Event();
				event.setSubject(cursor.getString(0));
				Calendar start = Calendar.getInstance();
				start.setTimeInMillis(cursor.getLong(1));
				event.setStartDate(start);
				event.setNotes(cursor.getString(2));
				event.setAllDay(cursor.getInt(3) == 1);
				events.add(event);
			}
			cursor.close();
		}
		eventUtils.addEventsToCalendar(this, events);
		Toast.makeText(this, getString(R.string.msgEventsImported, events.size()), Toast.LENGTH_SHORT).show();
		reloadLists();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		reloadLists();
	}

	@Override
	protected void initContent() {
	}

	/** The five list pages in the order finished, expired, today, tomorrow, upcoming. */
	private class HomePagerAdapter extends FragmentStatePagerAdapter {

		HomePagerAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return new FinishedFragment();
				case 1:
					return new ExpiredFragment();
				case 2:
					return new TodayFragment();
				case 3:
					return new TomorrowFragment();
				default:
					return new UpcomingFragment();
			}
		}

		@Override
		public int getCount() {
			return 5;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			int[] titles = {R.string.title_section0, R.string.title_section1, R.string.title_today,
					R.string.title_tomorrow, R.string.title_upcoming};
			return getString(titles[position]);
		}
	}
}
