/*
 * Renders the statistics view as a widget image every five minutes and opens
 * ActivityMisurazioneChart on tap. inflateViews stores the layout and StatisticsView that loadData
 * and draw use, so it must run before them. loadData asks the view to update its content. draw
 * resizes, measures and lays the view out at the widget's pixel size, then paints it vertically
 * centered.
 */
package it.ct.glicemia.android.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;

import it.ct.common.android.widget.ImageWidgetProvider;
import it.ct.common.java.Maintain;
import it.ct.glicemia.R;
import it.ct.glicemia.android.activities.ActivityMisurazioneChart;
import it.ct.glicemia_base.android.controls.StatisticsView;

import unnamed.WidgetSize;

@Maintain
public class StatisticsWidgetProvider extends ImageWidgetProvider {

    private View layout = null;
    private StatisticsView statisticsView = null;

    @Override
    public long getUpdatePeriodMillis() {// updates every 5 minutes
        return 5 * 60 * 1000;
    }

    @Override
    public void inflateViews(Context context) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        this.layout = layoutInflater.inflate(R.layout.widget_statistics_view, null, false);
        this.statisticsView = (StatisticsView) this.layout.findViewById(R.id.id_statistics_view);
    }

    @Override
    public void loadData(Context context) {
        statisticsView.update();
    }

    @Override
    public void draw(Context context, Canvas c, WidgetSize size) {
        // Resize comes first, so measure and the centering offset below use the widget's pixel
        // size.
        statisticsView.resize(size.getWidthPx(), size.getHeightPx());
        statisticsView.measure(size.getWidthPx(), size.getHeightPx());
        this.layout.layout(0, 0, size.getWidthPx(), size.getHeightPx());
        this.layout.requestLayout();
        // The canvas moves down by half the difference between the widget height and the view's
        // measured height.
        c.translate(0, (size.height - this.statisticsView.getMeasuredHeight()) / 2f);// center vertically
        this.layout.draw(c);
    }

    @Override
    public Intent getIntent(Context context) {
        return new Intent(context, ActivityMisurazioneChart.class);
    }
}
