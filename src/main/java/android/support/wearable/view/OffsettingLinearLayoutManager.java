package android.support.wearable.view;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

/**
 * A vertical {@link LinearLayoutManager} that can also offset its children
 * horizontally along a curved path.
 *
 * By default, the layout is equivalent to a vertical LinearLayout
 * and all properties of a LinearLayoutManager apply.
 *
 * When the round layout is requested through {@link #setCurved(int)}, each child is
 * moved horizontally according to where its vertical center falls on a curved path.
 *
 * Children implementing {@link ChildOffsetListener} are notified of their relative
 * position and of the computed point on the path on every update.
 */
public class OffsettingLinearLayoutManager extends LinearLayoutManager {

    private static final String logTag = "OffsettingLinearLayoutManager";

    public OffsettingLinearLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }

    private int lastHeight;
    private float pathLength;
    private float startY;
    private float endY;
    private float horizontalScale;

    private boolean curved;

    /**
     * These buffers are reused on every call, and the same array is handed to listeners.
     */
    private float position[] = new float[2];
    private float tangent[] = new float[2];

    private final Path path = new Path();
    private final PathMeasure pathMeasure = new PathMeasure();

    private void updateChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            offsetChild(getChildAt(i));
        }
    }

    /**
     * Selects the layout: 0 for the straight (rectangular) layout, 1 for the curved (round) one.
     */
    public void setCurved(int layout) {
        boolean newCurved;
        switch (layout) {
            case 0:
                newCurved = false;
                break;
            case 1:
                newCurved = true;
                break;
            default:
                // Unknown values leave the current layout unchanged.
                Log.w(logTag, "Unknown layout requested");
                return;
        }

        curved = newCurved;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);

        if (getChildCount() == 0) {
            return;
        }
        // The path depends only on the view size, so it is rebuilt only when curved and the height
        // has changed since the last build; a width change alone keeps the old path.
        if (curved && lastHeight != getHeight()) {
            lastHeight = getHeight();
            // Ends of the path and slope of its straight end lines, used by offsetChild.
            startY = getHeight() * -0.048f;
            endY = getHeight() * 1.048f;
            horizontalScale = 0.5f / 0.048f;

            path.reset();

            // The path starts just above the top edge at the horizontal center, runs left to 13%
            // of the width at mid-height, and returns to the center just below the bottom edge,
            // giving a left-bulging arc.
            path.moveTo(getWidth() * 0.50f, getHeight() * -0.048f);
            path.lineTo(getWidth() * 0.340f, getHeight() * 0.075f);
            path.cubicTo(
                getWidth() * 0.22f, getHeight() * 0.170f, 
                getWidth() * 0.13f, getHeight() * 0.32f,
                getWidth() * 0.13f, getHeight() / 2);
            path.cubicTo(
                getWidth() * 0.13f, getHeight() * 0.68f, 
                getWidth() * 0.22f, getHeight() * 0.830f, 
                getWidth() * 0.34f, getHeight() * 0.925f);
            path.lineTo(getWidth() / 2, getHeight() * 1.048f);

            // The path is measured as open so that distances run from the top start to the bottom
            // end without wrapping around.
            pathMeasure.setPath(path, false /* not closed */);
            pathLength = pathMeasure.getLength();
        }
        updateChildren();
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int result = super.scrollVerticallyBy(dy, recycler, state);

        // Scrolling moves the children vertically, so their horizontal offsets must be recomputed
        // after each scroll.
        updateChildren();
        return result;
    }

    protected void offsetChild(View child) {
        if (curved) {
            // The range runs from half a child above the top to half a child below the bottom, so
            // that a child's center sweeps the whole path as it scrolls fully in and out of view.
            float leftEdge = -(float) child.getHeight() / 2;
            float rightEdge = getHeight() + (float) child.getHeight() / 2;
            final float width = rightEdge - leftEdge;

            // Vertical center of the child.
            float value = child.getHeight() / 2f;
            float newValue = child.getTop() + value;

            // This shifts the center so that the top of the range maps to 0. For example, with
            // height 400 and a child of 40, the range is -20..420 (width 440), and a child at top
            // 0 gives (20 + 20) / 440 ≈ 0.09.
            float adjustedValue = newValue + Math.abs(leftEdge);
            // This is the fraction along the path, normally 0..1, and it can go outside that range
            // for children beyond the range.
            float length = adjustedValue / width;

            // Find the point along the path.
            pathMeasure.getPosTan(length * pathLength, position, tangent);

            // There is a line at the top and bottom of the path. Check to see if it's
            // there, and if so, take the pre-translated value.
            boolean topLineUsed = Math.abs(position[1] - startY) < 0.001f && leftEdge < position[1];
            boolean bottomLineUsed = Math.abs(position[1] - endY) < 0.001f && rightEdge > position[1];
            if (topLineUsed || bottomLineUsed) {
                position[1] = newValue;
                position[0] = Math.abs(newValue) * horizontalScale;
            }

            // The width is read before setLeft changes it, so the child keeps its own width when
            // it is moved.
            int childWidth = child.getWidth();
            child.setLeft((int) position[0]);
            child.setRight(child.getLeft() + childWidth);
        }

        // Listeners are notified even when the layout is straight, and then receive whatever
        // position the buffer last held.
        if (child instanceof ChildOffsetListener) {
            ((ChildOffsetListener) child).onOffset(
                    (float) child.getX() / getWidth(),
                    (float) child.getY() / getHeight(),
                    position);
        }
    }

    /**
     * Listener to be notified about the position of a child view after it was laid out or scrolled.
     */
    public interface ChildOffsetListener {
        /**
         * Called after the child view has been positioned.
         *
         * @param progress The child's x position relative to the width of the layout.
         * @param vertCurveY The child's y position relative to the height of the layout.
         * @param position The last computed x and y position on the curve.
         */
        void onOffset(float progress, float vertCurveY, float[] position);
    }
}
