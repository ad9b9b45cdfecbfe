/*
 * Adds path drawing to a layer. moveTo records the pixel of a start point, and each lineTo draws a
 * segment from the last recorded pixel to the new one, which then becomes the next start. The pen
 * position lastX/lastY is shared by both methods and is kept across calls, so each new path should
 * begin with moveTo. drawDot is independent of the pen and paints a circle of the set radius at a
 * point.
 */
package it.ct.common.android.chart2;

import android.graphics.Canvas;
import android.graphics.Paint;

import it.ct.common.java.Asserts;

public abstract class LineLayer extends Layer {
	/**
	 * Integer.MIN_VALUE means no point has been recorded yet, so a lineTo before any moveTo draws
	 * nothing and only records its end point.
	 */
	private int lastX  = Integer.MIN_VALUE;
	private int lastY  = Integer.MIN_VALUE;

	private float radius = 0.0f;

	public LineLayer(final ChartT chart, final Paint paint, final float radius) {
		super(chart, paint);

		setRadius(radius);
	}

	public void setRadius(final float radius) {
		this.radius = radius;
	}

	public void moveTo(final Canvas canvas, final double x, final double y) {
		Paint paint = getPaint();

		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(canvas);
			Asserts.assertNotNull(paint);
		}

		lastX = xVvalueToPixel(x);
		lastY = yVvalueToPixel(y);
	}

	public void lineTo(final Canvas canvas, final double x, final double y) {
		Paint paint = getPaint();

		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(canvas);
			Asserts.assertNotNull(paint);
		}

		final int x2 = xVvalueToPixel(x);
		final int y2 = yVvalueToPixel(y);

		// A stroke width of zero suppresses the segment, but the pen still moves to the new point.
		if (paint.getStrokeWidth() > 0.0f && lastX != Integer.MIN_VALUE && lastY != Integer.MIN_VALUE) {
			canvas.drawLine(lastX, lastY, x2, y2, paint);
		}

		lastX = x2;
		lastY = y2;
	}

	public void drawDot(final Canvas canvas, final double x, final double y) {
		// A radius of zero or less draws no dot.
		if (radius > 0.0f) {
			canvas.drawCircle(xVvalueToPixel(x), yVvalueToPixel(y), radius, getPaint());
		}
	}
}
