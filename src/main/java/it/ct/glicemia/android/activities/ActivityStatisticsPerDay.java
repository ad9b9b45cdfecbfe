/*
 * Shows glucose statistics for a window of past days picked with two seek bars: one sets how many
 * days ago the window starts, the other sets its length. updateStatistics saves both bar
 * positions, fills the shared SensorEvents instance for that window and redraws the daily chart,
 * which reads the same instance. updateTimeInRange passes the window length to the two in-range
 * charts. updateDetails rebuilds a collapsible list of rows: one for the whole day, one per meal
 * interval, and one per hourly slot. onRefresh runs all three updates, then fills the summary text
 * views, including a standard deviation computed directly from AppSession.misurazioni.
 */
package it.ct.glicemia.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dropbox.core.oauth.DbxCredential;

import it.ct.common.java.AppLog;
import it.ct.common.java.DateT;
import it.ct.common.java.Flags;
import it.ct.common.java.Maintain;
import it.ct.glicemia.R;
import it.ct.glicemia.android.preferences.ActivityStatisticsPreferences;
import it.ct.glicemia_base.android.chart2.ChartBase;
import it.ct.glicemia_base.android.chart2.ChartGlucose;
import it.ct.glicemia_base.android.chart2.ChartGlucoseDerivativeInRange;
import it.ct.glicemia_base.android.chart2.ChartGlucoseTimeInRange;
import it.ct.glicemia_base.java.AccessorioUsage;
import it.ct.glicemia_base.java.AppSession;
import it.ct.glicemia_base.java.Calorie;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.SensorEvents;

import unnamed.ActionEvents;
import unnamed.ActivityBase;
import unnamed.Assertions;
import unnamed.ChartView;
import unnamed.CloudKeys;
import unnamed.FormatterFactory;
import unnamed.NodeTarget;
import unnamed.StringFormatter;
import unnamed.ValueFormatter;

@Maintain
public class ActivityStatisticsPerDay extends ActivityBase
{
	private static final DateT.Format DATE_FORMAT = new DateT.Format(StringFormatter.get("^2-%'=v5%/.'s/.)'Nu.U'N))Ps/x"));
	/**
	 * The window always lasts at least MIN_DAYS and reaches back at most MAX_DAYS; both seek bar
	 * ranges and the two getDays helpers are derived from these bounds.
	 */
	private static final int MIN_DAYS = 14;
	private static final int MAX_DAYS = 90;
	/**
	 * A row value is shown only when at least this many samples back it; addRow drops a row
	 * entirely when none of its three counts reach it.
	 */
	private static final double COUNT_MIN = 5;

	public static final NodeTarget KEY_SEEKBAR_START    = NodeTarget.create(R.string.key_statistics_seekbar_start,  0);
	/**
	 * The length bar defaults to MAX_DAYS, which is above its own maximum of MAX_DAYS - MIN_DAYS,
	 * so the default position is the far right of the bar.
	 */
	public static final NodeTarget KEY_SEEKBAR_LENGTH   = NodeTarget.create(R.string.key_statistics_seekbar_length, MAX_DAYS);


	/**
	 * Opens a web page whose base URL comes from a string resource, adding a token taken from the
	 * stored cloud credential when one can be obtained.
	 */
	public final ActionEvents.EventAction EVENT_GLIMP_FOR_WEB = new ActionEvents.EventAction()
	{
		@Override
		public final String getName()
		{
			return StringFormatter.get("^;I;AcFRB>]CFN@}FJ;6");
		}

		@Override
		public final void execute(Object parent, AdapterView view, int position)
		{
			String url = getResources().getString(R.string.link_glimp_for_web);
			String token;
			try
			{
				// Any failure while reading or parsing the credential is logged and treated like a
				// missing credential, so the page still opens, only without the token.
				String credential = CloudKeys.dropbox.getCredential();
				if (! credential.isEmpty())
					token = ((DbxCredential) DbxCredential.f.i(credential)).a;
				else
					token = "";
			}
			catch (Throwable e)
			{
				AppLog.exception(e);
				token = "";
			}
			// The token part is appended only when a non-empty token was found; otherwise the bare
			// resource URL is opened.
			if (! token.isEmpty())
				url += StringFormatter.format(StringFormatter.get("^8rq#:1 4cS("), token);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		}
	};

