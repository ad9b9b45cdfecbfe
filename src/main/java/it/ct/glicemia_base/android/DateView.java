/*
 * Draws the current time on one line at textSize1 and the date under it at textSize2, using a
 * single shared Paint, and places the two-line block inside the padding according to alignment.
 * onMeasure sizes the view from the text bounds of the current strings, and forceWidth/forceHeight
 * replace that result when set. XML attributes are applied only by the two- and three-argument
 * constructors. Both onMeasure and onDraw switch the Paint's size temporarily and restore it to
 * textSize1 in finally.
 */
package it.ct.glicemia_base.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import it.ct.common.java.DateT;
import it.ct.glicemia_base.R;

public class DateView extends View {
	/**
	 * Reused by every measure and draw and overwritten each time, so no per-frame allocation is
	 * needed.
	 */
	public final Rect hourBounds = new Rect();
	public final Rect dateBounds = new Rect();

	public Paint textPaint = new Paint();

	public Alignment alignment = Alignment.CENTER;

	/**
	 * MIN_VALUE means "not forced"; any other value replaces the resolved size in onMeasure.
	 */
	public int forceWidth = Integer.MIN_VALUE;
	public int forceHeight = Integer.MIN_VALUE;

	/**
	 * Both start at the Paint's default size; this works only because textPaint is declared, and
	 * so initialised, above these fields.
	 */
	public float textSize1 = textPaint.getTextSize();
	public float textSize2 = textPaint.getTextSize();

	public float marginY = 0;

	public DateT.DateFormatter hourFormat1 = new DateT.DateFormatter(
			"H:mm;h:mm a");
	public DateT.DateFormatter hourFormat2 = new DateT.DateFormatter(
			"EEE d MMM yy");

	/**
	 * Without attributes, alignment stays CENTER, whereas the attribute path falls back to
	 * TOP_LEFT.
	 */
	public DateView(Context context) {
		super(context);
	}

