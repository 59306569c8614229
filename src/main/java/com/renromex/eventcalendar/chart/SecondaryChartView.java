package com.renromex.eventcalendar.chart;

import android.content.Context;
import android.graphics.Canvas;

import com.renromex.eventcalendar.settings.AppSettings;

/**
 * Preparations for the secondary chart.<br />
 * Fills in the values, then draws them with the methods of the main chart
 * class: {@link ChartView}.
 */
public class SecondaryChartView extends ChartView {

    public SecondaryChartView(Context context, String[] labels, int[] colors) {
        super(context, labels, colors);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); // performs setup and measuring
        // Rebuilt from the settings on every draw; index i pairs with labels[i] and colors[i].
        values = new int[]{AppSettings.finishedCount, AppSettings.expiredCount, AppSettings.dueCount};

        // Nothing to display
        if (AppSettings.dueCount == 0 && AppSettings.finishedCount == 0 && AppSettings.expiredCount == 0) {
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
