/*
 * Builds a glucose chart view on top of ChartBase and keeps it in step with app data and settings.
 * initFromAttributes reads the styled XML attributes into paints, creates three data sources and
 * about forty drawing layers, adds them in paint order, and sets the initial X/Y viewports and
 * zoom. refreshSeries reloads the sources for the visible time window plus a margin, and
 * updateTimeLabels moves the title and relabels the hour markers. refreshVisibility combines the
 * chart Flags with persisted user options to show or hide layers, and places the target bands and
 * limit lines from the configured glucose thresholds. While the view is visible it registers data,
 * sensor and option listeners, and it removes them when hidden.
 */
package it.ct.glicemia_base.android.chart2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import it.ct.common.java.AppLog;
import it.ct.common.java.DateT;
import it.ct.common.java.Flags;
import it.ct.glicemia_base.R;
import it.ct.glicemia_base.java.AppSession;
import it.ct.glicemia_base.java.DataEvents;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.SensorEvents;
import it.ct.glicemia_base.java.libre.LibrePatch;

import java.util.Objects;

import unnamed.AxisLineLayer;
import unnamed.BackgroundLayer;
import unnamed.Broadcaster;
import unnamed.ChartBand;
import unnamed.ChartViewport;
import unnamed.CurveLayer;
import unnamed.FormatterFactory;
import unnamed.GlucoseCurveLayer;
import unnamed.GlucoseKeys;
import unnamed.InsulinLayer;
import unnamed.LabelLayer;
import unnamed.LibreExpiryLayer;
import unnamed.LimitLineLayer;
import unnamed.MisurazioneTextFormatter;
import unnamed.NodeTarget;
import unnamed.PaintSet;
import unnamed.RangeLayer;
import unnamed.ReferenceLayer;
import unnamed.StyleReader;
import unnamed.TargetLineLayer;
import unnamed.TimeFormat;
import unnamed.TimeMarkerLayer;
import unnamed.TimeSeriesRenderer;
import unnamed.UniqueId;
import unnamed.ValueFormatter;
import unnamed.ZoomState;

/**
 * Chart dei valori glicemici
 * con marcatura visuale degli eventi associati (calorie, carboidrati, insulina)
 */
public class ChartGlucose extends ChartBase {

    // flags delle opzioni di visualizzazione del chart
    public static final Flags FLAG_LABEL_MODE = Flags.build("Fgbaggc01");
    /**
     * Each constant marks one display option; refreshVisibility tests the current Flags against
     * these to decide which layers draw.
     */
    public static final Flags FLAG_AXIS = Flags.build("Fgbaggc02");             // sfondo e bordo
    public static final Flags FLAG_DATES = Flags.build("Fgbaggc03");
    public static final Flags FLAG_TIMES = Flags.build("Fgbaggc04");
    public static final Flags FLAG_AVG = Flags.build("Fgbaggc05");              // media
    public static final Flags FLAG_DERIVATIVE = Flags.build("Fgbaggc06");       // derivata
    public static final Flags FLAG_MIN = Flags.build("Fgbaggc07");
    public static final Flags FLAG_MAX = Flags.build("Fgbaggc08");
    public static final Flags FLAG_RAW = Flags.build("Fgbaggc09");
    public static final Flags FLAG_VALUE = Flags.build("Fgbaggc10");            // curva glicemica
    public static final Flags FLAG_LABELS = Flags.build("Fgbaggc11");           // etichette titolo
    public static final Flags FLAG_P05 = Flags.build("Fgbaggc12");
    public static final Flags FLAG_P10_90 = Flags.build("Fgbaggc13");           // area fra 10° e 90° percentile
    public static final Flags FLAG_P25_75 = Flags.build("Fgbaggc14");           // area fra 25° e 75° percentile
    public static final Flags FLAG_MEDIAN = Flags.build("Fgbaggc15");           // mediana
    public static final Flags FLAG_P95 = Flags.build("Fgbaggc16");
    public static final Flags FLAG_INSULIN = Flags.build("Fgbaggc17");
    public static final Flags FLAG_CALORIES = Flags.build("Fgbaggc18");
    public static final Flags FLAG_CARBS = Flags.build("Fgbaggc19");
    public static final Flags FLAG_SYSDATE_LINE = Flags.build("Fgbaggc20");     // linea sysdate
    public static final Flags FLAG_LIBRE_EXPIRY = Flags.build("Fgbaggc21");     // periodo di grace di Libre

    static {
        // Passes every flag constant declared above to Flags.build in one call, so a new flag
        // constant belongs in this list too.
        Flags.build(
                FLAG_LABEL_MODE, FLAG_AXIS, FLAG_DATES, FLAG_TIMES,
                FLAG_AVG, FLAG_DERIVATIVE, FLAG_MIN, FLAG_MAX, FLAG_RAW, FLAG_VALUE,
                FLAG_LABELS, FLAG_P05, FLAG_P10_90, FLAG_P25_75, FLAG_MEDIAN, FLAG_P95,
                FLAG_INSULIN, FLAG_CALORIES, FLAG_CARBS, FLAG_SYSDATE_LINE, FLAG_LIBRE_EXPIRY
        );
    }

