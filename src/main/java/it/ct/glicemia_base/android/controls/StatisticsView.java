/*
 * Shows a six-row, five-column grid of daily figures: glucose and ketone readings, calorie and
 * nutrient totals, and averages from the sensor statistics for a chosen day. While the view is
 * visible it listens to three event sources under one shared key. Each event schedules a refresh
 * of only the section of the grid it affects, selected by a flags value. The refresh reads the
 * data and writes text into the cached cell views. resize can then hide columns and rows to fit
 * size limits, and setDate changes the day that later refreshes read.
 */
package it.ct.glicemia_base.android.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import it.ct.common.java.AppLog;
import it.ct.common.java.DateT;
import it.ct.common.java.Flags;
import it.ct.common.java.Maintain;
import it.ct.glicemia_base.R;
import it.ct.glicemia_base.java.AppSession;
import it.ct.glicemia_base.java.Calorie;
import it.ct.glicemia_base.java.DataEvents;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.Reading;
import it.ct.glicemia_base.java.SensorEvents;

import unnamed.DatabaseSession;
import unnamed.FormatterFactory;
import unnamed.MeasurementQuery;
import unnamed.StringFormatter;
import unnamed.UniqueId;
import unnamed.ValueFormatter;
import unnamed.AppState;

@Maintain
public class StatisticsView extends GridLayout{
	
	/**
	 * These must match the layout: init takes the first ROWS*COLS children of the inflated layout
	 * as the cells, row by row.
	 */
	private static final int ROWS = 6, COLS = 5;
	
	/**
	 * Each flag selects one section of refreshViews; ALL, used by update(), refreshes all three
	 * sections.
	 */
	private static final Flags 
		MISURAZIONI = Flags.build("Fgbacsv01"),
		CALORIE = Flags.build("Fgbacsv02"),
		STATISTICS = Flags.build("Fgbacsv03"),
		ALL = Flags.build(MISURAZIONI, CALORIE, STATISTICS);
	
	/**
	 * The listeners are registered under id.get(), so they are removed under the same key.
	 */
	private final UniqueId id = new UniqueId();
	/**
	 * Filled by init, where cell [row][col] is the layout child at index row*COLS+col, so [2][3]
	 * is child 13.
	 */
	private final TextView[][] textViews = new TextView[ROWS][COLS];
	/**
	 * Only the day part is kept, as in setDate; the queries read records from this day onward.
	 */
	private DateT date = DateT.getSysdate().getDate();

	/**
	 * Errors from init are logged, not thrown, so the view is still constructed even if textViews
	 * is left partly empty.
	 */
	public StatisticsView(Context context) {
		super(context);
		try {
			this.init(context);
		} catch (Throwable e) {
			AppLog.error(e);
		}
	}
	
