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
            // The text as it would read after the edit: the new part replaces dest's dstart..dend.
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());
            // An emptied field is kept, so that a new number can be typed.
            if (result.isEmpty())
                return null;
            // Text that is not an int, or overflows one, is rejected and logged.
            int input = Integer.parseInt(result);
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
