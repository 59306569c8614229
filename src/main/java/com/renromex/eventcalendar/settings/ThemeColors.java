/*
 * Holds the app's colours as static ints that other classes read directly. Every field is 0 until
 * something assigns it, so code that reads a colour before a screen has filled them gets 0. The
 * two arrays group the same colours in the orders their comments give.
 */
package com.renromex.eventcalendar.settings;

/**
 * Process-wide colours held in static fields. BaseActivity fills them from the colour resources
 * when a screen is created; the lists, charts and calendar read them.
 */
public class ThemeColors {
    public static int primary;
    public static int primaryContrast;
    public static int background;
    public static int fieldBackground;
    public static int disabledText;
    public static int transparent;
    public static int priorityHigh;
    public static int priorityMedium;
    public static int priorityLow;
    public static int holidayBackground;
    public static int weekendBackground;
    public static int cellBackground;
    public static int activeCellBackground;
    public static int todayBackground;
    public static int firstDayBackground;
    public static int dayHeaderBackground;
    /** Finished, expired, due. */
    public static int[] eventColors;
    /** High, medium, low. */
    public static int[] priorityColors;
}