	/**
	 * One shared instance is written by compute in updateStatistics and read by the daily chart,
	 * its layers, addRow and onRefresh, so the chart needs no data of its own.
	 */
	private final SensorEvents statistics = new SensorEvents();

	/**
	 * Container for the rows built by updateDetails; it is emptied and refilled on every update.
	 */
	private LinearLayout layout = null;
	private ChartGlucose chartDailyStatistics = null;
	private ChartGlucoseTimeInRange chartGlucoseTimeInRange = null;
	private ChartGlucoseDerivativeInRange chartGlucoseDerivativeInRange = null;

	private TextView textViewStart = null;
	private SeekBar seekBarStart = null;
	private TextView textViewLength = null;
	private SeekBar seekBarLength = null;

	private TextView textViewHb1AcPerc = null;
	private TextView textViewHb1AcMmolMol = null;
	private TextView textViewGlucoseAvg = null;
	private TextView textViewGlucoseStddev = null;

	@Override
	public int getLayoutId()
	{
		return R.layout.activity_glicemia_statistics_per_day;
	}

	@Override
	public int getOptionsMenuId()
	{
		return R.menu.menu_glicemia_statistics_per_day;
	}

	@Override
	public int getContextMenuId(View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		return Integer.MIN_VALUE;
	}

	@Override
	public void onCreateActions()
	{
		super.onCreateActions();

		// Ties the two option menu items to their actions: the web link defined above and the
		// preferences screen.
		getActions().register(R.id.menu_item_glimp_for_web, EVENT_GLIMP_FOR_WEB);
		getActions().register(R.id.menu_item_preferences, new ActivityBase.StartActivityAction(ActivityStatisticsPreferences.class));
	}

	@Override
	public void onCreateControls()
	{
		super.onCreateControls();

		// All controls are looked up here, and every later use checks for null, so a layout
		// without some of these views still works.
		layout = getViewById(R.id.id_list);

		chartDailyStatistics = getViewById(R.id.id_chart_statistics);
		chartGlucoseTimeInRange = getViewById(R.id.id_chart_time_in_range);
		chartGlucoseDerivativeInRange = getViewById(R.id.id_chart_derivative_in_range);

		textViewStart = getViewById(R.id.id_text_view_start);
		seekBarStart  = getViewById(R.id.id_seekbar_start);

		textViewLength = getViewById(R.id.id_text_view_length);
		seekBarLength = getViewById(R.id.id_seekbar_length);

		textViewHb1AcPerc = getViewById(R.id.text_view_hba1c_perc);
		textViewHb1AcMmolMol = getViewById(R.id.text_view_hba1c_mmolmol);
		textViewGlucoseAvg = getViewById(R.id.text_view_glucose_avg);
		textViewGlucoseStddev = getViewById(R.id.text_view_glucose_stddev);
	}

