/*
 * Shows one day's events in a list and lets the user open, add, sort, finish or delete them. The
 * day arrives as a millisecond extra. It is kept both as a number, which is handed to the
 * new-event screen, and as a Calendar, which is used to filter events. loadEvents rebuilds the
 * shared events list from all appointments. Every action that changes data calls it again and then
 * notifies eventAdapter so the rows redraw. Row actions arrive through onSelectionChanged, which
 * confirms before touching the store, and editor results return through onActivityResult.
 */
package com.renromex.eventcalendar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.renromex.eventcalendar.R;
import com.renromex.eventcalendar.adapter.EventListAdapter;
import com.renromex.eventcalendar.chart.ConfirmDialogFragment;
import com.renromex.eventcalendar.data.AppointmentStore;
import com.renromex.eventcalendar.data.Event;
import com.renromex.eventcalendar.data.EventDatabaseHelper;
import com.renromex.eventcalendar.listeners.ItemSelectionListener;
import com.renromex.eventcalendar.logging.FileLogger;
import com.renromex.eventcalendar.settings.LabelPair;
import com.renromex.eventcalendar.util.EventUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class ActivityDayEvents extends BaseActivity
		implements ItemSelectionListener
{
	/**
	 * Events of the selected day in the saved sort order; list clicks index into it by position,
	 * so its order has to match the rows the adapter shows.
	 */
	private ArrayList<Event> events;
	/**
	 * Selected day as epoch milliseconds, forwarded unchanged as "bundleSelectedDate" when a new
	 * event is requested.
	 */
	private long selectedDateMillis;
	private Calendar selectedDate;
	private EventListAdapter eventAdapter;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent callingIntent = getIntent();
		// Without the extra, the screen falls back to the moment it was opened, so it lists
		// today's events.
		selectedDateMillis = callingIntent.getLongExtra("selected_date_from_calendar", System.currentTimeMillis());
		selectedDate = Calendar.getInstance();
		selectedDate.setTimeInMillis(selectedDateMillis);
		
		setContentView(R.layout.events_day);
		setupToolbar(eventUtils.formatDate(selectedDate));
		
		eventUtils.trackScreen(getApplication(), "ActivityDayEvents");
		
		// Load events for the selected date with the listview.
		ListView lvDayEvents = (ListView) findViewById(R.id.event_list);
		
		// Load events from the database.
		loadEvents();
		// The stored sort type is the position last picked in the sort popup, read again here and
		// inside loadEvents.
		int sortType = eventUtils.getIntPreference(this, "sort_type_event_day");
		events = eventUtils.sortAppointments(sortType, events);
		eventAdapter = new EventListAdapter(this, this, events);
		lvDayEvents.setAdapter(eventAdapter);
		lvDayEvents.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The clicked position is used directly as an index into events, relying on the
				// adapter rows lining up with that list.
				Event event = events.get(position);
				String actionView = getString(R.string.action_view);
				openEventEditor(event, actionView);
			}
		});
		
		FloatingActionButton btnAddEvent = (FloatingActionButton) findViewById(R.id.iv_add_event_day);
		
		btnAddEvent.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String actionNew = getString(R.string.action_new);
				Bundle bundle = new Bundle();
				// A RowId of -1 goes with the action_new intent, together with the selected day
				// and zero days to add.
				bundle.putLong("RowId", -1L);
				bundle.putLong("bundleSelectedDate", selectedDateMillis);
				bundle.putInt("bundleDaysToAdd", 0);
				Intent intent = new Intent(actionNew);
				intent.putExtras(bundle);
				// The result comes back with request code 22, which onActivityResult below reloads
				// on.
				startActivityForResult(intent, 22);
			}
		});
	}
	
	/**
	 * Rebuilds events from every appointment. An existing list is cleared and refilled rather than
	 * replaced before sorting. Each appointment whose start date isSameDay as selectedDate is
	 * kept. For example, three events on the day with one already done give a notification count
	 * of 2.
	 */
	private void loadEvents()
	{
		ArrayList<Event> allEvents = eventUtils.getAllAppointments(this);
		// Counts only kept events whose isDone is false, for the app notification.
		int newEventCount = 0;
		
		// initiate a list to hold events
		if (events == null)
			events = new ArrayList<Event>();
		else
			events.clear();
		// collect the events of the selected date
		for (int index = 0; index < allEvents.size(); index++)
		{
			Event event = allEvents.get(index);
			Calendar eventDate = event.getStartDate();
			
			// only events for the selected date
			if (eventUtils.isSameDay(selectedDate, eventDate) == true)
			{
				events.add(event);
				if (event.isDone() == false)
					newEventCount++;
			}
		}
		
		// Report the number of unfinished events.
		eventUtils.showAppNotification(this, newEventCount, false);
		// Keep the chosen sort order.
		events = eventUtils.sortAppointments(eventUtils.getIntPreference(this, "sort_type_event_day"), events);
		
	}
	
	// ===================================================================================
	// Overriden Methods
	// ===================================================================================
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.day_events_activity_menus, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item)
	{
		// Handle menu item selection
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Go back to the main list.
				finish();
				break;
			
			case R.id.action_sort:
				
				// Sort events.
				if (events.size() <= 0)
				{
					// No events to sort.
					showAlertDialogWithResId("DIALOG_WARNING", R.string.msgNoEventsToSort, null);
					break;
				}
				
				// Show popup to sort events with different format.
				final ArrayList<LabelPair> listItems = new ArrayList<LabelPair>();
				// The order of these ids fixes the popup positions. Picking the second entry
				// (date) stores and sorts with 1, and the fourth (category) with 3.
				int[] iItems =
				{ R.string.strSortSubject, R.string.strSortDate, R.string.strSortPriority, R.string.strSortCategory };
				
				for (int index : iItems)
				{
					LabelPair pair = new LabelPair();
					pair.setPrimary(getString(index));
					listItems.add(pair);
				}
				
				AdapterView.OnItemClickListener sortListener = new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						// Save the sort type and sort the events.
						eventUtils.setIntPreference(ActivityDayEvents.this, position, "sort_type_event_day");
						events = eventUtils.sortAppointments(position, events);
						eventAdapter.notifyDataSetChanged();
					}
				};
				
				eventUtils.showListPopup(this, R.string.strSortBy, 0, listItems, sortListener);
				break;
		}
		// Every item, handled or not, is reported as consumed, and the superclass is never called.
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Without a result bundle nothing is reloaded; the case is only logged.
		Bundle bundle = extractBundle(data);
		if (bundle == null)
		{
			FileLogger.logInfo("DayEventActivity", "Error :: no bundle found");
			return;
		}
		
		int eventState = bundle.getInt("EventState");
		
		switch (requestCode)
		{
			case 12:
			case 22:
				
				// Only RESULT_OK results whose EventState is 1, 2 or 3 trigger a reload; other
				// states leave the list as it is.
				if (resultCode == RESULT_OK)
				{
					switch (eventState)
					{
						case 1:
						case 2:
						case 3:
							
							loadEvents();
							if (events.size() > 0)
							{
								eventAdapter.notifyDataSetChanged();
							}
							else
							{
								// When the day has no events left after reloading, the screen
								// closes instead of showing an empty list.
								finish();
							}
							break;
					}
					
				}
				break;
		}
	}
	
	@Override
	protected void initContent()
	{
	}
	
	@Override
	public void onSelectionChanged(int selection, final Event event)
	{
		// Selection codes: 0 edits, 1 finishes this event, 2 finishes its series, 3 deletes this
		// event and 4 deletes its series; other values do nothing.
		switch (selection)
		{
			case 0:
				// Editing skips confirmation; the other actions below open a confirm dialog and
				// act only in onPositiveClick.
				String actionEdit = getString(R.string.action_edit);
				openEventEditor(event, actionEdit);
				break;
			
			case 1:
				
				ConfirmDialogFragment.OnDialogActionListener doneListener = new ConfirmDialogFragment.OnDialogActionListener()
				{
					@Override
					public void onPositiveClick(String tag)
					{
						// Mark event single object done.
						event.setDone(true);
						EventDatabaseHelper s = EventDatabaseHelper.getInstance(ActivityDayEvents.this);
						AppointmentStore as = new AppointmentStore(s, event);
						
						event.markDone();
						
						if (eventUtils.updateEventAlarm(ActivityDayEvents.this, as, event))
						{
							// Reload events.
							loadEvents();
							eventAdapter.notifyDataSetChanged();
							
							Toast toast = Toast.makeText(ActivityDayEvents.this, R.string.msgEventFinished, Toast.LENGTH_SHORT);
							toast.show();
						}
						else
						{
							Toast toast = Toast.makeText(ActivityDayEvents.this, R.string.msgTypeError, Toast.LENGTH_SHORT);
							toast.show();
						}
					}
					
					@Override
					public void onNegativeClick(String tag)
					{
					}
				};
				
				String eventName = event.getSubject();
				// The prompt is the message, the subject in quotes, then the list separator from
				// EventUtils.
				showAlertDialog("DIALOG_CONFIRM", getStringById(R.string.msgFinishConfirm) + " \"" + eventName + "\" "
						+ EventUtils.getInstance().getListSeparator(), doneListener);
				break;
			
			case 2:
				
				ConfirmDialogFragment.OnDialogActionListener doneRepeatListener = new ConfirmDialogFragment.OnDialogActionListener()
				{
					@Override
					public void onPositiveClick(String tag)
					{
						event.setDone(true);
						// A series is identified by the repeat frequency, subject and repeat id
						// together, and all three are passed to finishSeries.
						int repeatType = event.getRepeatFrequency();
						String eventSubject = event.getSubject();
						long repeatId = event.getRepeatId();
						
						// On failure the list is not reloaded, so rows keep their old state while
						// a generic error toast appears.
						if (eventUtils.finishSeries(ActivityDayEvents.this, repeatType, eventSubject, repeatId))
						{
							// Reload events.
							loadEvents();
							eventAdapter.notifyDataSetChanged();
							
							Toast toast = Toast.makeText(ActivityDayEvents.this, R.string.msgEventFinishedAll, Toast.LENGTH_SHORT);
							toast.show();
						}
						else
						{
							Toast toast = Toast.makeText(ActivityDayEvents.this, R.string.msgTypeError, Toast.LENGTH_SHORT);
							toast.show();
						}
					}
					
					@Override
					public void onNegativeClick(String tag)
					{
					}
				};
				
				String finishSubject = event.getSubject();
				String msgFinishAll = this.getResources().getString(R.string.msgFinishAllConfirm);
				showAlertDialog("DIALOG_CONFIRM", msgFinishAll + " \"" + finishSubject + "\" " + EventUtils.getInstance().getListSeparator(),
						doneRepeatListener);
				break;
			
			case 3:
				
				ConfirmDialogFragment.OnDialogActionListener removeSingleListener = new ConfirmDialogFragment.OnDialogActionListener()
				{
					@Override
					public void onPositiveClick(String tag)
					{
						// Delete event.
						EventDatabaseHelper s = EventDatabaseHelper.getInstance(ActivityDayEvents.this);
						AppointmentStore as = new AppointmentStore(s, event);
						
						// Only a true result from deleteAlarmForEvent reloads the list and
						// confirms the deletion; otherwise the rows stay unchanged.
						if (eventUtils.deleteAlarmForEvent(ActivityDayEvents.this, as, event) == true)
						{
							// Reload events.
							loadEvents();
							eventAdapter.notifyDataSetChanged();
							
							Toast toast = Toast.makeText(ActivityDayEvents.this, R.string.msgEventDeleted, Toast.LENGTH_SHORT);
							toast.show();
						}
						else
						{
							Toast toast = Toast.makeText(ActivityDayEvents.this, R.string.msgTypeError, Toast.LENGTH_SHORT);
							toast.show();
						}
					}
					
					@Override
					public void onNegativeClick(String tag)
					{
					}
				};
				
				String deleteSubject = event.getSubject();
				String msgDelete = getStringById(R.string.msgDeleteConfirm);
				showAlertDialog("DIALOG_CONFIRM", msgDelete + " \"" + deleteSubject + "\" " + EventUtils.getInstance().getListSeparator(),
						removeSingleListener);
				break;
			
			case 4:
				
				ConfirmDialogFragment.OnDialogActionListener removeAllListener = new ConfirmDialogFragment.OnDialogActionListener()
				{
					@Override
					public void onPositiveClick(String tag)
					{
						// Remove all repetitive events.
						int repeatType = event.getRepeatFrequency();
						String eventSubject = event.getSubject();
						long repeatId = event.getRepeatId();
						
						if (eventUtils.deleteSeries(ActivityDayEvents.this, repeatType, eventSubject, repeatId))
						{
							// Reload events.
							loadEvents();
							eventAdapter.notifyDataSetChanged();
							Toast.makeText(ActivityDayEvents.this, R.string.msgEventDeletedAll, Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(ActivityDayEvents.this, R.string.msgTypeError, Toast.LENGTH_SHORT).show();
						}
					}
					
					@Override
					public void onNegativeClick(String tag)
					{
					}
				};
				
				String deleteRepeatSubject = event.getSubject();
				String msgDeleteAll = this.getResources().getString(R.string.msgDeleteAllConfirm);
				// Built the same way as the other confirmations, with the delete-all message
				// before the quoted subject.
				showAlertDialog("DIALOG_CONFIRM", msgDeleteAll + " \"" + deleteRepeatSubject + "\" "
						+ EventUtils.getInstance().getListSeparator(), removeAllListener);
				break;
		}
	}
}
