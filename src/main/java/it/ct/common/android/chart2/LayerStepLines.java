package it.ct.common.android.chart2;

import android.graphics.Canvas;
import android.graphics.Paint;

import it.ct.common.java.Asserts;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableT;
import it.ct.common.java.TableTException;

/* LayerStepLines: step line chart layer for android */
public class LayerStepLines extends Layer
{

	/** Defines how the value of a step is applied onto the current value. */
	public static enum StepType
	{
		/** The value must be summed onto the current partial total */
		DELTA,

		/** The value fully substitutes the previous value */
		ABSOLUTE,
	};

	/** The internal storage class, representing one (step, value) point in our chart. The value
	 * is either added onto the previous value or substitutes it, see {@linkplain StepType}. */
	public static class StepPoint implements Comparable
	{

		/** Exact X position at which the value must be considered valid; this is the
		 * <i>start</i> position for this step/value pair. */
		public double position;

		/** The step value. */
		public double value;

		/** Whether this step is ABSOLUTE or DELTA. */
		public StepType stepType;

		/** Creates a step point.
		 * @param position its position in X, see {@link #position}
		 * @param value the value by which we must move (DELTA) or to which we must go
		 * (ABSOLUTE)
		 * @param stepType the step type, see {@link #stepType}. */
		public StepPoint(double position, double value, StepType stepType)
		{
			this.position = position;
			this.value = value;
			this.stepType = stepType;
		}

		/** Compares only the X position of the step.
		 * @return -1 if we're <i>left</i> of the other step, i.e. our <i>this.position</i> is <i>before</i>
		 * his position, 0 if the two X positions are exactly the same and +1 if instead we're on the
		 * <i>right</i> of the other step (i.e. this.position > other.position) */
		public int compareX(StepPoint step)
		{
			if (Asserts.isEnabled()) Asserts.assertNotNull(step);
			double diff = this.position - step.position;
			if (diff < 0.0f) return -1;
			if (diff > 0.0f) return 1;
			return 0;
		}

		@Override
		public int compareTo(Object other)
		{
			// Points are ordered only by X position, so the table is ordered by position.
			return compareX((StepPoint) other);
		}

		@Override
		public boolean equals(Object o)
		{
			if (o == null) return false;
			// Any object that is not a StepPoint is never equal.
			if (!(o instanceof StepPoint)) return false;
			// Equality looks only at the position, and so does hashCode.
			return (compareX((StepPoint) o) == 0);
		}

		@Override
		public int hashCode()
		{
			int r = 17;
			r = r * 31 + Double.valueOf(position).hashCode();
			return r;
		}
	};

	/** The list of all steps */
	private TableT<StepPoint> points = new TableT<StepPoint>();

	/** The probe instance used to look up a position */
	private StepPoint probe = new StepPoint(0, 0, StepType.ABSOLUTE);

	/** Creates the layer for the given chart and paint */
	public LayerStepLines(ChartT aParent, Paint aPaint)
	{
		super(aParent, aPaint);
	}

	/** Removes all previously stored steps */
	public void clear()
	{
		try {
			// matchAll removes every record.
			points.removeMatching(TableT.matchAll);
		} catch (TableTException neverThrown) {
			if (Asserts.isEnabled()) Asserts.assertTrue(false);
		}
	}

	/** Adds a new {@linkplain StepPoint} into the current list. If a point already exists at
	 * exactly the same position, the value is added onto it, and it becomes ABSOLUTE if the
	 * new step is ABSOLUTE.
	 * @param position the X position, see {@link StepPoint#position}
	 * @param value the step value to set, or add, to the current partial sum. If set exactly
	 * to {@code Integer.MIN_VALUE} then no point is added.
	 * @param stepType {@link StepPoint#stepType} */
	public void addStep(double position, double value, StepType stepType)
	{

		// Skip the marker value and empty deltas
		if (value == Integer.MIN_VALUE) return;
		// A zero DELTA would not change the running value, so it is not stored.
		if (value == 0.0f && stepType == StepType.DELTA) return;

		// Find existing position to be able to add value onto
		probe.position = position;
		// Only the position of the probe is set; lookup goes by position alone.
		StepPoint step = points.findExact(probe);

		// New position
		if (step == null) {
			step = new StepPoint(position, value, stepType);
			points.add(step);
		}

		// The point already exists
		else {
			if (stepType == StepType.ABSOLUTE)
				step.stepType = StepType.ABSOLUTE;
			// The value is added even when the step becomes ABSOLUTE, so an existing delta of 2
			// plus an absolute 5 gives an absolute 7.
			step.value += value;
		}
	}

	@Override
	public void draw(Canvas aCanvas)
	{

		final Paint paint = getPaint();
		if (Asserts.isEnabled()) Asserts.assertNotNull(paint);

		// Draw the step lines
		if (aCanvas != null) {
			final double xmin = visibleXmin();

			final double skipXcnv = 0.0f;
			// The line starts from screen X 0 at the Y of value 0.
			int posX = 0, posY = yVvalueToPixel(skipXcnv);
			double currentValue = 0;
			try {
				for (TableRecord rec = points.cursorAtStart(); !points.isLast(rec);)
				{

					StepPoint point = points.next(rec);

					// current point's value -- could be DELTA or ABSOLUTE steps
					double value = currentValue;
					switch (point.stepType) {
						case DELTA:
							value = currentValue + point.value;
							break;
						case ABSOLUTE:
							value = point.value;
							break;
					}

					// Convert position and prepare conversions from values to pixel coordinates
					final double pointX = point.position;
					// Points left of the visible area are not drawn, but they still update the
					// running value, so the first visible step starts from the right level.
					if (pointX < xmin) {
						currentValue = value;
						continue;
					}
					final int lastPosX = posX;
					posX = xVvalueToPixel(pointX);

					// Find last Y and consequently draw horizontal plus vertical line
					posY = yVvalueToPixel(value);
					final int lastY = yVvalueToPixel(currentValue);
					currentValue = value;
					// Each step is drawn as a horizontal run at the previous level followed by a
					// vertical jump to the new one.
					aCanvas.drawLine(lastPosX, lastY, posX, lastY, paint);
					aCanvas.drawLine(posX, lastY, posX, posY, paint);
					// Drawing stops after the first point beyond the visible maximum, so the line
					// still reaches the right edge.
					if (pointX > visibleXmax()) return; // out of view
				}
			} catch (TableTException neverThrown) {
				if (Asserts.isEnabled()) Asserts.assertTrue(false);
			}
		}
	}
};
