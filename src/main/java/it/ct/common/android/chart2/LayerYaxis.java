package it.ct.common.android.chart2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import it.ct.common.java.Asserts;

/** Draws a vertical line at a given X value, with optional multi-line
 * labels at its top and bottom ends.
 * <p><i>Note</i>:</p> this class only allows creation of one vertical line,
 * for multiple lines (of the same style etc.) multiple instances of this
 * class must be created and installed in the chart.
 */
public class LayerYaxis extends Layer
{
	/** Where the label is drawn along the line. */
	public enum LabelPosition
	{
		/** Label is shown at the top of the axis */
		TOP,

		/** Label is shown at the bottom of the axis */
		BOTTOM
	}

	/** How the text is placed relative to the line. */
	public enum Align
	{
		/** The text is drawn left of the line. */
		LEFT,

		/** The text is drawn right of the line. */
		RIGHT,

		/** Left of the line in the right half of the view, right of it in the left half. */
		AUTO
	}

	/** The paint used for printing the text information */
	private Paint textPaint;

	/** The X value of the vertical line */
	private double value = 0.0f;

	/** The label text to be associated to the grid line. By default, the labels
	 *  are void and no text is printed. */
	private String topLabel = "";

	/** The label text to be associated to the grid line. By default, the labels
	 *  are void and no text is printed. */
	private String bottomLabel = "";

	/** How to align the text, relative to the current coordinates.     */
	private Align align = Align.RIGHT;

	/** Horizontal distance of the labels from the line. */
	private float labelOffset = 0;

	/** The margin to be used for the label text from the upper or the lower side of the graph.
	 * Having some margin both looks nicer and is necessary to permit reading out the text. */
	private float labelMargin = 0;

	/** Reused rectangle for the text height bounds. */
	private Rect textBounds = null;

	/** Temporary bounding rectangle for the single title */
	private Rect labelBounds = null;

	/** Fully specified constructor which allows (i) specifying the canvas's paint object (ii) specifying
	 * the x value (iii) customized text labels (iv) new text align */
	public LayerYaxis(ChartT aParent, Paint aPaint, Paint aTextPaint, double value,
		String topLabel, String bottomLabel, Align align,
		float labelOffset, float labelMargin)
	{

		super(aParent, aPaint);
		// Unlike LayerXaxis, the paint is stored directly and there is no default, so a null paint
		// only fails when labels are drawn.
		textPaint = aTextPaint;
		setValue(value);
		setTopLabel(topLabel);
		setBottomLabel(bottomLabel);
		setAlign(align);
		setLabelOffset(labelOffset);
		setLabelMargin(labelMargin);
	}

	/** Gets the paint used for the labels */
	public Paint getTextPaint()
	{
		if (Asserts.isEnabled()) Asserts.assertNotNull(textPaint);
		return textPaint;
	}

	/** Sets how the labels are placed relative to the line */
	public void setAlign(Align newPos)
	{
		this.align = newPos;
	}

	/** Sets the label.
	 * @param position TOP sets the top label, BOTTOM the bottom one */
	public void setLabel(LabelPosition position, String label)
	{
		switch (position) {
			case TOP:
				setTopLabel(label);
				break;
			case BOTTOM:
				setBottomLabel(label);
				break;
		}
	}

	/** Sets the top label; the label is a multi-line string. */
	public void setTopLabel(String newStr)
	{
		this.topLabel = newStr;
	}

	/** Sets the bottom label; the label is a multi-line string. */
	public void setBottomLabel(String newStr)
	{
		this.bottomLabel = newStr;
	}

	/** Sets the label offset; pixel distance to text, where to draw */
	public void setLabelOffset(float labelOffset)
	{
		this.labelOffset = labelOffset;
	}

	/** Sets the X value of the line */
	public void setValue(double yValue)
	{
		this.value = yValue;
	}

	/** Gets the current X value */
	public double getValue()
	{
		return value;
	}

