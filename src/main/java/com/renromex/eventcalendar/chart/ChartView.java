package com.renromex.eventcalendar.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.renromex.eventcalendar.R;
import com.renromex.eventcalendar.settings.AppSettings;

/**
 * VIEW responsible for displaying the chart graphics. The three values are represented in two forms:
 * - a bar graph on the left side of the graphics
 * - a pie chart with fractions of the sum, represented on the right side.<br />
 * There also is the chart LEGEND, in addition to the values found as numbers on top of each bar.<br />
 * @see PrimaryChartView
 * @see SecondaryChartView
 */
public class ChartView extends View {

    /** The 3 values shown by the chart, filled in by the subclasses. */
    protected int[] values;
    /**
     * Set in onDraw from the current view size; drawBars, drawPie and drawLegend all depend on
     * these values.
     */
    protected int columnWidth;
    protected int sectionHeight;
    protected int viewWidth;
    protected int viewHeight;
    protected int viewTop;
    protected int viewBottom;

    /** Screen coordinates of several chart points as described in method drawBars. */
    protected int axisX;
    protected int topY;
    protected int baseY;
    protected int rightX;
    protected int barWidth;
    protected int[] barLefts;
    protected int barGap;
    /**
     * Number of columns used for the bar area and for the pie's width. With the default of 2,
     * rightX is columnWidth * 3.
     */
    protected int barSpacingFactor = 2;
    /**
     * Rows taken away from the bar height and given to the pie's height.
     */
    protected int reservedRows = 3;

    /** Used to set colors for filling chart elements.*/
    protected Paint fillPaint = new Paint();

    /** Amount of bars in the bar graph, (3 by default).<br />
     * @see #labels
     */
    protected int seriesCount = 3;
    /** Labels of the values, given to the constructor.<br />
     * @see #colors
     * @see #seriesCount
     */
    protected String[] labels;
    /** Colors of the bars, sectors and legend entries, given to the constructor.<br />
     * @see #labels
     * @see #seriesCount
     */
    protected int[] colors;

    /** The chart area to be filled with a pie. */
    protected RectF pieBounds;
    protected Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    protected Rect textBounds;
    protected Resources resources;
    /** Right-aligned gray paint sized by the graph_text_size_markers dimension. */
    protected Paint markerPaint;
    protected Rect measureRect;

    /**
     * labels and colors are indexed together with values. drawPie and drawLegend always read
     * indices 0 to 2, so each array needs at least 3 entries.
     */
    public ChartView(Context context, String[] labels, int[] colors) {
        super(context);

        textPaint.setStyle(Style.FILL);
        textPaint.setTextAlign(Align.CENTER);

        resources = context.getResources();
        int textSize = (int)resources.getDimension(R.dimen.graph_text_size);
        int sizeForMarkers = (int)resources.getDimension(R.dimen.graph_text_size_markers);
        // Make text on tablets bigger because the screens are larger
        textSize = getResources().getBoolean(R.bool.is_tablet) ?
                (int)resources.getDimension(R.dimen.graph_text_size_tablet) :
                textSize;
        textPaint.setTextSize(textSize);

        textBounds = new Rect();
        this.labels = labels;
        this.colors = colors;
        pieBounds = new RectF();
        // Filled with the height of "A" at the final text size, after the tablet override, so the
        // legend square scales with it.
        measureRect = new Rect();
        // Use a letter to measure the text height
        textPaint.getTextBounds("A", 0, 1, measureRect);

        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        markerPaint.setStyle(Style.FILL);
        markerPaint.setTextAlign(Align.RIGHT);
        markerPaint.setColor(Color.GRAY);
        markerPaint.setTextSize(sizeForMarkers);
    }

    /** Create on-screen graphics, called by the system. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Screen size info
        viewWidth = getWidth();
        viewHeight = getHeight();
        // The view's own top and bottom, in the view's coordinates like everything it draws;
        // drawBars derives the axis ends from them.
        viewTop = 0;
        viewBottom = viewHeight;
        // Set antialiasing for all graphics
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Style.FILL);
        // Number of columns and height of a row into which the screen is divided
        columnWidth = viewWidth / 7;
        sectionHeight = viewHeight / 5;
    }

    /** Shown instead of the chart when there is nothing to display. */
    protected void drawNoEvents(Canvas canvas) {
        textPaint.setShadowLayer(3, 2, 2, Color.LTGRAY);
        textPaint.setStrokeWidth(6f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        int textSize = (int)resources.getDimension(R.dimen.graph_text_size_no_events);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.GRAY);
        viewWidth = getWidth();
        viewHeight = getHeight();
        String info = resources.getString(R.string.labNoEvents);
        canvas.drawText(info, viewWidth / 2, viewHeight / 2, textPaint);
    }