	@Override
	public void onInitControls()
	{
		super.onInitControls();

		// Every chart layer gets the same SensorEvents reference, so after statistics.compute a
		// plain refresh of the chart redraws all layers from the new data.
		if (chartDailyStatistics != null)
		{
			chartDailyStatistics.statistics = statistics;
			if (chartDailyStatistics.layerBands != null)
				chartDailyStatistics.layerBands.statistics = statistics;
			if (chartDailyStatistics.layerPercentiles != null)
				chartDailyStatistics.layerPercentiles.statistics = statistics;
			if (chartDailyStatistics.layerMedian != null)
				chartDailyStatistics.layerMedian.statistics = statistics;
			if (chartDailyStatistics.lineMin != null)
				chartDailyStatistics.lineMin.statistics = statistics;
			if (chartDailyStatistics.lineMax != null)
				chartDailyStatistics.lineMax.statistics = statistics;
			if (chartDailyStatistics.layerAverage != null)
				chartDailyStatistics.layerAverage.statistics = statistics;
			if (chartDailyStatistics.layerTarget != null)
				chartDailyStatistics.layerTarget.statistics = statistics;
			if (chartDailyStatistics.layerLabels != null)
				chartDailyStatistics.layerLabels.statistics = statistics;
			chartDailyStatistics.setFlags(CHART_STATISTICS_FLAGS);
			// The X axis is fixed to 0..1 with no scrolling offset, and the Y axis is fixed to
			// 0..600 with its whole range visible.
			chartDailyStatistics.axisX.min = 0;
			chartDailyStatistics.axisX.minVisible = 0;
			chartDailyStatistics.axisX.max = 1;
			chartDailyStatistics.axisX.maxVisible = 1;
			chartDailyStatistics.axisX.position = 0;
			chartDailyStatistics.axisX.update();
			chartDailyStatistics.axisY.min = 0;
			chartDailyStatistics.axisY.minVisible = 0;
			chartDailyStatistics.axisY.max = 600;
			chartDailyStatistics.axisY.maxVisible = 600;
			chartDailyStatistics.axisY.update();
			chartDailyStatistics.setDate(DateT.getSysdate());
			chartDailyStatistics.labelsTop = LABELS_TOP;
			chartDailyStatistics.labelsBottom = LABELS_BOTTOM;
		}
		if (seekBarStart != null)
		{
			// getDaysFirst maps progress p to MAX_DAYS - p; with a maximum of 77, p = 0 gives 90
			// days ago and p = 77 gives 13.
			seekBarStart.setMax(MAX_DAYS - MIN_DAYS + 1); // first day: [13..90] days ago
			// Restores the position saved by updateStatistics, so the window survives leaving and
			// reopening the screen.
			seekBarStart.setProgress(KEY_SEEKBAR_START.getInt());
			seekBarStart.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Moving the start does not change the window length, so the in-range charts,
					// which only get setDays, are left untouched here.
					updateStatistics();
					updateDetails();
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
		}
		if (seekBarLength != null)
		{
			// getDaysLength maps progress p to MIN_DAYS + p, so 0..76 gives 14..90 days.
			seekBarLength.setMax(MAX_DAYS - MIN_DAYS); // [14..90] days
			seekBarLength.setProgress(KEY_SEEKBAR_LENGTH.getInt());
			seekBarLength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Unlike the start bar, a length change also affects the in-range charts,
					// because their only input here is the number of days.
					updateStatistics();
					updateTimeInRange();
					updateDetails();
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
		}
		if (chartGlucoseTimeInRange != null)
		{
			chartGlucoseTimeInRange.layerFlags = LAYER_IN_RANGE_FLAGS;
			// The day count comes from getDaysLength, which reads the length bar, so it is set
			// here only when that bar exists.
			if (seekBarLength != null)
				chartGlucoseTimeInRange.setDays(getDaysLength());
		}
		if (chartGlucoseDerivativeInRange != null)
		{
			chartGlucoseDerivativeInRange.layerFlags = LAYER_IN_RANGE_FLAGS;
			if (seekBarLength != null)
				chartGlucoseDerivativeInRange.setDays(getDaysLength());
		}
	}