	/** Sets the vertical margin of the labels from the top or bottom of the view */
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
		if (getTopLabel().length() > 0)
			drawLabel(canvas, getTopLabel(), getValue(), getAlign(), LabelPosition.TOP);
		if (getBottomLabel().length() > 0)
			drawLabel(canvas, getBottomLabel(), getValue(), getAlign(), LabelPosition.BOTTOM);
	}

	/** Draws the vertical line at the given value */
	protected void drawGridLine(Canvas canvas, double value)
	{
		final ChartT caller = getChart();
		final Paint paint = getPaint();
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(caller);
			Asserts.assertNotNull(paint);
			Asserts.assertNotNull(canvas);
		}
		final int posX = xVvalueToPixel(value);
		canvas.drawLine(posX, 0, posX, caller.getHeight(), paint);
	}

	/** Draws the texts just after having drawn the line.
	 * @param aPosition whether the label goes at the top or at the bottom */
	protected void drawLabel(Canvas canvas, String text, double valueX, Align align, LabelPosition aPosition)
	{
		final ChartT chart = getChart();
		final Paint paint = getTextPaint();

		// We must ensure we have all correct pre-reqs
		if (textBounds == null) textBounds = new Rect();
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(chart);
			Asserts.assertNotNull(paint);
			Asserts.assertNotNull(canvas);
			Asserts.assertNotNull(textBounds);
		}
		// The bounds of "Ig" give a line height covering both tall letters and letters that go
		// below the line.
		textPaint.getTextBounds("Ig", 0, 2, textBounds); // get suitable for text height

		// Line position and text height
		final float posX = xVvalueToPixel(valueX);
		final float vposHeightAdj = (float) (textBounds.height() * 1.1);
		final String[] lines = text.split("\n");

		// The *exact* highest vertical position is still not known
		float posY = 0;

		// Horizontal position from the alignment; AUTO picks a side from the position of the line
		align = (align == Align.AUTO ? (int) posX > chart.getWidth() / 2 ? Align.LEFT : Align.RIGHT : align);
		float posXwanted = 0;
		switch (align) {
			case LEFT:
				// Text on the left of the line is right-aligned, so it ends labelOffset pixels
				// before the line.
				paint.setTextAlign(Paint.Align.RIGHT);
				posXwanted = posX - labelOffset;
				break;
			case RIGHT:
				paint.setTextAlign(Paint.Align.LEFT);
				posXwanted = posX + labelOffset;
				break;
			case AUTO:
				if (Asserts.isEnabled()) Asserts.assertTrue(false);
				break;
		}

		// Draw each line of the text
		for (int n = 0; n < lines.length; n++) {

			// Calculate *accurate* position has we're defaulted to TOP or BOTTOM
			switch (aPosition) {
				case TOP:
					// TOP places the first line one margin below the top of the view, and each
					// later line one line height lower.
					posY = labelMargin - textBounds.top + n * vposHeightAdj;
					break;
				case BOTTOM:
					// BOTTOM stacks the lines upward from the bottom of the view, so the last line
					// sits one margin above the edge.
					posY = chart.getHeight() - (labelMargin + textBounds.bottom) - (lines.length - n - 1) * vposHeightAdj;
					break;
			}

			// Draw only lines that overlap the canvas horizontally
			if (labelBounds == null) labelBounds = new Rect();
			if (Asserts.isEnabled()) Asserts.assertNotNull(labelBounds);
			paint.getTextBounds(lines[n], 0, lines[n].length(), labelBounds);
			// Lines that fall entirely off the canvas horizontally are skipped. The check uses the
			// left-start width even when the text is right-aligned.
			if (posXwanted < canvas.getWidth() && labelBounds.width() + posXwanted > 0) {
				canvas.drawText(lines[n], posXwanted, posY, paint);
			}
		}
	}

	public String getTopLabel()
	{
		return topLabel;
	}

	public String getBottomLabel()
	{
		return bottomLabel;
	}

	public Align getAlign()
	{
		return align;
	}
};
