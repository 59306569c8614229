package com.renromex.eventcalendar.chart;

import android.content.Context;
import android.graphics.Canvas;

import com.renromex.eventcalendar.settings.AppSettings;

/**
 * Preparations for the primary chart.<br />
 * Fills in the values, then draws them with the methods of the main chart
 * class: {@link ChartView}.
 */
public class PrimaryChartView extends ChartView {

    public PrimaryChartView(Context context, String[] labels, int[] colors) {
        super(context, labels, colors);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Common setup and measuring
        super.onDraw(canvas);
        // Rebuilt from the settings on every draw; index i pairs with labels[i] and colors[i].
        values = new int[]{AppSettings.highPriorityCount, AppSettings.mediumPriorityCount, AppSettings.lowPriorityCount};

        // Nothing to display
        if (AppSettings.highPriorityCount == 0 && AppSettings.mediumPriorityCount == 0 && AppSettings.lowPriorityCount == 0) {
            // Shown only when all three displayed values are zero.
            drawNoEvents(canvas);
        } else {
            // Display the chart
            drawBars(canvas);
            drawPie(canvas);
            // Needs baseY from drawBars, so it must stay after it.
            drawLegend(canvas);
        }
    }
}
