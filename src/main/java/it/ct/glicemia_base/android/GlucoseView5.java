/*
 * Draws one glucose reading as two lines of text: the value with a trend arrow on top, and below
 * it a rate, reading-age or sensor-age text followed by status symbols. Before building its
 * labels, each draw lets an optional manager update the view and its symbol list. It then takes
 * the rate from the stored readings through rateOf and measures every string into the shared Rect
 * fields. Those bounds, the alignment and the padding give each line's origin, and onMeasure sizes
 * the view from fixed sample strings in the same way. Settings come from XML through
 * readAttributes or readChartAttributes, or from the public setters.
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

import it.ct.common.android.ApplicationT;
import it.ct.common.java.DateT;
import it.ct.common.java.LogT;
import it.ct.common.java.NumericFormat;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;
import it.ct.common.java.TimeT;
import it.ct.freestylelibre.java.LibrePatchTable;
import it.ct.glicemia_base.R;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.TableMisurazioni;
import it.ct.glicemia_base.java.Trend;

import java.util.ArrayList;
import java.util.List;

/**
 * One Paint is reused for all text, so its typeface and text size are set again before every
 * measurement and every drawText call.
 */
public class GlucoseView5 extends View {

    /**
     * Each constant holds text drawn with the asset typeface from loadTypeface, not the normal
     * text typeface; the double arrows are their single glyph written twice.
     */
    public enum Symbol {
        ARROW_DOUBLE_UP ("\uEA01\uEA01"),
        ARROW_SINGLE_UP ("\uEA01"),
        ARROW_FORTYFIVE_UP ("\uEA02"),
        ARROW_FLAT ("\uEA03"),
        ARROW_FORTYFIVE_DOWN ("\uEA04"),
        ARROW_SINGLE_DOWN("\uEA05"),
        ARROW_DOUBLE_DOWN("\uEA05\uEA05"),
        ARROW_ATAN     ("\uEA03"),

        CGM_ON     ("\uEA11"),
        BC2_ON     ("\uEA12"),
        MIAOMIAO_ON ("\uEA13"),
        BATTERY_DOWN ("\uEA21"),
        DISCONNECTED("\uEA22"),
        ERROR("\uEA23");

        public final String text;

        Symbol(String text) {
            this.text = text;
        }




        /**
         * A rate equal to Integer.MIN_VALUE is the missing marker and gives null; any other rate
         * is classified by Trend.fromRate, and a trend with no case here also gives null.
         */
        public static Symbol fromValue(double rate ) {
            if (rate == Integer.MIN_VALUE)
                return null;

            final Trend trend = Trend.fromRate(rate);
            switch (trend) {
                case DOUBLE_UP: return ARROW_DOUBLE_UP;
                case SINGLE_UP: return ARROW_SINGLE_UP;
                case FORTYFIVE_UP: return ARROW_FORTYFIVE_UP;
                case FLAT: return ARROW_FLAT;
                case FORTYFIVE_DOWN: return ARROW_FORTYFIVE_DOWN;
                case SINGLE_DOWN: return ARROW_SINGLE_DOWN;
                case DOUBLE_DOWN: return ARROW_DOUBLE_DOWN;
                default: return null;
            }

        }

        public static Typeface symbolTypeface =  null;
        /**
         * Loads the asset font on the first call and caches it in the static field, so later calls
         * reuse the same Typeface; the first call needs ApplicationT.getInstance() to supply the
         * assets.
         */
        public static Typeface loadTypeface() {
            if (symbolTypeface == null) {
                symbolTypeface = Typeface.createFromAsset(ApplicationT.getInstance().getAssets(),
                        "fonts/GlucoseView.ttf");
            }
            return symbolTypeface;
        }
    }


