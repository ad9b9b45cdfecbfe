package it.ct.common.android.chart2;

import android.graphics.Canvas;
import android.graphics.Paint;

/** This layer simply paints the whole chart with the color of its paint.
 */
public class BackgroundLayer extends Layer
{

	/** Creates the layer for the given chart and paint */
	public BackgroundLayer(ChartT aParent, Paint aPaint) {
	    super(aParent, aPaint);
    }

	/* draw: draws a background layer over the whole canvas */
	@Override public void draw(Canvas aCanvas) {
		
		final Paint paint = getPaint();
		if (aCanvas != null) {
			final int color = paint.getColor();
			// drawColor fills the whole canvas and ignores the paint's style, so this layer
			// belongs first in the chart's list.
			aCanvas.drawColor(color);
		}
	}

};