    /**
     * Persisted user switches; refreshVisibility ANDs each with its chart flag, so a series shows
     * only when both allow it. VALUE, INSULIN, CARB and SYSDATE default to on, the others to off.
     */
    public static final NodeTarget AVG_OPTION = NodeTarget.booleanOption(R.string.key_chart_show_glicemia_avg, false, NodeTarget.DEFAULT_FLAGS);
    public static final NodeTarget DER_OPTION = NodeTarget.booleanOption(R.string.key_chart_show_glicemia_der, false, NodeTarget.DEFAULT_FLAGS);
    public static final NodeTarget MIN_OPTION = NodeTarget.booleanOption(R.string.key_chart_show_glicemia_min, false, NodeTarget.DEFAULT_FLAGS);
    public static final NodeTarget MAX_OPTION = NodeTarget.booleanOption(R.string.key_chart_show_glicemia_max, false, NodeTarget.DEFAULT_FLAGS);
    public static final NodeTarget P05_OPTION = NodeTarget.booleanOption(R.string.key_chart_show_glicemia_p05, false, NodeTarget.DEFAULT_FLAGS);
    public static final NodeTarget P95_OPTION = NodeTarget.booleanOption(R.string.key_chart_show_glicemia_p95, false, NodeTarget.DEFAULT_FLAGS);
    public static final NodeTarget RAW_OPTION = NodeTarget.booleanOption(R.string.key_chart_show_glicemia_raw, false, NodeTarget.DEFAULT_FLAGS);
    public static final NodeTarget VALUE_OPTION = NodeTarget.booleanOption(R.string.key_chart_show_glicemia_value, true, NodeTarget.DEFAULT_FLAGS);
    public static final NodeTarget INSULIN_OPTION = NodeTarget.booleanOption(R.string.key_chart_show_insulina, true, NodeTarget.DEFAULT_FLAGS);
    public static final NodeTarget CALORIE_OPTION = NodeTarget.booleanOption(R.string.key_chart_show_calorie, false, NodeTarget.DEFAULT_FLAGS);
    public static final NodeTarget CARB_OPTION = NodeTarget.booleanOption(R.string.key_chart_show_carboidrati, true, NodeTarget.DEFAULT_FLAGS);
    public static final NodeTarget SYSDATE_OPTION = NodeTarget.booleanOption(R.string.key_chart_show_sysdate, true, NodeTarget.DEFAULT_FLAGS);

    /**
     * Persisted zoom factor, default 1; onZoomChanged writes it on every change and
     * initFromAttributes reads it back to restore the last zoom.
     */
    public static final NodeTarget ZOOM_OPTION = NodeTarget.floatOption(R.string.key_chart_zoom, 1f);

    /** ---------------------------------------------------------------------------------------
     * AxisMode
     *      Modalita di visualizzazione del livello asse
     */
    public enum AxisMode {
        /**
         * The code values match the integer read from the GlucoseChart_axis attribute; higher
         * modes build more axis paints, see the switch in initFromAttributes.
         */
        NONE(0), MAIN(1), FULL(2), FULL_LABELS(3);

        public static final AxisMode[] VALUES = AxisMode.values();

        public final int code;

        AxisMode(int code) {
            this.code = code;
        }

        /**
         * Linear scan over the cached values; any unknown code, for example 7, falls back to NONE,
         * so no axis paints are created.
         */
        public static AxisMode fromCode(int code) {
            for (AxisMode m : VALUES) {
                if (m.code == code) return m;
            }
            return NONE;
        }
    }

    /**
     * Supplies the keys used to register and remove this chart's listeners in onVisibilityChanged.
     */
    public final UniqueId keyGenerator = new UniqueId();

    /**
     * Feeds insulinLayer and is loaded in refreshSeries with argument 2.
     */
    public TimeSeriesRenderer timeSeriesA;                 // serie 2 (insulina)
    /**
     * Feeds the ChartLine layers (raw, derivative, date, min, max, avg, percentiles) and is loaded
     * with argument 1.
     */
    public TimeSeriesRenderer timeSeriesB;                 // serie 1 (curve glicemiche)
    /**
     * Shared source for both calorieLayer and carbLayer, each of which reads its own measure from
     * it.
     */
    public Broadcaster eventRenderer;                      // eventi calorie e carboidrati

    public BackgroundLayer backgroundLayer;                // sfondo
    public AxisLineLayer axisLineLayer;                    // bordo