	@Override
	public void onRefresh()
	{
		super.onRefresh();

		// Statistics must be computed before the summary views below are filled, since those read
		// statistics.stats.
		updateStatistics();
		updateTimeInRange();
		updateDetails();

		SensorEvents.Stats stats = statistics.stats;

		ValueFormatter afGlicemia  = FormatterFactory.getGlicemiaFormatter();
		ValueFormatter afHb1AcPerc  = new ValueFormatter(getString(R.string.um_format_hb1ac_perc),   getString(R.string.um_symbol_hb1ac_perc));
		ValueFormatter afHb1AcMmolMol  = new ValueFormatter(getString(R.string.um_format_hb1ac_mmolmol), getString(R.string.um_symbol_hb1ac_mmolmol));

		if (textViewHb1AcPerc != null)
			textViewHb1AcPerc.setText(afHb1AcPerc.format(stats.getHb1Ac(1), ValueFormatter.STYLE_FULL));
		if (textViewHb1AcMmolMol != null)
			textViewHb1AcMmolMol.setText(afHb1AcMmolMol.format(stats.getHb1Ac(2), ValueFormatter.STYLE_FULL));
		// The mask -1 is INTERVALLO_GIORNO, with every hourly bit set, so this is the whole-day
		// average.
		if (textViewGlucoseAvg != null)
			textViewGlucoseAvg.setText(afGlicemia.format(stats.getGlicemia(-1), ValueFormatter.STYLE_FULL));
		if (textViewGlucoseStddev != null)
		{
			// The deviation is measured from the whole-day mean in stats, over the same window
			// that updateStatistics gives to statistics.compute. Integer.MIN_VALUE is the
			// "no value" sentinel, and in that case stddev keeps the sentinel.
			double glicemiaDebt = stats.getGlicemia(-1);
			// Rebuilds the window exactly as updateStatistics does, so only readings inside the
			// computed window are counted.
			DateT dateFirst = DateT.getSysdate().getDate().subDays(getDaysFirst());
			DateT dateLast  = dateFirst.addDays(getDaysLength());
			float  stddev = Integer.MIN_VALUE;
			if (glicemiaDebt != Integer.MIN_VALUE)
			{
				double sum_of_quadrate = 0;
				double count = 0;
				for (Misurazione m : AppSession.misurazioni)
				{
					// The window is half-open: readings from dateFirst are included, readings from
					// dateLast onward are excluded.
					if (m.getDate().compareTo(dateFirst) < 0 || m.getDate().compareTo(dateLast) >= 0)
						continue;
					if ((m.getIntervallo() & ~0) == 0) // all intervals
						continue;
					double glicemia = m.getGlicemiaMgDl();
					// Readings carrying the no-value sentinel are left out of both the sum and the
					// count.
					if (glicemia == Integer.MIN_VALUE)
						continue;
					sum_of_quadrate += (Math.pow(glicemia - glicemiaDebt, 2.));
					++count;
				}
				// Divides by the count, not count - 1. Example: readings 100 and 140 against a
				// mean of 120 give (400 + 400) / 2 = 400, so the result is 20.
				if (count > 0)
					stddev = (float) Math.sqrt(sum_of_quadrate / count);
			}
			textViewGlucoseStddev.setText(afGlicemia.format(stddev, ValueFormatter.STYLE_FULL));
		}
	}

	public static final Flags CHART_STATISTICS_FLAGS = Flags.build(ChartGlucose.FLAG_AXIS, ChartGlucose.FLAG_MIN, ChartGlucose.FLAG_P10_90, ChartGlucose.FLAG_P25_75, ChartGlucose.FLAG_MEDIAN, ChartGlucose.FLAG_MAX, ChartGlucose.FLAG_LABELS);

	private static final float DAILY_GLUCOSE_CHART_FACTOR = (1F/(1.5F-0.75F));
	private static final float TIME_IN_RANGE_CHART_FACTOR = (1F/(1.0F-0.50F));

	public static final Flags LAYER_IN_RANGE_FLAGS = Flags.build(ChartView.LAYER_RANGE, ChartView.LAYER_RANGE_LIMITS);
	public static final ChartBase.Label[] LABELS_TOP    = {ChartBase.Label.NEW_LINE, ChartBase.Label.GLICEMIA_MAX, ChartBase.Label.GLICEMIA_P90, ChartBase.Label.GLICEMIA_P75, ChartBase.Label.GLICEMIA_P50, ChartBase.Label.GLICEMIA_P25, ChartBase.Label.GLICEMIA_P10, ChartBase.Label.GLICEMIA_MIN};
	public static final ChartBase.Label[] LABELS_BOTTOM = {ChartBase.Label.TIME};

	/**
	 * Returns how many days before today the window starts; when the start bar is missing, the
	 * window starts MAX_DAYS ago.
	 */
	private int getDaysFirst()
	{
		// seekBarStart: [0..MAX_DAYS - MIN_DAYS + 1]
		return MAX_DAYS - (seekBarStart == null ? 0 : seekBarStart.getProgress());
	}

	/**
	 * Returns the window length in days, between MIN_DAYS and MAX_DAYS while the bar is present.
	 */
	private int getDaysLength()
	{
		// seekBarLength: [0..MAX_DAYS - MIN_DAYS]
		return MIN_DAYS + (seekBarLength == null ? MAX_DAYS : seekBarLength.getProgress());
	}

