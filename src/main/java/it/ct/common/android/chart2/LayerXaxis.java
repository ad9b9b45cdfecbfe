package it.ct.common.android.chart2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import it.ct.common.java.Asserts;

/** Draws a horizontal line at a given Y value, with optional multi-line
 * labels at its left and right ends.
 * <p><i>Note</i>:</p> this class only allows creation of one line,
 * for multiple lines (of the same style etc.) multiple instances of this
 * class must be created and installed in the chart.
 */
public class LayerXaxis extends Layer
{

	/** Where the label is drawn along the line. */
	public enum LabelPosition
	{
		/** Label is shown at the left end of the line */
		LEFT,

		/** Label is shown at the right end of the line */
		RIGHT
	}

	/** How the text is placed relative to the line. */
	public enum Align
	{
		/** The text is drawn above the line. */
		TOP,

		/** The text is drawn below the line. */
		BOTTOM,

		/** Above the line in the lower half of the view, below it in the upper half. */
		AUTO
	}

	/** The paint class used for printing the text information; by default it is
	 *  initialized to a new {@linkplain Paint} */
	private Paint textPaint = new Paint();

	/** The Y value of the horizontal line */
	private double value = 0.0;

	/** The left text to be associated to the grid line. */
	private String leftLabel = "";

	/** The right text to be associated to the grid line. */
	private String rightLabel = "";

	/** How to align the text, relative to the current coordinates. */
	private Align align = Align.TOP;

	/** Horizontal distance of the labels from the edges of the view. */
	private float labelOffset = 2.0f;

	/** Vertical distance of the label text from the line. */
	private float labelMargin = 2.0f;

	/** Reused rectangle for the text height bounds. */
	private Rect textBounds = null;

	/** Fully specified constructor which allows (i) specifying the canvas's paint object (ii) specifying
	 * the y value (iii) customized text labels (iv) new text align */
	public LayerXaxis(ChartT aParent, Paint aPaint, Paint aTextPaint, double value,
		String leftLabel, String rightLabel, Align align,
		float labelOffset, float labelMargin)
	{

		super(aParent, aPaint);
		// The setters are used, so labels and paint go through the same path as later changes.
		setTextPaint(aTextPaint);
		setValue(value);
		setLeftLabel(leftLabel);
		setRightLabel(rightLabel);
		setAlign(align);
		setLabelOffset(labelOffset);
		setLabelMargin(labelMargin);
	}

	/** Gets the paint used for the labels */
	public Paint getTextPaint()
	{
		return this.textPaint;
	}

	/** Sets how the labels are placed relative to the line */
	public void setAlign(Align newPos)
	{
		this.align = newPos;
	}

	/** Sets the left label. The label is a multi-line string. */
	public void setLeftLabel(String newStr)
	{
		this.leftLabel = newStr;
	}

	/** Sets the right label. The label is a multi-line string. */
	public void setRightLabel(String newStr)
	{
		this.rightLabel = newStr;
	}

	/** Sets the text paint */
	public void setTextPaint(Paint textPaint)
	{
		this.textPaint = textPaint;
	}

	/** Sets the label offset; pixel distance to text, where to draw */
	public void setLabelOffset(float labelOffset)
	{
		this.labelOffset = labelOffset;
	}

	/** Sets the Y value of the line */
	public void setValue(double yValue)
	{
		this.value = yValue;
	}

	/** Gets the current Y value */
	public double getValue()
	{
		return value;
	}

	/** Sets the vertical distance of the labels from the line */
	public void setLabelMargin(float labelMargin)
	{
		this.labelMargin = labelMargin;
	}

	/** Draws the line and its labels */
	@Override
	public void draw(Canvas canvas)
	{
		drawGridLine(canvas, getValue());
		// An empty label draws nothing; a null label throws here.
		if (getLeftLabel().length() > 0)
			drawLabel(canvas, getLeftLabel(), getValue(), getAlign(), LabelPosition.LEFT);
		if (getRightLabel().length() > 0)
			drawLabel(canvas, getRightLabel(), getValue(), getAlign(), LabelPosition.RIGHT);
	}

	/** Draws the horizontal line at the given value */
	protected void drawGridLine(Canvas canvas, double value)
	{
		final ChartT caller = getChart();
		final Paint paint = getPaint();
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(caller);
			Asserts.assertNotNull(paint);
			Asserts.assertNotNull(canvas);
		}
		final int width = caller.getWidth();
		final int posY = yVvalueToPixel(value);
		canvas.drawLine(0, posY, width, posY, paint);
	}

	/** Draws the texts just after having drawn the line */
	protected void drawLabel(Canvas canvas, String text, double valueY, Align align, LabelPosition startingPosition)
	{

		final ChartT chart = getChart();
		final Paint paint = getTextPaint();
		if (textBounds == null) textBounds = new Rect();
		// The bounds of "Ig" give a line height covering both tall letters and letters that go
		// below the line.
		paint.getTextBounds("Ig", 0, 2, textBounds); // get suitable for text height

		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(chart);
			Asserts.assertNotNull(paint);
			Asserts.assertNotNull(canvas);
			Asserts.assertNotNull(textBounds);
		}

		// Split the text into parts and prepare to draw each line separately
		final String[] lines = text.split("\n");
		final float posY = yVvalueToPixel(valueY);
		float posX = 0;
		// Lines are spaced at 1.1 times the text height.
		final float vposHeightAdj = (float) (textBounds.height() * 1.1);

		// Horizontal position from the label position
		switch (startingPosition) {
			case LEFT:
				paint.setTextAlign(Paint.Align.LEFT);
				posX = labelOffset;
				break;
			case RIGHT:
				paint.setTextAlign(Paint.Align.RIGHT);
				posX = chart.getWidth() - labelOffset;
				break;
			default:
				break;
		}

		// Draw each line of the text
		for (int n = 0; n < lines.length; n++) {

			// AUTO picks TOP or BOTTOM from the position of the line
			if (align == Align.AUTO) align = ((int) posY > chart.getHeight() / 2 ? Align.TOP : Align.BOTTOM);

			// Calculate *accurate* position has we're defaulted to TOP or BOTTOM
			float posYwanted = 0;
			switch (align) {
				case TOP:
					// TOP stacks the lines upward, so the last line sits just above the line, one
					// margin away.
					posYwanted = posY - (labelMargin + textBounds.bottom) - (lines.length - n - 1) * vposHeightAdj;
					break;
				case BOTTOM:
					// top is negative above the baseline, so subtracting it lowers the first line
					// fully below the line.
					posYwanted = labelMargin - textBounds.top + posY + n * vposHeightAdj;
					break;
				case AUTO:
					if (Asserts.isEnabled()) Asserts.assertTrue(false);
					; // we should not get here!
					break;
			}

			canvas.drawText(lines[n], posX, posYwanted, paint);
		}
	}

	public String getLeftLabel()
	{
		return leftLabel;
	}

	public String getRightLabel()
	{
		return rightLabel;
	}

	public Align getAlign()
	{
		return align;
	}
};