    /**
     * When null, the top line shows "-", the second line gets no time text and rateOf reports the
     * missing marker.
     */
    public Misurazione misurazione = null;
    /**
     * Refilled by the manager at the start of each draw and joined into label22 by getLabel22.
     */
    public final List<Symbol> symbols = new ArrayList<>();
    /**
     * These four Rects are scratch bounds written by onMeasure and onDraw; they hold values from
     * whichever pass ran last.
     */
    public final Rect label11Bounds = new Rect();
    public final Rect symbolBounds = new Rect();
    public final Rect unitBounds = new Rect();
    public final Rect label22Bounds = new Rect();
    public Paint paint = new Paint();
    public Typeface typeface = Typeface.DEFAULT;
    /**
     * CENTER applies only without XML, because readAttributes falls back to TOP_LEFT when the
     * attribute is absent.
     */
    public Alignment alignment = Alignment.CENTER;
    /**
     * Integer.MIN_VALUE means not forced; any other value replaces the size onMeasure works out,
     * whatever the measure spec says.
     */
    public int forceWidth = Integer.MIN_VALUE;
    public int forceHeight = Integer.MIN_VALUE;
    /**
     * Both sizes start at the paint's default text size; a size of 0 or less hides that line in
     * onDraw and drops it from onMeasure.
     */
    public float textSize1 = paint.getTextSize();
    public float textSize2 = paint.getTextSize();
    public float marginY = 0;
    /**
     * A reading younger than this many minutes shows no age in the second line.
     */
    public int delayMaxMins  = 10;
    public GlucoseViewManager manager = null;

    /**
     * Signed rate of change per minute, indexed like AppSettings.glicemiaFormats by unit.
     */
    private static final NumericFormat[] rateFormats = {
            new NumericFormat("+0.0;-0.0"), new NumericFormat("+0.00;-0.00") };

    /**
     * Reads no attributes, so every field keeps its default value.
     */
    public GlucoseView5(Context context) {
        super(context);

    }


    public GlucoseView5(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes( context,  attrs);
    }


    public GlucoseView5(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes( context,  attrs);
    }

    /**
     * Reads the GlucoseView styleable: each attribute falls back to the current field value,
     * except alignment, which falls back to TOP_LEFT.
     */
    public final void readAttributes(Context context, AttributeSet attrs){

        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.GlucoseView,
                0, 0);

