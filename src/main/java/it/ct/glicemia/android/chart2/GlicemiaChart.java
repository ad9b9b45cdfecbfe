/*
 * Draws a pannable, zoomable chart of glucose readings alongside insulin, calories and
 * carbohydrates, with a target band, fixed threshold lines, a time-of-day grid, a current-time
 * line and a movable selection line. prepareLayers builds every paint and layer, adds them from
 * background to border, then sets the pan limits and visible window and restores the saved unit,
 * zoom and selection. Later, onUnitChanged rescales the band and threshold lines, refreshLayers
 * applies the show/hide settings, and onRangeChanged relabels the selection line and saves its
 * date. The layer fields stay null until prepareLayers runs, so every method that uses them checks
 * for null first.
 */
package it.ct.glicemia.android.chart2;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import it.ct.common.android.ApplicationT;
import it.ct.common.android.chart2.BackgroundLayer;
import it.ct.common.android.chart2.BorderLayer;
import it.ct.common.android.chart2.LayerXaxis;
import it.ct.common.android.chart2.LayerYaxis;
import it.ct.common.android.chart2.YaxisGridLayer;
import it.ct.common.java.DateT;
import it.ct.common.java.FlagSet;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.TimeT;
import it.ct.glicemia.R;
import it.ct.glicemia_base.android.AppSettings;
import it.ct.glicemia_base.android.GlicemiaBase;
import it.ct.glicemia_base.android.chart2.BandLayer;
import it.ct.glicemia_base.android.chart2.DateLabelYaxis;
import it.ct.glicemia_base.android.chart2.GlicemiaBaseChart;
import it.ct.glicemia_base.android.chart2.LayerCalorie;
import it.ct.glicemia_base.android.chart2.LayerGlicemia;
import it.ct.glicemia_base.android.chart2.LayerInsulina;
import it.ct.glicemia_base.android.chart2.TodayYaxis;
import it.ct.glicemia_base.java.Calorie;
import it.ct.glicemia_base.java.Misurazione;

public class GlicemiaChart extends GlicemiaBaseChart
{
	/**
	 * These formatters are built once, when the class is first initialized, from string resources
	 * reached through ApplicationT.getInstance(). Later resource or locale changes do not affect
	 * them.
	 */
	private final static DateT.DateFormatter dayDateFormat = new DateT.DateFormatter(ApplicationT.getInstance().getString(R.string.um_format_graph_day_date));
	private final static DateT.DateFormatter currentTimeFormat = new DateT.DateFormatter(ApplicationT.getInstance().getString(R.string.um_format_graph_current_time));
	private final static DateT.DateFormatter selectedTimeFormat = new DateT.DateFormatter(ApplicationT.getInstance().getString(R.string.um_format_graph_selected_time));
	/**
	 * Each span is combined with the current date in prepareLayers to place the left edge of the
	 * visible window. Which one is used depends on screen orientation.
	 */
	private final static TimeT portraitTimeSpan = new TimeT(0, 5, 0, 0),
			landscapeTimeSpan = new TimeT(1, 5, 0, 0);
	
	/**
	 * These are horizontal lines at the lower and upper range limits. onUnitChanged moves and
	 * relabels them from the settings.
	 */
	private LayerXaxis lowBottomXaxis,
	                   highTopXaxis;
	/**
	 * sysdateYaxis marks the current time. selectedYaxis is moved and labelled by onRangeChanged
	 * to follow the selected point.
	 */
	private LayerYaxis sysdateYaxis,
	                   selectedYaxis;
	/**
	 * This is the band between the low and high range limits. onUnitChanged sets its bounds.
	 */
	private BandLayer rangeLayer;
	private LayerGlicemia manualGlicemiaLayer,
	                      libreRawGlicemiaLayer,
	                      libreGlicemiaLayer,
	                      minGlicemiaLayer,
	                      maxGlicemiaLayer,
	                      avgGlicemiaLayer;
	private LayerInsulina insulinaLayer;
	private LayerCalorie calorieLayer,
			             carbohydrateLayer;
	/**
	 * These are horizontal lines at fixed glucose values. They are created with mg/dL values and
	 * relabelled for each unit by setThresholdAxis.
	 */
	private LayerXaxis threshold100Xaxis,
	                   threshold400Xaxis,
	                   threshold600Xaxis;
	
