/*
 * Renders a glucose chart as a widget image and opens ActivityMisurazioneChart on tap. The chart
 * shows dates, times, values, insulin, carbs, a current-time line and an expiry marker.
 * inflateViews stores the layout and chart that loadData and draw then use, so it must run first.
 * Unlike the daily chart, loadData only sets the flags and sets no date or viewport.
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
import it.ct.glicemia.android.activities.ActivityMisurazioneChart;
import it.ct.glicemia_base.android.chart2.ChartGlucose;

import unnamed.WidgetSize;

@Maintain
public class GlucoseChartWidgetProvider extends ImageWidgetProvider {

    /**
     * Static, so every instance shares it; it is built once from the seven chart flags listed.
     */
    private static final Flags FLAGS = Flags.build(
            ChartGlucose.FLAG_DATES,
            ChartGlucose.FLAG_TIMES,
            ChartGlucose.FLAG_VALUE,
            ChartGlucose.FLAG_INSULIN,
            ChartGlucose.FLAG_CARBS,
            ChartGlucose.FLAG_SYSDATE_LINE,
            ChartGlucose.FLAG_LIBRE_EXPIRY);

    private View chartLayout = null;
    private ChartGlucose chart = null;

    @Override
    public long getUpdatePeriodMillis() {// updates every 1 minute
        // Aligns updates to minute boundaries like the daily widget: at 40000 ms past the minute
        // it returns 20000.
        return 60 * 1000 - System.currentTimeMillis() % (60 * 1000);
    }

    @Override
    public void inflateViews(Context context) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        this.chartLayout = layoutInflater.inflate(R.layout.widget_glucose_chart_view, null, false);
        this.chart = (ChartGlucose) this.chartLayout.findViewById(R.id.id_glucose_chart_view);
    }

    @Override
    public void loadData(Context context) {
        this.chart.setFlags(FLAGS);
    }

    @Override
    public void draw(Context context, Canvas c, WidgetSize size) {
        this.chart.measure(size.getWidthPx(), size.getHeightPx());
        // Gives the layout bounds equal to the widget's pixel size before it is drawn on the
        // canvas.
        this.chartLayout.layout(0, 0, size.getWidthPx(), size.getHeightPx());
        this.chartLayout.requestLayout();
        this.chartLayout.draw(c);
    }

    @Override
    public Intent getIntent(Context context) {
        return new Intent(context, ActivityMisurazioneChart.class);
    }
}
