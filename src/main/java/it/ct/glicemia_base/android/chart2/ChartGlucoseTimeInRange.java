/*
 * Chart view that hands its drawing to a TimeInRangeRenderer; the context-and-attributes
 * constructor is the form Android calls when inflating the view from layout XML.
 */
package it.ct.glicemia_base.android.chart2;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import it.ct.common.java.Flags;

import unnamed.BaseChartView;
import unnamed.ChartRenderer;
import unnamed.TimeInRangeRenderer;

public class ChartGlucoseTimeInRange extends BaseChartView {

    public ChartGlucoseTimeInRange(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final ChartRenderer createRenderer(final BaseChartView chartView, final AttributeSet attrs, final Paint paint, float dp, final Flags flags) {
        return new TimeInRangeRenderer(chartView, paint, dp, flags);
    }
}