    public CurveLayer calorieLayer;                        // calorie
    public CurveLayer carbLayer;                           // carboidrati
    public ChartLine derivativeLine;                       // derivata
    public GlucoseCurveLayer glucoseCurve;                 // curva glicemica
    public ChartLine dateLine;
    public ChartLine rawLine;                              // curva raw
    public ChartLine dateLineSecondary;
    public ChartLine avgLine;                              // media
    public ChartLine maxLine;
    public ChartLine minLine;
    public ChartBand p10_90Band;                           // area ombreggiata fra 10° e il 90° percentile
    public ChartBand p25_75Band;                           // area ombreggiata fra 25° e 75° percentile
    public ChartLine p05Line;                              // 05° percentile
    public ChartLine medianLine;                           // mediana
    public ChartLine p95Line;                              // 95° percentile
    public InsulinLayer insulinLayer;                      // insulina
    /**
     * These two fixed lines are positioned only by applyUnit, at 100 and 400 in mg/dL or the
     * mmol/L equivalents of 5.5 and 22.
     */
    public LimitLineLayer lowLimit;                        // linea fissa a 100 mg/dL (5.5 mmol/L)
    public LimitLineLayer highLimit;                       // linea fissa a 400 mg/dL (22 mmol/L)
    /**
     * The four threshold lines get their initial values in initFromAttributes, but
     * refreshVisibility overwrites them with the user's glucose thresholds.
     */
    public LimitLineLayer veryLowLimit;                    // limite basso
    public LimitLineLayer lowTargetLimit;                  // limite inferiore del target
    public LimitLineLayer highTargetLimit;                 // limite superiore del target
    public LimitLineLayer veryHighLimit;                   // limite alto
    public LibreExpiryLayer libreExpiryLayer;              // periodo di grace di Libre
    public TargetLineLayer sysdateLayer;                   // linea sysdate
    public RangeLayer rangeLowHighBand;                    // fascia dal limite basso al target
    public RangeLayer rangeBandA;                          // fascia del target
    public RangeLayer rangeBandB;                          // fascia dal target al limite alto
    public LabelLayer titleLayer;                          // etichette titolo
    public ReferenceLayer referenceLayer;
    public TimeMarkerLayer time730Marker;                  // marker 7:30
    public TimeMarkerLayer time1230Marker;                 // marker 12:30
    public TimeMarkerLayer time1930Marker;                 // marker 19:30

    /**
     * Passed to buildLabel in refreshSeries to build the title layer's X and Y labels.
     */
    public ChartBase.LabelMarker[] xLabelMarkers;
    public ChartBase.LabelMarker[] yLabelMarkers;

    @Override
    public final void updateTimeLabels(final float xLeft, final float width) {
        // Base labels are updated first; the title and markers then follow the cursor and the
        // current 12/24-hour setting.
        super.updateTimeLabels(xLeft, width);
        final float cursor = xViewport.cursor;
        DateT.fromFloat(cursor);

        if (titleLayer != null) {
            // The title label is drawn at the cursor's time, so it follows the cursor as the view
            // scrolls.
            titleLayer.position = cursor;
        }

        // Only the label text depends on the hour format; in 12-hour mode the 19:30 marker reads
        // "7:30 PM". Marker positions stay at the day fractions set in initFromAttributes.
        if (time730Marker != null) { time730Marker.label = TimeFormat.current.is24Hour() ? "7:30" : "7:30 AM"; }
        if (time1230Marker != null) { time1230Marker.label = TimeFormat.current.is24Hour() ? "12:30" : "12:30 PM"; }
        if (time1930Marker != null) { time1930Marker.label = TimeFormat.current.is24Hour() ? "19:30" : "7:30 PM"; }
    }

    /**
     * Null-safe helper: a missing layer is ignored; otherwise the label text is formatted with the
     * given formatter and the line moved to newValue, so both always show the same number.
     */
    public static void setLimitValue(LimitLineLayer limit, MisurazioneTextFormatter formatter, float newValue) {
        if (limit == null) {
            return;
        }
        limit.valueLabel = formatter.format(newValue, ValueFormatter.LABEL_FLAGS);
        limit.position = newValue;
    }

