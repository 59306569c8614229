/*
 * Base class for the Robolectric tests in this package. Each test resets the database singleton
 * and the static list state before it runs. startApp boots the app the way a launcher would,
 * following the splash screen to the home activity. launch builds any activity from an intent. The
 * storeEvent and day helpers create rows and times relative to the moment the test runs.
 */
package com.renromex.eventcalendar;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.renromex.eventcalendar.activities.ActivityHome;
import com.renromex.eventcalendar.data.AppointmentStore;
import com.renromex.eventcalendar.data.Event;
import com.renromex.eventcalendar.data.EventDatabaseHelper;
import com.renromex.eventcalendar.fragments.EventListFragment;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared start for the Robolectric tests: a fresh database and lists, the app started from its
 * launcher activity, and events stored through the app's own store.
 */
public abstract class AppTest {

    @Before
    public void resetAppState() {
        // Static state outlives a test in Robolectric's shared class loader; files and preferences do not.
        EventDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).close();
        // The fragment's static event lists and selection flag are part of that surviving static
        // state, so they are cleared and each test starts with none of them set.
        EventListFragment.expiredEvents = null;
        EventListFragment.todayEvents = null;
        EventListFragment.tomorrowEvents = null;
        EventListFragment.upcomingEvents = null;
        EventListFragment.finishedEvents = null;
        EventListFragment.selectionMode = false;
    }

    /** Launches the LAUNCHER activity, lets the splash hand over and returns the home screen. */
    protected static ActivityHome startApp() throws Exception {
        // Resolves the same intent a launcher would send, so the manifest's LAUNCHER entry decides
        // which activity comes first.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.renromex.eventcalendar");
        Activity splash = launch(intent);
        // Runs one second of main-looper time so the splash's posted or delayed handover can fire
        // before its started intent is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The splash's next started intent must lead to ActivityHome; if it leads anywhere else,
        // the cast throws and the test fails here.
        ActivityHome home = (ActivityHome) launch(shadowOf(splash).getNextStartedActivity());
        // Lets work that home posted during setup run, so its pages and lists exist when the
        // caller looks at them.
        ShadowLooper.idleMainLooper();
        return home;
    }

    /** Starts the activity an intent names (explicitly or by its action) and brings it to resumed. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        // An explicit component gives the class name directly; an action-only intent is resolved
        // through the package manager to the manifest's activity for that action.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager()
                        .resolveActivity(intent, 0).activityInfo.name;
        // setup() drives the activity through create, start and resume before it is returned.
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup().get();
    }

    /** The home page's list that shows the given adapter, after posted work has run. */
    protected static ListView listOf(ActivityHome home, Object adapter) {
        // Idles first so pages the pager creates through posted work are attached before the
        // search.
        ShadowLooper.idleMainLooper();
        for (Fragment page : home.getSupportFragmentManager().getFragments()) {
            // Pages that have no view yet, or null entries in the fragment list, are skipped
            // rather than searched.
            View list = page == null || page.getView() == null ? null : page.getView().findViewById(R.id.list_events);
            // Compares by identity, so only the page holding this exact adapter instance matches.
            if (list != null && ((ListView) list).getAdapter() == adapter) {
                return (ListView) list;
            }
        }
        throw new AssertionError("no page shows the adapter");
    }

    /** Stores an event through AppointmentStore and returns its row id. */
    protected static long storeEvent(String subject, Calendar start, int priority, boolean done) {
        // Uses category 0, the first entry of the categories array.
        return storeEvent(subject, start, priority, done, 0);
    }

    /** Stores an event in the given category (an index into the categories array). */
    protected static long storeEvent(String subject, Calendar start, int priority, boolean done, int category) {
        Event event = new Event();
        event.setCategory(category);
        event.setSubject(subject);
        event.setStartDate(start);
        event.setPriority(priority);
        event.setDone(done);
        AppointmentStore store = new AppointmentStore(
                EventDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()), event);
        // Passes the event through the app's own save path, so any defaults or alarms that path
        // adds are applied, and returns the rowId of the result.
        return store.saveAppointment(true, -1).rowId;
    }

    /** Today or a day away at the given hour and minute. */
    protected static Calendar day(int daysFromToday, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Adding on DAY_OF_YEAR rolls over month and year ends; for example, day(1, 9, 0) run on
        // 31 December gives 1 January of the next year at 09:00.
        calendar.add(Calendar.DAY_OF_YEAR, daysFromToday);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed so stored start times are whole minutes and repeat
        // exactly between calls.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
