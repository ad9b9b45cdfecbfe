/*
 * Renders the time-in-range chart as a widget image every five minutes and opens
 * ActivityStatisticsPerDay on tap. inflateViews stores the layout and chart, and loadData and draw
 * dereference them, so inflateViews must run first. loadData clears the chart flags, reloads the
 * data and refreshes the chart. draw measures the layout at the widget's pixel size, lays it out
 * and paints it vertically centered.
 */
package it.ct.glicemia.android.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;

import it.ct.common.android.widget.ImageWidgetProvider;
import it.ct.common.java.Flags;
import it.ct.common.java.Maintain;
import it.ct.glicemia.R;
import it.ct.glicemia.android.activities.ActivityStatisticsPerDay;
import it.ct.glicemia_base.android.chart2.ChartGlucoseTimeInRange;

import unnamed.WidgetSize;

@Maintain
public class TimeInRangeWidgetProvider extends ImageWidgetProvider {

    private View chartLayout = null;
    private ChartGlucoseTimeInRange chart = null;

    @Override
    public long getUpdatePeriodMillis() {
        return 5 * 60 * 1000;
    }

    @Override
    public void inflateViews(Context context) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        this.chartLayout = layoutInflater.inflate(R.layout.widget_time_in_range_chart_view, null, false);
        this.chart = (ChartGlucoseTimeInRange) this.chartLayout.findViewById(R.id.id_time_in_range_chart_view);
    }

    @Override
    public void loadData(Context context) {
        // Clears all chart flags, then reloads the data before refreshing the chart.
        this.chart.flags = Flags.EMPTY;
        this.chart.reload();
        this.chart.refresh();
    }

    @Override
    public void draw(Context context, Canvas c, WidgetSize size) {
        this.chart.measure(size.getWidthPx(), size.getHeightPx());
        this.chartLayout.layout(0, 0, size.getWidthPx(), size.getHeightPx());
        this.chartLayout.requestLayout();
        // For example, a widget height of 100 and a measured chart height of 70 shift the drawing
        // down by 15.
        c.translate(0, (size.height - this.chart.getMeasuredHeight()) / 2f);// center vertically
        this.chartLayout.draw(c);
    }

    @Override
    public Intent getIntent(Context context) {
        return new Intent(context, ActivityStatisticsPerDay.class);
    }
}
