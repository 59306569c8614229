/*
 * Drives the calendar screen end to end. It stores events, opens the screen from home, and reads
 * the grid rows' private flag arrays by reflection. It also records what each WeekView or chart
 * draws by handing it a Canvas that logs texts and shape colours. Swipes and taps are synthesised
 * as down/up MotionEvent pairs on a week row. Expected months, titles and day counts are computed
 * from the current date, so the tests hold on any run day.
 */
package com.renromex.eventcalendar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renromex.eventcalendar.activities.ActivityCalendar;
import com.renromex.eventcalendar.activities.ActivityDayEvents;
import com.renromex.eventcalendar.activities.ActivityEvent;
import com.renromex.eventcalendar.activities.ActivityHelp;
import com.renromex.eventcalendar.activities.ActivityHome;
import com.renromex.eventcalendar.chart.ChartView;
import com.renromex.eventcalendar.chart.PrimaryChartView;
import com.renromex.eventcalendar.chart.SecondaryChartView;
import com.renromex.eventcalendar.chart.WeekView;
import com.renromex.eventcalendar.settings.AppSettings;
import com.renromex.eventcalendar.settings.ThemeColors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/**
 * Native graphics lets the views really draw on a Bitmap-backed canvas for drawn() to record. The
 * fixed 360x640 dp screen gives the rows a width the touch coordinates are chosen for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class CalendarTest extends AppTest {

    /**
     * Bits of a WeekView's dayFlags byte per column that these tests read.
     */
    private static final int TODAY = 0x01, IN_MONTH = 0x04, HAS_EVENTS = 0x08, WEEKEND = 0x10;
    /**
     * Set by open() and later used as the context for relaunching the calendar.
     */
    private ActivityHome home;

    @Before
    public void resetPage() {
        // The chart page index is static and outlives a test, so each test starts on page 0, the
        // status chart.
        AppSettings.chartPageIndex = 0;
    }

    @Test
    public void gridStartsOnSettingsDayAndMarksWeekendTodayAndEventsByPage() throws Exception {
        // With these two values the test expects Sunday as the first column and only that column
        // marked as weekend.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefStartDay", "1").putString("prefWeekEnd", "1").commit();
        // Two finished events today, priorities 8 and 2, so only today's cell has events, with two
        // small squares.
        storeEvent("Report", day(0, 12, 0), 8, true);
        storeEvent("Call", day(0, 12, 30), 2, true);
        ActivityCalendar cal = open();

        assertEquals(monthTitle(0), ((Toolbar) cal.findViewById(R.id.tool_bar)).getTitle());
        List<WeekView> rows = rows(cal);
        assertEquals(Calendar.SUNDAY, ((int[]) getField(rows.get(0), "dayOfWeek"))[0]);
        assertEquals(monthDays(0), daysInMonth(cal));
        WeekView todayRow = null;
        for (WeekView row : rows) {
            byte[] flags = getField(row, "dayFlags");
            List<List<Integer>> squares = getField(row, "eventColorsSecondary");
            // For every column: weekend only at k == 0, events only on today, and two squares on
            // today versus none elsewhere.
            for (int k = 0; k < 7; k++) {
                assertEquals(k == 0, (flags[k] & WEEKEND) != 0);
                boolean today = (flags[k] & TODAY) != 0;
                if (today) todayRow = row;
                assertEquals(today, (flags[k] & HAS_EVENTS) != 0);
                assertEquals(today ? 2 : 0, squares.get(k).size());
            }
        }
        List<Object> drawn = drawn(todayRow);
        // On page 0 the today row is painted in status colours: finished is eventColors[0], and no
        // priority colour appears.
        assertTrue(drawn.contains(ThemeColors.todayBackground));
        assertTrue(drawn.contains(ThemeColors.eventColors[0]));
        assertFalse(drawn.contains(ThemeColors.priorityHigh));

        ((ViewPager) cal.findViewById(R.id.pagerGraph)).setCurrentItem(1, false);
        // Turning the pager writes the new page into AppSettings.chartPageIndex, and the grid
        // switches to priority colours: 8 draws high, 2 draws low, and the status colour is gone.
        assertEquals(1, AppSettings.chartPageIndex);
        drawn = drawn(todayRow(cal));
        assertTrue(drawn.containsAll(Arrays.asList(ThemeColors.priorityHigh, ThemeColors.priorityLow)));
        assertFalse(drawn.contains(ThemeColors.eventColors[0]));

        cal.finish();
        ActivityCalendar again = launch(new Intent(home, ActivityCalendar.class));
        // A fresh calendar opens on the page the static index remembers, here 1.
        assertEquals(AppSettings.chartPageIndex, ((ViewPager) again.findViewById(R.id.pagerGraph)).getCurrentItem());
    }

    @Test
    public void chartsCountTheMonthsEventsByStatusAndPriority() throws Exception {
        // The month's counts work out as follows. By status there is 1 finished, 2 expired (past,
        // not done) and 1 due, giving "1","2","1". By priority there are 2 high (8 and 9), 1
        // medium (5) and 1 low (2), giving "2","1","1". The event 400 days ahead always falls in
        // another month and is not counted.
        storeEvent("Finished high", day(0, 12, 0), 8, true);
        storeEvent("Expired high", past(), 9, false);
        storeEvent("Expired medium", past(), 5, false);
        storeEvent("Due low", future(), 2, false);
        storeEvent("Next year", day(400, 9, 0), 5, false);
        ActivityCalendar cal = open();
        StartApp.show(cal, "calendar");

        List<Object> status = drawn(chart(cal, SecondaryChartView.class));
        // The first three texts a chart draws are its counts, in legend order.
        assertEquals(Arrays.asList("1", "2", "1"), texts(status).subList(0, 3));
        assertTrue(status.containsAll(Arrays.asList("Finished", "Expired", "Due")));
        for (int color : ThemeColors.eventColors) assertTrue(status.contains(color));
        List<Object> priority = drawn(chart(cal, PrimaryChartView.class));
        assertEquals(Arrays.asList("2", "1", "1"), texts(priority).subList(0, 3));
        assertTrue(priority.containsAll(Arrays.asList("High", "Medium", "Low")));
        for (int color : ThemeColors.priorityColors) assertTrue(priority.contains(color));

        // Laid out lower in its parent, the chart still draws its axes inside itself.
        final ChartView chart = chart(cal, PrimaryChartView.class);
        // Moves the chart 200 px down in its parent. Every line it then draws must still have y
        // below its own height, which shows it draws in its own coordinates rather than the
        // parent's.
        chart.layout(0, 200, chart.getWidth(), 200 + chart.getHeight());
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
                assertTrue(y1 < chart.getHeight() && y2 < chart.getHeight());
            }
        });
    }

    @Test
    public void swipeMovesGridTitleAndChartsToNextAndPreviousMonth() throws Exception {
        storeEvent("Due", future(), 5, false);
        ActivityCalendar cal = open();

        // Moving from x 300 to 50 is a leftward swipe and shows the next month; 50 to 300 goes
        // back a month per swipe, so two swipes from +1 reach -1.
        swipe(cal, 300, 50);
        assertEquals(monthTitle(1), ((Toolbar) cal.findViewById(R.id.tool_bar)).getTitle());
        assertEquals(monthDays(1), daysInMonth(cal));
        // The only stored event is in the current month, so next month's status chart draws just
        // the empty text.
        assertEquals(Arrays.<Object>asList("No events"), drawn(chart(cal, SecondaryChartView.class)));

        swipe(cal, 50, 300);
        swipe(cal, 50, 300);
        assertEquals(monthTitle(-1), ((Toolbar) cal.findViewById(R.id.tool_bar)).getTitle());
        assertEquals(monthDays(-1), daysInMonth(cal));
    }

    @Test
    @Config(qualifiers = "+en-rGB")
    public void mondayFirstEnGbMonthStartingOnFridayKeepsItsLastWeek() throws Exception {
        Calendar lastDay = day(0, 12, 0);
        // Keeps the 12:00 time from day() and sets only the date to 31 January 2027.
        lastDay.set(2027, Calendar.JANUARY, 31);
        storeEvent("Last day", lastDay, 8, false);
        ActivityCalendar cal = open();
        Calendar now = Calendar.getInstance();
        // Months between now and January 2027; run in March 2026 it is 24324 - 24314 = 10, giving
        // ten leftward swipes, and it is negative when run later than January 2027.
        int months = 2027 * 12 - (now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH));
        for (int i = 0; i < Math.abs(months); i++) swipe(cal, months > 0 ? 300 : 50, months > 0 ? 50 : 300);

        assertEquals("January 2027", ((Toolbar) cal.findViewById(R.id.tool_bar)).getTitle());
        assertEquals(Calendar.MONDAY, ((int[]) getField(rows(cal).get(0), "dayOfWeek"))[0]);
        // Monday-first, January 2027 fills rows of 3 + 7 + 7 + 7 + 7 days, ending on Sunday the
        // 31st; daysInMonth would give 0 if the final week had no day in the month.
        assertEquals(31, daysInMonth(cal));
        // The event on the 31st, priority 8, is counted as one high event.
        assertEquals(Arrays.asList("1", "0", "0"), texts(drawn(chart(cal, PrimaryChartView.class))).subList(0, 3));
    }

    @Test
    public void gotoTodayReturnsToTheMonthAndHelpOpensPageFour() throws Exception {
        storeEvent("Finished", day(0, 12, 0), 5, true);
        ActivityCalendar cal = open();
        // Opening the calendar here has already started the help screen on its own, at page 4.
        Intent help = shadowOf(cal).getNextStartedActivity();
        assertEquals(4, help.getIntExtra("help_page_id", 0));
        Activity helpScreen = launch(help);
        assertTrue(helpScreen instanceof ActivityHelp);
        assertTrue(shadowOf(helpScreen).getContentView() != null);

        swipe(cal, 50, 300);
        cal.onOptionsItemSelected(new RoboMenuItem(R.id.action_goto_today));
        // Gives the go-to-today action time to run any posted work before the title and grid are
        // checked.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(monthTitle(0), ((Toolbar) cal.findViewById(R.id.tool_bar)).getTitle());
        assertEquals(monthDays(0), daysInMonth(cal));
        // The static event count reflects the month now shown, which holds the one stored event.
        assertEquals(1, AppSettings.eventCount);
        assertTrue(todayRow(cal) != null);

        cal.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        help = shadowOf(cal).getNextStartedActivity();
        assertEquals(ActivityHelp.class.getName(), help.getComponent().getClassName());
        assertEquals(4, help.getIntExtra("help_page_id", 0));
        // Empties the recorded started intents so the final check sees only what starts after this
        // point.
        shadowOf(cal).clearNextStartedActivities();
        launch(new Intent(home, ActivityCalendar.class));
        assertEquals(null, shadowOf(cal).getNextStartedActivity());
    }

    @Test
    public void tapOpensNewEventOrTheDaysEventsAndReturnReloadsTheGrid() throws Exception {
        Calendar today = day(0, 12, 0);
        storeEvent("Lunch", today, 5, false);
        ActivityCalendar cal = open();
        // Picks a day without events: the 1st, or the 2nd when today is the 1st, since the tapped
        // day must differ from today.
        int free = today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;

        tap(cal, free);
        Intent editor = shadowOf(cal).getNextStartedActivity();
        // A tap on an empty day starts the editor with the new-event action and the day's time in
        // millis in the bundleSelectedDate extra.
        assertEquals(cal.getString(R.string.action_new), editor.getAction());
        Calendar chosen = Calendar.getInstance();
        chosen.setTimeInMillis(editor.getLongExtra("bundleSelectedDate", 0));
        assertEquals(free, chosen.get(Calendar.DAY_OF_MONTH));
        assertEquals(today.get(Calendar.MONTH), chosen.get(Calendar.MONTH));
        assertTrue(launch(new Intent(editor)) instanceof ActivityEvent);
        storeEvent("Added", chosen, 5, false);
        // The test saves the event itself, then delivers RESULT_OK; the reload this triggers
        // raises the count to 2.
        shadowOf(cal).receiveResult(editor, Activity.RESULT_OK, new Intent());
        assertEquals(2, AppSettings.eventCount);

        tap(cal, today.get(Calendar.DAY_OF_MONTH));
        Dialog options = ShadowDialog.getLatestDialog();
        ListView list = (ListView) options.findViewById(R.id.popup_listview);
        // Tapping a day that has events opens a dialog with two options; the second opens the
        // day's event list.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        Intent dayIntent = shadowOf(cal).getNextStartedActivity();
        ActivityDayEvents dayEvents = launch(new Intent(dayIntent));
        // Only Lunch is on today, since Added went to the other day.
        assertEquals(1, ((ListView) dayEvents.findViewById(R.id.event_list)).getAdapter().getCount());
        storeEvent("Dinner", day(0, 19, 0), 5, false);
        shadowOf(cal).receiveResult(dayIntent, Activity.RESULT_OK, new Intent());
        // The result from the day list also reloads the grid, which now counts Dinner too.
        assertEquals(3, AppSettings.eventCount);
    }

    /**
     * Opens the calendar the user's way: home, its calendar menu item, then the activity that item
     * started.
     */
    private ActivityCalendar open() throws Exception {
        home = startApp();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_calendar));
        ActivityCalendar cal = launch(shadowOf(home).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return cal;
    }

    private static List<WeekView> rows(ActivityCalendar cal) {
        // Idles first so a pending grid rebuild after a swipe or result has run before the rows
        // are read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The grid is the first child of the first child of llayAgendaData, and every child of the
        // grid is one WeekView row.
        ViewGroup root = (ViewGroup) ((ViewGroup) cal.findViewById(R.id.llayAgendaData)).getChildAt(0);
        ViewGroup grid = (ViewGroup) root.getChildAt(0);
        List<WeekView> rows = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) rows.add((WeekView) grid.getChildAt(i));
        return rows;
    }

    /**
     * Returns null when no column carries the today flag, that is, when another month is shown.
     */
    private static WeekView todayRow(ActivityCalendar cal) {
        for (WeekView row : rows(cal)) {
            byte[] flags = getField(row, "dayFlags");
            for (byte flag : flags) if ((flag & TODAY) != 0) return row;
        }
        return null;
    }

    /** Days of the shown month in the grid; 0 if the grid ends in a week outside it. */
    private static int daysInMonth(ActivityCalendar cal) {
        int days = 0, last = 0;
        for (WeekView row : rows(cal)) {
            last = 0;
            // last holds the count for the current row only, so after the loop it is the final
            // row's count; Monday-first January 2027 sums 3 + 7 + 7 + 7 + 7 = 31.
            for (byte flag : (byte[]) getField(row, "dayFlags")) last += (flag & IN_MONTH) != 0 ? 1 : 0;
            days += last;
        }
        return last == 0 ? 0 : days;
    }

    private static void swipe(ActivityCalendar cal, float fromX, float toX) {
        // Swipes on the second row of the grid.
        touch(rows(cal).get(1), fromX, toX);
    }

    private static void tap(ActivityCalendar cal, int dayOfMonth) {
        for (WeekView row : rows(cal)) {
            int[] days = getField(row, "dayOfMonth");
            byte[] flags = getField(row, "dayFlags");
            for (int k = 0; k < 7; k++) {
                if (days[k] == dayOfMonth && (flags[k] & IN_MONTH) != 0) {
                    // The row has a 16 px margin, then seven equal columns, and x is the middle of
                    // column k; with a width of 1000 px and k = 2 it is 16 + 984 / 7 * 2.5 ≈
                    // 367.4.
                    float x = 16 + (row.getWidth() - 16) / 7f * (k + 0.5f);
                    // Down and up at the same x make a tap; different x make a swipe.
                    touch(row, x, x);
                    return;
                }
            }
        }
    }

    private static void touch(WeekView row, float fromX, float toX) {
        drawn(row);
        // Both events are at y 10, 10 ms apart; only the horizontal distance differs between a tap
        // and a swipe.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 10, 0));
        // Lets the month change or tap handling that the gesture posts run before the caller
        // checks.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static <T extends ChartView> T chart(ActivityCalendar cal, Class<T> type) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ViewPager pager = (ViewPager) cal.findViewById(R.id.pagerGraph);
        // Only pages the pager has created are searched; each page's first child is its chart.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page instanceof ViewGroup && type.isInstance(((ViewGroup) page).getChildAt(0)))
                return type.cast(((ViewGroup) page).getChildAt(0));
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Draws the view and returns what it drew in order: texts, and the colours of its shapes. */
    private static List<Object> drawn(View view) {
        final List<Object> out = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                out.add(text);
            }

            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                out.add(paint.getColor());
            }

            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                out.add(paint.getColor());
            }

            @Override
            public void drawArc(RectF oval, float start, float sweep, boolean center, Paint paint) {
                out.add(paint.getColor());
            }
        });
        return out;
    }

    private static List<Object> texts(List<Object> drawn) {
        List<Object> texts = new ArrayList<>();
        for (Object item : drawn) if (item instanceof String) texts.add(item);
        return texts;
    }

    /**
     * Setting day 1 before adding months means the result is always the 1st of the target month;
     * month(-1) in March gives 1 February, so monthDays(-1) is 28 or 29.
     */
    private static Calendar month(int months) {
        Calendar month = day(0, 12, 0);
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.add(Calendar.MONTH, months);
        return month;
    }

    private static String monthTitle(int months) {
        // Formats with the default locale, matching the toolbar's month title, for example
        // "January 2027".
        return new SimpleDateFormat("MMMM yyyy").format(month(months).getTime());
    }

    private static int monthDays(int months) {
        return month(months).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** A time in the current month before now: yesterday, or today at midnight on the 1st. */
    private static Calendar past() {
        // On the 1st there is no yesterday in this month, so it falls back to 00:00 today.
        return day(day(0, 0, 0).get(Calendar.DAY_OF_MONTH) > 1 ? -1 : 0, 0, 0);
    }

    /** A time in the current month after now: tomorrow, or today at 23:59 on the month's last day. */
    private static Calendar future() {
        Calendar today = day(0, 0, 0);
        // On the last day there is no tomorrow in this month, so it uses 23:59 today instead.
        return day(today.get(Calendar.DAY_OF_MONTH) < today.getActualMaximum(Calendar.DAY_OF_MONTH) ? 1 : 0, 23, 59);
    }
}