    @Override
    public final void initFromAttributes(final AttributeSet attributeSet) {
        if (attributeSet == null) return;
        // try-with-resources closes the StyleReader when the block ends, so every attribute must
        // be read inside it.
        try (final StyleReader reader = new StyleReader(getContext(), attributeSet, R.styleable.GlucoseChart)) {
            final TypedArray attrs = reader.typedArray;
            // A missing axis attribute defaults to 0, i.e. AxisMode.NONE.
            final AxisMode axisMode = AxisMode.fromCode(reader.getInt(R.styleable.GlucoseChart_axis, 0));

            final PaintSet paintSet = reader.paintSpec;
            Paint axis1Paint = null;
            Paint axis2Paint = null;
            Paint axisTextPaint = null;
            // ogni modalita' include anche i paint delle modalita' inferiori
            switch (axisMode) {
            case FULL_LABELS:
                // Each paint follows the same steps: reset the reader, set colour, stroke or text
                // size from attributes, then createPaint.
                reader.reset();
                reader.color(R.styleable.GlucoseChart_colorAxis2);
                reader.textSize(R.styleable.GlucoseChart_textSizeAxis);
                axisTextPaint = reader.createPaint();
                // fall through
            case FULL:
                reader.reset();
                reader.color(R.styleable.GlucoseChart_colorAxis2);
                reader.strokeWidth(R.styleable.GlucoseChart_strokeAxis2);
                // Dash pattern of 2 px drawn and 4 px gap with no phase offset, set on the shared
                // paint spec before createPaint so the axis line comes out dashed.
                paintSet.pathEffect = new DashPathEffect(new float[]{2.0F, 4.0F}, 0.0F);
                axis2Paint = reader.createPaint();
                // fall through
            case MAIN:
                reader.reset();
                reader.color(R.styleable.GlucoseChart_colorAxis1);
                reader.strokeWidth(R.styleable.GlucoseChart_strokeAxis1);
                paintSet.pathEffect = new DashPathEffect(new float[]{2.0F, 4.0F}, 0.0F);
                axis1Paint = reader.createPaint();
                break;
            default:
                break;
            }

            reader.reset();
            reader.color(R.styleable.GlucoseChart_colorBackground);
            final Paint colorBackgroundSet = reader.createPaint();
            reader.reset();
            reader.color(R.styleable.GlucoseChart_colorGlucoseP10_90);
            final Paint colorGlucoseP10_90 = reader.createPaint();
            reader.reset();
            reader.color(R.styleable.GlucoseChart_colorGlucoseP25_75);
            final Paint colorGlucoseP25_75 = reader.createPaint();
            reader.reset();
            reader.color(R.styleable.GlucoseChart_colorLibreGraceTime);
            final Paint colorLibreGraceTime = reader.createPaint();
            reader.reset();
            reader.color(R.styleable.GlucoseChart_colorRange);
            final Paint colorRangeBandA = reader.createPaint();
            reader.reset();
            reader.color(R.styleable.GlucoseChart_colorRangeLowHigh);
            final Paint colorRangeBandB = reader.createPaint();
            reader.reset();
            reader.color(R.styleable.GlucoseChart_colorBorder);
            // The border paint borrows the secondary axis stroke width rather than having its own
            // attribute.
            reader.strokeWidth(R.styleable.GlucoseChart_strokeAxis2);
            final Paint axisColorOut = reader.createPaint();

            reader.reset();
            reader.color(R.styleable.GlucoseChart_colorCalories);
            reader.strokeWidth(R.styleable.GlucoseChart_strokeCalories);
            final Paint colorCalories = reader.createPaint();
            reader.reset();
            reader.color(R.styleable.GlucoseChart_colorCarbohydrates);
            reader.strokeWidth(R.styleable.GlucoseChart_strokeCarbohydrates);
            final Paint colorCarbohydrates = reader.createPaint();

            reader.reset();
            reader.color(R.styleable.GlucoseChart_colorGlucoseAvg);
            reader.strokeWidth(R.styleable.GlucoseChart_strokeGlucoseAvg);
            final Paint colorGlucoseAvg = reader.createPaint();
            reader.reset();
            reader.color(R.styleable.GlucoseChart_colorGlucoseDerivate);
            reader.strokeWidth(R.styleable.GlucoseChart_strokeGlucoseDerivate);
            final Paint colorGlucoseDer = reader.createPaint();
            reader.reset();
            reader.color(R.styleable.GlucoseChart_colorGlucoseMinMax);
            reader.strokeWidth(R.styleable.GlucoseChart_strokeGlucoseMinMax);
            final Paint colorGlucoseMinMax = reader.createPaint();
            reader.reset();
            reader.color(R.styleable.GlucoseChart_colorGlucoseRaw);
            reader.strokeWidth(R.styleable.GlucoseChart_strokeGlucoseRaw);
            final Paint colorGlucoseRaw = reader.createPaint();
            reader.reset();
            reader.color(R.styleable.GlucoseChart_colorInsulin);
            reader.strokeWidth(R.styleable.GlucoseChart_strokeInsulin);
            final Paint colorInsulin = reader.createPaint();

            reader.reset();
            reader.color(R.styleable.GlucoseChart_colorNow);
            reader.strokeWidth(R.styleable.GlucoseChart_strokeAxis2);
            reader.textSize(R.styleable.GlucoseChart_textSizeAxis);
            // The colorNow paint is used for both the line and the text of the sysdate layer.
            final Paint axisColorText = reader.createPaint();

            reader.reset();
            reader.color(R.styleable.GlucoseChart_colorSelection);
            reader.strokeWidth(R.styleable.GlucoseChart_strokeAxis2);
            reader.textSize(R.styleable.GlucoseChart_textSizeAxis);
            final Paint colorSelection = reader.createPaint();

            reader.reset();
            reader.color(R.styleable.GlucoseChart_colorGlucose);
            reader.strokeWidth(R.styleable.GlucoseChart_strokeGlucose);
            reader.textSize(R.styleable.GlucoseChart_glucose_textSize1);
            // Bold text is used for the nominal glucose paint, which glucoseCurve, dateLine and
            // dateLineSecondary share.
            paintSet.typeface = Typeface.DEFAULT_BOLD;
            final Paint glucoseNominalColor = reader.createPaint();

            // Selection radius defaults to 2 and text padding to 0 when the attributes are absent;
            // min, max and percentile lines get radius 0 instead.
            final float selectRadius = attrs.getDimension(R.styleable.GlucoseChart_radius, 2);
            final float textPadding = attrs.getDimension(R.styleable.GlucoseChart_textPadding, 0);

            // sorgenti dati
            timeSeriesA = new TimeSeriesRenderer();
            // The data sources are created before the layers, because the layer constructors
            // receive them.
            timeSeriesB = new TimeSeriesRenderer();
            eventRenderer = new Broadcaster();

            backgroundLayer = new BackgroundLayer(this, colorBackgroundSet);
            axisLineLayer = new AxisLineLayer(this, axisColorOut);

            calorieLayer = new CurveLayer(this, colorCalories, it.ct.glicemia_base.java.Calorie.Measure.CALORIE, eventRenderer);
            carbLayer = new CurveLayer(this, colorCarbohydrates, it.ct.glicemia_base.java.Calorie.Measure.CARBOIDRATI, eventRenderer);

            glucoseCurve = new GlucoseCurveLayer(this, attributeSet, glucoseNominalColor);

            rawLine = new ChartLine(this, colorGlucoseRaw, selectRadius, ChartLine.LineType.DATE, 3, timeSeriesB);
            derivativeLine = new ChartLine(this, colorGlucoseDer, selectRadius, ChartLine.LineType.DER, 2, timeSeriesB);
            dateLine = new ChartLine(this, glucoseNominalColor, selectRadius, ChartLine.LineType.DATE, 2, timeSeriesB);
            dateLineSecondary = new ChartLine(this, glucoseNominalColor, selectRadius, ChartLine.LineType.DATE, 1, timeSeriesB);
            minLine = new ChartLine(this, colorGlucoseMinMax, 0, ChartLine.LineType.MIN, 2, timeSeriesB);
            maxLine = new ChartLine(this, colorGlucoseMinMax, 0, ChartLine.LineType.MAX, 2, timeSeriesB);
            avgLine = new ChartLine(this, colorGlucoseAvg, selectRadius, ChartLine.LineType.AVG, 2, timeSeriesB);
            // The bands receive their percentile bounds as fractions: 10/100 = 0.10 to 0.90, and
            // 0.25 to 0.75.
            p10_90Band = new ChartBand(this, colorGlucoseP10_90, 10f / 100f, 90f / 100f);
            p25_75Band = new ChartBand(this, colorGlucoseP25_75, 25f / 100f, 75f / 100f);
            p05Line = new ChartLine(this, colorGlucoseMinMax, 0, ChartLine.LineType.P05, 2, timeSeriesB);
            medianLine = new ChartLine(this, colorGlucoseAvg, 0, ChartLine.LineType.P50, 2, timeSeriesB);
            p95Line = new ChartLine(this, colorGlucoseMinMax, 0, ChartLine.LineType.P95, 2, timeSeriesB);
            insulinLayer = new InsulinLayer(this, colorInsulin, timeSeriesA);

            // linee livelli glicemici
            lowLimit = new LimitLineLayer(this, axis1Paint, axisTextPaint, 100f, Misurazione.MG_DL.format(100.0, Flags.EMPTY), 1, textPadding, textPadding);
            highLimit = new LimitLineLayer(this, axis2Paint, axisTextPaint, 400f, Misurazione.MG_DL.format(400.0, Flags.EMPTY), 1, textPadding, textPadding);
            // Initial threshold values 50, 70, 170 and 200; refreshVisibility replaces them with
            // the configured thresholds.
            veryLowLimit = new LimitLineLayer(this, axis2Paint, axisTextPaint, 50f, Misurazione.MG_DL.format(50.0, Flags.EMPTY), 2, textPadding, textPadding);
            lowTargetLimit = new LimitLineLayer(this, axis2Paint, axisTextPaint, 70f, Misurazione.MG_DL.format(70.0, Flags.EMPTY), 2, textPadding, textPadding);
            highTargetLimit = new LimitLineLayer(this, axis2Paint, axisTextPaint, 170f, Misurazione.MG_DL.format(170.0, Flags.EMPTY), 1, textPadding, textPadding);
            veryHighLimit = new LimitLineLayer(this, axis2Paint, axisTextPaint, 200f, Misurazione.MG_DL.format(200.0, Flags.EMPTY), 1, textPadding, textPadding);

            libreExpiryLayer = new LibreExpiryLayer(this, colorLibreGraceTime);
            sysdateLayer = new TargetLineLayer(this, axisColorText, axisColorText, STYLE_SYSDATE, textPadding, textPadding);

            // rangeLowHighBand and rangeBandB share the colorRangeLowHigh paint, so the zones on
            // either side of the target look the same, while rangeBandA uses colorRange.
            rangeLowHighBand = new RangeLayer(this, colorRangeBandB);
            rangeBandA = new RangeLayer(this, colorRangeBandA);
            rangeBandB = new RangeLayer(this, colorRangeBandB);

            // The title starts at position 0 with an empty label; updateTimeLabels sets its
            // position and refreshSeries its text.
            titleLayer = new LabelLayer(this, colorSelection, colorSelection, 0, "", 3, textPadding, textPadding);
            referenceLayer = new ReferenceLayer(this, axis1Paint, axisTextPaint, STYLE_LABELED, textPadding, textPadding);

            // marker ora (frazione di giorno)
            time730Marker = new TimeMarkerLayer(this, axis2Paint, axisTextPaint, 7.5f / 24f, " 7:30", textPadding, textPadding);
            time1230Marker = new TimeMarkerLayer(this, axis2Paint, axisTextPaint, 12.5f / 24f, " 12:30", textPadding, textPadding);
            time1930Marker = new TimeMarkerLayer(this, axis2Paint, axisTextPaint, 19.5f / 24f, " 19:30", textPadding, textPadding);

            // i layer vengono aggiunti nell'ordine di disegno
            this.addLayer(backgroundLayer);

            this.addLayer(rangeLowHighBand);
            this.addLayer(rangeBandA);
            this.addLayer(rangeBandB);

            this.addLayer(libreExpiryLayer);

            this.addLayer(p10_90Band);
            this.addLayer(p25_75Band);

            this.addLayer(p05Line);
            this.addLayer(medianLine);
            this.addLayer(p95Line);
            this.addLayer(minLine);
            this.addLayer(maxLine);
            this.addLayer(avgLine);

            this.addLayer(lowLimit);
            this.addLayer(highLimit);
            this.addLayer(veryLowLimit);
            this.addLayer(lowTargetLimit);
            this.addLayer(highTargetLimit);
            this.addLayer(veryHighLimit);

            this.addLayer(referenceLayer);
            this.addLayer(time730Marker);
            this.addLayer(time1230Marker);
            this.addLayer(time1930Marker);

            this.addLayer(insulinLayer);
            this.addLayer(calorieLayer);
            this.addLayer(carbLayer);
            this.addLayer(rawLine);
            this.addLayer(derivativeLine);
            this.addLayer(dateLine);
            this.addLayer(dateLineSecondary);
            this.addLayer(glucoseCurve);
            this.addLayer(sysdateLayer);

            this.addLayer(titleLayer);

            this.addLayer(axisLineLayer);

            final DateT sysdate = DateT.getSysdate();
            // By default the scrollable X range spans 20 days before to 20 days after now, and the
            // Y range spans 0 to 800.
            final DateT min = sysdate.addDays(reader.getInt(R.styleable.GlucoseChart_rangeDaysMin, -20));
            final DateT max = sysdate.addDays(reader.getInt(R.styleable.GlucoseChart_rangeDaysMax, +20));
            final float yRangeMin = reader.getInt(R.styleable.GlucoseChart_rangeGlucoseMin, 0);
            final float yRangeMax = reader.getInt(R.styleable.GlucoseChart_rangeGlucoseMax, 800);
            final ZoomState temp = this.zoomState;

            // Zoom attributes are percentages: defaults of 100 and 500 give a minimum of 1.0 and a
            // maximum of 5.0. The current zoom is set to 1 before update.
            temp.minZoom.set(0, reader.getInt(R.styleable.GlucoseChart_zoomMin, 100) * 0.01f);
            temp.zoom.set(0, 1f);
            temp.maxZoom.set(0, reader.getInt(R.styleable.GlucoseChart_zoomMax, 500) * 0.01f);
            temp.update();

            final ChartViewport tempX = this.xViewport;
            tempX.min = DateT.toFloat(min);
            tempX.max = DateT.toFloat(max);
            // The chained assignment sets start first, then makes length = 1.0 - start so that
            // start + length = 1.0; for example, a start of 0.75 gives a length of 0.25.
            tempX.length = 1.0f - (tempX.start = defaultStartX());
            // The cursor starts at the current time, and clamp keeps the window inside min and max
            // before update.
            tempX.cursor = DateT.toFloat(sysdate);
            tempX.clamp();
            tempX.update();

            final ChartViewport tempY = this.yViewport;
            tempY.min = yRangeMin;
            tempY.start = 0.0f;
            tempY.cursor = 0.0f;
            // Y start is 0, so length equals defaultLengthY().
            tempY.length = defaultLengthY() - tempY.start;
            tempY.max = yRangeMax;
            tempY.clamp();
            tempY.update();

            // The secondary scales map the glucose axis so that glucose 100 sits at zero, with 15,
            // 0.2 and 1 glucose units per unit of each. With the default 0..800 range, insulin
            // spans -6.67..46.67, calories -500..3500 and carbs -100..700.
            insulinLayer.rangeMin = (yRangeMin - 100f) / 15f;
            insulinLayer.rangeMax = (yRangeMax - 100f) / 15f;
            calorieLayer.rangeMin = (yRangeMin - 100f) / 0.2f;
            calorieLayer.rangeMax = (yRangeMax - 100f) / 0.2f;
            carbLayer.setRangeMin((yRangeMin - 100f) / 1f);
            carbLayer.setRangeMax((yRangeMax - 100f) / 1f);
            // Visibility and unit labels can only be applied now, because the layers they touch
            // were null until this point.
            this.refreshVisibility();
            applyUnit(FormatterFactory.current());

            // Restores the persisted zoom around the axis centres; the override of onZoomChanged
            // then writes the same value back to ZOOM_OPTION.
            onZoomChanged(ZOOM_OPTION.getFloat(), xAxis().center(), yAxis().center());
            refreshLayout();
            // Reads a fresh sysdate rather than the one captured earlier in this method.
            moveTo(DateT.getSysdate());
        }
        // Runs only after the layers exist, and only when an attribute set was supplied.
        super.initFromAttributes(attributeSet);
    }