    /** Draw bar graph on-screen.<br />
     * The bars take the 2 screen columns right of the y axis.
     * @see #rightX
     * @see #barSpacingFactor
     */
    protected void drawBars(Canvas canvas) {
        // X-value increases from left to right, Y-value from top to bottom.
        axisX = this.columnWidth; // x position of the y axis
        topY = this.viewTop + this.sectionHeight; // top end of the y axis
        baseY = this.viewBottom - this.sectionHeight - 2; // y position of the x axis
        // Right end of the x axis
        rightX = this.columnWidth + (this.columnWidth * this.barSpacingFactor);
        // All bars and the gaps between and around them are evenly distributed over 2 columns.
        this.barWidth = (this.columnWidth * 2) / ((this.seriesCount * 2) + 1);
        // Horizontal space between bars is as wide as a bar
        this.barGap = this.barWidth;

        // With 3 bars, the 2 columns hold 7 equal slots (gap, bar, gap, bar, gap, bar, gap). A
        // columnWidth of 100 gives barWidth 200 / 7 = 28.
        barLefts = new int[seriesCount];
        // Example with axisX 100 and barWidth 28: the lefts are 128, 184 and 240. The last bar
        // ends at 268, and the truncated slack lies before rightX 300.
        for (int index = 0; index < seriesCount; index++) {
            // Left coordinate of each bar
            barLefts[index] = this.axisX + (this.barGap * (index + 1)) + (barWidth * index);
        }

        int[] barHeights = new int[seriesCount];
        // The tallest possible bar is the view height minus 3 rows, e.g. 500 - 300 = 200 px.
        int maxHeightForBars = this.viewHeight - (this.sectionHeight * this.reservedRows);
        for (int index = 0; index < seriesCount; index++) {
            // eventCount is the divisor, and when it is 0 every bar falls back to the minimum below.
            // Multiplying first stops the share from truncating to 0: 200 * 3 / 10 = 60.
            if (AppSettings.eventCount != 0) {
                // Height of each bar is its share of the total
                barHeights[index] = maxHeightForBars * values[index] / AppSettings.eventCount;
            }
            // Zero-height bars are drawn 4 px tall so every series stays visible.
            if (barHeights[index] == 0) {
                barHeights[index] = 4;
            }
        }

        int[] rectTops = new int[seriesCount];
        for (int index = 0; index < seriesCount; index++) {
            // Bar tops are measured upward from one row above the view's bottom.
            rectTops[index] = this.viewHeight - barHeights[index] - this.sectionHeight;
        }

        // Draw y and x axes for the bar graph.
        fillPaint.setColor(Color.BLACK);
        fillPaint.setStrokeWidth(2);
        canvas.drawLine(axisX, topY, axisX, baseY, fillPaint);
        canvas.drawLine(axisX, baseY, rightX, baseY, fillPaint);

        // Draw bars starting above the x-axis
        for (int index = 0; index < seriesCount; index++) {
            fillPaint.setColor(colors[index]);
            // Bars end 1 px above the x axis line.
            canvas.drawRect(barLefts[index], rectTops[index], (barLefts[index] + barWidth), baseY - 1, fillPaint);
        }

        // Draw the values above the bars.
        // Use a letter to measure the text height.
        // Add a shadow to make the numbers easier to read on any background.
        textPaint.getTextBounds("A", 0, 1, textBounds);
        textPaint.setShadowLayer(3, 2, 2, Color.GRAY);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The loop runs over labels, so labels.length must not exceed seriesCount or
        // values.length.
        for (int index = 0; index < labels.length; index++) {
            // The text baseline sits one letter height above the bar top.
            canvas.drawText("" + values[index], barLefts[index] + (barWidth / 2), rectTops[index] - textBounds.height(), textPaint);
        }
    }

