/*
 * Builds a glucose chart for a watch-sized view on top of GlicemiaBaseChart, assembling its
 * drawing layers and initial viewport in prepareLayers. onUnitChanged converts the stored mg/dL
 * target limits and fixed reference lines into the active unit and pushes them into the band and
 * horizontal axis layers. onRangeChanged moves the vertical marker for the selected point and
 * relabels it with a description and a formatted time. Layer fields stay null until prepareLayers
 * runs, so both callbacks guard every layer access and only take effect once the layers exist.
 */
package it.ct.glicemia.android.chart2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import it.ct.common.android.ApplicationT;
import it.ct.common.android.chart2.BackgroundLayer;
import it.ct.common.android.chart2.LayerXaxis;
import it.ct.common.android.chart2.LayerYaxis;
import it.ct.common.android.chart2.YaxisGridLayer;
import it.ct.common.java.DateT;
import it.ct.common.java.FlagSet;
import it.ct.common.java.TimeT;
import it.ct.glicemia.R;
import it.ct.glicemia_base.android.AppSettings;
import it.ct.glicemia_base.android.GlicemiaBase;
import it.ct.glicemia_base.android.chart2.GlicemiaBaseChart;
import it.ct.glicemia_base.android.chart2.BandLayer;
import it.ct.glicemia_base.android.chart2.LayerGlicemia;
import it.ct.glicemia_base.android.chart2.TodayYaxis;
import it.ct.glicemia_base.java.Misurazione;

/**
 * Keeps references only to the layers that later callbacks must update; layers that never change
 * after setup are passed to addLayer without being kept in a field.
 */
public class GlicemiaWearChart extends GlicemiaBaseChart {

    /**
     * Both formatters are built when the class loads, from string resources read through the
     * ApplicationT singleton, so that instance must already exist before this class is first
     * touched.
     */
    private static final DateT.DateFormatter currentTimeFormat = new DateT.DateFormatter(ApplicationT.getInstance().getString(R.string.um_format_graph_current_time));
    private static final DateT.DateFormatter selectedTimeFormat = new DateT.DateFormatter(ApplicationT.getInstance().getString(R.string.um_format_graph_selected_time));

    /**
     * Six hours. It is subtracted from the current time to place the left edge of the visible
     * window.
     */
    private static final TimeT sixHourSpan = new TimeT(0, 6, 0, 0);

    private BandLayer rangeLayer;

    private LayerGlicemia glicemiaLayer;

    private LayerYaxis selectedAxis;
    private LayerYaxis dateAxis;
    /**
     * The fields are named after mg/dL values, but onUnitChanged resets all three to other numbers
     * when the unit is mmol/L.
     */
    private LayerXaxis xAxisLine100;
    private LayerXaxis xAxisLine400;
    private LayerXaxis xAxisLine600;

    /**
     * Lower and upper dashed lines follow the configured minimum and maximum glucose limits, set
     * in onUnitChanged, not the 50 and 150 passed at construction.
     */
    private LayerXaxis bottomXAxis;

    private LayerXaxis topXAxis;

    public GlicemiaWearChart(Context context) {
        super(context);
    }