	public StatisticsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			this.init(context);
		} catch (Throwable e) {
			AppLog.error(e);
		}
	}

	public void update() {
		this.update(ALL);
	}
	
	@Override
	public void onVisibilityChanged(View changedView,	int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (visibility == View.VISIBLE) {
			AppSession.measurements.listeners.add(this::onMisurazioniChanged, this.id.get());
			DataEvents.readings.listeners.add(this::onCalorieChanged, this.id.get());
			SensorEvents.instance.listeners.add(this::onStatisticsCollected, this.id.get());
			this.update();
		}
		else {
			AppSession.measurements.listeners.remove(this.id.get());
			DataEvents.readings.listeners.remove(this.id.get());
			SensorEvents.instance.listeners.remove(this.id.get());
		}
	}
	
	private int getTableWidth() {
		// A measure spec of 0 means UNSPECIFIED with size 0, so the measured width is the grid's
		// natural width with its currently visible cells.
		this.measure(0,0);
		return this.getMeasuredWidth();
	}
	
	private int getTableHeight() {
		this.measure(0,0);
		return this.getMeasuredHeight();
	}
	
	/**
	 * Columns are hidden one at a time in the order 2, 0, 3, 4, re-measuring after each, until the
	 * width fits; column 1 always stays. Rows 5 down to 1 are then hidden the same way, and row 0
	 * always stays. A limit of 0 or less skips that dimension.
	 */
	public void resize(int maxWidth, int maxHeight) {
		this.setColumnVisibility(2, VISIBLE);
		this.setColumnVisibility(0, VISIBLE);
		this.setColumnVisibility(3, VISIBLE);
		this.setColumnVisibility(4, VISIBLE);
		if (maxWidth > 0) {
			if (this.getTableWidth() > maxWidth) this.setColumnVisibility(2, GONE);
			if (this.getTableWidth() > maxWidth) this.setColumnVisibility(0, GONE);
			if (this.getTableWidth() > maxWidth) this.setColumnVisibility(3, GONE);
			if (this.getTableWidth() > maxWidth) this.setColumnVisibility(4, GONE);
		}
		if (maxHeight > 0) {;
			if (this.getTableHeight() > maxHeight) this.setRowVisibility(5, GONE);
			if (this.getTableHeight() > maxHeight) this.setRowVisibility(4, GONE);
			if (this.getTableHeight() > maxHeight) this.setRowVisibility(3, GONE);
			if (this.getTableHeight() > maxHeight) this.setRowVisibility(2, GONE);
			if (this.getTableHeight() > maxHeight) this.setRowVisibility(1, GONE);
		}		
	}
	
	/**
	 * Takes effect on the next refresh; it does not schedule one.
	 */
	public void setDate(DateT value) {
		this.date = value.getDate();
	}
	
	@SuppressLint("SuspiciousIndentation")
    private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root adds the layout's cells as direct children of the grid.
		inflater.inflate(R.layout.view_statistics, this);
		this.setRowCount(ROWS);
		this.setColumnCount(COLS);
		for (int row=0; row<ROWS; row++) for (int col=0; col<COLS; col++) {
			this.textViews[row][col] = (TextView)this.getChildAt(row * COLS + col);
		// A missing cell stops init with an exception carrying the row and column.
		if (this.textViews[row][col] == null) {
			throw new NullPointerException(StringFormatter.format(StringFormatter.transform(StringFormatter.transform("^]=%%\n\" \r)7\"$\r)\n)D=.\nvD-\n=xO.-")), 
				row,
				col));
		}
	}
}

private void setRowVisibility(int row, int visibility) {
	for (TextView textView : this.textViews[row]) {
		textView.setVisibility(visibility);
	}
}

/**
 * Shows or hides one column across all six rows; used by resize.
 */
private void setColumnVisibility(int col, int visibility) {
	for (TextView[] textViewRow : this.textViews) {
		textViewRow[col].setVisibility(visibility);
	}
}

private void resize() {

}

private void onMisurazioniChanged(
		Misurazione oldObject,
		Misurazione newObject,
		Flags flags) {
	// Only changes flagged CHANGED refresh the glucose and ketone rows.
	if (flags.has(DatabaseSession.CHANGED)) this.update(MISURAZIONI);
}

private void onCalorieChanged(Reading oldObject, 
		Reading newObject, Flags flags) {
	if (flags.has(DatabaseSession.CHANGED)) this.update(CALORIE);
}

private void onStatisticsCollected(SensorEvents.State state) {
	// Other sensor states are ignored.
	if (state == SensorEvents.State.COLLECTED) this.update(STATISTICS);
}

private void update(Flags flags) {
	// The refresh is deferred through AppState.post, so each event queues its own refreshViews
	// call.
	AppState.post(() -> this.refreshViews(flags));
}

