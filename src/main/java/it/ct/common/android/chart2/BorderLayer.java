package it.ct.common.android.chart2;

import android.graphics.Canvas;
import android.graphics.Paint;

import it.ct.common.java.Asserts;

/** Draws the border that will fit the whole chart
 */
public class BorderLayer extends Layer
{
	/** Creates the layer for the given chart and paint */
	public BorderLayer(ChartT aParent, Paint aPaint) {
	    super(aParent, aPaint);
    }

	/** Draws a rectangle along the edges of the view. */
	@Override public void draw(Canvas aCanvas) {

		if (aCanvas != null) {

			// Diagram size
			final ChartT caller = getChart();
			final Paint paint = getPaint();
			if (Asserts.isEnabled()) {
				Asserts.assertNotNull(caller);
				Asserts.assertNotNull(paint);
				Asserts.assertNotNull(aCanvas);
			}
			// Width and height minus one give the last pixel inside the view, so the right and
			// bottom edges stay visible.
			final int width = caller.getWidth() - 1;
			final int height = caller.getHeight() - 1;
	
			// The border is drawn one pixel in from the top and left edges.
			aCanvas.drawLine(1, 1, width, 1, paint);
			aCanvas.drawLine(width, 1, width, height, paint);
			aCanvas.drawLine(width, height, 1, height, paint);
			aCanvas.drawLine(1, height, 1, 1, paint);
		}
	}

};
