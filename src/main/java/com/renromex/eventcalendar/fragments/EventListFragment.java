/*
 * Sorts every stored appointment into five shared lists (finished, expired, today, tomorrow and
 * upcoming, indexed 0 to 4) and drives the list pages that show them. A subclass builds its page
 * through createView with its index; that call reloads all lists, builds an adapter for the page
 * and registers it in the static slot for that index. Each later change (finish, delete, single or
 * series, or bulk actions from the button bar) goes through a confirm dialog, writes through
 * EventUtils, then calls loadEvents, which refills the lists and notifies every registered
 * adapter. A long press starts a selection mode that is shared by all pages, in which each event's
 * finished flag marks it as selected. Touch gestures and scroll direction show or hide the host
 * activity's floating button.
 */
package com.renromex.eventcalendar.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.renromex.eventcalendar.R;
import com.renromex.eventcalendar.activities.ActivityHome;
import com.renromex.eventcalendar.activities.BaseActivity;
import com.renromex.eventcalendar.adapter.EventListAdapter;
import com.renromex.eventcalendar.data.AppointmentStore;
import com.renromex.eventcalendar.data.Event;
import com.renromex.eventcalendar.data.EventDatabaseHelper;
import com.renromex.eventcalendar.listeners.ItemSelectionListener;
import com.renromex.eventcalendar.logging.FileLogger;
import com.renromex.eventcalendar.chart.ConfirmDialogFragment.OnDialogActionListener;
import com.renromex.eventcalendar.util.EventUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Abstract base for the list pages; it also receives row actions from its adapters through
 * onSelectionChanged, and assumes its host activity is an ActivityHome.
 */
public abstract class EventListFragment extends Fragment implements ItemSelectionListener {
    public static final String TAG = EventListFragment.class.getSimpleName();

    /**
     * Static, so each page registers its adapter here and any instance can notify all of them; a
     * slot stays null until a page of that index has built its view.
     */
    public static EventListAdapter adapterExpired;
    public static EventListAdapter adapterToday;
    public static EventListAdapter adapterTomorrow;
    public static EventListAdapter adapterUpcoming;
    public static EventListAdapter adapterFinished;

    /**
     * Static lists shared by every page, refilled by loadEvents; getEventList maps 0 to finished,
     * 1 to expired, 2 to today, 3 to tomorrow and 4 to upcoming.
     */
    public static ArrayList<Event> expiredEvents;
    public static ArrayList<Event> todayEvents;
    public static ArrayList<Event> tomorrowEvents;
    public static ArrayList<Event> upcomingEvents;
    public static ArrayList<Event> finishedEvents;

    private LinearLayout actionButtons;
    private RelativeLayout deleteButton;
    private RelativeLayout finishButton;
    private RelativeLayout deleteAllButton;
    private RelativeLayout finishAllButton;
    /**
     * Index of the list touched last by a click or long press on any page. The bulk buttons act on
     * this list, not on the page that holds the button. It starts at 2, the today list.
     */
    private static int selectedType = 2;

    /**
     * Static, so a saved set of selected row ids outlives the fragment instance that saved it.
     */
    protected static Bundle editState;
    /**
     * Shared by all pages: while true, a click toggles a row's selection instead of opening the
     * editor.
     */
    public static boolean selectionMode = false;
    /**
     * Kept as a field because onResume replays it; it is loaded in setupScrollAndTouch, which
     * createView calls.
     */
    private Animation showFabAnimation;