    public GlicemiaWearChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GlicemiaWearChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void prepareLayers() {

        super.prepareLayers();

        final Resources resources = getResources();
        // Text sizes and the label margin use sp units, so they scale with the user's font size.
        // Line widths and the point size use dip units, which scale only with screen density. For
        // example, at density 2 the 2.5 dip line is 5 px wide.
        final float labelMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 4f, resources.getDisplayMetrics());
        final float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, resources.getDisplayMetrics());
        final float largeTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, resources.getDisplayMetrics());
        final float thinLineSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.getDisplayMetrics());
        final float thinBoldLineSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.getDisplayMetrics());
        final float boldLineSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, resources.getDisplayMetrics());
        final float pointSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.getDisplayMetrics());

        // disabilita l'accelerazione hardware per abilitare DashPathEffect e similari
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        final Paint backgroundPaint;
        final Paint framePaint;
        final Paint rangePaint;

        final Paint axisLabelPaint;

        final Paint zeroAxisPaint;
        final Paint zeroAxisLabelPaint;

        final Paint gridPaint;

        final Paint glicemiaPaint;
        final Paint currentTimePaint;
        final Paint selectedPaint;
        final Paint labelGlicemiaPaint;

        backgroundPaint = new Paint();
        backgroundPaint.setColor(getResources().getColor(R.color.chart_background));

        framePaint = new Paint();
        framePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        framePaint.setColor(getResources().getColor(R.color.chart_frame));
        framePaint.setStrokeWidth(thinLineSize);

        rangePaint = new Paint();
        rangePaint.setColor(getResources().getColor(R.color.chart_range));

        gridPaint = new Paint();
        gridPaint.setColor(getResources().getColor(R.color.chart_axis));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{2, 4}, 0f));
        gridPaint.setStrokeWidth(thinLineSize);

        axisLabelPaint = new Paint();
        axisLabelPaint.setColor(getResources().getColor(R.color.chart_axis_label));
        axisLabelPaint.setTextSize(textSize);

        zeroAxisPaint = new Paint();
        // Copying gridPaint keeps its STROKE style and dash effect, so the reference lines are
        // dashed like the grid and differ only in colour.
        zeroAxisPaint.set(gridPaint);
        zeroAxisPaint.setColor(getResources().getColor(R.color.chart_axis_0));
        zeroAxisPaint.setStrokeWidth(thinLineSize);

        zeroAxisLabelPaint = new Paint();
        zeroAxisLabelPaint.set(axisLabelPaint);
        zeroAxisLabelPaint.setColor(getResources().getColor(R.color.chart_axis_0));
        zeroAxisLabelPaint.setTextSize(textSize);

        glicemiaPaint = new Paint();
        glicemiaPaint.setColor(getResources().getColor(R.color.chart_glicemia));
        glicemiaPaint.setStrokeWidth(boldLineSize);

        currentTimePaint = new Paint();
        currentTimePaint.setColor(getResources().getColor(R.color.chart_sysdate));
        currentTimePaint.setTextSize(textSize);
        currentTimePaint.setStrokeWidth(thinLineSize);

        selectedPaint = new Paint();
        selectedPaint.setColor(getResources().getColor(R.color.chart_selected));
        selectedPaint.setTextSize(textSize);
        selectedPaint.setStrokeWidth(thinLineSize);

        labelGlicemiaPaint = new Paint();
        labelGlicemiaPaint.setColor(getResources().getColor(R.color.chart_glicemia));
        labelGlicemiaPaint.setTextSize(largeTextSize);
        labelGlicemiaPaint.setStrokeWidth(thinBoldLineSize);
        // Derives a bold variant of the paint's current typeface for the large glucose value
        // label.
        labelGlicemiaPaint.setTypeface(Typeface.create(labelGlicemiaPaint.getTypeface(), Typeface.BOLD));

        // The band is drawn with fill paint only. Its lower and upper bounds are not known here
        // and are supplied by onUnitChanged.
        rangeLayer = new BandLayer(GlicemiaWearChart.this, rangePaint);

        glicemiaLayer = new LayerGlicemia(GlicemiaWearChart.this, glicemiaPaint, labelGlicemiaPaint, pointSize, LayerGlicemia.Type.DATE, LayerGlicemia.Source.LIBRE);

        dateAxis = new TodayYaxis(GlicemiaWearChart.this, currentTimePaint, currentTimePaint, currentTimeFormat, LayerYaxis.LabelPosition.BOTTOM, LayerYaxis.Align.RIGHT, labelMargin, labelMargin); // ora attuale

        // Value and labels are placeholders; onRangeChanged fills them in from the selected
        // point.
        selectedAxis = new LayerYaxis(GlicemiaWearChart.this, selectedPaint, selectedPaint, 0, "", "", LayerYaxis.Align.AUTO, labelMargin, labelMargin); // punto selezionato

        // Layers are added in a fixed sequence: background, target band, horizontal lines, daily
        // vertical grid, glucose data, then the current-time and selected-point markers last.
        addLayer(new BackgroundLayer(GlicemiaWearChart.this, backgroundPaint));

        addLayer(rangeLayer);

        // The values 100, 400 and 600 are only initial values. The onUnitChanged call at the end
        // of this method overwrites them for the active unit.
        xAxisLine100 = new LayerXaxis(GlicemiaWearChart.this, zeroAxisPaint, axisLabelPaint, 100, "", "", LayerXaxis.Align.TOP, labelMargin, labelMargin);
        xAxisLine400 = new LayerXaxis(GlicemiaWearChart.this, zeroAxisPaint, axisLabelPaint, 400, "", "", LayerXaxis.Align.TOP, labelMargin, labelMargin);
        xAxisLine600 = new LayerXaxis(GlicemiaWearChart.this, zeroAxisPaint, axisLabelPaint, 600, "", "", LayerXaxis.Align.TOP, labelMargin, labelMargin);

        bottomXAxis = new LayerXaxis(GlicemiaWearChart.this, gridPaint, axisLabelPaint, 50, "", "", LayerXaxis.Align.BOTTOM, labelMargin, labelMargin);
        topXAxis = new LayerXaxis(GlicemiaWearChart.this, gridPaint, axisLabelPaint, 150, "", "", LayerXaxis.Align.TOP, labelMargin, labelMargin);

        addLayer(xAxisLine100);
        addLayer(xAxisLine400);
        addLayer(xAxisLine600);

        addLayer(bottomXAxis);
        addLayer(topXAxis);

        addLayer(bottomXAxis);
        addLayer(topXAxis);

        // linea verticale ripetuta ogni giorno
        addLayer(new YaxisGridLayer(GlicemiaWearChart.this, zeroAxisPaint, axisLabelPaint, 0, 1, "", "", LayerYaxis.Align.RIGHT, labelMargin, labelMargin));

        addLayer(glicemiaLayer);

        addLayer(dateAxis);
        addLayer(selectedAxis);

        // A single timestamp is captured so that the chart limits, the visible window and the
        // selection are all computed from the same instant.
        final DateT selectedTime = DateT.now();

        // Enables panning and zooming. Zoom is then bounded between 1 and 5.
        setFlags(FlagSet.union(FLAG_PAN, FLAG_ZOOM));

        setZoomMin(1);
        setZoomMax(5);
        // The scrollable range runs from 20 days before now to 5 days after.
        setChartXmin(dateToValue(selectedTime.minusDays(20)));
        setChartXmax(dateToValue(selectedTime.plusDays(5)));
        setVisibleChartXmin(dateToValue(selectedTime.minus(sixHourSpan)));
        // The visible width comes from getVisibleLayerWidthDays, which returns 0.5. If the x axis
        // counts days, as the per-day grid line with step 1 suggests, the window spans 12 hours,
        // from 6 hours before now to 6 hours after.
        setVisibleChartXmax(getVisibleChartXmin() + getVisibleLayerWidthDays());
        // Zero divided by a nonzero unit factor is zero, so the visible bottom starts at 0 in
        // either unit.
        setVisibleChartYmin(0 / GlicemiaBase.getUnit().fattore);
        // The selection starts at the current time, so the selected-point marker initially
        // coincides with the current-time marker.
        setSelectedChartX(dateToValue(selectedTime));

        // Called last because it writes values into the range and axis layers, which must exist by
        // now; calls made before prepareLayers find them null and are skipped by the guards.
        onUnitChanged(GlicemiaBase.getUnit());
    }

    @Override
    public void onUnitChanged(Misurazione.UnitaDiMisura unitaDiMisura) {
        super.onUnitChanged(unitaDiMisura);

        // The limits are stored in mg/dL, and dividing by the unit's factor expresses them in the
        // chart's current unit. The band and the lower and upper dashed lines therefore always
        // show the same two numbers.
        final double graphGlicemiaMin = AppSettings.glicemiaMinMgdl.readFloat() / unitaDiMisura.fattore;

        final double graphGlicemiaMax = AppSettings.glicemiaMaxMgdl.readFloat() / unitaDiMisura.fattore;

        // Null checks are needed because the superclass may call this before prepareLayers has
        // created the layers.
        if (rangeLayer != null) {
            rangeLayer.setLower(graphGlicemiaMin);
            rangeLayer.setUpper(graphGlicemiaMax);
        }
        if (bottomXAxis != null) {
            bottomXAxis.setValue(graphGlicemiaMin);
        }
        if (topXAxis != null) {
            topXAxis.setValue(graphGlicemiaMax);
        }

        // The three reference lines use fixed literals per unit instead of the conversion factor.
        // Any other unit value leaves them at whatever they held before.
        switch (unitaDiMisura) {
            case MG_DL:
                if (xAxisLine100 != null) {
                    xAxisLine100.setValue(100);
                }
                if (xAxisLine400 != null) {
                    xAxisLine400.setValue(400);
                }
                if (xAxisLine600 != null) {
                    xAxisLine600.setValue(600);
                }
                break;

            case MMOL_L:
                if (xAxisLine100 != null) {
                    xAxisLine100.setValue(5.5);
                }
                if (xAxisLine400 != null) {
                    xAxisLine400.setValue(22.0);
                }
                if (xAxisLine600 != null) {
                    xAxisLine600.setValue(33.0);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onRangeChanged() {
        super.onRangeChanged();

        // An empty flag set is passed, so buildDescription produces its default description, which
        // becomes the marker's top label.
        final FlagSet flags = FlagSet.EMPTY;
        final DateT selectedTime = valueToDate(getSelectedChartX());
        final String valueString = buildDescription(flags);

        // aggiorna la barra del punto selezionato
        if (selectedAxis != null) {
            selectedAxis.setValue(getSelectedChartX());
            selectedAxis.setTopLabel(valueString);
            selectedAxis.setBottomLabel(selectedTimeFormat.format(selectedTime));
        }
    }

    @Override
    public double getVisibleLayerWidthDays() {
        return 0.5;
    }

}
