/*
 * Draws a family of grid lines spaced evenly across the visible x range. For each position it sets
 * the inherited value and calls the parent's draw, which paints one line at that value. The base
 * value is restored afterwards.
 */
package it.ct.common.android.chart2;

import android.graphics.Canvas;
import android.graphics.Paint;

import it.ct.common.java.Asserts;

public class YaxisGridLayer extends LayerYaxis {
	private double spacing = 0;

	public YaxisGridLayer(final ChartT chart, final Paint gridPaint, final Paint textPaint, final double value,
			final double spacing, final String textLeft, final String textRight,
			final LayerYaxis.Align align, final float lineOffset, final float lineLength) {

		super(chart, gridPaint, textPaint, value, textLeft, textRight, align,  lineOffset, lineLength);
		setSpacing(spacing);
	}

	@Override
	public void draw(final Canvas canvas) {
		if (Asserts.isEnabled()) {
			Asserts.assertTrue(spacing > 0.0);
		}

		final double value = getValue();
		final double xMin = visibleXmin();
		final double xMax = visibleXmax();

		final double step = getSpacing();
		double pos = value;

		// Steps back until pos is at or below xMin - step. Example: value 10, step 3, xMin 0 goes
		// 10, 7, 4, 1, -2, -5 and stops at -5. A step of zero or less would never end these loops,
		// which is why spacing > 0 is asserted.
		while (pos > xMin - step) {
			pos -= step;
		}

		// Moves forward while pos is more than two steps below xMin; with the numbers above, -5 is
		// not below -6, so pos stays at -5.
		while (pos < xMin - 2.0 * step) {
			pos += step;
		}

		// Draws at -5, -2, 1, ... up to the last position below xMax + step, which covers lines
		// partly off the edges.
		while (pos < xMax + step) {
			setValue(pos);
			super.draw(canvas);
			pos += step;
		}

		// Puts the base value back so later reads of getValue see the configured position rather
		// than the last grid line.
		setValue(value);
	}

	public void setSpacing(final double spacing) {
		this.spacing = spacing;
	}

	public double getSpacing() {
		return spacing;
	}
}