    @Override
    public final void refreshSeries() {
        final ChartViewport tempX = this.xViewport;

        // The base class refreshes first, so the viewport start and length used below are current.
        super.refreshSeries();

        try {
            // margine di 15 minuti ai lati dell'intervallo visibile
            final DateT left = DateT.fromFloat(tempX.start - 0.010416667F);
            final DateT right = DateT.fromFloat(tempX.start + tempX.length + 0.010416667F);

            if (timeSeriesA != null) {
                // Each source has its own try so that a failure in one is logged and the others
                // still load.
                try {
                    timeSeriesA.load(left, right, 2);
                } catch (Throwable t) {
                    AppLog.error(t);
                }
            }
            if (timeSeriesB != null) {
                try {
                    timeSeriesB.load(left, right, 1);
                } catch (Throwable t) {
                    AppLog.error(t);
                }
            }
            if (eventRenderer != null) {
                try {
                    eventRenderer.load(left, right);
                } catch (Throwable t) {
                    AppLog.error(t);
                }
            }

            if (titleLayer != null) {
                // The title text is rebuilt after loading from the X and Y label markers.
                titleLayer.label = buildLabel(xLabelMarkers);
                titleLayer.valueLabel = buildLabel(yLabelMarkers);
            }
        } catch (Throwable t) {
            AppLog.error(t);
        }
    }