	/**
	 * Example: start progress 0 and length progress 0 give a window from 90 days ago lasting 14
	 * days, so dateLast is 76 days ago.
	 */
	private void updateStatistics()
	{
		int daysFirst = getDaysFirst();
		int daysLength = getDaysLength();
		DateT dateFirst = DateT.getSysdate().getDate().subDays(daysFirst);
		DateT dateLast  = dateFirst.addDays(daysLength);

		// Both bar positions are written inside one begin/end pair, and endUpdate is in finally,
		// so a failing setInt cannot leave the editor in update mode.
		NodeTarget.editor.beginUpdate();
		try
		{
			if (seekBarStart != null)
				KEY_SEEKBAR_START.setInt(seekBarStart.getProgress());
			if (seekBarLength != null)
				KEY_SEEKBAR_LENGTH.setInt(seekBarLength.getProgress());
		}
		finally
		{
			NodeTarget.editor.endUpdate();
		}
		if (textViewStart != null)
			textViewStart.setText(StringFormatter.format(getString(R.string.statistics_start), DATE_FORMAT.format(dateFirst), (int) DateT.getDaysBetween(DateT.getSysdate(), dateFirst)));
		if (textViewLength != null)
			textViewLength.setText(StringFormatter.format(getString(R.string.statistics_days), daysLength));

		// Recomputes the shared statistics before the chart refresh and before updateDetails,
		// since both read the new values.
		statistics.compute(dateFirst, dateLast);
		if (chartDailyStatistics != null)
			chartDailyStatistics.refresh();

		updateDetails();
	}

	/**
	 * Updates only the two in-range charts, whose sole input from this screen is the window
	 * length.
	 */
	private void updateTimeInRange()
	{
		int daysLength = getDaysLength();

		if (chartGlucoseTimeInRange != null)
		{
			chartGlucoseTimeInRange.setDays(daysLength);
			chartGlucoseTimeInRange.refresh();
		}
		if (chartGlucoseDerivativeInRange != null)
		{
			chartGlucoseDerivativeInRange.setDays(daysLength);
			chartGlucoseDerivativeInRange.refresh();
		}
	}

	// region Details

	private final static int RIGA_LIVELLO = 119;
	/**
	 * Like RIGA_LIVELLO above, RIGA_INTERVALLO and RIGA_ORA are passed to addRow as bckColorRes
	 * and resolved through getThemeT().getColor, giving day, interval and hour rows their own text
	 * colour.
	 */
	private final static int RIGA_INTERVALLO = 120;
	private final static int RIGA_ORA = 121;

	// interval masks: one bit per hour slot
	private final static int INTERVALLO_GIORNO = -1;
	/**
	 * Each interval mask is the OR of the hourly bits updateDetails nests under it, for example
	 * 992 = 32 + 64 + 128 + 256 + 512; INTERVALLO_GIORNO = -1 sets every bit.
	 */
	private final static int INTERVALLO_COLAZIONE = 992;
	private final static int INTERVALLO_MATTINA = 3072;
	private final static int INTERVALLO_PRANZO = 28672;
	private final static int INTERVALLO_POMERIGGIO = 229376;
	private final static int INTERVALLO_CENA = 3932160;
	/**
	 * 12582943 = 4194304 + 8388608 + 31, so this mask joins the two highest hourly bits with the
	 * five lowest, 1 through 16.
	 */
	private final static int INTERVALLO_NOTTE = 12582943;

