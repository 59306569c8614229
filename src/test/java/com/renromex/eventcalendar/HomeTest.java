/*
 * Robolectric tests of the home screen's pager and rows after start. One checks that each stored
 * event lands on its day's page and that a row's date, time and category each fit on one line. The
 * other checks that tapping a row opens the viewer for that row's own event.
 */
package com.renromex.eventcalendar;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renromex.eventcalendar.activities.ActivityHome;
import com.renromex.eventcalendar.data.Event;
import com.renromex.eventcalendar.fragments.EventListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startShowsEachEventOnItsPage() throws Exception {
        // One minute before midnight still counts as today. The stored category 2 is what the row
        // later shows as Personal.
        storeEvent("Dentist", day(0, 23, 59), 5, false, 2);
        storeEvent("Meeting", day(1, 9, 30), 8, false, 1);

        ActivityHome home = startApp();

        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        // The pager opens on page 2, the Today page, with Tomorrow as page 3.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Today", pager.getAdapter().getPageTitle(2));
        assertEquals("Tomorrow", pager.getAdapter().getPageTitle(3));
        assertEquals(1, EventListFragment.adapterToday.getCount());
        assertEquals("Dentist", ((Event) EventListFragment.adapterToday.getItem(0)).getSubject());
        assertEquals(1, EventListFragment.adapterTomorrow.getCount());
        assertEquals("Meeting", ((Event) EventListFragment.adapterTomorrow.getItem(0)).getSubject());

        // The row's date, time and category each read on one line of their own width.
        View row = listOf(home, EventListFragment.adapterToday).getChildAt(0);
        for (int id : new int[] {R.id.eventDate, R.id.eventTime, R.id.category}) {
            TextView text = (TextView) row.findViewById(id);
            assertTrue(text.getWidth() > 0);
            assertEquals(1, text.getLineCount());
        }
        assertEquals("Personal", ((TextView) row.findViewById(R.id.category)).getText().toString());
    }

    @Test
    public void tappedRowKeepsItsOwnValuesAmongOthers() throws Exception {
        storeEvent("Dentist", day(1, 9, 30), 5, false);
        storeEvent("Meeting", day(1, 11, 0), 8, false);
        ActivityHome home = startApp();
        // Discards whatever home started while starting up, so the next read is the tapped row's
        // viewer.
        shadowOf(home).getNextStartedActivity();

        // The row stored first: the shared columns were last bound to another event.
        int position = ((Event) EventListFragment.adapterTomorrow.getItem(0)).getSubject().equals("Dentist") ? 0 : 1;
        Event first = (Event) EventListFragment.adapterTomorrow.getItem(position);
        ListView list = listOf(home, EventListFragment.adapterTomorrow);
        // Passes no view, so the click has to find its event through the position, not through a
        // bound row view.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));

        Intent viewer = shadowOf(home).getNextStartedActivity();
        // The viewer gets the id of the tapped row's event.
        assertEquals(first.getId(), viewer.getLongExtra("RowId", 0));
        assertEquals("Dentist", first.getSubject());
    }
}