    /** ----------------------------------------------------------------------------------------
     * flags configurazione
     */
    public final void setFlags(final Flags flags) {
        // Objects.equals handles a null on either side. The new flags are always stored, but
        // visibility is recomputed only when they differ, and no redraw is requested here.
        final boolean diff = !Objects.equals(this.flags, flags);
        this.flags = flags;
        if (diff) refreshVisibility();
    }

    /**
     * Called from initFromAttributes, setFlags, on becoming visible and on any option change. Null
     * checks make it a no-op for layers not yet built, and the axis, date, band, median and title
     * layers depend on the flags alone.
     */
    public final void refreshVisibility() {
        if (this.backgroundLayer != null) this.backgroundLayer.visible = flags.has(FLAG_AXIS);
        if (this.axisLineLayer != null) this.axisLineLayer.visible = flags.has(FLAG_AXIS);
        if (this.dateLine != null) this.dateLine.visible = flags.has(FLAG_DATES);
        if (this.dateLineSecondary != null) this.dateLineSecondary.visible = flags.has(FLAG_TIMES);
        if (this.p10_90Band != null) this.p10_90Band.visible = flags.has(FLAG_P10_90);
        if (this.p25_75Band != null) this.p25_75Band.visible = flags.has(FLAG_P25_75);
        if (this.medianLine != null) this.medianLine.visible = flags.has(FLAG_MEDIAN);
        if (this.p05Line != null) this.p05Line.visible = flags.has(FLAG_P05) && P05_OPTION.isEnabled();
        if (this.p95Line != null) this.p95Line.visible = flags.has(FLAG_P95) && P95_OPTION.isEnabled();
        if (this.avgLine != null) this.avgLine.visible = flags.has(FLAG_AVG) && AVG_OPTION.isEnabled();
        if (this.minLine != null) this.minLine.visible = flags.has(FLAG_MIN) && MIN_OPTION.isEnabled();
        if (this.maxLine != null) this.maxLine.visible = flags.has(FLAG_MAX) && MAX_OPTION.isEnabled();
        if (this.derivativeLine != null) this.derivativeLine.visible = flags.has(FLAG_DERIVATIVE) && DER_OPTION.isEnabled();
        if (this.rawLine != null) this.rawLine.visible = flags.has(FLAG_RAW) && RAW_OPTION.isEnabled();
        if (this.glucoseCurve != null) this.glucoseCurve.visible = flags.has(FLAG_VALUE) && VALUE_OPTION.isEnabled();
        if (this.insulinLayer != null) this.insulinLayer.visible = flags.has(FLAG_INSULIN) && INSULIN_OPTION.isEnabled();
        if (this.calorieLayer != null) this.calorieLayer.visible = flags.has(FLAG_CALORIES) && CALORIE_OPTION.isEnabled();
        if (this.carbLayer != null) this.carbLayer.visible = flags.has(FLAG_CARBS) && CARB_OPTION.isEnabled();
        if (this.sysdateLayer != null) this.sysdateLayer.visible = flags.has(FLAG_SYSDATE_LINE) && SYSDATE_OPTION.isEnabled();
        if (this.titleLayer != null) this.titleLayer.visible = flags.has(FLAG_LABELS);
        // FLAG_LABEL_MODE switches the reference layer between labelled and plain style instead of
        // hiding it.
        if (this.referenceLayer != null) this.referenceLayer.style = (flags.has(FLAG_LABEL_MODE) ? ChartBase.STYLE_LABELED : ChartBase.STYLE_PLAIN);

        final MisurazioneTextFormatter formatter = FormatterFactory.current();
        // The thresholds are read on each call, so changed settings take effect on the next
        // refresh.
        final float valLow = GlucoseKeys.LOW.getFloat();
        final float valTargetLow = GlucoseKeys.TARGET_LOW.getFloat();
        final float valTargetHigh = GlucoseKeys.TARGET_HIGH.getFloat();
        final float valHigh = GlucoseKeys.HIGH.getFloat();

        if (libreExpiryLayer != null) {
            final LibrePatch p = AppSession.current.getLibrePatch();
            // The grace window shows only when a patch exists, the flag is set and both expiration
            // dates are known.
            final boolean visible = p != null && flags.has(FLAG_LIBRE_EXPIRY) && p.getOfficialExpirationDate() != null && p.getExpirationDate() != null;
            libreExpiryLayer.visible = visible;
            if (visible) {
                float start = DateT.toFloat(p.getOfficialExpirationDate());
                float end = DateT.toFloat(p.getExpirationDate());
                // When the real expiration is not after the official one, the window is drawn 9
                // hours wide: end = start + 0.375 day.
                if (end <= start) end = start + 9f / 24f;
                libreExpiryLayer.start = start;
                libreExpiryLayer.end = end;
            }
        }
        // The band is moved only when low is below target low; otherwise it keeps its previous
        // bounds, and its visibility is not changed here. rangeBandB below follows the same rule.
        if (rangeLowHighBand != null && (valLow < valTargetLow)) {
            rangeLowHighBand.start = valLow;
            rangeLowHighBand.end = valTargetLow;
        }
        if (rangeBandA != null) {
            rangeBandA.start = valTargetLow;
            rangeBandA.end = valTargetHigh;
        }
        if (rangeBandB != null && (valTargetHigh < valHigh)) {
            rangeBandB.start = valTargetHigh;
            rangeBandB.end = valHigh;
        }

        // aggiornamento elementi UI relativi a limiti
        if (veryLowLimit != null) this.setLimitValue(veryLowLimit, formatter, valLow);
        if (lowTargetLimit != null) this.setLimitValue(lowTargetLimit, formatter, valTargetLow);
        if (highTargetLimit != null) this.setLimitValue(highTargetLimit, formatter, valTargetHigh);
        if (veryHighLimit != null) this.setLimitValue(veryHighLimit, formatter, valHigh);
    }