    /** Draw statistics pie on-screen, sectors are colored like the bars. */
    protected void drawPie(Canvas canvas) {
        // There are always 3 sectors, regardless of seriesCount.
        int[] arcSweeps = new int[3]; // angles of 3 pie sectors
        int totalAngle = 0;

        // Each counted unit gets an equal share of 360 degrees
        if(AppSettings.eventCount != 0) {
            for (int index = 0; index < 3; index++) {
                // The float division happens before the cast. For example, eventCount 7 with values
                // 2, 2, 3 gives 102, 102 and 154 degrees, a total of 358.
                arcSweeps[index] = (int) ((360f / (AppSettings.eventCount)) * values[index]);
                totalAngle += arcSweeps[index];
            }
        }

        // Add the rounding remainder to the last sector to close the pie
        if(totalAngle != 0 && totalAngle < 360) {
            // In that example the last sector grows to 156, so the sectors sum to 360. A total of
            // 0 draws no sectors, and totals of 360 or more are left as computed.
            arcSweeps[2] = (360 - totalAngle) + arcSweeps[2];
        }

        // Radius of the largest pie fitting into the reserved area
        int radius;

        int maxPieWidth = this.columnWidth * this.barSpacingFactor;
        int maxPieHeight = this.sectionHeight * this.reservedRows;
        // The radius is half the smaller of 2 columns wide and 3 rows high. An area of 200 x 300
        // px gives a radius of 100.
        if (maxPieWidth > maxPieHeight) {
            radius = maxPieHeight / 2;
        } else {
            radius = maxPieWidth / 2;
        }
        // Pie is centered in the reserved columns, one column away from the right edge
        int left = viewWidth - this.columnWidth - ((this.columnWidth * this.barSpacingFactor) / 2) - radius;
        // With the default factor, the centre lies 2 columns from the right edge and at half the
        // view height. A width of 700 with columnWidth 100 puts the centre at 500, so left is 400.
        int top = this.viewHeight / 2 - radius;
        int right = left + (radius * 2);
        int bottom = this.viewHeight / 2 + radius;
        pieBounds.set(left, top, right, bottom);

        // Draw the plain pie
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Style.FILL);
        int degreeBase = 0;
        for (int i = 0; i < 3; i++) {
            fillPaint.setColor(colors[i]);
            // Angle 0 points right and positive sweeps run clockwise, because canvas y grows
            // downward.
            canvas.drawArc(pieBounds, degreeBase, arcSweeps[i], true, fillPaint);
            // Move to the start angle of the next sector
            degreeBase += arcSweeps[i];
        }

        // Start angle of the current sector (in degrees)
        double textAngle = 0;
        // Angle through the middle of the current sector
        double middleAngle;
        // Canvas coordinates of the value text
        int textX, textY;
        for (int i = 0; i < 3; i++) {
            textPaint.setTextAlign(Align.LEFT);
            // Integer division rounds an odd sweep's midpoint down by half a degree.
            middleAngle = textAngle + (arcSweeps[i] / 2);
            double cosD = Math.cos(Math.toRadians(middleAngle));
            textPaint.setTextAlign(Align.CENTER);
            // Add a shadow to make the numbers easier to read on any background
            textPaint.setShadowLayer(3, 2, 2, Color.GRAY);
            // Place the value on the pie's rim in the middle of the sector
            textX = (int) (left + radius + (cosD * radius));
            // Adding the sine moves the point down, because y grows downward, which matches the
            // clockwise sectors.
            textY = (int) (top + radius + (Math.sin(Math.toRadians(middleAngle)) * radius));
            // Skip empty sectors
            if (values[i] != 0) {
                // A zero value has no sector, so its label would sit on a sector boundary.
                canvas.drawText("" + values[i], textX, textY, textPaint);
            }
            // Track start of the next sector
            textAngle += arcSweeps[i];
        }
    }

    /** Legend for the chart, appears below the bars, with squares colored the same as the bars. */
    protected void drawLegend(Canvas canvas) {
        // Size of a colored square
        int leg_h = (int) (measureRect.height() * 1.5);
        // The square's side is 1.5 times the letter height measured in the constructor.
        textPaint.setColor(Color.BLACK);

        // How much space the whole legend takes
        int totalWidth = 0;
        // Labels are measured into textBounds, so measureRect keeps the letter height for the
        // next draw.
        for (int i = 0; i < 3; i++) {
            textPaint.getTextBounds(labels[i], 0, labels[i].length(), textBounds);
            // Each entry takes a square (1), a gap (0.5), the label and a trailing gap (1.5), i.e.
            // the label width plus 3 square sides.
            totalWidth += textBounds.width() + (leg_h * 3);
        }
        // Center the legend horizontally, vertically in the middle of the row below the x axis
        int left = (canvas.getWidth() - (totalWidth - leg_h)) / 2;
        // baseY comes from drawBars, which must run first. Centring subtracts one square side:
        // labels 60, 80 and 100 px wide with leg_h 15 give 375 - 15 = 360, so left is 170 on a 700
        // px canvas.
        int top = baseY + (this.sectionHeight / 2) - (leg_h / 2) + 2;
        textPaint.setTextAlign(Paint.Align.LEFT);

        textPaint.setShadowLayer(3, 2, 2, Color.GRAY);
        // Loop of positions, colors and texts
        for (int i = 0; i < 3; i++) {
            textPaint.setColor(colors[i]);
            // textPaint draws the square, so the square shares the text shadow.
            canvas.drawRect(left, top, (left + leg_h), (top + leg_h), textPaint);
            textPaint.setColor(Color.BLACK);
            // ascent is negative, so a sixteenth of descent + ascent usually lifts the baseline
            // slightly above the square's bottom.
            canvas.drawText(labels[i], left + (leg_h * 3 / 2), top + leg_h + ((textPaint.descent() + textPaint.ascent()) / 16), textPaint);
            textPaint.getTextBounds(labels[i], 0, labels[i].length(), textBounds);
            // Advances by the same width counted in totalWidth, so the centring still holds.
            left += textBounds.width() + (leg_h * 3);
        }
    }

}
