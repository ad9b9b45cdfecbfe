/*
 * Renders the glucose reading view as a widget image on a fixed five-minute period and opens
 * ActivityMisurazioneChart on tap. inflateViews keeps the layout and its GlucoseView5, and draw
 * needs both. draw applies the widget text sizes from resources, lets the view fit itself to the
 * widget size, lays the layout out at the widget's pixel size and paints it vertically centered.
 */
package it.ct.glicemia.android.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;

import it.ct.common.android.widget.ImageWidgetProvider;
import it.ct.common.java.Maintain;
import it.ct.glicemia.R;
import it.ct.glicemia.android.activities.ActivityMisurazioneChart;
import it.ct.glicemia_base.android.controls.GlucoseView5;

import unnamed.WidgetSize;

@Maintain
public class GlucoseViewWidgetProvider extends ImageWidgetProvider {

    private View layout = null;
    private GlucoseView5 glucoseView = null;

    @Override
    public long getUpdatePeriodMillis() {// updates every 5 minutes
        return 5 * 60 * 1000;
    }

    @Override
    public void inflateViews(Context context) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        this.layout = layoutInflater.inflate(R.layout.widget_glucose_view, null, false);
        this.glucoseView = (GlucoseView5) this.layout.findViewById(R.id.id_glucose_view);
    }

    @Override
    public void draw(Context context, Canvas c, WidgetSize size) {
        // The text sizes are read from resources on every draw rather than stored.
        final Resources resources = context.getResources();
        final float textSize1 = resources.getDimension(R.dimen.widget_text_size1);
        final float textSize2 = resources.getDimension(R.dimen.widget_text_size2);
        this.glucoseView.setTextSize1(textSize1);
        this.glucoseView.setTextSize2(textSize2);
        // autoSize receives the widget size fields as stored, while measure and layout below
        // receive its pixel size.
        this.glucoseView.autoSize(size.width, size.height);
        this.glucoseView.measure(size.getWidthPx(), size.getHeightPx());
        this.layout.layout(0, 0, size.getWidthPx(), size.getHeightPx());
        this.layout.requestLayout();
        // Shifts the canvas by half the spare height. A height of 120 with a measured height of 80
        // moves the drawing down by 20.
        c.translate(0, (size.height - this.glucoseView.getMeasuredHeight()) / 2f);// center vertically
        this.layout.draw(c);
    }

    @Override
    public Intent getIntent(Context context) {
        return new Intent(context, ActivityMisurazioneChart.class);
    }
}