	/**
	 * Builds one row for the hours in the mask intervallo and returns it, or returns null when no
	 * value has enough samples; a null row passed as viewRoot to a later call puts that call's row
	 * at top level instead.
	 */
	public View addRow(View viewRoot, String riga, int intervallo, int bckColorRes, int visibility)
	{
		if (Assertions.ENABLED)
		{
			Assertions.assertNotNull(layout);
			Assertions.assertTrue(intervallo != 0);
			Assertions.assertTrue(! riga.isEmpty());
		}

		float glicemia   = statistics.stats.getGlicemia(intervallo);
		float corrected  = SensorEvents.Stats.getCorrectedAdjusted(statistics.stats.units, statistics.stats.unitsCorrection, intervallo);
		float eu         = statistics.stats.getMeasure(Calorie.Measure.CALORIE, intervallo);
		float countUsage = SensorEvents.Stats.getCount(statistics.stats.countsGlicemia, intervallo);
		float countUsageCorrected  = SensorEvents.Stats.getCount(statistics.stats.countsUnits, intervallo);
		float countUsageEu = SensorEvents.Stats.getCount(statistics.stats.countsMeasures[Calorie.Measure.CALORIE.index], intervallo);

		// Insulin and calorie values under 0.5 count as absent: zeroing their counts keeps such a
		// value from making the row appear, and leaves its cell blank.
		if (corrected < 0.5)
			countUsageCorrected = 0;
		if (eu < 0.5)
			countUsageEu = 0;
		if (! (countUsage >= COUNT_MIN) && ! (countUsageCorrected >= COUNT_MIN) && ! (countUsageEu >= COUNT_MIN))
			return null;

		LayoutInflater inflater = getLayoutInflater();

		View view = inflater.inflate(R.layout.activity_glicemia_statistics_per_day_row, null);
		TextView tv_riga     = getViewById(view, R.id.text_view_label);
		TextView tv_glicemia = getViewById(view, R.id.text_view_glicemia);
		TextView tv_unita    = getViewById(view, R.id.text_view_unita);
		TextView tv_calorie  = getViewById(view, R.id.text_view_calorie);

		tv_riga.setText(riga);
		// Each cell is filled only when its own count reaches COUNT_MIN, so a row can show some
		// values and leave others empty.
		tv_glicemia.setText(! (countUsage < COUNT_MIN) ? FormatterFactory.getGlicemiaFormatter().format(glicemia, ValueFormatter.STYLE_PLAIN) : "");
		tv_unita.setText   (! (countUsageCorrected < COUNT_MIN) ? AccessorioUsage.formatter.format(corrected,  ValueFormatter.STYLE_FULL) : "");
		tv_calorie.setText (! (countUsageEu < COUNT_MIN) ? Calorie.formatter.format(eu,         ValueFormatter.STYLE_FULL) : "");

		int color = getThemeT().getColor(bckColorRes);

		tv_riga.setTextColor(color);
		tv_glicemia.setTextColor(color);
		tv_unita.setTextColor(color);
		tv_calorie.setTextColor(color);

		// Without a parent the row goes straight into the list. With a parent it goes into the
		// parent's id_body, and that body's visibility is set on each call: hour rows pass GONE,
		// so interval bodies start collapsed, while interval rows pass VISIBLE, so the day body
		// starts open.
		if (viewRoot == null)
		{
			if (layout != null)
				layout.addView(view);
		}
		else
		{
			LinearLayout l = getViewById(viewRoot, R.id.id_body);
			l.addView(view);
			l.setVisibility(visibility);
		}
		// Tapping any row shows or hides its own id_body, which holds its child rows.
		view.setOnClickListener(ActivityStatisticsPerDay::toggleBodyVisibility);
		return view;
	}

	public View addRow(View viewRoot, int idString, int intervallo, int bckColorRes, int visibility)
	{
		return addRow(viewRoot, getResources().getString(idString), intervallo, bckColorRes, visibility);
	}