	/**
	 * The constructors create no layers. The layer fields remain null until prepareLayers is
	 * called.
	 */
	public GlicemiaChart(Context context)
	{
		super(context);
	}

	
	public GlicemiaChart(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	
	public GlicemiaChart(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	
	/**
	 * Moves a threshold line to the given value and labels it with the glucose format for the
	 * unit: index 0 for MG_DL, index 1 for MMOL_L. A null axis or any other unit leaves everything
	 * unchanged.
	 */
	private void setThresholdAxis(LayerXaxis axis, Misurazione.UnitaDiMisura unit, double threshold)
	{
		if(axis != null)
		{
			switch(unit)
			{
			case MG_DL:
				axis.setRightLabel(AppSettings.glicemiaFormats[0].formatDouble(threshold));
				axis.setValue(threshold);
				break;
			case MMOL_L:
				axis.setRightLabel(AppSettings.glicemiaFormats[1].formatDouble(threshold));
				axis.setValue(threshold);
				break;
			default:
				break;
			}
		}
	}
	
	
	@Override
	public void prepareLayers()
	{
		super.prepareLayers();
		// Software rendering is requested for the whole view before any layer is built.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		Resources res = getResources();
		// Sizes are converted to pixels for the current display. Text uses sp, which follows the
		// font scale; line widths and the point radius use dip. For example, 14 sp at a scaled
		// density of 2 gives 28 px.
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14.0f, res.getDisplayMetrics());
		float largeTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20.0f, res.getDisplayMetrics());
		float labelMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 4.0f, res.getDisplayMetrics());
		float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, res.getDisplayMetrics());
		float heavyLineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, res.getDisplayMetrics());
		float glicemiaPointRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, res.getDisplayMetrics());
		Paint bkgPaint = new Paint();
		bkgPaint.setColor(getResources().getColor(R.color.chart_background));
		Paint framePaint = new Paint();
		framePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		framePaint.setColor(getResources().getColor(R.color.chart_frame));
		framePaint.setStrokeWidth(lineWidth);
		Paint rangePaint = new Paint();
		rangePaint.setColor(getResources().getColor(R.color.chart_range));
		Paint xAxisPaint = new Paint();
		xAxisPaint.setColor(getResources().getColor(R.color.chart_axis));
		xAxisPaint.setStyle(Paint.Style.STROKE);
		xAxisPaint.setPathEffect(new DashPathEffect(new float[]{2, 4}, 0));
		xAxisPaint.setStrokeWidth(lineWidth);
		Paint xAxisLabelPaint = new Paint();
		xAxisLabelPaint.setColor(getResources().getColor(R.color.chart_axis_label));
		xAxisLabelPaint.setTextSize(textSize);
		Paint zeroXaxisPaint = new Paint();
		// The zero-axis paint copies the dashed axis paint, including its DashPathEffect of 2 on
		// and 4 off. Only the colour and width change, so it draws a heavier dashed line.
		zeroXaxisPaint.set(xAxisPaint);
		zeroXaxisPaint.setColor(getResources().getColor(R.color.chart_axis_0));
		zeroXaxisPaint.setStrokeWidth(heavyLineWidth);
		Paint zeroXaxisTextPaint = new Paint();
		zeroXaxisTextPaint.set(xAxisLabelPaint);
		zeroXaxisTextPaint.setColor(getResources().getColor(R.color.chart_axis_0));
		zeroXaxisTextPaint.setTextSize(textSize);
		Paint glicemiaPaint = new Paint();
		glicemiaPaint.setColor(getResources().getColor(R.color.chart_glicemia));
		glicemiaPaint.setStrokeWidth(heavyLineWidth);
		Paint glicemiaRawPaint = new Paint();
		glicemiaRawPaint.setColor(getResources().getColor(R.color.chart_glicemia_raw));
		glicemiaRawPaint.setStrokeWidth(heavyLineWidth);
		Paint glicemiaAvgPaint = new Paint();
		glicemiaAvgPaint.setColor(getResources().getColor(R.color.chart_glicemia_avg));
		glicemiaAvgPaint.setStrokeWidth(heavyLineWidth);
		Paint glicemiaMinMaxPaint = new Paint();
		// Min and max reuse the average colour but are drawn with the thin line width, which sets
		// them apart from the heavier average line.
		glicemiaMinMaxPaint.setColor(getResources().getColor(R.color.chart_glicemia_avg));
		glicemiaMinMaxPaint.setStrokeWidth(lineWidth);
		Paint insulinaPaint = new Paint();
		insulinaPaint.setColor(getResources().getColor(R.color.chart_insulina));
		insulinaPaint.setStrokeWidth(heavyLineWidth);
		Paint insulinaAvgPaint = new Paint();
		insulinaAvgPaint.setColor(getResources().getColor(R.color.chart_insulina_avg));
		insulinaAvgPaint.setStrokeWidth(heavyLineWidth);
		Paint caloriePaint = new Paint();
		caloriePaint.setColor(getResources().getColor(R.color.chart_calorie));
		caloriePaint.setStrokeWidth(heavyLineWidth);
		Paint calorieAvgPaint = new Paint();
		calorieAvgPaint.setColor(getResources().getColor(R.color.chart_calorie_avg));
		calorieAvgPaint.setStrokeWidth(heavyLineWidth);
		Paint carboPaint = new Paint();
		carboPaint.setColor(getResources().getColor(R.color.chart_carboidrati));
		carboPaint.setStrokeWidth(heavyLineWidth);
		Paint carboAvgPaint = new Paint();
		carboAvgPaint.setColor(getResources().getColor(R.color.chart_carboidrati_avg));
		carboAvgPaint.setStrokeWidth(heavyLineWidth);
		Paint sysdatePaint = new Paint();
		sysdatePaint.setColor(getResources().getColor(R.color.chart_sysdate));
		sysdatePaint.setTextSize(textSize);
		sysdatePaint.setStrokeWidth(lineWidth);
		Paint selectedPaint = new Paint();
		selectedPaint.setColor(getResources().getColor(R.color.chart_selected));
		selectedPaint.setTextSize(textSize);
		selectedPaint.setStrokeWidth(lineWidth);
		Paint boldXaxisTextPaint = new Paint();
		boldXaxisTextPaint.setColor(getResources().getColor(R.color.chart_glicemia));
		boldXaxisTextPaint.setTextSize(largeTextSize);
		boldXaxisTextPaint.setStrokeWidth(heavyLineWidth);
		// The bold typeface is derived from the paint's current typeface, so only the weight
		// changes.
		boldXaxisTextPaint.setTypeface(Typeface.create(
			boldXaxisTextPaint.getTypeface(), Typeface.BOLD));
		rangeLayer = new BandLayer(this, rangePaint);
		// The three DATE glucose layers share the bold label paint and the point radius. Min and
		// max pass a null label paint and a zero radius. Average passes a null label paint but
		// keeps the radius.
		libreRawGlicemiaLayer = new LayerGlicemia(this,
			glicemiaRawPaint, boldXaxisTextPaint, glicemiaPointRadius, LayerGlicemia.Type.DATE, LayerGlicemia.Source.LIBRE_RAW);
		libreGlicemiaLayer = new LayerGlicemia(this,
			glicemiaPaint, boldXaxisTextPaint, glicemiaPointRadius, LayerGlicemia.Type.DATE, LayerGlicemia.Source.LIBRE);
		manualGlicemiaLayer = new LayerGlicemia(this,
			glicemiaPaint, boldXaxisTextPaint, glicemiaPointRadius, LayerGlicemia.Type.DATE, LayerGlicemia.Source.MANUAL);
		minGlicemiaLayer = new LayerGlicemia(this,
			glicemiaMinMaxPaint, null, 0.0f, LayerGlicemia.Type.MIN, LayerGlicemia.Source.LIBRE);
		maxGlicemiaLayer = new LayerGlicemia(this,
			glicemiaMinMaxPaint, null, 0.0f, LayerGlicemia.Type.MAX, LayerGlicemia.Source.LIBRE);
		avgGlicemiaLayer = new LayerGlicemia(this,
			glicemiaAvgPaint, null, glicemiaPointRadius, LayerGlicemia.Type.AVG, LayerGlicemia.Source.LIBRE);
		insulinaLayer = new LayerInsulina(this,
			insulinaPaint, LayerInsulina.Type.DATE);
		calorieLayer = new LayerCalorie(this,
			caloriePaint, Calorie.Nutriente.CALORIE, LayerCalorie.Type.DATE);
		carbohydrateLayer = new LayerCalorie(this,
			carboPaint, Calorie.Nutriente.CARBOIDRATI, LayerCalorie.Type.DATE);
		// The current-time line uses one paint for both the line and its label. The label sits at
		// the bottom, right-aligned.
		sysdateYaxis = new TodayYaxis(this, sysdatePaint, sysdatePaint,
			currentTimeFormat, LayerYaxis.LabelPosition.BOTTOM, LayerYaxis.Align.RIGHT, labelMargin, labelMargin);
		// The selection line starts at 0 with empty labels. onRangeChanged gives it its real
		// position and text.
		selectedYaxis = new LayerYaxis(this, selectedPaint, selectedPaint,
			0.0, "", "", LayerYaxis.Align.AUTO, labelMargin, labelMargin);
		// Layers are added in a fixed sequence: background first, then the range band and glucose
		// statistics, then the threshold and range lines and the time grid, then the data series
		// and the two vertical lines, and the border last.
		addLayer(new BackgroundLayer(this, bkgPaint));
		addLayer(rangeLayer);
		addLayer(minGlicemiaLayer);
		addLayer(maxGlicemiaLayer);
		addLayer(avgGlicemiaLayer);
		// These axes start with mg/dL values and index-0 labels. The onUnitChanged call near the
		// end of this method replaces them for the current unit.
		threshold100Xaxis = new LayerXaxis(this, zeroXaxisPaint, xAxisLabelPaint,
			100.0, "", AppSettings.glicemiaFormats[0].formatDouble(100.0), LayerXaxis.Align.TOP, labelMargin, labelMargin);
		threshold400Xaxis = new LayerXaxis(this, zeroXaxisPaint, xAxisLabelPaint,
			400.0, "", AppSettings.glicemiaFormats[0].formatDouble(400.0), LayerXaxis.Align.TOP, labelMargin, labelMargin);
		threshold600Xaxis = new LayerXaxis(this, zeroXaxisPaint, xAxisLabelPaint,
			600.0, "", AppSettings.glicemiaFormats[0].formatDouble(600.0), LayerXaxis.Align.TOP, labelMargin, labelMargin);
		// The starting values 50 and 150 are placeholders in effect: onUnitChanged overwrites both
		// the value and the label with the stored range limits.
		lowBottomXaxis = new LayerXaxis(this, xAxisPaint, xAxisLabelPaint,
			50.0, "", AppSettings.glicemiaFormats[0].formatDouble(50.0), LayerXaxis.Align.BOTTOM, labelMargin, labelMargin);
		highTopXaxis = new LayerXaxis(this, xAxisPaint, xAxisLabelPaint,
			150.0, "", AppSettings.glicemiaFormats[0].formatDouble(150.0), LayerXaxis.Align.TOP, labelMargin, labelMargin);
		addLayer(threshold100Xaxis);
		addLayer(threshold400Xaxis);
		addLayer(threshold600Xaxis);
		addLayer(lowBottomXaxis);
		addLayer(highTopXaxis);
		// positions are fractions of a day
		addLayer(new YaxisGridLayer(this, zeroXaxisPaint, xAxisLabelPaint,
			0.0, 1.0, " \n0:00", "", LayerYaxis.Align.RIGHT, labelMargin, labelMargin));
		// Worked example: 15/48 of 24 hours is 7.5 hours, which gives 7:30. Likewise 25/48 is
		// 12:30, 39/48 is 19:30 and 46/48 is 23:00. Each label starts with " \n", so its text
		// appears on a second line.
		addLayer(new YaxisGridLayer(this, xAxisPaint, xAxisLabelPaint,
			15.0/48.0, 1.0, " \n7:30", "", LayerYaxis.Align.RIGHT, labelMargin, labelMargin));
		addLayer(new YaxisGridLayer(this, xAxisPaint, xAxisLabelPaint,
			25.0/48.0, 1.0, " \n12:30", "", LayerYaxis.Align.RIGHT, labelMargin, labelMargin));
		// The two evening lines align their labels LEFT, while the earlier lines use RIGHT.
		addLayer(new YaxisGridLayer(this, xAxisPaint, xAxisLabelPaint,
			39.0/48.0, 1.0, " \n19:30", "", LayerYaxis.Align.LEFT, labelMargin, labelMargin));
		addLayer(new YaxisGridLayer(this, xAxisPaint, xAxisLabelPaint,
			46.0/48.0, 1.0, " \n23:00", "", LayerYaxis.Align.LEFT, labelMargin, labelMargin));
		addLayer(new DateLabelYaxis(this, zeroXaxisPaint, xAxisLabelPaint,
			dayDateFormat, LayerYaxis.Align.RIGHT, labelMargin, labelMargin));
		addLayer(insulinaLayer);
		addLayer(calorieLayer);
		addLayer(carbohydrateLayer);
		addLayer(libreRawGlicemiaLayer);
		addLayer(libreGlicemiaLayer);
		addLayer(manualGlicemiaLayer);
		addLayer(sysdateYaxis);
		addLayer(selectedYaxis);
		addLayer(new BorderLayer(this, framePaint));
		// Each series has its own vertical range reaching below zero. In all three, zero sits at
		// one eighth of the span above the minimum: 6/48, 500/4000 and 100/800.
		insulinaLayer.setYmin(-6.0);
		insulinaLayer.setYmax(42.0);
		calorieLayer.setYmin(-500.0);
		calorieLayer.setYmax(3500.0);
		carbohydrateLayer.setYmin(-100.0);
		carbohydrateLayer.setYmax(700.0);
		// The pannable range runs from 120 days before now to 10 days after now.
		DateT now = DateT.now(),
				xmax = now.plusDays(10.0),
				xmin = now.minusDays(120.0);
		// The saved selection is read before the view is configured and applied last, once the
		// limits and zoom are in place.
		DateT selectedChartXdate = AppSettings.chartSelection.readDate();
		TimeT visibleSpan = (getResources().getConfiguration().orientation ==
			Configuration.ORIENTATION_LANDSCAPE) ? landscapeTimeSpan : portraitTimeSpan;
		// Panning, zooming and clamping are enabled, with zoom limited to the range 1 to 5.
		setFlags(FlagSet.union(FLAG_PAN, FLAG_ZOOM, FLAG_CLAMP));
		setZoomMin(1.0);
		setZoomMax(5.0);
		setChartXmin(dateToValue(xmin));
		setChartXmax(dateToValue(xmax));
		// The visible window starts at now offset by visibleSpan. Its width in days comes from
		// getVisibleLayerWidthDays, so changing that method also changes the initial window.
		setVisibleChartXmin(dateToValue(new DateT(now, visibleSpan)));
		setVisibleChartXmax(getVisibleChartXmin() + getVisibleLayerWidthDays());
		// This runs after all layers exist, so the null checks in onUnitChanged pass. Restoring
		// the zoom through setZoom writes the same value back to the settings.
		onUnitChanged(GlicemiaBase.getUnit());
		setZoom(AppSettings.chartZoom.readFloat());
		setSelectedChartX(dateToValue(selectedChartXdate));
	}
	
	
	@Override
	protected void applyZoom(double zoom, double fromXmax, double toXmin)
	{
		// The base class applies the zoom first, and only then is the value stored.
		super.applyZoom(zoom, fromXmax, toXmin);
		// Every zoom change is saved so it can be restored on the next prepareLayers.
		AppSettings.chartZoom.setValue(Float.valueOf((float)zoom));
	}
	
	
	@Override
	public void onUnitChanged(Misurazione.UnitaDiMisura unit)
	{
		super.onUnitChanged(unit);
		// The range limits are stored in mg/dL and divided by the unit's fattore. For example, a
		// stored 72 with a fattore of 18 gives 4.0.
		double low = AppSettings.glicemiaMinMgdl.readFloat()/unit.fattore,
				high = AppSettings.glicemiaMaxMgdl.readFloat()/unit.fattore;
		if(rangeLayer != null)
		{
			rangeLayer.setUpper(low);
			rangeLayer.setLower(high);
		}
		if(lowBottomXaxis != null)
		{
			lowBottomXaxis.setValue(low);
			// The label uses the glicemia format for the current unit index, so its decimals
			// follow the unit.
			lowBottomXaxis.setRightLabel(AppSettings.glicemiaFormats[GlicemiaBase.getUnitIndex()].formatDouble(low));
		}
		if(highTopXaxis != null)
		{
			highTopXaxis.setValue(high);
			highTopXaxis.setRightLabel(AppSettings.glicemiaFormats[GlicemiaBase.getUnitIndex()].formatDouble(high));
		}
		// Each unit has its own fixed threshold values. Units other than these two leave the
		// threshold lines where they were.
		switch(unit)
		{
		case MMOL_L:
			setThresholdAxis(threshold100Xaxis, unit, 5.5);
			setThresholdAxis(threshold400Xaxis, unit, 22.0);
			setThresholdAxis(threshold600Xaxis, unit, 33.0);
			break;
		case MG_DL:
			setThresholdAxis(threshold100Xaxis, unit, 100.0);
			setThresholdAxis(threshold400Xaxis, unit, 400.0);
			setThresholdAxis(threshold600Xaxis, unit, 600.0);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Only eight layers are toggled here. The DATE glucose layers for sensor and manual readings,
	 * the range band and the selection line keep their current visibility.
	 */
	@Override
	public void refreshLayers()
	{
		// Each layer's visibility follows its setting. The null checks allow this to run before
		// prepareLayers has created the layers. The base refresh runs last, after visibility is
		// updated.
		if(avgGlicemiaLayer != null)
			avgGlicemiaLayer.setVisible(AppSettings.chartShowGlicemiaAvg.readBoolean());
		if(minGlicemiaLayer != null)
			minGlicemiaLayer.setVisible(AppSettings.chartShowGlicemiaMin.readBoolean());
		if(maxGlicemiaLayer != null)
			maxGlicemiaLayer.setVisible(AppSettings.chartShowGlicemiaMax.readBoolean());
		if(libreRawGlicemiaLayer != null)
			libreRawGlicemiaLayer.setVisible(AppSettings.chartShowGlicemiaRaw.readBoolean());
		if(insulinaLayer != null)
			insulinaLayer.setVisible(AppSettings.chartShowInsulin.readBoolean());
		if(calorieLayer != null)
			calorieLayer.setVisible(AppSettings.chartShowCalories.readBoolean());
		if(carbohydrateLayer != null)
			carbohydrateLayer.setVisible(AppSettings.chartShowCarbs.readBoolean());
		if(sysdateYaxis != null)
			sysdateYaxis.setVisible(AppSettings.chartShowSysdate.readBoolean());
		super.refreshLayers();
	}
	
	
	@Override
	public void onRangeChanged()
	{
		// The base class updates the range first, so getSelectedChartX returns the current
		// selection below.
		super.onRangeChanged();
		FlagSet emptyFlags = FlagSet.EMPTY;
		// Time formatting is added to the description only when the raw sensor layer is shown;
		// otherwise an empty flag set is used.
		FlagSet flags = AppSettings.chartShowGlicemiaRaw.readBoolean() ? timeFormat : emptyFlags;
		DateT selectedChartXdate = valueToDate(getSelectedChartX());
		String selected = buildDescription(flags);
		// The selected date is saved on every range change, which lets prepareLayers restore it
		// later.
		AppSettings.chartSelection.setValue(selectedChartXdate);
		if(selectedYaxis != null)
		{
			selectedYaxis.setValue(getSelectedChartX());
			// Two leading line breaks push the description down below the top of the selection
			// line's label area.
			selectedYaxis.setTopLabel(LocalizedFormat.format("\n\n%1$s", new Object[]{selected}));
			selectedYaxis.setBottomLabel(selectedTimeFormat.format(selectedChartXdate));
		}
	}
	
	
	/**
	 * The visible width is two days in landscape and one day otherwise. prepareLayers adds this
	 * width to the left edge to get the initial right edge.
	 */
	@Override
	public double getVisibleLayerWidthDays()
	{
		return (getResources().getConfiguration().orientation ==
			Configuration.ORIENTATION_LANDSCAPE) ? 2.0 : 1.0;
	}
	
	
	@Override
	public void setZoom(double zoom)
	{
		// Like applyZoom, setZoom stores every new zoom in the settings after the base class has
		// applied it.
		super.setZoom(zoom);
		AppSettings.chartZoom.setValue(Float.valueOf((float)zoom));
	}
	
}