    public ChartGlucose(final Context context, final AttributeSet attrs) {
        // Builds no layers; every layer field stays null until initFromAttributes runs with a
        // non-null attribute set.
        super(context, attrs);
    }

    @Override
    public final void onZoomChanged(final float zoom, final float centerX, final float centerY) {
        // The base applies the zoom first, and the resulting factor is then persisted for the next
        // initialisation.
        super.onZoomChanged(zoom, centerX, centerY);
        ZOOM_OPTION.setFloat(zoom);
    }

    // al cambio di unita' si aggiornano solo le linee fisse
    @Override
    public final void applyUnit(final MisurazioneTextFormatter formatter) {
        // Formatters are compared by identity. Only MG_DL and MMOL_L are handled; any other
        // formatter leaves both fixed lines as they were.
        if (formatter == Misurazione.MG_DL) {
            setLimitValue(lowLimit, formatter, 100);
            setLimitValue(highLimit, formatter, 400);
        }
        else if (formatter == Misurazione.MMOL_L) {
            // For mmol/L the positions come from MMOL_L.fromUnit applied to 5.5 and 22, and the
            // labels are formatted by the same formatter.
            setLimitValue(lowLimit, formatter, (float) Misurazione.MMOL_L.fromUnit(5.5));
            setLimitValue(highLimit, formatter, (float) Misurazione.MMOL_L.fromUnit(22));
        }
    }

