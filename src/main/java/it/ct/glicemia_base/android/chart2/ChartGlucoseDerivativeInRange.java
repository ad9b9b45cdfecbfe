/*
 * Chart view that hands its drawing to a DerivativeInRangeRenderer; the context-and-attributes
 * constructor is the form Android calls when inflating the view from layout XML.
 */
package it.ct.glicemia_base.android.chart2;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import it.ct.common.java.Flags;

import unnamed.BaseChartView;
import unnamed.ChartRenderer;
import unnamed.DerivativeInRangeRenderer;

public class ChartGlucoseDerivativeInRange extends BaseChartView {

    public ChartGlucoseDerivativeInRange(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final ChartRenderer createRenderer(BaseChartView chartView, AttributeSet attrs, Paint paint, float dp, Flags flags) {
        return new DerivativeInRangeRenderer(chartView, paint, dp, flags);
    }
}
