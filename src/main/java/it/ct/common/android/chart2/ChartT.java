package it.ct.common.android.chart2;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Scroller;

import it.ct.common.java.Asserts;
import it.ct.common.java.DateT;
import it.ct.common.java.FlagSet;

import java.util.ArrayList;

/** A {@link View} that displays a chart made of several superimposed
 * {@link Layer}s, drawn in the order in which they were added.
 * <p>The visible area can be panned and zoomed by touch gestures; a fling
 * keeps panning the visible area through a {@link Scroller}.
 */
public class ChartT extends View
{
	/**
	 * Flags are combined with FlagSet.union and tested with containsAll, so a composite such as
	 * FLAG_PAN requires both of its members to be set.
	 */
	public static final FlagSet FLAG_PAN_X   = FlagSet.newFlag();
	public static final FlagSet FLAG_PAN_Y   = FlagSet.newFlag();
	public static final FlagSet FLAG_PAN     = FlagSet.union(FLAG_PAN_X, FLAG_PAN_Y);
	public static final FlagSet FLAG_CLAMP_X = FlagSet.newFlag();
	public static final FlagSet FLAG_CLAMP_Y = FlagSet.newFlag();
	public static final FlagSet FLAG_CLAMP   = FlagSet.union(FLAG_CLAMP_X, FLAG_CLAMP_Y);
	public static final FlagSet FLAG_ZOOM    = FlagSet.newFlag();

	/** Small interface that must be implemented by anybody interested in
	 * receiving select change notifications. */
	public static interface SelectListener
	{
		/** Called when a new selection has been made on the {@link ChartT}.
		 * The coordinates are *in* chart space, i.e. they are numbers within the
		 * limits given for the current chart (though they do not necessarily
		 * fall within the visible scrolled area).
		 * @param x the horizontal position of the selection within
		 * the valid range of the current chart
		 * @param y the vertical position of the selection within
		 * the valid range of the current chart
		 */
		public void onSelectChanged(double x, double y);

		/**Called when a long press has been made on the {@link ChartT} object
		 * 
		 * @param x the horizontal position of the long press in chart space
		 * @param y the vertical position of the long press in chart space
		 */
		public void onPointLongPress(double x, double y);
	}

	/** The list of layers to be rendered. The layers are rendered in the order
	 * they appear in this list (i.e. first to last), so that any background
	 * layers must be inserted first in the list.
	 * <p>Layers are added to this list through {@link #addLayer}.
	 */
	private final ArrayList<Layer> layers = new ArrayList<Layer>();
	/**
	 * The scroller only stores fling state; onDraw advances it once per frame and pans to its
	 * current position.
	 */
	private final Scroller scroller = new Scroller(getContext());

	/** The set of flags {@linkplain #FLAG_PAN_X}, {@linkplain #FLAG_PAN_Y},
	 * etc. */
	private FlagSet flags = FlagSet.union(FLAG_PAN_X, FLAG_PAN_Y, FLAG_ZOOM);

	/** The chart's minimum and maximum X and Y values. */
	private double chartXmin = 0.0, chartXmax = 1.0, chartYmin = 0.0, chartYmax = 1.0;

	/** The minimum and maximum X (and Y !!) values the view is currently displaying. */
	private double visibleXmin = 0.0, visibleXmax = 1.0, visibleYmin = 0.0, visibleYmax = 1.0;

	/** The position in X and Y following touch interaction, chart-dependent coordinates */
	private double selectedX = 0.5, selectedY = 0.5;

	/** The current zoom amount and its limits */
	private double zoom = 1.0, zoomMin = 1.0, zoomMax = 10.0;

	/** True while a scale gesture is in progress; the other gestures are
	 * ignored meanwhile. */
	private boolean scaling = false;

	/** Last touched screen coordinates; used for scrolling */
	private int touchX = 0, touchY = 0;

	/** Selection listener */
	private SelectListener selectListener = null;

