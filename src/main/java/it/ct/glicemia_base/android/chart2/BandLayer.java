/*
 * Fills a horizontal band across the whole chart width between two y-axis values, lower and upper,
 * which are set independently through the setters and read again at each draw.
 */
package it.ct.glicemia_base.android.chart2;

import android.graphics.Canvas;
import android.graphics.Paint;

import it.ct.common.android.chart2.ChartT;
import it.ct.common.android.chart2.Layer;
import it.ct.common.java.Asserts;

public class BandLayer extends Layer {
    private double upper, lower;

    public BandLayer(ChartT b, Paint p) {
        super(b, p);
        this.upper = this.lower = 0.0;
    }

    @Override
    public void draw(Canvas canvas) {

        ChartT b = getChart();
        Paint p = getPaint();

        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(canvas);
            Asserts.assertNotNull(b);
            Asserts.assertNotNull(p);
        }

        // Each bound goes through the inherited value-to-pixel mapping, so the band follows the
        // current vertical scale on every redraw.
        int yLower = yVvalueToPixel(this.lower);
        int yUpper = yVvalueToPixel(this.upper);
        canvas.drawRect(0.0f, yLower, b.getWidth(), yUpper, p);
    }

    public void setUpper(double upper) {
        this.upper = upper;
    }

    public void setLower(double lower) {
        this.lower = lower;
    }

}
