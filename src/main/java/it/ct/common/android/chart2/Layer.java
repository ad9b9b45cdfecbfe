/*
 * Base class for chart layers that draw onto a Canvas and register with their chart as soon as
 * they are built. Each x or y bound either holds its own value or, while it equals the
 * Integer.MIN_VALUE marker, follows the chart's bound. A value is converted in two steps: the
 * layer first rescales it from its own range onto the chart's scale, and then the chart turns it
 * into a screen pixel. Subclasses implement draw and call the pixel converters to place what they
 * paint.
 */
package it.ct.common.android.chart2;

import android.graphics.Canvas;
import android.graphics.Paint;

import it.ct.common.java.Asserts;

public abstract class Layer {
	/**
	 * The chart that received this layer in the constructor; unset bounds, visible limits and
	 * pixel conversion all read from it.
	 */
	private final ChartT chart;

	// Integer.MIN_VALUE means that the bound follows the chart
	private double xMinOverride        = Integer.MIN_VALUE;
	private double xMaxOverride        = Integer.MIN_VALUE;
	private double yMinOverride        = Integer.MIN_VALUE;
	private double yMaxOverride        = Integer.MIN_VALUE;

	private boolean visible            = true;

	private final Paint paint;

	public Layer(final ChartT chart, final Paint paint) {
		super();

		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(chart);
			Asserts.assertNotNull(paint);
		}

		this.chart = chart;
		this.paint = paint;

		// Registration runs inside the superclass constructor, so a subclass's own fields are
		// still unassigned when the chart receives this layer.
		chart.addLayer(this);
	}

	/**
	 * Passing Integer.MIN_VALUE here sets the bound back to following the chart's y minimum.
	 */
	public void setYmin(final double ymin) {
		yMinOverride = ymin;
	}

	public void setYmax(final double ymax) {
		yMaxOverride = ymax;
	}
	
	public ChartT getChart() {
		return chart;
	}

	public double getXmin() {
		if (xMinOverride != Integer.MIN_VALUE) {
			return xMinOverride;
		} else {
			return chart.getChartXmin();
		}
	}

	public double getXmax() {
		if (xMaxOverride != Integer.MIN_VALUE) {
			return xMaxOverride;
		} else {
			return chart.getChartXmax();
		}
	}

	public double getYmin() {
		if (yMinOverride != Integer.MIN_VALUE) {
			return yMinOverride;
		} else {
			return chart.getChartYmin();
		}
	}

	public double getYmax() {
		if (yMaxOverride != Integer.MIN_VALUE) {
			return yMaxOverride;
		} else {
			return chart.getChartYmax();
		}
	}

	/**
	 * The x and y conversions divide by this range, so equal min and max bounds give an infinite
	 * or NaN result in the rescaled branch.
	 */
	public double rangeX() {
		return getXmax() - getXmin();
	}

	public double rangeY() {
		return getYmax() - getYmin();
	}

	/**
	 * Hooks with empty bodies, so a subclass overrides only the ones it needs.
	 */
	public void onAttach() {};
	public void onDetach() {};
	public void setBounds(int left, int top, int right, int bottom) {};
	public void refresh() {};

	public void setVisible(final boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public abstract void draw(final Canvas canvas);

	public Paint getPaint() {
		return paint;
	}

	/**
	 * Turns the chart's visible right edge into this layer's x scale, so subclasses can limit
	 * drawing to what is on screen.
	 */
	public double visibleXmax() {
		return xChartToValue(chart.getVisibleChartXmax());
	}

	public double visibleXmin() {
		return xChartToValue(chart.getVisibleChartXmin());
	}

	// Maps an x value of this layer onto the chart's x scale
	public double xValueToChart(final double x) {
		// Rescaling depends only on the min override being set. Example: layer xmin 0 and range
		// 10, chart xmin 100 and width 100, x=5 gives 100 + 5*100/10 = 150, the inverse of
		// xChartToValue.
		if (xMinOverride != Integer.MIN_VALUE) {
			return chart.getChartXmin() + (x - getXmin()) * chart.getChartWidth() / rangeX();
		} else {
			return x;
		}
	}

	// Maps a y value of this layer onto the chart's y scale
	public double yValueToChart(final double y) {
		// Same scheme as the x case, driven by the y min override. Example: layer ymin 0 and range
		// 50, chart ymin 0 and height 200, y=25 gives 0 + 25*200/50 = 100.
		if (yMinOverride != Integer.MIN_VALUE) {
			return chart.getChartYmin() + (y - getYmin()) * chart.getChartHeight() / rangeY();
		} else {
			return y;
		}
	}

	// Maps an x value of the chart onto this layer's x scale
	public double xChartToValue(final double x) {
		if (xMinOverride != Integer.MIN_VALUE) {
			// Example: layer range 10, xmin 0, chart xmin 100, width 100, x=150 gives 10*(150-100)/100 + 0 = 5.
			return rangeX() * (x - chart.getChartXmin()) / chart.getChartWidth() + getXmin();
		} else {
			return x;
		}
	}

	/**
	 * Rescales to the chart's scale first, then lets the chart map the result to a screen column.
	 */
	public int xVvalueToPixel(final double x) {
		return chart.valueToScreenX(xValueToChart(x));
	}

	public int yVvalueToPixel(final double y) {
		return chart.valueToScreenY(yValueToChart(y));
	}
}
