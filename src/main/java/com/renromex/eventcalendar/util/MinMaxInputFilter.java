package com.renromex.eventcalendar.util;

import android.text.InputFilter;
import android.text.Spanned;

import com.renromex.eventcalendar.logging.FileLogger;

/**
 * Rejects edits whose resulting number falls outside min..max inclusive; the bounds may be given
 * in either order.
 */
public class MinMaxInputFilter implements InputFilter {

    private int min;
    private int max;

    public MinMaxInputFilter(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Text that is not an int, or overflows one, is rejected and logged.
            int input = Integer.parseInt(dest.toString() + source.toString());
            // null keeps the edit; the empty string returned below drops it.
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) {
            FileLogger.logThrowable("InputFilterMinMax", "filter", nfe);
        }
        return "";
    }

    private boolean isInRange(int min, int max, int value) {
        return max > min ? value >= min && value <= max : value >= max && value <= min;
    }
}
