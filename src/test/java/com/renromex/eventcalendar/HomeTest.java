package com.renromex.eventcalendar;

import android.support.v4.view.ViewPager;

import com.renromex.eventcalendar.activities.ActivityHome;
import com.renromex.eventcalendar.data.Event;
import com.renromex.eventcalendar.fragments.EventListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

    @Test
    public void startShowsEachEventOnItsPage() throws Exception {
        storeEvent("Dentist", day(0, 23, 59), 5, false);
        storeEvent("Meeting", day(1, 9, 30), 8, false);

        ActivityHome home = startApp();

        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Today", pager.getAdapter().getPageTitle(2));
        assertEquals("Tomorrow", pager.getAdapter().getPageTitle(3));
        assertEquals(1, EventListFragment.adapterToday.getCount());
        assertEquals("Dentist", ((Event) EventListFragment.adapterToday.getItem(0)).getSubject());
        assertEquals(1, EventListFragment.adapterTomorrow.getCount());
        assertEquals("Meeting", ((Event) EventListFragment.adapterTomorrow.getItem(0)).getSubject());
    }
}
