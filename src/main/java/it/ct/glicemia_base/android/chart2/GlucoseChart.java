/*
 * GlucoseChart is a zoomable, scrollable chart view that builds all of its drawing layers from XML
 * styled attributes and then keeps them in step with the app Settings. applyAttributes turns the
 * attributes into Paint objects, creates the glucose, statistic, insulin, nutrient, threshold,
 * time-label and cursor layers, registers them in stacking order, and sets the zoom bounds and the
 * date range. Later, notifyRangeChanged rewrites the selection cursor text and stores the selected
 * date; refreshLayers applies visibility flags and the user thresholds; onUnitChanged relabels the
 * fixed thresholds. The zoom multiplier is written back to Settings.zoom in both setZoom and
 * onChartRangeChanged. Every method that touches a layer checks it for null, because the layers
 * exist only once applyAttributes has run with attributes.
 */
package it.ct.glicemia_base.android.chart2;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import it.ct.common.android.ApplicationT;
import it.ct.common.android.chart2.ChartT;
import it.ct.common.android.chart2.LayerXaxis;
import it.ct.common.android.chart2.LayerYaxis;
import it.ct.common.java.DateT;
import it.ct.freestylelibre.java.LibrePatch;
import it.ct.glicemia_base.R;
import it.ct.glicemia_base.android.GlicemiaBase;
import it.ct.glicemia_base.java.Calorie;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.TableMisurazioni;

import unnamed.LayerBackground;
import unnamed.LayerBorder;
import unnamed.LayerTimeLabel;
import unnamed.TimeFormatUtil;
import unnamed.Settings;
import unnamed.Keys;
import unnamed.LayerDayLabel;
import unnamed.StringFormatUtil;
import unnamed.LayerMarkers;
import unnamed.LayerRange;
import unnamed.LayerLibrePatch;
import unnamed.LayerDateYaxis;

/**
 * Glucose chart with its layers.
 * 
 * @see GlucoseBaseChart
 */