    @Override
    public final void onVisibilityChanged(final View view, final int newVisibility) {
        super.onVisibilityChanged(view, newVisibility);
        final UniqueId ids = keyGenerator;
        // On VISIBLE the visibility and unit labels are refreshed before the listeners are
        // registered, so the first drawing uses current settings.
        if (newVisibility == View.VISIBLE) {
            refreshVisibility();
            applyUnit(FormatterFactory.current());

            // A new measurement scrolls the chart to the current time.
            AppSession.current.measurementListeners.add(e -> ChartGlucose.this.moveTo(DateT.getSysdate()), ids.get());
            // A data change reloads the series and requests a redraw; postInvalidate only queues
            // the redraw and may be called off the UI thread.
            DataEvents.current.eventListeners.add(e -> {
                refreshSeries();
                postInvalidate();
            }, ids.get());
            // Sensor events only request a redraw without reloading the series.
            SensorEvents.current.sensorListeners.add(e -> postInvalidate(), ids.get());
            // An option change recomputes layer visibility and then redraws.
            NodeTarget.changeListeners.add(e -> {
                refreshVisibility();
                postInvalidate();
            }, ids.get());
        } else {
            // Any other visibility (INVISIBLE or GONE) removes the four listeners by key from
            // keyGenerator.
            AppSession.current.measurementListeners.remove(ids.get());
            DataEvents.current.eventListeners.remove(ids.get());
            SensorEvents.current.sensorListeners.remove(ids.get());
            NodeTarget.changeListeners.remove(ids.get());
        }
    }
}