	/** Detects various finger gestures; fed from {@linkplain #onTouchEvent}. */
	private final GestureDetector gestureDetector = new GestureDetector(getContext(),
		new GestureDetector.SimpleOnGestureListener()
		{
			// Returning true from onDown lets the detector go on to report scroll, fling and long
			// press for the same touch.
			@Override
			public boolean onDown(MotionEvent e)
			{
				if (Asserts.isEnabled()) Asserts.assertNotNull(e);
				scroller.forceFinished(true);
				// Every touch selects the point under the finger first; the touchX and touchY
				// updated here are the starting point of any later scroll.
				selectAt((int) e.getX(), (int) e.getY());
				return true;
			}

			@Override
			public void onLongPress (MotionEvent e)
			{
				if (selectListener != null) {
					// The long-press coordinates are converted with the current zoom and visible
					// minimum, so they are in chart space, not in pixels.
					double xtmp = screenXToValue((int) e.getX());
					double ytmp = screenYToValue((int) e.getY());
					selectListener.onPointLongPress(xtmp, ytmp);
				}
			}

			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				if (Asserts.isEnabled()) Asserts.assertNotNull(e1);
				if (Asserts.isEnabled()) Asserts.assertNotNull(e2);
				// A multiplier of 1 passes the detector's velocity on unchanged; the scroller
				// works in screen pixels.
				float multiplier = 1.0f;
				// Zeroing the velocity of a disabled axis keeps the fling from moving that axis,
				// since panTo follows the scroller on both axes.
				if (!flags.containsAll(FLAG_PAN_X)) velocityX = 0;
				if (!flags.containsAll(FLAG_PAN_Y)) velocityY = 0;
				// The fling runs from the last touch position with unbounded limits; clamping to
				// the chart range happens later in panTo, not in the scroller.
				scroller.fling(
					(int) e2.getX(), (int) e2.getY(),
					(int) (multiplier * velocityX),
					(int) (multiplier * velocityY),
					Integer.MIN_VALUE, Integer.MAX_VALUE,
					Integer.MIN_VALUE, Integer.MAX_VALUE);
				return true;
			}

			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				if (Asserts.isEnabled()) Asserts.assertNotNull(e1);
				if (Asserts.isEnabled()) Asserts.assertNotNull(e2);
				// Only the current position of e2 is used; panTo measures the move against the
				// stored touchX and touchY, not against distanceX and distanceY.
				panTo((int) e2.getX(), (int) e2.getY());
				return true;
			}
		});

	private final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(),
		new ScaleGestureDetector.OnScaleGestureListener()
		{
			public boolean onScale(ScaleGestureDetector detector)
			{
			    // The focus is converted to chart space before the zoom changes, so the zoom is
			    // computed around the chart value under the fingers.
			    applyZoom(zoom * detector.getScaleFactor(),
			    	screenXToValue((int) detector.getFocusX()),
			    	screenYToValue((int) detector.getFocusY()));
			    return true;
			}
			public boolean onScaleBegin(ScaleGestureDetector detector)
			{
				// While this is set, onTouchEvent stops feeding the gesture detector, so a pinch
				// does not also select or pan.
				scaling = true;
				return true;
			}
			public void onScaleEnd(ScaleGestureDetector detector)
			{
				scaling = false;
			}
		});

	/** Applies a new zoom, clamped to the zoom limits, around the given focus
	 * position; only when zooming is enabled by {@link #FLAG_ZOOM}. */
	protected void applyZoom(double newzoom, double tx, double ty)
    {
	    // Nothing changes, not even the clamping, when FLAG_ZOOM is not set.
	    if (flags.containsAll(FLAG_ZOOM)) {
	    	if (newzoom < zoomMin) newzoom = zoomMin;
	    	if (newzoom > zoomMax) newzoom = zoomMax;
	    	// Comparing after clamping skips the redraw when a pinch pushes past a limit the zoom
	    	// is already at.
	    	if (zoom != newzoom) {
	    		double oldxs = getVisibleChartXmin();
		    	// Moves the left edge so that tx keeps its relative position. For example, a
		    	// minimum of 0, tx 4 and a zoom going from 1 to 2 give 0 + 4 * (1 - 1 / 2) = 2.
		    	double newxs = oldxs + (tx - oldxs) * (1 - zoom / newzoom);
		    	zoom = newzoom;
		    	// The X maximum moves by the same amount, so the visible width that the zoom divides
		    	// stays the same (as in panTo); the Y range keeps its values.
		    	setVisibleChartXmin(newxs);
		    	setVisibleChartXmax(getVisibleChartXmax() + (newxs - oldxs));
		    	invalidate();
	    	}
	    }
    }

	/** Selects the chart position under the given screen coordinates and
	 * notifies the listener if the selection changed. */
	protected void selectAt(int x, int y)
    {
	    boolean updated = false;
	    if (flags.containsAll(FLAG_PAN_X)) {
	    	double newxs = screenXToValue(x);
	    	// The range limits apply only when FLAG_CLAMP_X is not set.
	    	if (!flags.containsAll(FLAG_CLAMP_X)) {
		    	if (newxs < getChartXmin()) {
		    		newxs = getChartXmin();
		    	}
		    	if (newxs > getChartXmax()) {
		    		newxs = getChartXmax();
		    	}
	    	}
	    	// A touch at the same pixel column as the previous one does not change the selection
	    	// or notify the listener.
	    	if (touchX != x) {
	    		setSelectedChartX(newxs);
		    	touchX = x;
				updated = true;
	    	}
	    }
	    if (flags.containsAll(FLAG_PAN_Y)) {
	    	double newys = screenYToValue(y);
	    	if (!flags.containsAll(FLAG_CLAMP_Y)) {
		    	if (newys < getChartYmin()) {
		    		newys = getChartYmin();
		    	}
		    	if (newys > getChartYmax()) {
		    		newys = getChartYmax();
		    	}
	    	}
	    	if (touchY != y) {
		    	setSelectedChartY(newys);
		    	touchY = y;
		    	updated = true;
	    	}
	    }
	    if (updated) {
		    invalidate();
			// The listener is given both selected values, even if only one axis changed.
			if (selectListener != null) selectListener.onSelectChanged(selectedX, selectedY);
	    }

    }

	/** Converts from a date to a chart-stored value; does not have any
	 * relation with the {@link ChartT} objects, it is only a convenience method.
	 */
	public static double dateToValue(DateT date)
	{
		// Values are day counts relative to today, so the same date maps to a different value on
		// another day.
		return DateT.daysFromToday(date);
	}

	/** Converts a chart-stored value to a date; does not have any
	 * relation with the {@link ChartT} objects, it is only a convenience method.
	 */
	public static DateT valueToDate(double value)
	{
		return DateT.relativeDate(value);
	}

	public double screenXToValue(int x) {
	    double viewWidth = getWidth();
	    double workWidth = getVisibleChartWidth();
	    // At zoom 1 the whole visible width fills the view; at zoom 2 only half of it does.
	    double zoomWidth = workWidth / zoom;
	    // Integer over double division, so this gives a fraction of the width. For example, x = 50
	    // on a view 200 wide gives 0.25.
	    double screenPercentage = x / viewWidth;
	    double zoomValue = zoomWidth * screenPercentage + visibleXmin;
	    return zoomValue;
    }
	/**
	 * This is the inverse of screenXToValue up to the truncation to int.
	 */
	public int valueToScreenX(double x) {
    	double viewWidth = getWidth();
    	double workWidth = getVisibleChartWidth();
    	double zoomWidth = workWidth / zoom;
	    double screenPercentage = (x - visibleXmin) / zoomWidth;
	    double screenValue = viewWidth * screenPercentage;
    	return (int) screenValue;
    }
	public double screenYToValue(int y) {
    	double viewHeight = getHeight();
    	double workHeight  = getVisibleChartHeight();
    	double zoomHeight = workHeight / zoom;
	    double screenPercentage = (viewHeight - y) / viewHeight;
	    double zoomValue = zoomHeight * screenPercentage + visibleYmin;
	    // Screen Y grows downwards, so the fraction is measured from the bottom of the view.
	    return zoomValue;
    }
	public int valueToScreenY(double y) {
	    double viewHeight = getHeight();
	    double workHeight = getVisibleChartHeight();
		double magnifiedHeight = y - visibleYmin; // to be in the 0-height area
	    // This scales by the visible height and the view height; the screen-to-value conversion on
	    // the Y axis is its inverse.
	    double actualZoomPercentage = magnifiedHeight * viewHeight / workHeight;
	    double zoomedValue = actualZoomPercentage * zoom;
		double loweredY = viewHeight - zoomedValue;
		return (int) loweredY;
    }


	/** Lets every enabled layer prepare itself; called from the constructors. */
	public void prepareLayers()
    {
		// Only enabled layers are prepared. When this runs from the constructors the list has just
		// been created and is still empty.
		for (Layer layer : layers)
			if (layer.isVisible())
				layer.onAttach();
    }

	/** Refreshes all layer contents and redraws the layers. This is
	 * particularly useful when something has changed that needs some
	 * adjustment of some coordinate computations in the data. */
	public void refreshLayers()
	{
		for (Layer layer : layers)
			if (layer.isVisible())
				layer.refresh();
		// refresh only updates the data of the layers, so the redraw has to be requested here.
		this.invalidate(); // don't remove this one!
	}

	/** Adds a new object to the list of layers. What each layer
	 * actually does depends on the concrete implementation
	 * of the {@link Layer} class.
	 * @param layer the {@link Layer} to be added to the list */
	public void addLayer(Layer layer)
	{
		if (Asserts.isEnabled()) Asserts.assertNotNull(layers);
		if (Asserts.isEnabled()) Asserts.assertNotNull(layer);
		// A layer must be built for this same chart before it is added, because it works out its
		// coordinates from that chart.
		if (Asserts.isEnabled()) Asserts.assertTrue(layer.getChart() == this);
		// The list order is the drawing order, so adding a layer later draws it over the earlier
		// ones. A layer already registered by its constructor is moved, not listed twice.
		this.layers.remove(layer);
		this.layers.add(layer);
	}

	/** Pans the visible area following a move to the given screen coordinates. */
	protected void panTo(final int x, final int y)
	{
		if (flags.containsAll(FLAG_PAN_X)) {
			double visibleXwidth = getVisibleChartWidth();
			// The drag is measured as a difference of chart values. For example, a drag from chart
			// value 5 to chart value 3 moves the minimum right by 2.
			double newxmin = screenXToValue(touchX) - screenXToValue(x) + getVisibleChartXmin();
			if (!flags.containsAll(FLAG_CLAMP_X)) {
				if (newxmin < getChartXmin()) {
					newxmin = getChartXmin();
				}
				// Keeps the visible window width inside the chart, so the minimum never goes past
				// chartXmax minus the visible width.
				if (newxmin > getChartXmax() - visibleXwidth) {
					newxmin = getChartXmax() - visibleXwidth;
				}
			}
	    	setVisibleChartXmin(newxmin);
	    	// The maximum is moved by the same amount as the minimum, so panning never changes the
	    	// visible width.
	    	setVisibleChartXmax(newxmin + visibleXwidth);
	    	// The new position becomes the reference for the next move, so successive scroll
	    	// events add up their movements.
	    	touchX = x;
		}
		if (flags.containsAll(FLAG_PAN_Y)) {
			double visibleYwidth = getVisibleChartHeight();
			// Y uses the same difference of converted positions as X, with screenYToValue.
			double newymin = screenYToValue(touchY) - screenYToValue(y) + getVisibleChartYmin();
			if (!flags.containsAll(FLAG_CLAMP_Y)) {
				if (newymin < getChartYmin()) {
					newymin = getChartYmin();
				}
				if (newymin > getChartYmax() - visibleYwidth) {
					newymin = getChartYmax() - visibleYwidth;
				}
			}
	    	setVisibleChartYmin(newymin);
	    	setVisibleChartYmax(newymin + visibleYwidth);
	    	touchY = y;
		}
		// A redraw is requested only if at least one axis may pan.
		if (flags.containsAny(FLAG_PAN_X, FLAG_PAN_Y)) invalidate();
	}

    @Override public void onDraw(Canvas canvas)
	{
		if (canvas != null) {
			canvas.save();
			// Fling animation: each frame pans to the scroller's next point, and the invalidate
			// inside panTo schedules the next frame.
			if (scroller.computeScrollOffset()) panTo(scroller.getCurrX(), scroller.getCurrY());
			// Disabled layers are skipped but stay in the list.
			for (Layer layer : layers)
				if (layer.isVisible())
					layer.draw(canvas);
			canvas.restore();
		}
	}

    @Override public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Layers are told of size changes before the redraw, so they can recompute anything that
		// depends on the pixel size.
		for (Layer layer : layers)
			if (layer.isVisible())
				layer.setBounds(0, 0, w, h);
		invalidate();
	}

	@Override public boolean onTouchEvent(MotionEvent event)
	{
		// The scale detector always sees the event, so it can tell when a pinch begins and ends.
		scaleDetector.onTouchEvent(event);
		if (!scaling) gestureDetector.onTouchEvent(event);
		// Returning true keeps this view receiving the rest of the touch sequence.
		return true;
	}

	public ChartT(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		prepareLayers();
	}

	public ChartT(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		prepareLayers();
	}

	public ChartT(Context context)
	{
		super(context);
		prepareLayers();
	}

	/** Sets the maximum X of the whole chart, the limit that panning is
	 * clamped to; this is <i>not</i> the maximum <i>visible</i> X. */
	public void setChartXmax(double chartXmax) {
		this.chartXmax = chartXmax;
	}

	/** Gets the maximum <b>X</b> for the <i>chart</i> -- not necessarily for
	 * the currently <i>visible</i> object
	 * @see #getChartXmin
	 * @see #setChartXmax */
	public double getChartXmax() {
		return chartXmax;
	}

	/** Sets the minimum X of the whole chart, the limit that panning is
	 * clamped to; this is <i>not</i> the minimum <i>visible</i> X. */
	public void setChartXmin(double chartXmin) {
		this.chartXmin = chartXmin;
	}

	/** Gets the minimum <b>X</b> for the <i>chart</i> -- not necessarily for
	 * the currently <i>visible</i> object
	 * @see #getChartXmax
	 * @see #setChartXmin */
	public double getChartXmin() {
		return chartXmin;
	}

	/** Sets the maximum Y of the whole chart, the limit that panning is
	 * clamped to; this is <i>not</i> the maximum <i>visible</i> Y. */
	public void setChartYmax(double chartYmax) {
		this.chartYmax = chartYmax;
	}

	/** Gets the maximum <b>Y</b> for the <i>chart</i> -- not necessarily for
	 * the currently <i>visible</i> object
	 * @see #getChartYmin
	 * @see #setChartYmax */
	public double getChartYmax() {
		return chartYmax;
	}

	/** Sets the minimum Y of the whole chart, the limit that panning is
	 * clamped to; this is <i>not</i> the minimum <i>visible</i> Y. */
	public void setChartYmin(double chartYmin) {
		this.chartYmin = chartYmin;
	}

	/** Gets the minimum <b>Y</b> for the <i>chart</i> -- not necessarily for
	 * the currently <i>visible</i> object
	 * @see #getChartYmax
	 * @see #setChartYmin */
	public double getChartYmin() {
		return chartYmin;
	}

	/** Sets the maximum X currently displayed; the visible width is
	 * <pre>
	 * getVisibleChartWidth() == getVisibleChartXmax() - getVisibleChartXmin()
	 * </pre> */
	public void setVisibleChartXmax(double visibleXmax) {
		this.visibleXmax = visibleXmax;
	}

	/** Gets the maximum <b>X</b> for the <i>visible</i> object
	 * which is currently displayed on the chart
	 * @see #getVisibleChartXmin
	 * @see #setVisibleChartXmax */
	public double getVisibleChartXmax() {
		return visibleXmax;
	}

	/** Sets the minimum X currently displayed. */
	public void setVisibleChartXmin(double visibleXmin) {
		this.visibleXmin = visibleXmin;
	}

	/** Gets the amount of data which is currently displayed on the X axis. */
	public double getVisibleChartWidth() {
		return visibleXmax - visibleXmin;
	}

	/** Gets the minimum <b>X</b> for the <i>visible</i> object
	 * which is currently displayed on the chart
	 * @see #getVisibleChartXmax
	 * @see #setVisibleChartXmin */
	public double getVisibleChartXmin()
	{
		return visibleXmin;
	}

	/** Sets the maximum Y currently displayed. */
	public void setVisibleChartYmax(double visibleYmax) {
		this.visibleYmax = visibleYmax;
	}

	/** Gets the maximum <b>Y</b> for the <i>visible</i> object
	 * which is currently displayed on the chart
	 * @see #getVisibleChartYmin
	 * @see #setVisibleChartYmax */
	public double getVisibleChartYmax()
	{
		return visibleYmax;
	}

	/** Gets the amount of data which is currently displayed on the Y axis. */
	public double getVisibleChartHeight() {
		return visibleYmax - visibleYmin;
	}

	/** Sets the minimum Y currently displayed. */
	public void setVisibleChartYmin(double visibleYmin) {
		this.visibleYmin = visibleYmin;
	}

	/** Gets the minimum <b>Y</b> for the <i>visible</i> object
	 * which is currently displayed on the chart
	 * @see #getVisibleChartYmax
	 * @see #setVisibleChartYmin */
	public double getVisibleChartYmin()
	{
		return visibleYmin;
	}

	/** Gets the height of the whole chart, not of the visible part. */
	public double getChartHeight() {
		return chartYmax - chartYmin;
	}

	/** Gets the width of the whole chart, not of the visible part; use
	 * {@link #getVisibleChartWidth} for that */
	public double getChartWidth() {
		return chartXmax - chartXmin;
	}

	/** Sets the flags directly */
	public void setFlags(FlagSet flags) {
		this.flags = flags;
	}

	/** The set of current flags from {@linkplain #FLAG_PAN_X}, etc. */
	public FlagSet getFlags() {
		return flags;
	}

	public void setSelectedChartX(double x) {
		this.selectedX = x;
	}
	public double getSelectedChartX() {
		return selectedX;
	}

	public void setSelectedChartY(double y) {
		this.selectedY = y;
	}
	public double getSelectedChartY() {
		return selectedY;
	}

	/** Sets the listener notified of selections and long presses. */
	public void setOnSelect(SelectListener selectListener)
	{
		this.selectListener = selectListener;
	}

	public ArrayList<Layer> getLayers() {
		return layers;
	}

	public Scroller getScroller() {
		return scroller;
	}

	public void setZoomMin(double zoomMin) {
		this.zoomMin = zoomMin;
	}

	public double getZoomMin() {
		return zoomMin;
	}

	public void setZoomMax(double zoomMax) {
		this.zoomMax = zoomMax;
	}

	public double getZoomMax() {
		return zoomMax;
	}

	public double getZoom() {
		return zoom;
	}

	public void setZoom(double zoom) {
		// Unlike applyZoom, this does not check the limits or FLAG_ZOOM and does not redraw.
		this.zoom = zoom;
	}
}