public class GlucoseChart
    extends GlucoseBaseChart
{


	/**
	 * These formats are built from string resources when the class is loaded, so
	 * ApplicationT.getInstance() must already return a usable instance at that point.
	 */
	public static final DateT.Format dayDateFormat        = new DateT.Format(ApplicationT.getInstance().getString(R.string.um_format_graph_day_date));
	public static final DateT.Format currentTimeFormat    = new DateT.Format(ApplicationT.getInstance().getString(R.string.um_format_graph_current_time));
	public static final DateT.Format selectedTimeFormat   = new DateT.Format(ApplicationT.getInstance().getString(R.string.um_format_graph_selected_time));
	
	
	
	/** level of axis drawing */
	public enum Axis {
		/**
		 * Each level is the integer that the XML axis attribute carries; fromValue maps it back to
		 * a constant.
		 */
		NONE(0), 
		MAIN(1), 
		FULL(2), 
		FULL_LABELS(3);

		public final int level;

		Axis(int level) {
			this.level = level;
		}

		/**
		 * This is a linear scan over the four constants. Any unknown level, such as 7, falls back
		 * to NONE instead of throwing.
		 */
		public static Axis fromValue(int level) {
			for (Axis a : values())
				if (a.level == level) return a;
			return NONE;
		}
	}

	/**
	 * Read from XML in applyAttributes. Its value decides which axis paints are created and
	 * whether the cursor label gets a leading blank line.
	 */
	public Axis axis;
	
	/**
	 * All layer fields stay null until applyAttributes runs with a non-null AttributeSet, which is
	 * why the refresh methods guard each one.
	 */
	public LayerGlicemia   libreRawGlucoseLayer;
	public LayerLibrePatch librePatchLayer;
	public LayerGlicemia   derivateLayer;
	public LayerGlicemia   libreGlucoseLayer;       
	public LayerGlicemia   manualGlucoseLayer;      
	public LayerGlicemia   minLayer;
	public LayerGlicemia   maxLayer;
	public LayerGlicemia   averageLayer;
	public LayerRange		rangeLayer;
	public LayerInsulina   insulinLayer;     
	public LayerMarkers    markersLayer;
	public LayerCalorie    calorieLayer;           
	public LayerCalorie    carbohydrateLayer;

	/**
	 * Lines at fixed glucose values. Low and target are moved from Settings in refreshLayers.
	 * High, very high and extreme are relabelled by onUnitChanged.
	 */
	public LayerXaxis      highThresholdXaxis;
	public LayerXaxis      veryHighThresholdXaxis;
	public LayerXaxis      extremeThresholdXaxis;
	public LayerXaxis      lowThresholdXaxis;
	public LayerXaxis      targetThresholdXaxis;
	
	public LayerYaxis      dateYaxis;
	
	/**
	 * Selection cursor whose position and two-part text are set in notifyRangeChanged.
	 */
	public LayerYaxis      mainYaxis;
	
	/**
	 * Fixed time-of-day markers; their 24-hour or AM/PM text is replaced in notifyRangeChanged.
	 */
	public LayerTimeLabel  sevenThirtyLabel;
	public LayerTimeLabel  twelveThirtyLabel;
	public LayerTimeLabel  nineteenThirtyLabel;



	/**
	 * Instantiates a new glucose chart.
	 * 
	 * @param context
	 *          the context
	 */
	public GlucoseChart(Context context) {
		super(context);
	}



	/**
	 * Instantiates a new glucose chart.
	 * 
	 * @param context
	 *          the context
	 * @param attrs
	 *          the attrs
	 */
	public GlucoseChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


    /**
     * Instantiates a new glucose chart.
     * 
     * @param context
     *          the context
     * @param attrs
     *          the attrs
     * @param defStyle
     *          the def style
     */
    public GlucoseChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



	/** {@inheritDoc} */
	@Override
	public void applyAttributes(AttributeSet attrs) {
		// With no attributes the method returns before super.applyAttributes, so no layers are
		// built and the base class gets no attributes either.
		if (attrs == null) return;

		// The TypedArray is released in the finally block, and every read from it must happen
		// before that point.
		TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.GlucoseChart, 0, 0);

		// If the axis attribute is missing, the default is NONE, so no axis paints are made.
		this.axis = Axis.fromValue(a.getInt(R.styleable.GlucoseChart_axis, Axis.NONE.level));

		// These paints stay null for axis levels that don't need them. The layers that take them
		// are still created, but with null paints.
		Paint axisBigLabelPaint = null;
		Paint axisMainPaint = null;
		Paint axisOtherPaint = null;

		try {

			// Forces software rendering for this view before any paint is configured.
			setLayerType(LAYER_TYPE_SOFTWARE, null);

			// MAIN builds only the main axis paint. FULL adds the secondary axis paint.
			// FULL_LABELS also adds a label paint that uses the secondary color and the axis text
			// size.
			switch (axis) {

				case NONE: {
					break;
				}

				case FULL: {
					axisOtherPaint = createPaint(a, R.styleable.GlucoseChart_colorAxis2, R.styleable.GlucoseChart_strokeAxis2, -1);
					axisMainPaint  = createPaint(a, R.styleable.GlucoseChart_colorAxis,  R.styleable.GlucoseChart_strokeAxis1, -1);
					break;
				}

				case FULL_LABELS: {
					axisBigLabelPaint = createPaint(a, R.styleable.GlucoseChart_colorAxis2, -1, R.styleable.GlucoseChart_textSizeAxis);

					axisOtherPaint = createPaint(a, R.styleable.GlucoseChart_colorAxis2, R.styleable.GlucoseChart_strokeAxis2, -1);
					axisMainPaint  = createPaint(a, R.styleable.GlucoseChart_colorAxis,  R.styleable.GlucoseChart_strokeAxis1, -1);
					break;
				}

				case MAIN: {
					axisMainPaint = createPaint(a, R.styleable.GlucoseChart_colorAxis,  R.styleable.GlucoseChart_strokeAxis1, -1);
					break;
				}
			}


			// In createPaint, -1 means "attribute not used". The background paint therefore gets
			// only a color, with no stroke or text size.
			Paint backgroundPaint   = createPaint(a, R.styleable.GlucoseChart_colorBackground, -1, -1);
			Paint borderPaint       = createPaint(a, R.styleable.GlucoseChart_colorBorder,     R.styleable.GlucoseChart_strokeAxis2,-1);

			Paint caloriePaint      = createPaint(a, R.styleable.GlucoseChart_colorCalories,                 R.styleable.GlucoseChart_strokeLine, -1);
			Paint carboidratiPaint  = createPaint(a, R.styleable.GlucoseChart_colorCarbohydrates,            R.styleable.GlucoseChart_strokeLine, -1);
			// This is the only series paint given a text size. The libre, manual and marker layers
			// share it.
			Paint glucosePaint      = createPaint(a, R.styleable.GlucoseChart_colorGlucose,                  R.styleable.GlucoseChart_strokeLine, R.styleable.GlucoseChart_glucose_textSize1);
			Paint medGlucosePaint   = createPaint(a, R.styleable.GlucoseChart_colorGlucoseAvg,               R.styleable.GlucoseChart_strokeLine, -1);
			Paint derivatePaint     = createPaint(a, R.styleable.GlucoseChart_colorGlucoseDerivate,          R.styleable.GlucoseChart_strokeLine, -1);
			Paint libreRawGlucosePaint= createPaint(a, R.styleable.GlucoseChart_colorGlucoseRaw,             R.styleable.GlucoseChart_strokeLine, -1);
			Paint insulinePaint     = createPaint(a, R.styleable.GlucoseChart_colorInsulin,                  R.styleable.GlucoseChart_strokeLine, -1);

			Paint graceTimePaint    = createPaint(a, R.styleable.GlucoseChart_colorLibreGraceTime,           -1, -1);
			Paint nowPaint          = createPaint(a, R.styleable.GlucoseChart_colorNow,                      R.styleable.GlucoseChart_strokeAxis2,R.styleable.GlucoseChart_textSizeAxis);
			Paint rangePaint        = createPaint(a, R.styleable.GlucoseChart_colorRange,                    -1, -1);
			Paint selectionPaint    = createPaint(a, R.styleable.GlucoseChart_colorSelection,                R.styleable.GlucoseChart_strokeAxis2,R.styleable.GlucoseChart_textSizeAxis);


			// Dash pattern of 2 units drawn and 4 units skipped, starting at phase 0. Both axis
			// paints are null-checked because lower axis levels leave them unset.
			if (axisMainPaint != null) axisMainPaint.setPathEffect(new DashPathEffect(new float[]{2, 4}, 0));
			if (axisOtherPaint != null) axisOtherPaint.setPathEffect(new DashPathEffect(new float[]{2, 4}, 0));
			// Bolds the shared glucose paint, so the libre, manual and marker layers all draw bold
			// text.
			if (glucosePaint != null) glucosePaint.setTypeface(Typeface.create(glucosePaint.getTypeface(), Typeface.BOLD));


			// getDimension returns pixels. When the attributes are absent, the defaults are a
			// radius of 2 and padding of 0.
			float mainGlucoseRadius	= a.getDimension(R.styleable.GlucoseChart_radius, 2);
			float labelXPadding		= a.getDimension(R.styleable.GlucoseChart_textPadding, 0);

			
			this.calorieLayer           =                          new LayerCalorie   (this, caloriePaint, Calorie.Nutriente.CALORIE, LayerCalorie.Type.DATE);
			this.carbohydrateLayer      =                          new LayerCalorie   (this, carboidratiPaint, Calorie.Nutriente.CARBOIDRATI, LayerCalorie.Type.DATE);
			this.markersLayer           =                          new LayerMarkers   (this, glucosePaint);
			this.libreRawGlucoseLayer   =                          new LayerGlicemia  (this, libreRawGlucosePaint, mainGlucoseRadius, LayerGlicemia.Type.DATE, LayerGlicemia.Source.LIBRE_RAW);
			this.derivateLayer          =                          new LayerGlicemia  (this, derivatePaint       , mainGlucoseRadius, LayerGlicemia.Type.DER , LayerGlicemia.Source.LIBRE     );
			this.libreGlucoseLayer      =                          new LayerGlicemia  (this, glucosePaint        , mainGlucoseRadius, LayerGlicemia.Type.DATE, LayerGlicemia.Source.LIBRE     );
			this.manualGlucoseLayer     =                          new LayerGlicemia  (this, glucosePaint        , mainGlucoseRadius, LayerGlicemia.Type.DATE, LayerGlicemia.Source.MANUAL    );
			// The min and max layers get a radius of 0, while the average layer gets the main
			// radius. All three share the average color.
			this.minLayer               =                          new LayerGlicemia  (this, medGlucosePaint     , 0                , LayerGlicemia.Type.MIN , LayerGlicemia.Source.LIBRE     );
			this.maxLayer               =                          new LayerGlicemia  (this, medGlucosePaint     , 0                , LayerGlicemia.Type.MAX , LayerGlicemia.Source.LIBRE     );
			this.averageLayer           =                          new LayerGlicemia  (this, medGlucosePaint     , mainGlucoseRadius, LayerGlicemia.Type.AVG , LayerGlicemia.Source.LIBRE     );
			this.insulinLayer           =                          new LayerInsulina  (this, insulinePaint       , LayerInsulina.Type.DATE);

			// X axis scale
			this.highThresholdXaxis      = new LayerXaxis(this, axisMainPaint   , axisBigLabelPaint,        100,   "", Misurazione.UnitaDiMisura.MG_DL.format(100.0, Keys.PLAIN), LayerXaxis.Align.TOP   , labelXPadding,labelXPadding);
			this.veryHighThresholdXaxis  = new LayerXaxis(this, axisOtherPaint  , axisBigLabelPaint,        400,   "", Misurazione.UnitaDiMisura.MG_DL.format(400.0, Keys.PLAIN), LayerXaxis.Align.TOP   , labelXPadding,labelXPadding);
			this.extremeThresholdXaxis   = new LayerXaxis(this, axisOtherPaint  , axisBigLabelPaint,        600,   "", Misurazione.UnitaDiMisura.MG_DL.format(600.0, Keys.PLAIN), LayerXaxis.Align.TOP   , labelXPadding,labelXPadding);
			this.lowThresholdXaxis       = new LayerXaxis(this, axisOtherPaint  , axisBigLabelPaint,         50,   "", Misurazione.UnitaDiMisura.MG_DL.format( 50.0, Keys.PLAIN), LayerXaxis.Align.BOTTOM, labelXPadding,labelXPadding);
			this.targetThresholdXaxis    = new LayerXaxis(this, axisOtherPaint  , axisBigLabelPaint,        150,   "", Misurazione.UnitaDiMisura.MG_DL.format(150.0, Keys.PLAIN), LayerXaxis.Align.TOP   , labelXPadding,labelXPadding);

			// Hidden or shown in refreshLayers, depending on whether a current sensor patch
			// exists.
			this.librePatchLayer         =                          new LayerLibrePatch(this, graceTimePaint);

			this.dateYaxis               =                          new LayerDateYaxis (this, nowPaint, nowPaint, currentTimeFormat, LayerYaxis.LabelPosition.BOTTOM, LayerYaxis.Align.RIGHT, labelXPadding,labelXPadding);
			this.rangeLayer				 =                          new LayerRange(this, rangePaint);

			// Starts at value 0 with empty text; notifyRangeChanged positions and labels it.
			this.mainYaxis               =                          new LayerYaxis     (this, selectionPaint, selectionPaint, 0, "", "", LayerYaxis.Align.AUTO, labelXPadding,labelXPadding);

			// Positions are fractions of a day. 7:30 is 7.5/24 = 0.3125, 12:30 is 12.5/24 ≈
			// 0.5208333, and 19:30 is 19.5/24 = 0.8125.
			this.sevenThirtyLabel          = new LayerTimeLabel(this, axisOtherPaint, axisBigLabelPaint,       0.3125, 1.0d, " 7:30" , "", LayerYaxis.Align.RIGHT, labelXPadding,labelXPadding);
			this.twelveThirtyLabel         = new LayerTimeLabel(this, axisOtherPaint, axisBigLabelPaint, 0.520833333333333334, 1.0d, " 12:30", "", LayerYaxis.Align.RIGHT, labelXPadding,labelXPadding);
			this.nineteenThirtyLabel       = new LayerTimeLabel(this, axisOtherPaint, axisBigLabelPaint,      0.8125, 1.0d, " 19:30", "", LayerYaxis.Align.RIGHT, labelXPadding,labelXPadding);

			// Fixed value ranges for the secondary scales. Insulin spans -6 to 42, calories -500
			// to 3500, and carbohydrates -100 to 700.
			this.insulinLayer.setMinValue    (- 6.0);
			this.insulinLayer.setMaxValue    ( 42.0);
			this.calorieLayer.setMinValue      (-500.0);
			this.calorieLayer.setMaxValue      (3500.0);
			this.carbohydrateLayer.setMinValue(-100.0);
			this.carbohydrateLayer.setMaxValue( 700.0);

            // The marker style reads its own attributes from the same AttributeSet, independent of
            // the TypedArray above.
            markersLayer.getStyle().loadAttributes(getContext(), attrs);
            
            //////////////////////////////////////////////////////////////////////////////////
            // LAYERS ORDER
            //////////////////////////////////////////////////////////////////////////////////
            
            addLayer( new LayerBackground (this, backgroundPaint)            );
            
            // Layers are registered in this sequence, from the background first to the border
            // last. Glucose curves and markers come after the axes and the nutrient layers.
            addLayer( rangeLayer        ); // dopo background
           
            addLayer( librePatchLayer   );
            
            addLayer( minLayer          );
            addLayer( maxLayer          );
            addLayer( averageLayer      );
            
            addLayer( highThresholdXaxis);
            addLayer( veryHighThresholdXaxis);
            addLayer( extremeThresholdXaxis);
            addLayer( lowThresholdXaxis );
            addLayer( targetThresholdXaxis);
            
            // The background, day label and border layers are not kept in fields, so nothing after
            // this method can reach them.
            addLayer( new LayerDayLabel        (this, axisMainPaint, axisBigLabelPaint, dayDateFormat, LayerYaxis.Align.RIGHT, labelXPadding,labelXPadding) );
            addLayer( sevenThirtyLabel  ); // dopo dayLabel
            addLayer( twelveThirtyLabel ); // dopo dayLabel
            addLayer( nineteenThirtyLabel);// dopo dayLabel
            
            addLayer( insulinLayer      );
            addLayer( calorieLayer      );
            addLayer( carbohydrateLayer );
            
            addLayer( libreRawGlucoseLayer);
			addLayer( derivateLayer         );
			
            addLayer( libreGlucoseLayer     );
            addLayer( manualGlucoseLayer    );
            addLayer( markersLayer          );
            
            addLayer( dateYaxis         );
            
            addLayer( mainYaxis         );
            
            addLayer( new LayerBorder      (this, borderPaint)         );
          
////////////////////////////////////////////////////////////////////////////////////////////
			

			DateT now = DateT.now();

			// Enables both pinch zoom and scrolling.
			setFlags(Keys.combine(ChartT.FLAG_ZOOM, ChartT.FLAG_SCROLL));

			// Zoom bounds default to 1 and 5 when not set in XML.
			setZoomMin(a.getInteger(R.styleable.GlucoseChart_zoomMin,  1));
			setZoomMax(a.getInteger(R.styleable.GlucoseChart_zoomMax,  5));

			// By default the scrollable range spans 20 days before and 20 days after the moment
			// this method runs. The range is not moved later as time passes.
			setChartXmin(ChartT.toChartX(now.minusDays(a.getInteger(R.styleable.GlucoseChart_rangeDaysMin, 20))));
			setChartXmax(ChartT.toChartX(now.plusDays((double) a.getInteger(R.styleable.GlucoseChart_rangeDaysMax, 20))));

			// setZoom AFTER range set
			onUnitChanged(GlicemiaBase.getUnitaDiMisura());
			// Restores the saved zoom. The setZoom override writes the same value back to
			// Settings.zoom.
			setZoom(Settings.zoom.getValue());
			
		}
		finally {
			// Recycled before the base class runs, so super.applyAttributes receives only the raw
			// AttributeSet.
			a.recycle();
		}

		// The base class gets the attributes only after every layer has been created and
		// registered.
		super.applyAttributes(attrs);
	}
	
	

	

	
	/** {@inheritDoc} */
	@Override
    public void notifyRangeChanged() {

		super.notifyRangeChanged();

		// DEFAULT_FORMATTER is used only while raw libre values are shown; otherwise the text uses
		// PLAIN keys.
		Keys keys = (Settings.showLibreRaw.getBoolean()) 
		              ? DEFAULT_FORMATTER
		              : Keys.PLAIN;
		
		// The selected position is converted to a date and persisted on every range change, even
		// before mainYaxis exists.
		DateT selectedDate = ChartT.toDate(getSelectedChartX());
		
		Settings.selectedDate.setValue(selectedDate);
		
		// mainYaxis is null until applyAttributes has built the layers.
		if (mainYaxis != null) {

		    String infoString = buildInfoText(keys);
		    
		    // Counts whole days between midnights, so different times within the same day give 0.
		    double selectedDifferenceFromNowDays = DateT.daysBetween(selectedDate.startOfDay(), DateT.now().startOfDay());
		    String selectedTime = selectedTimeFormat.format(selectedDate);
			
		    mainYaxis.setValue(getSelectedChartX());
		    // FULL_LABELS puts a blank line before the info text; other axis levels show it as is.
		    mainYaxis.setLabel(axis == Axis.FULL_LABELS ? StringFormatUtil.format(" \n%1$s", infoString) : infoString            );
		    // When the selection is on today, only the time is shown. Otherwise the day difference
		    // follows with no decimals, for example "14:05 (2)", and a trailing newline and space
		    // end either form.
		    mainYaxis.setSubLabel(         StringFormatUtil.format( selectedDifferenceFromNowDays == 0 ? "%1$s\n " : "%1$s (%2$.0f)\n ",  selectedTime   , selectedDifferenceFromNowDays));
		}

		
		// 24 hours or AM/PM labels

		if (sevenThirtyLabel != null)    sevenThirtyLabel   .setLabel(TimeFormatUtil.is24HourFormat()  ?  "7:30" : "7.30 AM" );
		// These labels replace the strings given at construction and are re-evaluated each time
		// the range changes, so a system 12/24-hour switch shows up on the next change.
		if (twelveThirtyLabel != null)   twelveThirtyLabel  .setLabel(TimeFormatUtil.is24HourFormat()  ? "12:30" : "12:30 PM");
		if (nineteenThirtyLabel != null) nineteenThirtyLabel.setLabel(TimeFormatUtil.is24HourFormat()  ? "19:30" :  "7:30 PM");
	}

	
	
	/** {@inheritDoc} */
	@Override
	public void refreshLayers() {


		// Each optional layer follows its own Settings flag. Layers without a flag, such as
		// libreGlucoseLayer and manualGlucoseLayer, keep their current visibility.
		if (averageLayer         != null) averageLayer         .setVisible(Settings.showAverage.getBoolean());
		if (minLayer             != null) minLayer             .setVisible(Settings.showMin.getBoolean());
		if (maxLayer             != null) maxLayer             .setVisible(Settings.showMax.getBoolean());
		if (derivateLayer        != null) derivateLayer        .setVisible(Settings.showDerivate.getBoolean());

		if (libreRawGlucoseLayer != null) libreRawGlucoseLayer .setVisible(Settings.showLibreRaw.getBoolean());
		if (markersLayer         != null) markersLayer         .setVisible(Settings.showMarkers.getBoolean());
		if (insulinLayer         != null) insulinLayer         .setVisible(Settings.showInsulin.getBoolean());
		if (calorieLayer         != null) calorieLayer         .setVisible(Settings.showCalories.getBoolean());
		if (carbohydrateLayer    != null) carbohydrateLayer    .setVisible(Settings.showCarbohydrates.getBoolean());
		if (dateYaxis            != null) dateYaxis            .setVisible(Settings.showNow.getBoolean());
		
		// thresholds converted to mg/dl
        double mgdl_high = Settings.lowThreshold.getValue() / GlicemiaBase.getUnitaDiMisura().factor;
        // Both stored thresholds are divided by the unit factor to get mg/dl values. For example,
        // 4.0 with a factor of 0.05 gives 80. The name mgdl_high holds lowThreshold and mgdl_low
        // holds targetThreshold.
        double mgdl_low  = Settings.targetThreshold.getValue() / GlicemiaBase.getUnitaDiMisura().factor;

        if (librePatchLayer != null){
        	// Without a current patch, the layer is hidden and keeps its previous from/to values.
        	LibrePatch patch = TableMisurazioni.instance.getCurrentPatch();
        	librePatchLayer.setVisible(patch != null);
        	if (patch != null){	
        		librePatchLayer.setFrom(ChartT.toChartX(patch.getStartDate()));
        		librePatchLayer.setTo(ChartT.toChartX(patch.getEndDate()));
        	}
        }
        
        if (rangeLayer != null){
        	// The band runs from the lowThreshold value to the targetThreshold value, both in
        	// mg/dl.
        	rangeLayer.setFrom(mgdl_high);
        	rangeLayer.setTo(mgdl_low);
	    }
        
		if (lowThresholdXaxis != null) {
			lowThresholdXaxis.setValue(mgdl_high);
			// Positioned in mg/dl but labelled in the current unit's format.
			lowThresholdXaxis.setLabel(GlicemiaBase.getUnitaDiMisura().format(mgdl_high, Misurazione.FORMAT));
		}

		if (targetThresholdXaxis != null) {
			targetThresholdXaxis.setValue(mgdl_low);
			targetThresholdXaxis.setLabel(GlicemiaBase.getUnitaDiMisura().format(mgdl_low, Misurazione.FORMAT));
		}

		// The base refresh runs only after every layer has its visibility and values set.
		super.refreshLayers();
		
	}



	/** {@inheritDoc} */
	@Override
	public void onUnitChanged(Misurazione.UnitaDiMisura unitaDiMisura) {

		// The base class handles the unit first; this override only relabels the three fixed
		// threshold lines.
		super.onUnitChanged(unitaDiMisura);

		switch (unitaDiMisura) {

			case MG_DL: {
				// For MG_DL the lines sit at 100, 400 and 600.
				setThresholdValue(highThresholdXaxis     , unitaDiMisura, 100);
				setThresholdValue(veryHighThresholdXaxis , unitaDiMisura, 400);
				setThresholdValue(extremeThresholdXaxis  , unitaDiMisura, 600);
			} break;
			
			case MMOL_L: {
				// For MMOL_L the literals 5.5, 22.0 and 33.0 are passed. setThresholdValue uses
				// that same number for both the label and the line position.
				setThresholdValue(highThresholdXaxis     , unitaDiMisura, 5.5);
				setThresholdValue(veryHighThresholdXaxis , unitaDiMisura, 22.0);
				setThresholdValue(extremeThresholdXaxis  , unitaDiMisura, 33.0);
			}	break;

			// Any other unit leaves the three lines as they were.
			default:
				break;
			
		}

	}



	/**
	 * Sets the threshold value.
	 * 
	 * @param thresholdXAxis
	 *          the threshold x axis
	 * @param unitaDiMisura
	 *          the unita di misura
	 * @param mgdl
	 *          the mgdl
	 */
	public final void setThresholdValue(LayerXaxis thresholdXAxis, Misurazione.UnitaDiMisura unitaDiMisura, double mgdl) {

		// A null axis is skipped, so calling this before applyAttributes has no effect.
		if (thresholdXAxis == null) return;

		// Formats the label with the given unit, while the position is the raw number passed in.
		thresholdXAxis.setLabel(unitaDiMisura.format(mgdl, Misurazione.FORMAT));
		thresholdXAxis.setValue(mgdl);
	}

	
	
	/** {@inheritDoc} */
	@Override
	public void onChartRangeChanged(double chartXmin, double chartXmax, double zoomMultiplier) {
		// Persists the zoom after every range change, so the next applyAttributes restores it.
		super.onChartRangeChanged(chartXmin, chartXmax, zoomMultiplier);
		// The value stored here is the zoom multiplier.
		Settings.zoom.setValue((float) zoomMultiplier);
	}



	/** {@inheritDoc} */
	@Override
	public double getVisibleLayerWidthDays() {
		// Landscape shows 2 days; portrait and any other orientation show 1.
		int orientation = getResources().getConfiguration().orientation;
		return orientation == Configuration.ORIENTATION_LANDSCAPE ? 2d : 1d;
	}



	/** {@inheritDoc} */
	@Override
	public void setZoom(double zoomMultiplier) {
		// Persists the value on every explicit zoom, including the restore at the end of
		// applyAttributes.
		super.setZoom(zoomMultiplier);
		Settings.zoom.setValue((float) zoomMultiplier);
	}



	/**
	 * Returns null when colorAttr is -1, when the color is missing, or when the color is 0 (fully
	 * transparent black), so callers must accept null paints. For stroke and text size, -1 means
	 * "not requested". A dimension that resolves to exactly -1 is treated as absent.
	 */
	public final Paint createPaint(TypedArray a, int colorAttr, int strokeAttr, int textSizeAttr) {

		if (colorAttr == -1) return null;
		int color = a.getColor(colorAttr, 0);
		if (color == 0) return null;

		Paint paint = new Paint();
		paint.setColor(color);

		if (strokeAttr != -1) {
			float stroke = a.getDimension(strokeAttr, -1);
			if (stroke != -1) paint.setStrokeWidth(stroke);
		}

		if (textSizeAttr != -1) {
			float textSize = a.getDimension(textSizeAttr, -1);
			if (textSize != -1) paint.setTextSize(textSize);
		}

		return paint;
	}



	/**
	 * Gets the axis.
	 * 
	 * @return the axis
	 */
	public Axis getAxis() {
		return axis;
	}



	/**
	 * Sets the axis.
	 * 
	 * @param axis
	 *          the new axis
	 */
	public void setAxis(Axis axis) {
		// Changing the axis here affects only the cursor label format; the paints and axis layers
		// built in applyAttributes stay as they are.
		this.axis = axis;
	}

}