	public DateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(context, attrs);
	}

	public DateView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyAttributes(context, attrs);
	}

	public final void applyAttributes(Context context, AttributeSet attrs) {
		// The TypedArray is recycled in finally, so an IllegalArgumentException from an unknown
		// alignment code still releases it.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DateView, 0, 0);
		try {
			int c = a.getColor(R.styleable.DateView_textColor, textPaint.getColor());
			textPaint.setColor(c);
			Alignment g = Alignment.fromCode(a.getInt(R.styleable.DateView_alignment, Alignment.TOP_LEFT.code));
			alignment = g;
			String f = a.getString(R.styleable.DateView_fontFamily);
			int s = a.getInt(R.styleable.DateView_textStyle, Typeface.NORMAL);
			// When no fontFamily is given, f is null and Typeface.create returns the default
			// family with style s.
			Typeface p = Typeface.create(f, s);
			textPaint.setTypeface(p);
			textSize1 = a.getDimension(R.styleable.DateView_textSize1, textSize1);
			textSize2 = a.getDimension(R.styleable.DateView_textSize2, textSize2);
			marginY = a.getDimension(R.styleable.DateView_marginY, marginY);
			// A missing attribute (getString gives null) keeps the default format.
			String f1 = a.getString(R.styleable.DateView_hourFormat1);
			if (f1 != null) hourFormat1 = new DateT.DateFormatter(f1);
			String f2 = a.getString(R.styleable.DateView_hourFormat2);
			if (f2 != null) hourFormat2 = new DateT.DateFormatter(f2);
		} finally {
			a.recycle();
		}
	}

	public Alignment getAlignment() {
		return alignment;
	}

	public int getForceHeight() {
		return forceHeight;
	}

	public int getForceWidth() {
		return forceWidth;
	}

	public String getHourFormat1() {
		return hourFormat1.getPattern();
	}

	public String getHourFormat2() {
		return hourFormat2.getPattern();
	}

	public Paint getPaint() {
		return textPaint;
	}

	public int getTextColor() {
		return textPaint.getColor();
	}

	public float getTextSize1() {
		return textSize1;
	}

	public float getTextSize2() {
		return textSize2;
	}

	public Typeface getTypeface() {
		return textPaint.getTypeface();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (canvas == null) {
			return;
		}
		DateT time = DateT.now();
		String h = hourFormat1.format(time);
		String d = hourFormat2.format(time);
		int top = getPaddingTop();
		int left = getPaddingLeft();
		int bottom = getMeasuredHeight() - getPaddingBottom();
		int right = getMeasuredWidth() - getPaddingRight();
		// The alignment is saved here and restored in finally, because drawing forces LEFT on the
		// shared paint.
		Paint.Align a = textPaint.getTextAlign();
		try {
			textPaint.setTextSize(textSize1);
			textPaint.getTextBounds(h, 0, h.length(), hourBounds);
			final int hw = hourBounds.width();
			textPaint.setTextSize(textSize2);
			textPaint.getTextBounds(d, 0, d.length(), dateBounds);
			final int dw = dateBounds.width();
			float h1x;
			float d1x;
			float h1y;
			float d1y;
			// ht adds only the two text heights; marginY is not included when the block is centred
			// or bottom-aligned.
			final float ht = hourBounds.height() + dateBounds.height();
			switch (alignment) {
			case TOP_LEFT:
			case LEFT:
			case BOTTOM_LEFT:
				h1x = left;
				d1x = left;
				break;
			default:
			case TOP:
			case CENTER:
			case BOTTOM:
				// For example, left 0, right 200 and hw 80 give h1x = 60.
				h1x = left + ((right - left) - hw) / 2f;
				d1x = left + ((right - left) - dw) / 2f;
				break;
			case TOP_RIGHT:
			case RIGHT:
			case BOTTOM_RIGHT:
				h1x = right - hw;
				d1x = right - dw;
				break;
			}
			switch (alignment) {
			case TOP_LEFT:
			case TOP:
			case TOP_RIGHT:
				// Bounds top is negative above the baseline, so subtracting it puts the glyph tops
				// at the top padding: top -40 with padding 8 gives a baseline at 48.
				h1y = -hourBounds.top + top;
				break;
			default:
			case LEFT:
			case CENTER:
			case RIGHT:
				h1y = -hourBounds.top + top + ((bottom - top) - ht) / 2f;
				break;
			case BOTTOM_LEFT:
			case BOTTOM:
			case BOTTOM_RIGHT:
				h1y = -hourBounds.top + (bottom - ht);
				break;
			}
			// Puts the date's top marginY below the hour's bottom: h1y 48, hour bottom 10, margin
			// 4 and date top -20 give 82.
			d1y = h1y + marginY + hourBounds.bottom - dateBounds.top;
			textPaint.setTextAlign(Paint.Align.LEFT);
			textPaint.setTextSize(textSize1);
			canvas.drawText(h, h1x, h1y, textPaint);
			textPaint.setTextSize(textSize2);
			canvas.drawText(d, d1x, d1y, textPaint);
		} finally {
			textPaint.setTextSize(textSize1);
			textPaint.setTextAlign(a);
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			DateT time = DateT.now();
			String h = hourFormat1.format(time);
			String d = hourFormat2.format(time);
			textPaint.setTextSize(textSize1);
			textPaint.getTextBounds(h, 0, h.length(), hourBounds);
			textPaint.setTextSize(textSize2);
			textPaint.getTextBounds(d, 0, d.length(), dateBounds);
			float measuredHeight = hourBounds.height() + marginY + dateBounds.height();
			float measuredWidth = Math.max(hourBounds.width(), dateBounds.width());
			// The view must sit under a parent whose LayoutParams are MarginLayoutParams, since
			// the margins are counted inside the measured size.
			ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) getLayoutParams();
			int w = margin.leftMargin + getPaddingLeft() + (int) measuredWidth + getPaddingRight() + margin.rightMargin;
			int h1 = margin.topMargin + getPaddingTop() + (int) measuredHeight + getPaddingBottom()
					+ margin.bottomMargin;
			w = View.resolveSizeAndState(w, widthMeasureSpec, 1);
			h1 = View.resolveSizeAndState(h1, heightMeasureSpec, 1);
			// Forced values skip spec resolution entirely, so the parent's constraints do not
			// apply to them.
			setMeasuredDimension(forceWidth != Integer.MIN_VALUE ? forceWidth : w,
					forceHeight != Integer.MIN_VALUE ? forceHeight : h1);
		} finally {
			textPaint.setTextSize(textSize1);
		}
	}

	public void setAlignment(Alignment alignment) {
		this.alignment = alignment;
	}

	public void setForceHeight(int forceHeight) {
		this.forceHeight = forceHeight;
	}

	public void setForceWidth(int forceWidth) {
		this.forceWidth = forceWidth;
	}

	public void setHourFormat1(String f) {
		hourFormat1 = new DateT.DateFormatter(f);
	}

	public void setHourFormat2(String f) {
		hourFormat2 = new DateT.DateFormatter(f);
	}

	/**
	 * Later colour, typeface and anti-alias changes go to the new object, and getPaint returns it.
	 */
	public void setPaint(Paint paint) {
		textPaint = paint;
	}

	public void setTextColor(int color) {
		textPaint.setColor(color);
	}

	public void setTextSize1(float textSize1) {
		this.textSize1 = textSize1;
	}

	public void setTextSize2(float textSize2) {
		this.textSize2 = textSize2;
	}

	public void setTypeface(Typeface tf) {
		textPaint.setTypeface(tf);
	}
}