	/**
	 * Flips the visibility of the row's id_body between VISIBLE and GONE; when the view or its
	 * body is missing it does nothing, apart from the assertion checks.
	 */
	private static void toggleBodyVisibility(View view)
	{
		if (Assertions.ENABLED)
			Assertions.assertNotNull(view);
		if (view == null)
			return;

		View viewBody = view.findViewById(R.id.id_body);
		if (Assertions.ENABLED)
			Assertions.assertNotNull(viewBody);
		if (viewBody != null)
		{
			viewBody.setVisibility(viewBody.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Rebuilds the whole tree from the current statistics. Parents are created first because child
	 * calls need their views, and a suppressed parent (null) sends its children to the top level.
	 */
	public void updateDetails()
	{
		if (layout != null)
			layout.removeAllViews();

		View giorno = addRow(null,     R.string.statistics_per_day_giorno,    INTERVALLO_GIORNO,    RIGA_LIVELLO, View.VISIBLE);
		View colazione  = addRow(giorno, R.string.statistics_per_day_colazione, INTERVALLO_COLAZIONE, RIGA_INTERVALLO, View.VISIBLE);
		View mattina    = addRow(giorno, R.string.statistics_per_day_mattina,   INTERVALLO_MATTINA,   RIGA_INTERVALLO, View.VISIBLE);
		View pranzo     = addRow(giorno, R.string.statistics_per_day_pranzo,    INTERVALLO_PRANZO,    RIGA_INTERVALLO, View.VISIBLE);
		View pomeriggio = addRow(giorno, R.string.statistics_per_day_pomeriggio,INTERVALLO_POMERIGGIO,RIGA_INTERVALLO, View.VISIBLE);
		View cena       = addRow(giorno, R.string.statistics_per_day_cena,      INTERVALLO_CENA,      RIGA_INTERVALLO, View.VISIBLE);
		View notte      = addRow(giorno, R.string.statistics_per_day_notte,     INTERVALLO_NOTTE,     RIGA_INTERVALLO, View.VISIBLE);

		// Hourly rows use single-bit masks matching the bits in each interval constant; the labels
		// come from StringFormatter.
		addRow(colazione,  StringFormatter.get("^H\nBB"), 32, RIGA_ORA, View.GONE);
		addRow(colazione,  StringFormatter.get("^}\nBB"), 64, RIGA_ORA, View.GONE);
		addRow(colazione,  StringFormatter.get("^[\nBB"), 128, RIGA_ORA, View.GONE);
		addRow(colazione,  StringFormatter.get("^c\nBB"), 256, RIGA_ORA, View.GONE);
		addRow(colazione,  StringFormatter.get("^d\nBB"), 512, RIGA_ORA, View.GONE);

		addRow(mattina,    StringFormatter.get("^A]\\]]"),  1024, RIGA_ORA, View.GONE);
		addRow(mattina,    StringFormatter.get("^AA\\]]"),  2048, RIGA_ORA, View.GONE);

		addRow(pranzo,     StringFormatter.get("^A@\\]]"),  4096, RIGA_ORA, View.GONE);
		addRow(pranzo,     StringFormatter.get("^AC\\]]"),  8192, RIGA_ORA, View.GONE);
		addRow(pranzo,     StringFormatter.get("^AH\\]]"),  16384, RIGA_ORA, View.GONE);

		addRow(pomeriggio, StringFormatter.get("^A}\\]]"),  32768, RIGA_ORA, View.GONE);
		addRow(pomeriggio, StringFormatter.get("^A[\\]]"),  65536, RIGA_ORA, View.GONE);
		addRow(pomeriggio, StringFormatter.get("^Ac\\]]"),  131072, RIGA_ORA, View.GONE);

		addRow(cena,       StringFormatter.get("^Ad\\]]"),  262144, RIGA_ORA, View.GONE);
		addRow(cena,       StringFormatter.get("^AI\\]]"),  524288, RIGA_ORA, View.GONE);
		addRow(cena,       StringFormatter.get("^@]\\]]"),  1048576, RIGA_ORA, View.GONE);
		addRow(cena,       StringFormatter.get("^@A\\]]"),  2097152, RIGA_ORA, View.GONE);

		addRow(notte,      StringFormatter.get("^@@\\]]"),  4194304, RIGA_ORA, View.GONE);
		addRow(notte,      StringFormatter.get("^@C\\]]"),  8388608, RIGA_ORA, View.GONE);

		// These five lowest bits belong to INTERVALLO_NOTTE as well, which is why they are nested
		// under the night row after its two high bits.
		addRow(notte,      StringFormatter.get("^B\nBB"),   1, RIGA_ORA, View.GONE);
		addRow(notte,      StringFormatter.get("^]\nBB"),   2, RIGA_ORA, View.GONE);
		addRow(notte,      StringFormatter.get("^A\nBB"),   4, RIGA_ORA, View.GONE);
		addRow(notte,      StringFormatter.get("^@\nBB"),   8, RIGA_ORA, View.GONE);
		addRow(notte,      StringFormatter.get("^C\nBB"),   16, RIGA_ORA, View.GONE);
	}

	// endregion
}