private void refreshViews(Flags flags) {
	AppLog.debug("Called StatisticsView.update('%1$s')", flags.toString());

    ValueFormatter formatter = FormatterFactory.create();

    try {
		this.textViews[0][2].setText(formatter.unit);
		this.textViews[0][4].setText(formatter.unit);
	}
	catch (Throwable e) {
		AppLog.error(e);
	}

	// -2.1474836E09F marks a value that is not available
	float caloriaAverageOfAverage = -2.1474836E09F;
	float carboidratiAverage = -2.1474836E09F;
	float grassiAverage = -2.1474836E09F;
	float proteineAverage = -2.1474836E09F;
	if (flags.has(STATISTICS)) {
		try {
		    SensorEvents.Stats otherStats = SensorEvents.instance.stats;
			float glucosioAverage = otherStats.averageGlucose(-1);
			float glucosioAverageOfAverage = SensorEvents.Stats.averageOf(
				otherStats.glucoseValues, otherStats.count, -1);
			caloriaAverageOfAverage = otherStats.average(
				Calorie.Measure.CALORIE, -1);
			carboidratiAverage = otherStats.average(
				Calorie.Measure.CARBOIDRATI, -1);
			grassiAverage = otherStats.average(
				Calorie.Measure.GRASSI, -1);
			proteineAverage = otherStats.average(
				Calorie.Measure.PROTEINE, -1);
			float dailyAverageOfAverage = SensorEvents.Stats.averageOf(
				otherStats.dailyValues, otherStats.count, -1);
			float weeklyAverageOfAverage = SensorEvents.Stats.averageOf(
				otherStats.weeklyValues, otherStats.count, -1);
			// Averages that are not available are shown as 0 rather than as the marker.
			if (glucosioAverage == -2.1474836E09F) glucosioAverage = 0;
			if (glucosioAverageOfAverage == -2.1474836E09F) glucosioAverageOfAverage = 0;
			if (caloriaAverageOfAverage == -2.1474836E09F) caloriaAverageOfAverage = 0;
			if (carboidratiAverage == -2.1474836E09F) carboidratiAverage = 0;
			if (grassiAverage == -2.1474836E09F) grassiAverage = 0;
			if (proteineAverage == -2.1474836E09F) proteineAverage = 0;
			if (dailyAverageOfAverage == -2.1474836E09F) dailyAverageOfAverage = 0;
			if (weeklyAverageOfAverage == -2.1474836E09F) weeklyAverageOfAverage = 0;
			// Column 3 holds the averages. Row 0 shows the formatted glucose average with the
			// daily average of averages, and row 1 shows the overall average of averages with the
			// weekly one.
			this.textViews[0][3].setText(StringFormatter.format("%1$s (%2$.1f)",
				formatter.format(glucosioAverage, ValueFormatter.DEFAULT_STYLE),
				dailyAverageOfAverage));
			this.textViews[1][3].setText(StringFormatter.format("%1$.0f (%2$.1f)",
				glucosioAverageOfAverage,
				weeklyAverageOfAverage));
			this.textViews[2][3].setText(StringFormatter.format("%1$.0f",
				caloriaAverageOfAverage));
			this.textViews[3][3].setText(StringFormatter.format("%1$.0f",
				carboidratiAverage));
			this.textViews[4][3].setText(StringFormatter.format("%1$.0f",
				grassiAverage));
			this.textViews[5][3].setText(StringFormatter.format("%1$.0f",
				proteineAverage));
		}
		catch (Throwable ex) {
			AppLog.error(ex);
		}
	}
	if (flags.has(MISURAZIONI)) {
	    try {
			MeasurementQuery query
				= AppSession.measurements.select(Misurazione.getTempObject(this.date));
			float glicemiaAverage = 0f, count = 0f, glicemiaManualCount = 0f;
			float chetoniAverage = 0f, chetoniCount = 0f;
			for (;;) {
				if (AppSession.measurements.isEnd(query)) break;
				Misurazione wrkMisurazione = AppSession.measurements.get(query);
				// Reading stops at the first record more than one day from this.date, and only
				// records dated on or after this.date are added.
				if (DateT.getDaysBetween(wrkMisurazione.getDate(), this.date) > 1.0) break;
				if (wrkMisurazione.getDate().compareTo(date) >= 0) {
					double glicemia = wrkMisurazione.getGlicemiaMgDl();
					// Integer.MIN_VALUE marks a missing glucose value, and such records count
					// toward neither the average nor the manual count. Example: readings of 100
					// and 140, one of them MANUALE, give a sum of 240 and a count of 2, so 120 is
					// formatted with 1 in parentheses.
					if (glicemia != Integer.MIN_VALUE) {
						glicemiaAverage += glicemia;
						count++;
						if (wrkMisurazione.getTipoMisurazione() == Misurazione.TipoMisurazione.MANUALE) {
							glicemiaManualCount++;
						}
					}
					double chetoni = wrkMisurazione.getUnita();
					if (chetoni != Integer.MIN_VALUE) {
						chetoniAverage += chetoni;
						chetoniCount++;
					}
				}
			}
			// A count of 0 shows an average of 0 instead of dividing by zero.
			this.textViews[0][1].setText(StringFormatter.format("%1$s (%2$.0f)",
                formatter.format(count > 0 ? glicemiaAverage / count : 0f, ValueFormatter.DEFAULT_STYLE),
				glicemiaManualCount));
			// The ketone cell shows the summed values, then how many were summed.
			this.textViews[1][1].setText(StringFormatter.format("%1$.0f (%2$.0f)",
				chetoniAverage, chetoniCount));
		}
		catch (Throwable e) {
			AppLog.error(e);
		}
	}
	if (flags.has(CALORIE)) {
	    try {
			MeasurementQuery query = DataEvents.readings.select(Reading.query(this.date));
			float caloriaCount = 0f, carboidratiCount = 0f, grassiCount = 0f, proteineCount = 0f;
			for (;;) {
				if (DataEvents.readings.isEnd(query)) break;
				Reading wrkReading = DataEvents.readings.get(query);
				// Uses the same one-day window and on-or-after test as the glucose loop.
				if (DateT.getDaysBetween(wrkReading.date, this.date) > 1.0) break;
				if (wrkReading.date.compareTo(this.date) >= 0) {
					float value = (float)wrkReading.getMeasure(Calorie.Measure.CALORIE);
					// Each measure is summed separately and the marker is skipped, so a reading
					// missing one measure still adds the others.
					if (value != -2.1474836E09F) caloriaCount += value;
					value = (float)wrkReading.getMeasure(Calorie.Measure.CARBOIDRATI);
					if (value != -2.1474836E09F) carboidratiCount += value;
					value = (float)wrkReading.getMeasure(Calorie.Measure.GRASSI);
					if (value != -2.1474836E09F) grassiCount += value;
					value = (float)wrkReading.getMeasure(Calorie.Measure.PROTEINE);
					if (value != -2.1474836E09F) proteineCount += value;
				}
			}
			this.textViews[2][1].setText(StringFormatter.format("%1$.0f", caloriaCount));
			this.textViews[3][1].setText(StringFormatter.format("%1$.0f", carboidratiCount));
			this.textViews[4][1].setText(StringFormatter.format("%1$.0f", grassiCount));
			this.textViews[5][1].setText(StringFormatter.format("%1$.0f", proteineCount));
			// totals above the average are shown in bold
			this.textViews[2][1].setTypeface(null, caloriaAverageOfAverage > 0 && caloriaCount > caloriaAverageOfAverage
				? Typeface.BOLD : Typeface.NORMAL);
			this.textViews[3][1].setTypeface(null, carboidratiAverage > 0 && carboidratiCount > carboidratiAverage
				? Typeface.BOLD : Typeface.NORMAL);
			this.textViews[4][1].setTypeface(null, grassiAverage > 0 && grassiCount > grassiAverage
				? Typeface.BOLD : Typeface.NORMAL);
			this.textViews[5][1].setTypeface(null, proteineAverage > 0 && proteineCount > proteineAverage
				? Typeface.BOLD : Typeface.NORMAL);
		}
		catch (Throwable e) {
			AppLog.error(e);
		}
	}
	this.resize();
	// invalidate asks for the changed cells to be redrawn.
	this.invalidate();
}

}
