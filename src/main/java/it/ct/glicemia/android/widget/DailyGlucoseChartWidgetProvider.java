/*
 * Renders today's glucose statistics chart as a widget image and opens ActivityStatisticsPerDay on
 * tap. inflateViews builds the off-screen layout and stores its chart, and loadData and draw both
 * dereference those fields, so inflateViews must run before either of them. loadData sets the
 * chart up for the current date, and draw sizes the layout to the widget's pixels and paints it
 * onto the supplied canvas.
 */
package it.ct.glicemia.android.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;

import it.ct.common.android.widget.ImageWidgetProvider;
import it.ct.common.java.DateT;
import it.ct.common.java.Maintain;
import it.ct.glicemia.R;
import it.ct.glicemia.android.activities.ActivityStatisticsPerDay;
import it.ct.glicemia_base.android.chart2.ChartGlucose;

import unnamed.ChartViewport;
import unnamed.WidgetSize;

@Maintain
public class DailyGlucoseChartWidgetProvider extends ImageWidgetProvider {

    private View chartLayout = null;
    private ChartGlucose chart = null;

    @Override
    public long getUpdatePeriodMillis() {// updates at the start of the next minute
        // Returns the delay to the next whole minute. At 45000 ms past a minute it returns 15000,
        // and exactly on a minute boundary it returns 60000, so the result always lies between 1
        // and 60000.
        return 60 * 1000 - System.currentTimeMillis() % (60 * 1000);
    }

    @Override
    public void inflateViews(Context context) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        this.chartLayout = layoutInflater.inflate(R.layout.widget_daily_glucose_chart_view, null, false);
        this.chart = (ChartGlucose) this.chartLayout.findViewById(R.id.id_daily_glucose_chart_view);
    }

    @Override
    public void loadData(Context context) {
        // Starts from the per-day statistics flags with axis and labels removed, so the widget
        // chart is drawn without either.
        this.chart.setFlags(ActivityStatisticsPerDay.CHART_STATISTICS_FLAGS.remove(ChartGlucose.FLAG_AXIS, ChartGlucose.FLAG_LABELS));
        // Fixes the viewport to the unit square with no offset, and sets all five fields before
        // apply is called.
        final ChartViewport viewport = this.chart.viewport;
        viewport.minX = 0.0f;
        viewport.minY = 0.0f;
        viewport.maxX = 1.0f;
        viewport.maxY = 1.0f;
        viewport.offset = 0.0f;
        viewport.apply();
        this.chart.setDate(DateT.getSysdate());
        this.chart.xLabelMarkers = ActivityStatisticsPerDay.LABELS_TOP;
        this.chart.yLabelMarkers = ActivityStatisticsPerDay.LABELS_BOTTOM;
        this.chart.refresh();
    }

    @Override
    public void draw(Context context, Canvas c, WidgetSize size) {
        this.chart.measure(size.getWidthPx(), size.getHeightPx());
        // Layout must come before draw so the views have bounds matching the widget's pixel size.
        this.chartLayout.layout(0, 0, size.getWidthPx(), size.getHeightPx());
        this.chartLayout.requestLayout();
        this.chartLayout.draw(c);
    }

    @Override
    public Intent getIntent(Context context) {
        return new Intent(context, ActivityStatisticsPerDay.class);
    }
}
