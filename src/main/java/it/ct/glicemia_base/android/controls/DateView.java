/*
 * A custom View that draws the current time on one line and the date below it, placed inside the
 * padding according to one of nine alignments. The constructor reads colour, font, sizes, margin
 * and formats from XML attributes. onMeasure formats the current time to size the view from the
 * wider line and the two heights plus the margin. onDraw formats the time again on every draw,
 * puts the battery percentage in place of the year when the battery is low, and works out a
 * baseline for each line from its text bounds. Both methods share one Paint and two bounds rects,
 * and each resets the paint text size to hourTextSize before returning.
 */
package it.ct.glicemia_base.android.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import it.ct.common.android.ApplicationT;
import it.ct.common.java.AppLog;
import it.ct.common.java.DateT;
import it.ct.glicemia_base.R;

import unnamed.StringUtil;
import unnamed.ToggleClickListener;

public class DateView extends View
{
    // Integer.MIN_VALUE means the measured size is used
    public final int fixedWidth = Integer.MIN_VALUE;
    public final int fixedHeight = Integer.MIN_VALUE;

    /**
     * Text size of the time line; the date line uses dateTextSize. Both start at the paint's
     * default size.
     */
    public float hourTextSize;
    public float dateTextSize;
    /**
     * Extra gap added between the bottom of the time text and the top of the date text.
     */
    public float verticalMargin = 0;
    /**
     * Reused by onMeasure and onDraw and overwritten on each call; they hold the bounds of the
     * most recently measured text.
     */
    public final Rect hourBounds = new Rect();
    public final Rect dateBounds = new Rect();
    public final Paint textPaint = new Paint();
    /**
     * Picks the horizontal and vertical placement of the two-line block; default CENTER.
     */
    public ToggleClickListener alignment = ToggleClickListener.CENTER;
    public DateT.Formatter hourFormat = new DateT.Formatter( "H:mm;h:mm a" );
    public DateT.Formatter dateFormat = new DateT.Formatter( "EEE d MMM yy" );
    // at or below this battery level the year is replaced by the battery percentage
    public final int batteryThreshold = 20;

    public DateView( final Context context, final AttributeSet attrs )
    {
        super(context, attrs);

        // Taken from the paint so that a missing size attribute keeps the paint's default.
        hourTextSize = textPaint.getTextSize();
        dateTextSize = textPaint.getTextSize();

        try
        {
            // Attribute errors are only logged; fields keep whatever values were set before the
            // failure.
            loadAttributes(context, attrs);
        }
        catch ( Throwable e )
        {
            AppLog.error( e );
        }
    }

    public final void loadAttributes(
        final Context context,
        final AttributeSet attrs )
    {
        final Paint paint = textPaint;
        final TypedArray a = context.getTheme().obtainStyledAttributes( attrs, R.styleable.DateView, 0, 0 );

        try
        {
            paint.setColor(
                a.getColor(
                    R.styleable.DateView_textColor,
                    paint.getColor()) );

            this.alignment = ToggleClickListener.fromValue(
                a.getInt(
                    R.styleable.DateView_alignment,
                    11 ) );

            // A null fontFamily makes Typeface.create use the default family with the given style.
            paint.setTypeface(
                Typeface.create(
                    a.getString( R.styleable.DateView_fontFamily ),
                    a.getInt(
                        R.styleable.DateView_textStyle,
                        Typeface.NORMAL ) ) );

            this.hourTextSize = a.getDimension(
                R.styleable.DateView_textSize,
                hourTextSize );

            this.dateTextSize = a.getDimension(
                R.styleable.DateView_textSize2,
                dateTextSize );

            this.verticalMargin = a.getDimension(
                R.styleable.DateView_marginY,
                verticalMargin );

            String hourFormatString = a.getString( R.styleable.DateView_hourFormat1 );

            // Each format is replaced only when its attribute is present; otherwise the field
            // initializer's pattern stays.
            if ( hourFormatString != null )
                hourFormat = new DateT.Formatter( hourFormatString );

            String dateFormatString = a.getString( R.styleable.DateView_hourFormat2 );

            if ( dateFormatString != null )
                dateFormat = new DateT.Formatter( dateFormatString );
        }
        finally
        {
            // In finally so the TypedArray is recycled even when reading an attribute throws.
            a.recycle();
        }
    }