    /**
     * Tracks whether the floating button was last animated out, so the same animation is not
     * restarted.
     */
    private boolean fabHidden = false;

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host to be an ActivityHome.
        ActivityHome activity = (ActivityHome) getActivity();
        // If the button is not shown when the page returns, it is animated back in and the hidden
        // state reset, so scroll and touch logic start from a visible button.
        if (!activity.floatingButton.isShown()) {
            activity.floatingButton.startAnimation(showFabAnimation);
            fabHidden = false;
        }
    }

    /**
     * Stores the ids of events whose finished flag is set, which here is the selection marker,
     * under the key "selectedrows". The bundle is cleared first so ids from an earlier save don't
     * carry over. Example: flags set on events 4 and 9 of three events stores [4, 9].
     */
    public void saveEditState(ArrayList<Event> eventList) {
        FileLogger.logInfo(TAG, "saveEditState");
        if (editState == null) {
            editState = new Bundle();
        } else {
            editState.clear();
        }
        ArrayList<Long> selectedRows = new ArrayList<>();
        for (Event event : eventList) {
            if (event.isFinished()) {
                long id = event.getId();
                selectedRows.add(id);
                FileLogger.logInfo(TAG, "saveEditState=rowId=" + id);
            }
        }

        editState.putSerializable("selectedrows", selectedRows);
    }

    /**
     * Sets the finished flag again on each event whose id is in the saved set; with no earlier
     * save nothing changes. Every event is checked against every saved id, so ten events and three
     * ids make thirty comparisons.
     */
    public void restoreEditState(ArrayList<Event> eventList) {
        FileLogger.logInfo(TAG, "restoreEditState");
        if (editState != null) {
            ArrayList<Long> savedRows = (ArrayList<Long>) editState.getSerializable("selectedrows");
            int size = eventList.size();
            for (int i = 0; i < size; i++) {
                Event event = eventList.get(i);
                long id = event.getId();
                for (long rowId : savedRows) {
                    if (id == rowId) {
                        event.setFinished(true);
                        // Writes back the same object at the same index; the flag was already
                        // changed in place.
                        eventList.set(i, event);
                        FileLogger.logInfo(TAG, "restoreEditState=i=" + i);
                    }
                }
            }
        }
    }

    /**
     * Reads all appointments, puts each into one list by its first matching test, sorts every list
     * by the saved preference and refreshes all registered adapters.
     */
    public void loadEvents(Context context, boolean showNotification) {
        EventUtils eventUtils = EventUtils.getInstance();
        ArrayList<Event> events = eventUtils.getAllAppointments(context);
        // clearList empties an existing list in place instead of replacing it, and creates one
        // only on the first load.
        expiredEvents = clearList(expiredEvents);
        todayEvents = clearList(todayEvents);
        tomorrowEvents = clearList(tomorrowEvents);
        upcomingEvents = clearList(upcomingEvents);
        finishedEvents = clearList(finishedEvents);

        int size = events.size();
        // Today is the current instant, not midnight, so an unfinished event earlier today counts
        // as expired. Example: at 14:00 an event at 09:00 is before now and goes to expired, while
        // one at 18:00 goes to today.
        Calendar todayDate = Calendar.getInstance();
        todayDate.setTimeInMillis(System.currentTimeMillis());

        Calendar tomorrowDate = Calendar.getInstance();
        tomorrowDate.setTimeInMillis(System.currentTimeMillis());
        // Tomorrow is now plus one day; isSameDay compares only the day, so any time tomorrow
        // lands in the tomorrow list.
        tomorrowDate.add(Calendar.DATE, +1);

        for (int i = 0; i < size; i++) {
            Event event = events.get(i);

            Calendar calendar = event.getStartDate();
            // Done is tested first, so a done event goes to the finished list whatever its date.
            if (event.isDone()) {
                finishedEvents.add(event);
            } else if (calendar.before(todayDate)) {
                expiredEvents.add(event);
            } else if (eventUtils.isSameDay(calendar, todayDate)) {
                todayEvents.add(event);
            } else if (eventUtils.isSameDay(calendar, tomorrowDate)) {
                tomorrowEvents.add(event);
            } else if (calendar.after(tomorrowDate)) {
                upcomingEvents.add(event);
            } else {
                // An event matching none of the tests is only logged and appears in no list.
                FileLogger.logInfo("FragmentEventExpired", "Error Event-" + event.getSubject());
            }
        }

        // The notification count is the number of events in today's list, taken before sorting;
        // sorting doesn't change it.
        int numEvents = todayEvents.size();
        if (showNotification) {
            eventUtils.showAppNotification(context, numEvents, false);
        }
        // One saved sort type applies to all five lists; the result of each sort replaces the list
        // in its static field.
        int sortType = eventUtils.getIntPreference(context, "sort_type_events_home");
        expiredEvents = eventUtils.sortAppointments(sortType, expiredEvents);
        finishedEvents = eventUtils.sortAppointments(sortType, finishedEvents);
        todayEvents = eventUtils.sortAppointments(sortType, todayEvents);
        tomorrowEvents = eventUtils.sortAppointments(sortType, tomorrowEvents);
        upcomingEvents = eventUtils.sortAppointments(sortType, upcomingEvents);

        refreshAdapters();
    }

    /**
     * Reloads the lists when the page is refreshed.
     */
    public void onPageRefresh() {
        loadEvents(getActivity(), false);
    }

    /**
     * Only adapters already registered are touched, since a page that has not built its view
     * leaves its slot null. Each one reloads its categories before it is told its data changed.
     */
    public static void refreshAdapters() {
        if (adapterFinished != null) {
            adapterFinished.reloadCategories();
            adapterFinished.notifyDataSetChanged();
        }
        if (adapterExpired != null) {
            adapterExpired.reloadCategories();
            adapterExpired.notifyDataSetChanged();
        }
        if (adapterToday != null) {
            adapterToday.reloadCategories();
            adapterToday.notifyDataSetChanged();
        }
        if (adapterTomorrow != null) {
            adapterTomorrow.reloadCategories();
            adapterTomorrow.notifyDataSetChanged();
        }
        if (adapterUpcoming != null) {
            adapterUpcoming.reloadCategories();
            adapterUpcoming.notifyDataSetChanged();
        }
    }

    /**
     * The type is the page's list index, 0 to 4; it chooses the list the new adapter shows and the
     * slot it is registered in.
     */
    protected ViewGroup createView(LayoutInflater inflater, ViewGroup container, int type) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_events, container, false);

        ListView listView = (ListView) rootView.findViewById(R.id.list_events);
        final EventUtils eventUtils = EventUtils.getInstance();
        int sortType = eventUtils.getIntPreference(getActivity(), "sort_type_events_home");
        // loadEvents fills the static lists first, so the first page created finds its list.
        final BaseActivity activity = (BaseActivity) getActivity();
        loadEvents(activity, false);
        ArrayList<Event> dataList = getEventList(type);
        // The page's own list is sorted again with the same preference loadEvents used, and that
        // result is handed to the adapter.
        dataList = eventUtils.sortAppointments(sortType, dataList);

        actionButtons = (LinearLayout) rootView.findViewById(R.id.action_buttons);
        deleteButton = (RelativeLayout) rootView.findViewById(R.id.delete_button);
        eventUtils.setButtonIcon(deleteButton, R.drawable.ic_content_discard);

        // The delete button removes only the selected events of the list last touched
        // (selectedType), after the user confirms.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnDialogActionListener listener = new OnDialogActionListener() {
                    @Override
                    public void onPositiveClick(String label) {
                        ActivityHome activityHome = (ActivityHome) getActivity();

                        // The dialog callback reads selectedType when it runs, not when the button
                        // was pressed.
                        ArrayList<Event> dataList = getEventList(selectedType);
                        for (Event event : dataList) {
                            if (event.isFinished()) {
                                deleteEvent(event, activityHome);
                            }
                        }
                        // Selection is closed before reloading; the remaining list still has
                        // events of one category, so the bar is hidden and the right adapter
                        // notified.
                        cancelSelection();
                        loadEvents(activityHome, true);
                    }

                    @Override
                    public void onNegativeClick(String label) {
                        // do nothing
                    }
                };

                String message = getResources().getString(R.string.msgDeleteAllSelectedConfirm) + eventUtils.getListSeparator();
                activity.showAlertDialog("DIALOG_CONFIRM", message, listener);
            }
        });

        deleteAllButton = (RelativeLayout) rootView.findViewById(R.id.delete_all_button);
        eventUtils.setButtonIcon(deleteAllButton, R.drawable.ic_content_discard_all);
        // The delete all button removes every event of the list last touched, selected or not,
        // after confirmation.
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnDialogActionListener listener = new OnDialogActionListener() {
                    @Override
                    public void onPositiveClick(String label) {
                        ActivityHome activityHome = (ActivityHome) getActivity();

                        ArrayList<Event> dataList = getEventList(selectedType);
                        for (Event event : dataList) {
                            deleteEvent(event, activityHome);
                        }
                        cancelSelection();
                        loadEvents(activityHome, true);
                    }

                    @Override
                    public void onNegativeClick(String label) {
                        // do nothing
                    }
                };

                String message = getResources().getString(R.string.msgDeleteAllPageEventsConfirm) + eventUtils.getListSeparator();
                activity.showAlertDialog("DIALOG_CONFIRM", message, listener);
            }
        });

        finishButton = (RelativeLayout) rootView.findViewById(R.id.finish_button);
        finishAllButton = (RelativeLayout) rootView.findViewById(R.id.finish_all_button);
        // The finished list, index 0, hides both finish buttons, since its events are already
        // done.
        if (type == 0) {
            finishButton.setVisibility(View.GONE);
            finishAllButton.setVisibility(View.GONE);
        } else {
            eventUtils.setButtonIcon(finishButton, R.drawable.ic_content_finished);

            // The finish button marks only the selected events of the list last touched as done.
            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnDialogActionListener listener = new OnDialogActionListener() {
                        @Override
                        public void onPositiveClick(String label) {
                            ActivityHome activityHome = (ActivityHome) getActivity();
                            ArrayList<Event> dataList = getEventList(selectedType);
                            for (Event event : dataList) {
                                if (event.isFinished()) {
                                    finishEvent(event, activityHome);
                                }
                            }
                            // Reloaded first: cancelSelection picks the adapter by the status of
                            // the list's first event, which finishing has changed.
                            loadEvents(activityHome, true);
                            cancelSelection();
                        }

                        @Override
                        public void onNegativeClick(String label) {
                            // do nothing
                        }
                    };

                    String message = getResources().getString(R.string.msgFinishAllSelectedConfirm) +
                            eventUtils.getListSeparator();
                    activity.showAlertDialog("DIALOG_CONFIRM", message, listener);
                }
            });

            eventUtils.setButtonIcon(finishAllButton, R.drawable.ic_content_finished_all);
            // The finish all button marks every event of the list last touched as done.
            finishAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnDialogActionListener listener = new OnDialogActionListener() {
                        @Override
                        public void onPositiveClick(String label) {
                            // Finishes every event on that list, then reloads as above.
                            ArrayList<Event> dataList = getEventList(selectedType);
                            for (Event event : dataList) {
                                ActivityHome activityHome = (ActivityHome) getActivity();
                                finishEvent(event, activityHome);
                            }
                            loadEvents(getActivity(), true);
                            cancelSelection();
                        }

                        @Override
                        public void onNegativeClick(String label) {
                            // do nothing
                        }
                    };

                    String message = getResources().getString(R.string.msgFinishAllPageEventsConfirm) +
                            eventUtils.getListSeparator();
                    activity.showAlertDialog("DIALOG_CONFIRM", message, listener);
                }
            });
        }

        // The adapter gets this fragment as its ItemSelectionListener, so row actions come back to
        // onSelectionChanged.
        EventListAdapter adapter = new EventListAdapter(activity, this, dataList);

        registerAdapter(adapter, type);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id reported by the adapter is taken as the list index 0 to 4, so a click
                // also moves the bulk buttons' target to that list.
                selectedType = (int) id;
                ArrayList<Event> dataList = getEventList(selectedType);

                Event event = dataList.get(position);
                // In selection mode a click flips the row's selection flag; when the last selected
                // row is cleared, selection mode ends and the activity is told.
                if (selectionMode) {
                    boolean isSelected = event.isFinished();
                    event.setFinished(!isSelected);
                    dataList.set(position, event);
                    if (countSelected(dataList) == 0) {
                        selectionMode = false;
                        updateSelectionMode();
                    }
                    // Runs after the mode may have changed, so the button bar hides once nothing
                    // is selected.
                    refreshSelection(dataList);
                    refreshAdapters();
                } else {
                    BaseActivity activity = (BaseActivity) getActivity();
                    // Outside selection mode a click opens the event in the editor in view mode.
                    activity.openEventEditor(event, getString(R.string.action_view));
                }
            }
        });
        listView.setFastScrollEnabled(true);
        listView.setFooterDividersEnabled(true);

        setLongClickListener(listView);
        setupScrollAndTouch(listView);

        return rootView;
    }

    /**
     * Returns a new list when given null, otherwise the same list emptied.
     */
    private ArrayList<Event> clearList(ArrayList<Event> list) {
        if (list == null) {
            list = new ArrayList<Event>();
        } else {
            list.clear();
        }
        return list;
    }

    /**
     * A long press starts selection mode with the pressed row selected; while already in selection
     * mode it does nothing.
     */
    public void setLongClickListener(ListView listView) {
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!selectionMode) {
                    selectedType = (int) id;
                    ArrayList<Event> dataList = getEventList(selectedType);

                    Event event = dataList.get(position);
                    event.setFinished(true);
                    dataList.set(position, event);
                    selectionMode = true;

                    refreshSelection(dataList);
                    updateSelectionMode();
                    refreshAdapters();
                }
                // Returning true consumes the long press, so it is not also handled as a click.
                return true;
            }
        });
    }

    /**
     * The activity learns the new mode after the field has been set.
     */
    private void updateSelectionMode() {
        ActivityHome activityHome = (ActivityHome) getActivity();
        activityHome.onSelectionModeChanged(selectionMode);
    }

    /**
     * Has no effect when selection mode is off. It resets the mode and the button bar but leaves
     * the events' flags as they are; the reload that follows in the bulk actions replaces the
     * lists.
     */
    public void cancelSelection() {
        if (selectionMode) {
            selectionMode = false;
            ArrayList<Event> dataList = getEventList(selectedType);
            refreshSelection(dataList);
            updateSelectionMode();
        }
    }

    /**
     * Counts events with the finished flag set, which here marks selection. Example: flags true,
     * false, true give 2.
     */
    private int countSelected(ArrayList<Event> dataList) {
        int result = 0;
        for (Event event : dataList) {
            result = event.isFinished() ? ++result : result;
        }
        return result;
    }

    /**
     * The adapter to notify is chosen by the status of the list's first event, used as the 0 to 4
     * index; an empty list notifies nothing. The button bar is shown exactly while selection mode
     * is on.
     */
    private void refreshSelection(ArrayList<Event> dataList) {
        if (dataList.size() > 0) {
            Event event = dataList.get(0);
            EventUtils eventUtils = EventUtils.getInstance();
            int type = eventUtils.getAppointmentStatus(event);
            EventListAdapter adapter = getAdapter(type);
            adapter.notifyDataSetChanged();
        }
        if (selectionMode) {
            actionButtons.setVisibility(View.VISIBLE);
        } else {
            actionButtons.setVisibility(View.GONE);
        }
    }

    /**
     * Any index outside 0 to 4 returns null.
     */
    public ArrayList<Event> getEventList(int type) {
        ArrayList<Event> dataList = null;
        switch (type) {
            case 0:
                dataList = finishedEvents;
                break;
            case 1:
                dataList = expiredEvents;
                break;
            case 2:
                dataList = todayEvents;
                break;
            case 3:
                dataList = tomorrowEvents;
                break;
            case 4:
                dataList = upcomingEvents;
                break;
        }
        return dataList;
    }

    /**
     * Each new page replaces the adapter in its slot, so the last page built for an index is the
     * one refreshed.
     */
    private void registerAdapter(EventListAdapter adapter, int type) {
        switch (type) {
            case 0:
                adapterFinished = adapter;
                break;
            case 1:
                adapterExpired = adapter;
                break;
            case 2:
                adapterToday = adapter;
                break;
            case 3:
                adapterTomorrow = adapter;
                break;
            case 4:
                adapterUpcoming = adapter;
                break;
        }
    }

    /**
     * Returns null for an index outside 0 to 4 or a slot not yet registered.
     */
    private EventListAdapter getAdapter(int type) {
        EventListAdapter adapter = null;
        switch (type) {
            case 0:
                adapter = adapterFinished;
                break;
            case 1:
                adapter = adapterExpired;
                break;
            case 2:
                adapter = adapterToday;
                break;
            case 3:
                adapter = adapterTomorrow;
                break;
            case 4:
                adapter = adapterUpcoming;
                break;
        }
        return adapter;
    }

    @Override
    public void onSelectionChanged(int action, final Event event) {
        EventUtils eventUtils = EventUtils.getInstance();
        int type = eventUtils.getAppointmentStatus(event);
        final EventListAdapter adapter = getAdapter(type);
        final ActivityHome home = (ActivityHome) getActivity();

        switch (action) {
            case 0:
                home.openEventEditor(event, getString(R.string.action_edit));
                break;

            case 1:
                OnDialogActionListener listener1 = new OnDialogActionListener() {
                    @Override
                    public void onPositiveClick(String label) {
                        // The reminder is cancelled, the lists reloaded and the adapter notified
                        // only when finishing succeeds; otherwise only an error toast shows.
                        if (finishEvent(event, home)) {
                            cancelReminder(event);
                            BaseActivity activity = (BaseActivity) getActivity();
                            loadEvents(activity, true);
                            adapter.notifyDataSetChanged();
                            Toast.makeText(home, R.string.msgEventFinished, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(home, R.string.msgTypeError, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onNegativeClick(String label) {
                        // do nothing
                    }
                };

                String subject = event.getSubject();
                String message = getResources().getString(R.string.msgFinishConfirm) + " \"" + subject + "\" " +
                        EventUtils.getInstance().getListSeparator();
                BaseActivity activity = (BaseActivity) getActivity();
                activity.showAlertDialog("DIALOG_CONFIRM", message, listener1);
                break;

            case 2:
                OnDialogActionListener listener2 = new OnDialogActionListener() {
                    @Override
                    public void onPositiveClick(String label) {
                        // The passed event is marked done before the series update, whether or not
                        // finishSeries succeeds.
                        event.setDone(true);
                        int repeatFrequency = event.getRepeatFrequency();
                        String subject = event.getSubject();
                        long repeatId = event.getRepeatId();

                        EventUtils eventUtils = EventUtils.getInstance();
                        // The series is found by its repeat frequency, subject and repeat id.
                        if (eventUtils.finishSeries(home, repeatFrequency, subject, repeatId)) {
                            cancelReminder(event);
                            BaseActivity activity = (BaseActivity) getActivity();
                            loadEvents(activity, true);
                            adapter.notifyDataSetChanged();
                            Toast.makeText(home, R.string.msgEventFinishedAll, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(home, R.string.msgTypeError, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onNegativeClick(String label) {
                        // do nothing
                    }
                };

                String subject2 = event.getSubject();
                String message2 = getResources().getString(R.string.msgFinishAllConfirm) + " \"" +
                        subject2 + "\" " + EventUtils.getInstance().getListSeparator();
                BaseActivity activity2 = (BaseActivity) getActivity();
                activity2.showAlertDialog("DIALOG_CONFIRM", message2, listener2);
                break;

            case 3:
                OnDialogActionListener listener3 = new OnDialogActionListener() {
                    @Override
                    public void onPositiveClick(String label) {
                        // A failed delete leaves the reminder and the lists as they are and shows
                        // the error toast.
                        if (deleteEvent(event, home)) {
                            cancelReminder(event);
                            BaseActivity activity = (BaseActivity) getActivity();
                            loadEvents(activity, true);
                            adapter.notifyDataSetChanged();
                            Toast.makeText(home, R.string.msgEventDeleted, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(home, R.string.msgTypeError, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onNegativeClick(String label) {
                        // do nothing
                    }
                };

                String subject3 = event.getSubject();
                String message3 = getResources().getString(R.string.msgDeleteConfirm) + " \"" + subject3 + "\" " +
                        EventUtils.getInstance().getListSeparator();
                BaseActivity activity3 = (BaseActivity) getActivity();
                activity3.showAlertDialog("DIALOG_CONFIRM", message3, listener3);
                break;

            case 4:
                OnDialogActionListener listener4 = new OnDialogActionListener() {
                    @Override
                    public void onPositiveClick(String label) {
                        int repeatFrequency = event.getRepeatFrequency();
                        String subject = event.getSubject();
                        long repeatId = event.getRepeatId();

                        EventUtils eventUtils = EventUtils.getInstance();
                        // Deletes by the same three keys used to finish a series.
                        if (eventUtils.deleteSeries(home, repeatFrequency, subject, repeatId)) {
                            cancelReminder(event);
                            BaseActivity activity = (BaseActivity) getActivity();
                            loadEvents(activity, true);
                            adapter.notifyDataSetChanged();
                            Toast.makeText(home, R.string.msgEventDeletedAll, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(home, R.string.msgTypeError, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onNegativeClick(String label) {
                        // do nothing
                    }
                };

                String subject4 = event.getSubject();
                String message4 = getResources().getString(R.string.msgDeleteAllConfirm) + " \"" + subject4 + "\" " +
                        EventUtils.getInstance().getListSeparator();
                BaseActivity activity4 = (BaseActivity) getActivity();
                activity4.showAlertDialog("DIALOG_CONFIRM", message4, listener4);
                break;
        }
    }

    private void cancelReminder(Event event) {
        // The long id is narrowed to int, so only ids that fit in an int keep their value.
        int rowId = (int) event.getId();
        EventUtils.getInstance().removeFromBootList(getContext(), rowId);
    }

    /**
     * Returns the result of deleteAlarmForEvent, which the callers use to choose the success or
     * error toast.
     */
    private boolean deleteEvent(Event event, ActivityHome activityHome) {
        AppointmentStore appointmentStore = buildRequest(activityHome, event);
        EventUtils eventUtils = EventUtils.getInstance();
        return eventUtils.deleteAlarmForEvent(activityHome, appointmentStore, event);
    }

    /**
     * The done flag is set before the store is built from the event, and markDone runs before the
     * alarm update, whose result is returned.
     */
    private boolean finishEvent(Event event, ActivityHome activityHome) {
        event.setDone(true);
        AppointmentStore appointmentStore = buildRequest(activityHome, event);
        EventUtils eventUtils = EventUtils.getInstance();
        event.markDone();
        return eventUtils.updateEventAlarm(activityHome, appointmentStore, event);
    }

    /**
     * Pairs the database helper instance for the activity with the event for the EventUtils calls.
     */
    private AppointmentStore buildRequest(ActivityHome activityHome, Event event) {
        EventDatabaseHelper db = EventDatabaseHelper.getInstance(activityHome);
        return new AppointmentStore(db, event);
    }

    protected void setupScrollAndTouch(final ListView listView) {
        final ActivityHome home = (ActivityHome) getActivity();

        // The show animation makes the button visible as it starts, so it can grow into view; the
        // hide animation sets it to gone only when it ends, so it stays visible while shrinking.
        showFabAnimation = AnimationUtils.loadAnimation(home, R.anim.scale_fab_in);
        final Animation hideFabAnimation = AnimationUtils.loadAnimation(home, R.anim.scale_fab_out);

        showFabAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                home.floatingButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        hideFabAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                home.floatingButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The gesture fields live in the listener, so one gesture's points carry across its
        // events.
        listView.setOnTouchListener(new View.OnTouchListener() {
            boolean isMove = false;
            float deltaX;
            float deltaY;
            float downX;
            float downY;
            float upX;
            float upY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The mask drops the pointer index bits, leaving only the action code.
                int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
                // Keep updating the start point until the finger starts moving.
                if (!isMove) {
                    downX = motionEvent.getX();
                    downY = motionEvent.getY();
                }

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        downX = motionEvent.getX();
                        downY = motionEvent.getY();
                        isMove = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        isMove = true;
                        break;

                    case MotionEvent.ACTION_UP:
                        upX = motionEvent.getX();
                        upY = motionEvent.getY();
                        isMove = false;
                        break;
                }
                // In screen coordinates y grows downwards, so upY greater than downY means the
                // finger moved down. Only mostly vertical gestures change the button, judged when
                // the gesture ends, when both points are its own.
                if (action == MotionEvent.ACTION_UP) {
                    // A tap with no move events leaves both points equal, since the start point is
                    // overwritten on release; both deltas are then 0 and nothing changes. Example:
                    // down at (100, 500) with a move, up at (110, 300) gives deltaX -10 and deltaY
                    // 200, mostly vertical, with upY below downY, so the button hides.
                    deltaX = downX - upX;
                    deltaY = downY - upY;

                    if (Math.abs(deltaY) > Math.abs(deltaX)) {
                        if (upY > downY) {
                            // finger moved down: show the button
                            if (fabHidden) {
                                home.floatingButton.startAnimation(showFabAnimation);
                                fabHidden = false;
                            }
                        } else {
                            // finger moved up: hide the button
                            if (!fabHidden) {
                                home.floatingButton.startAnimation(hideFabAnimation);
                                fabHidden = true;
                            }
                        }
                    }
                }
                // Returning false lets the list still scroll and handle clicks and long presses.
                return false;
            }
        });

        // Compares the first visible position each time the scroll state changes: a larger one
        // means the list moved further down, which hides the button, and a smaller one shows it;
        // equal positions change nothing.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Starts at 0, the top of the list.
            int lastFirstVisible;

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Handles only the list this listener was set up for, matched by view id.
                if (view.getId() == listView.getId()) {
                    final int currentFirstVisible = listView.getFirstVisiblePosition();

                    if (currentFirstVisible > lastFirstVisible) {
                        if (!fabHidden) {
                            home.floatingButton.startAnimation(hideFabAnimation);
                            fabHidden = true;
                        }
                    } else if (currentFirstVisible < lastFirstVisible) {
                        if (fabHidden) {
                            home.floatingButton.startAnimation(showFabAnimation);
                            fabHidden = false;
                        }
                    }
                    lastFirstVisible = currentFirstVisible;
                }
            }

            // Position changes are handled only when the scroll state changes, not on each scroll
            // frame.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }
}