        try {
            final int textColor = a.getColor(R.styleable.GlucoseView_textColor, paint.getColor());
            paint.setColor(textColor);

            alignment = Alignment.fromCode(a.getInt(R.styleable.GlucoseView_alignment, Alignment.TOP_LEFT.code));

            final String fontFamily = a.getString(R.styleable.GlucoseView_fontFamily);
            final int textStyle = a.getInt(R.styleable.GlucoseView_textStyle , Typeface.NORMAL);
            typeface = Typeface.create(fontFamily, textStyle);

            textSize1 = a.getDimension(R.styleable.GlucoseView_textSize1, textSize1);
            textSize2 = a.getDimension(R.styleable.GlucoseView_textSize2, textSize2);
            marginY = a.getDimension(R.styleable.GlucoseView_marginY, marginY);
            delayMaxMins = a.getInteger(R.styleable.GlucoseView_delayMaxMins, delayMaxMins);
            // With one line hidden there is nothing to separate, so the gap is zeroed; this check
            // covers exactly 0 and not negative sizes.
            if(textSize1 == 0 || textSize2 == 0) {
                marginY = 0;
            }

            final String manager_name = a.getString(R.styleable.GlucoseView_manager);
            // The manager is built by reflection from a class name, so that class needs an
            // accessible no-argument constructor and must implement GlucoseViewManager.
            if (manager_name != null && !manager_name.equals("")) {
                try {
                    manager = (GlucoseViewManager) Class.forName(manager_name).newInstance();
                } catch (Throwable e) {
                    // Any failure, including a wrong class type, is only logged and the manager
                    // keeps its previous value.
                    LogT.logException(e);
                }
            }
        }finally {
            // release the TypedArray so that it can be reused.
            a.recycle();
        }

    }

    /**
     * Like readAttributes but reads the GlucoseChart styleable, always sets LEFT alignment and
     * does not read a text colour or zero marginY; no constructor here calls it.
     */
    public void readChartAttributes(Context context, AttributeSet attrs){

        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.GlucoseChart,
                0, 0);

        try {
            // chart attributes
            alignment  = Alignment.LEFT;

            final String fontFamily = a.getString(R.styleable.GlucoseChart_glucose_fontFamily);
            final int textStyle = a.getInt(R.styleable.GlucoseChart_glucose_textStyle , Typeface.NORMAL);
            typeface = Typeface.create(fontFamily, textStyle);

            textSize1 = a.getDimension(R.styleable.GlucoseChart_glucose_textSize1, textSize1);
            textSize2 = a.getDimension(R.styleable.GlucoseChart_glucose_textSize2, textSize2);
            marginY = a.getDimension(R.styleable.GlucoseChart_glucose_marginY, marginY);
            delayMaxMins = a.getInteger(R.styleable.GlucoseChart_glucose_delayMaxMins, delayMaxMins);


            final String manager_name = a.getString(R.styleable.GlucoseChart_glucose_manager);
            if (manager_name != null && !manager_name.equals("")) {
                try {
                    manager = (GlucoseViewManager) Class.forName(manager_name).newInstance();
                } catch (Throwable e) {
                    LogT.logException(e);
                }
            }

        }finally {
            // release the TypedArray so that it can be reused.
            a.recycle();
        }

    }

    /**
     * Compares in mg/dL so the limit check does not depend on the display unit, and formats the
     * number in the user's unit with an empty template so no unit text is added. For example, if
     * the low limit were 70 mg/dL, a reading of 60 would show as "60*" in mg/dL.
     */
    public String getLabel11() {
        if (misurazione == null)
            return "-";

        final double value = misurazione.valoreCorrettoIn(Misurazione.UnitaDiMisura.MG_DL);
        if (value == Integer.MIN_VALUE)
            return "-";

        // The number alone: the unit symbol goes on the second line.
        String returnValue = AppSettings.glicemiaFormats[GlicemiaBase.getUnitIndex()].withTemplate("")
                .formatDouble(misurazione.valoreCorrettoIn(GlicemiaBase.getUnit()));

        if (value < GlicemiaBase.getLowLimit (Misurazione.UnitaDiMisura.MG_DL) )
            returnValue += "*";
        if  (value > GlicemiaBase.getHighLimit (Misurazione.UnitaDiMisura.MG_DL) )
            returnValue += "*";

        return returnValue;
    }

    /**
     * Concatenates the symbol texts in list order; an empty list gives "".
     */
    public String getLabel22() {
        String result = "";
        for (Symbol symbol : symbols)
            result += symbol.text;

        return result;
    }

    public float getMarginY() {
        return marginY;
    }

    public Misurazione getMisurazione() {
        return misurazione;
    }

    public Paint getPaint() {
        return paint;
    }

    public List<Symbol> getSymbols() {
        return symbols;
    }

    public int getTextColor() {
        return paint.getColor();
    }

    public float getTextSize1() {
        return textSize1;
    }

    public float getTextSize2() {
        return textSize2;
    }


    public int getForceWidth() {
        return forceWidth;
    }
    public int getForceHeight() {
        return forceHeight;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public Typeface getTypeface() {
        return typeface;
    }



    /**
     *
     * @return delay in minuti per poter aggiungere il ritardo
     */
    public int getDelayMaxMins() {
        return delayMaxMins;
    }

    public void setDelayMaxMins(int delayMaxMins) {
        this.delayMaxMins = delayMaxMins;
    }

    /**
     * Order matters: the manager runs first, then labels are built, then all four strings are
     * measured, then both lines are placed and drawn.
     */
    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);

        if (c == null)
            return;


        if (manager != null) {
            manager.bindView(this);
            manager.bindSymbols(symbols);
        }

        // The rate is always in mg/dL per minute, so the thresholds in symbolText, onDraw and
        // trendAngle are in those units; only timeLabel converts it for display.
        final double value = rateOf(misurazione, Misurazione.UnitaDiMisura.MG_DL);


        final String label11 = getLabel11();
        final String symbol = symbolText(value);
        final String label21 = timeLabel(value);
        final String label22  = getLabel22();


        // The bottom and right values are content-area edges in view coordinates, not padding
        // amounts.
        final float paddingTop      =  getPaddingTop();
        final float paddingLeft     =  getPaddingLeft();
        final float paddingBottom   =  getMeasuredHeight() - getPaddingBottom();
        final float paddingRight    =  getMeasuredWidth() - getPaddingRight();

        // The text strings are measured with a trailing "." so their width also covers one extra
        // character, which leaves a gap before the arrow and the symbols; a hidden line leaves its
        // Rects unchanged from the previous pass.
        if (textSize1 > 0) {
            paint.setTypeface(typeface);
            paint.setTextSize(textSize1);
            paint.getTextBounds(label11+".",0, label11.length()+1, label11Bounds);
        }
        if (textSize2 > 0) {
            paint.setTextSize(textSize2);
            paint.getTextBounds(label21+".",0, label21.length()+1, unitBounds);
        }
        // The arrow and the status symbols are measured with the symbol typeface and the same size
        // as the line they sit on.
        if (textSize1 > 0) {
            paint.setTypeface(Symbol.loadTypeface());
            paint.setTextSize(textSize1);
            paint.getTextBounds(symbol,0, symbol.length(), symbolBounds);
        }
        if (textSize2 > 0) {
            paint.setTextSize(textSize2);
            paint.getTextBounds(label22,0, label22.length(), label22Bounds);
        }

        final float lineWidth1 = label11Bounds.width() + symbolBounds.width();
        final float lineWidth2 = unitBounds.width() + label22Bounds.width();
        // Uses one marginY between the lines, while onMeasure reserves two.
        final float textHeight = label11Bounds.height() + marginY + unitBounds.height();

        float x1 = 0;
        float x2 = 0;
        float y = 0;

        // Each line is aligned on its own width. For example, with a content area from 0 to 200
        // and lineWidth1 of 120, centring gives x1 = 0 + (200-0-120)/2 = 40.
        switch (alignment) {
            case TOP_LEFT :
            case LEFT :
            case BOTTOM_LEFT:
                x1 = paddingLeft;
                x2 = paddingLeft;
                break;
            case TOP:
            case CENTER:
            case BOTTOM:
                x1 = paddingLeft + (paddingRight-paddingLeft-lineWidth1)/2 ;
                x2 = paddingLeft + (paddingRight-paddingLeft-lineWidth2)/2 ;
                break;
            case TOP_RIGHT:
            case RIGHT:
            case BOTTOM_RIGHT:
                x1 = paddingRight - lineWidth1 ;
                x2 = paddingRight - lineWidth2 ;
                break;
        }

        // y is the first baseline; label11Bounds.top is negative above the baseline, so
        // subtracting it moves from the ink's top edge down to the baseline. For example, top =
        // -40 and paddingTop = 10 put TOP alignments at y = 50.
        switch (alignment) {
            case TOP_LEFT :
            case TOP:
            case TOP_RIGHT:
                y =  - label11Bounds.top + paddingTop;
                break;
            case LEFT :
            case CENTER:
            case RIGHT:
                y =  - label11Bounds.top + paddingTop + (paddingBottom - paddingTop - textHeight)/2 ;
                break;
            case BOTTOM_LEFT:
            case BOTTOM:
            case BOTTOM_RIGHT:
                y =  - label11Bounds.top + (paddingBottom - textHeight);
                break;
        }


        // The second baseline sits below the first line's ink by marginY plus the second line's
        // ascent.
        float y2 = y + marginY + label11Bounds.bottom - unitBounds.top;


        // The x values are left edges, so the paint must align text to the left.
        paint.setTextAlign(Paint.Align.LEFT);

        if (textSize1 > 0) {
            paint.setTextSize(textSize1);
            paint.setTypeface(typeface);
            c.drawText(label11, x1, y, paint);
            // The sentinel Integer.MIN_VALUE marks a missing rate; then no arrow is drawn, though
            // label11 still is.
            if (value != Integer.MIN_VALUE) {
                paint.setTypeface(Symbol.loadTypeface());

                // Inside this open range the flat glyph is drawn tilted; outside it symbolText has
                // already chosen a fixed arrow, which is drawn upright.
                if ((-2.1 < value) && (value < 2.1)){
                    // small rates tilt the flat arrow by an angle proportional to the rate
                    double angle = trendAngle(value);
                    if (angle != Integer.MIN_VALUE) {
                        // save and restore keep the rotation to the arrow alone, so label21 and
                        // label22 are drawn unrotated.
                        c.save();

                        // The pivot is the centre of the arrow's ink, so the glyph turns in place.
                        float px = x1 + label11Bounds.width() + symbolBounds.width() / 2;
                        float py = y + symbolBounds.bottom - symbolBounds.height() / 2;

                        // Canvas rotation is clockwise for positive degrees, so negating the angle
                        // turns a rising rate counter-clockwise; a rate of 1.0 becomes -45
                        // degrees.
                        c.rotate((float) -angle, px, py);
                        c.drawText(symbol, x1 + label11Bounds.width(), y, paint);

                        c.restore();
                    }
                }else {
                    c.drawText(symbol, x1 + label11Bounds.width(), y, paint);
                }
            }
        }
        if (textSize2 > 0) {
            paint.setTextSize(textSize2);
            paint.setTypeface(typeface);
            // The rate and time text uses the normal typeface, and the symbols follow right after
            // its measured width in the symbol typeface.
            c.drawText(label21, x2, y2, paint);

            paint.setTypeface(Symbol.loadTypeface());
            c.drawText(label22, x2 + unitBounds.width() , y2, paint);
        }
    }

    /**
     * Sizes the view from fixed sample strings rather than the current reading, so the size does
     * not change as values change.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (textSize1 > 0) {
            paint.setTypeface(typeface);
            paint.setTextSize(textSize1);
            paint.getTextBounds("99,9*,", 0, 6, label11Bounds);
        }
        if (textSize2 > 0) {
            paint.setTextSize(textSize2);
            paint.getTextBounds("mmol/L.", 0, 7, unitBounds);
        }

        if (textSize1 > 0) {
            paint.setTypeface(Symbol.loadTypeface());
            paint.setTextSize(textSize1);
            paint.getTextBounds("OO", 0, 2, symbolBounds);
        }
        if (textSize2 > 0) {
            paint.setTextSize(textSize2);
            paint.getTextBounds("OOOOOO", 0, 6, label22Bounds);
        }

        final float lineWidth1 = label11Bounds.width() + symbolBounds.width();
        final float lineWidth2 = unitBounds.width() + label22Bounds.width();
        // Reserves twice marginY, one gap more than onDraw uses.
        float textH = label11Bounds.height() + 2*marginY + unitBounds.height();
        float textW = Math.max(lineWidth1, lineWidth2);

        // The cast needs MarginLayoutParams from the parent, and the margins are counted into this
        // view's own measured size.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.getLayoutParams();

        int finalW = lp.leftMargin + getPaddingLeft() + (int) textW +
                getPaddingRight() + lp.rightMargin;

        int finalH = lp.topMargin + getPaddingTop() + (int) textH +
                getPaddingBottom() + lp.bottomMargin;

        // Reconcile our calculated size with the measure specs
        int measuredWidth = resolveSizeAndState(finalW, widthMeasureSpec, 1);
        int measuredHeight = resolveSizeAndState(finalH, heightMeasureSpec, 1);


        measuredWidth  = forceWidth  != Integer.MIN_VALUE ? forceWidth  : measuredWidth;
        measuredHeight = forceHeight != Integer.MIN_VALUE ? forceHeight : measuredHeight;


        setMeasuredDimension(measuredWidth, measuredHeight);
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

    public void setManager(GlucoseViewManager manager) {
        this.manager = manager;
    }

    public void setMarginY(float marginY) {
        this.marginY = marginY;
    }

    /**
     * Does not redraw by itself; the caller must invalidate the view for the new reading to
     * appear.
     */
    public void setMisurazione(Misurazione misurazione) {
        this.misurazione = misurazione;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    public void setTextColor(int textColor) {
        paint.setColor(textColor);
    }

    public void setTextSize1(float textSize1) {
        this.textSize1 = textSize1;
    }

    public void setTextSize2(float textSize2) {
        this.textSize2 = textSize2;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Returns "" for a missing rate, the flat glyph for rates between -2.1 and 2.1 (onDraw tilts
     * it), and otherwise the arrow from Symbol.fromValue, or "" when that gives null.
     */
    public String symbolText(double value) {
        if (value == Integer.MIN_VALUE)
            return "";
        if ((-2.1 < value) && (value < 2.1))
            return Symbol.ARROW_FLAT.text;

        final Symbol symbol = Symbol.fromValue(value);
        return symbol != null? symbol.text : "";
    }

    /**
     * Builds an optional signed rate, then exactly one of: reading age, sensor life, or unit text,
     * in that order of priority.
     */
    public String timeLabel(double value)  {
        if(misurazione == null) {
            return "";
        }
        final TimeT time = DateT.now().difference(misurazione.getDate());
        String valueString = "";
        if (value != Integer.MIN_VALUE) {
            final Misurazione.UnitaDiMisura unitaDiMisura = GlicemiaBase.getUnit();
            // The mg/dL rate is divided by the unit's fattore and then formatted with the signed
            // format for the current unit index.
            final double value2= value/unitaDiMisura.fattore;
            valueString = " "+rateFormats[GlicemiaBase.getUnitIndex()].formatDouble(value2);
        }

        String timeDifString = "";
        final String suffix = AppSettings.glicemiaFormats[GlicemiaBase.getUnitIndex()].getUnit();

        // For example, with delayMaxMins at 10 a 5-minute-old reading shows no age, while a
        // 12-minute-old one shows its age through minutesFormat.
        if (time.toMinutes() < delayMaxMins) {
            timeDifString = "";
        } else {
            timeDifString = AppSettings.minutesFormat.formatTimeUnit(time);
        }

        // The sensor in use is the last one scanned; fourteenDays and twelveDays are its life
        // and warning age in days, as in LibreHelper.
        final DateT patchDate = LibrePatchTable.INSTANCE.findStartTime(AppSettings.sensorId.readString());

        String patchString ="";
        // With no recorded start time for the sensor id, patchString stays empty and the unit
        // suffix is used instead.
        if (patchDate != null) {
            TimeT patchTime = DateT.now().difference(patchDate);
            // Past the patch duration the text shows time since expiry, as negative days; inside
            // the warning window it shows time remaining, in hours for one day or less.
            if (patchTime.compareTo(AppSettings.fourteenDays) >= 0) {
                // For example, 15 days after the start leaves 1 day past the fourteen-day life,
                // shown as -1.
                patchTime = new TimeT(patchTime.getMillis() - AppSettings.fourteenDays.getMillis());
                patchString = AppSettings.daysFormat.formatDouble(-patchTime.toDays());
            } else if (patchTime.compareTo(AppSettings.twelveDays) >= 0) {
                // For example, 13.5 days after the start leaves half a day, which is formatted as
                // hours.
                patchTime = new TimeT(AppSettings.fourteenDays.getMillis() - patchTime.getMillis());
                if (patchTime.getDays() <= 1 )
                    patchString = AppSettings.hoursFracFormat.formatTime(patchTime);
                else
                    patchString = AppSettings.daysFormat.formatDouble(patchTime.toDays());
            }
        }

        String result;
        if (!timeDifString.isEmpty())
            result = valueString +" "+ timeDifString;
        else if (!patchString.isEmpty())
            result = valueString +" "+ patchString;
        else
            result = valueString +" "+ suffix;

        // The result always begins with a space, whether valueString is empty or starts with " ",
        // so one character is dropped.
        result = result.substring(1);

        return result;
    }

    /**
     * Rate of change per minute between m and the nearest earlier valid reading at least 3
     * minutes older (see Trend.calculateRate, which also drops gaps over 20 minutes); the missing
     * marker when there is none.
     */
    public static double rateOf(Misurazione m, Misurazione.UnitaDiMisura unit) {
        // The literal equals Integer.MIN_VALUE as a double, which is the missing marker callers
        // test against.
        if (m == null)
            return -2.147483648E09;
        try {
            // Walks backwards from the cursor just after m, so m must be a reading stored in
            // TableMisurazioni.
            TableRecord it = TableMisurazioni.INSTANCE.cursorAfter(m);
            while (!TableMisurazioni.INSTANCE.isFirst(it)) {
                Misurazione prev = (Misurazione) TableMisurazioni.INSTANCE.previous(it);
                long delta = DateT.millisBetween(m.getDate(), prev.getDate());
                // Skips readings with no value and readings less than 180000 ms (3 minutes) from
                // m, then uses the first one that remains.
                if (prev.valoreCorrettoIn(unit) == Integer.MIN_VALUE || delta < 180000)
                    continue;
                return Trend.calculateRate(prev.valoreCorrettoIn(unit), m.valoreCorrettoIn(unit), delta);
            }
        } catch (TableTException e) {
            LogT.logException(e);
        }
        // Reached when the walk gets to the first record or the table throws.
        return -2.147483648E09;
    }

    /**
     * Maps a rate to degrees at 45 degrees per unit (value * 450 / 10), clamped to plus or minus
     * 90; for example 2.05 gives 92.25, which is clamped to 90.
     */
    public final double trendAngle(double value) {
        if (value == Integer.MIN_VALUE)
            return -2.147483648E09;

        double angle = value * 450 / 10 ;
        if (angle > 90)
            angle = 90;
        if (angle < -90)
            angle = -90;

        return angle;
    }

    /**
     * Called at the start of every onDraw, bindView first and then bindSymbols; since the view's
     * fields are public, changes made here appear in the same frame.
     */
    public interface GlucoseViewManager  {
        void bindView(GlucoseView5 view);
        void bindSymbols(List<Symbol> symbols);
    }

}