    @Override
    public final void onDraw( final Canvas c )
    {
        Rect dateBounds = this.dateBounds;
        Rect hourBounds = this.hourBounds;

        super.onDraw(c);

        // Without a canvas nothing is drawn.
        if ( c == null )
            return;

        // The time is read at each draw; the text shown changes only when the view is redrawn.
        final DateT d = DateT.getSysdate();
        String hourText = hourFormat.format( d );
        String dateText = dateFormat.format( d );
        int top = getPaddingTop();
        int left = getPaddingLeft();
        int bottom = getMeasuredHeight() - getPaddingBottom();
        int right = getMeasuredWidth() - getPaddingRight();
        final Paint p = textPaint;
        final Paint.Align textAlign = p.getTextAlign();

        int b = ApplicationT.batteryPercentage();

        if ( batteryThreshold != Integer.MIN_VALUE )
        {
            if ( b <= batteryThreshold )
            {
                // The year is replaced, in full or, as with the default "yy" pattern, by its last
                // two digits. For example, "Mon 5 Feb 24" becomes "Mon 5 Feb [15%]". The last
                // occurrence is taken, so a day of the month equal to those digits stays.
                String year = Integer.toString( d.getYear() );
                // When the full year is not in the text, only its last two digits are searched
                // for, e.g. 2024 becomes "24".
                if ( !dateText.contains( year ) )
                    year = year.substring( year.length() - 2 );
                final int at = dateText.lastIndexOf( year );
                // A date pattern with no year in it leaves the text unchanged.
                if ( at >= 0 )
                    dateText = dateText.substring( 0, at ) + StringUtil.format( "[%1$d%%]", b )
                        + dateText.substring( at + year.length() );
            }
        }

        float hourX;
        float hourY;
        float dateX;
        float dateY;
        int hourW;
        int dateW;
        float contentH;

        try
        {
            p.setTextSize(hourTextSize);

            p.getTextBounds(
                hourText,
                0,
                hourText.length(),
                hourBounds );

            hourW = hourBounds.width();

            p.setTextSize(dateTextSize);

            p.getTextBounds(
                dateText,
                0,
                dateText.length(),
                dateBounds );

            dateW = dateBounds.width();

            // Height of the two text lines together, used to centre or bottom-align the block.
            contentH = hourBounds.height() + dateBounds.height();

            // Each line gets its own x, so the lines share a left edge, a centre or a right edge.
            // For example, with left 10, right 210 and hourW 80, centring gives hourX = 10 + (200
            // - 80) / 2 = 70.
            switch ( this.alignment )
            {
                case TOP_LEFT:
                case CENTER_LEFT:
                case BOTTOM_LEFT:

                    hourX = left;
                    dateX = left;

                    break;

                case CENTER_TOP:
                case CENTER:
                case CENTER_BOTTOM:

                    hourX = left + ((right - left) - hourW) / 2f;
                    dateX = left + ((right - left) - dateW) / 2f;

                    break;

                case TOP_RIGHT:
                case CENTER_RIGHT:
                case BOTTOM_RIGHT:

                    hourX = right - hourW;
                    dateX = right - dateW;

                    break;

                default:

                    hourX = 0;
                    dateX = 0;

                    break;
            }

            switch ( this.alignment )
            {
                case TOP_LEFT:
                case CENTER_TOP:
                case TOP_RIGHT:

                    // Text bounds are relative to the baseline, so top is negative; subtracting it
                    // turns the top of the text into a baseline. For example, top 5 and
                    // hourBounds.top -30 give hourY 35.
                    hourY = top - hourBounds.top;

                    break;

                case CENTER_LEFT:
                case CENTER:
                case CENTER_RIGHT:

                    hourY = top + ((bottom - top) - contentH) / 2f - hourBounds.top;

                    break;

                case BOTTOM_LEFT:
                case CENTER_BOTTOM:
                case BOTTOM_RIGHT:

                    hourY = bottom - contentH - hourBounds.top;

                    break;

                default:

                    hourY = 0;

                    break;
            }

            // The date baseline sits below the bottom of the time text plus the margin, lowered by
            // the date's ascent. For example, hourY 35, hourBounds.bottom 2, margin 4 and
            // dateBounds.top -20 give 61.
            dateY = hourY + hourBounds.bottom + verticalMargin - dateBounds.top;

            // The x values are left edges, so LEFT alignment is set; the paint's own alignment is
            // restored in finally.
            p.setTextAlign( Paint.Align.LEFT );
            p.setTextSize( hourTextSize );

            c.drawText(
                hourText,
                hourX,
                hourY,
                p);

            p.setTextSize( dateTextSize );
            c.drawText(
                dateText,
                dateX,
                dateY,
                p);
        }
        finally
        {
            // Leaves the shared paint at the time text size and its earlier alignment, whether
            // drawing succeeded or not.
            p.setTextSize(hourTextSize);
            p.setTextAlign( textAlign );
        }
    }

    @Override
    public final void onMeasure( final int widthMeasureSpec, final int heightMeasureSpec )
    {
        Rect dateBounds = this.dateBounds;
        Rect hourBounds = this.hourBounds;
        Paint p = this.textPaint;

        try
        {
            DateT d = DateT.getSysdate();
            String hourText = hourFormat.format( d );
            String dateText = dateFormat.format( d );

            p.setTextSize(hourTextSize);

            p.getTextBounds(
                hourText,
                0,
                hourText.length(),
                hourBounds);

            p.setTextSize(dateTextSize);

            p.getTextBounds(
                dateText,
                0,
                dateText.length(),
                dateBounds);

            // The margin counts in the measured height, between the two lines.
            float contentH = hourBounds.height() + verticalMargin + dateBounds.height();
            float contentW = Math.max( hourBounds.width(), dateBounds.width() );

            // The view's margins are read from MarginLayoutParams and added to the size it asks
            // for.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.getLayoutParams();

            int widthSize = lp.leftMargin + getPaddingLeft() + (int)contentW + getPaddingRight() + lp.rightMargin;
            int heightSize = lp.topMargin + getPaddingTop() + (int)contentH + getPaddingBottom() + lp.bottomMargin;

            // Fits the wanted size into the constraint the parent passed in.
            int w1 = resolveSizeAndState( widthSize, widthMeasureSpec, 1 );
            int h1 = resolveSizeAndState( heightSize, heightMeasureSpec, 1 );

            w1 = fixedWidth != Integer.MIN_VALUE ? fixedWidth : w1;
            h1 = fixedHeight != Integer.MIN_VALUE ? fixedHeight : h1;

            setMeasuredDimension(w1, h1);
        }
        finally
        {
            // Restores the time text size on the shared paint, since measuring left it at the date
            // size.
            p.setTextSize(hourTextSize);
        }
    }
}
