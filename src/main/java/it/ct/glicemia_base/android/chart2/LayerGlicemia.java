/*
 * Draws glucose data as one chart layer, in one of two ways chosen at construction. With Type DATE
 * it walks stored measurements backward from just past the visible right edge, drawing manual
 * readings as dots or sensor readings as a polyline that breaks on gaps and patch changes; for
 * LIBRE it also writes the newest value with a trend symbol. With AVG, MIN or MAX it draws one
 * point per hour across the visible range, taken from the shared Statistics.instance for that hour
 * of day. textPaint is only used for the trend label.
 */
package it.ct.glicemia_base.android.chart2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import it.ct.common.android.chart2.ChartT;
import it.ct.common.android.chart2.LineLayer;
import it.ct.common.java.Asserts;
import it.ct.common.java.DateT;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;
import it.ct.freestylelibre.java.GlucoseDirection;
import it.ct.glicemia_base.android.AppSettings;
import it.ct.glicemia_base.android.GlicemiaBase;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.Statistics;
import it.ct.glicemia_base.java.TableMisurazioni;

public class LayerGlicemia extends LineLayer {

    public enum Type { DATE, AVG, MIN, MAX }
    public enum Source { MANUAL, LIBRE, LIBRE_RAW }

    private Type type;
    private Source source;
    private Paint textPaint;
    /**
     * Allocated on the first label draw and reused afterwards to hold the measured text height.
     */
    private Rect textBounds = null;

    private void drawHourlyValues(Canvas canvas, Type type) {

        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(canvas);
            Asserts.assertTrue(type != Type.DATE);
        }

        // two extra hours on each side of the visible range
        double lowerBound = (Math.floor(visibleXmin()*24) - 2) / 24.0;
        // Bounds are snapped to whole hours before padding: a visibleXmin of -1.3 days is -31.2
        // hours, floored to -32, padded to -34, giving -34/24 days.
        double upperBound = (Math.ceil(visibleXmax()*24) + 2) / 24.0;

        moveTo(canvas, lowerBound, 0);
        double averageMGDL = 0;
        // hour is the hour of day of lowerBound and may be negative: for -34 hours the Java
        // remainder gives -10, which floorMod below turns into 14.
        int hour = (int)(lowerBound*24 % 24);
        for (double day = lowerBound; day < upperBound; day += 1.0/24) {
            // The Statistics queries receive a single-bit mask for the current hour of day; hour
            // is advanced before the skip test so it stays aligned with day.
            int hours = 1 << Math.floorMod(hour, 24);
            hour++;
            // Hours whose change total is under 5.0 get no point, so the next drawn point is
            // joined directly to the previous one.
            if (Statistics.instance.sumChanges(hours) < 5.0) {
                continue;
            }
            // The statistic is picked from the type field, which is the same value that draw
            // passes in.
            switch (this.type) {
                case AVG:
                    averageMGDL = Statistics.instance.mean(hours, GlicemiaBase.getUnit());
                    break;
                case MIN:
                    averageMGDL = Statistics.instance.minValue(hours, GlicemiaBase.getUnit());
                    break;
                case MAX:
                    averageMGDL = Statistics.instance.maxValue(hours, GlicemiaBase.getUnit());
                    break;
                default:
                    if (Asserts.isEnabled())
                        Asserts.assertTrue(false);
                    break;
            }
            lineTo(canvas, day, averageMGDL);
        }
    }

    private void drawDayLabel(Canvas canvas)  {

        if (Asserts.isEnabled())
            Asserts.assertNotNull(canvas);

        // The backward walk starts half a day past the right edge, so readings just beyond that
        // edge are also drawn.
        DateT currentDate = DateT.relativeDate(visibleXmax() +1.0/2);
        double xMin = visibleXmin();
        try {
            // Starts true so that the first sensor reading drawn opens a new line with moveTo.
            boolean foundStart = true;
            TableRecord curs = TableMisurazioni.INSTANCE.cursorAfter(Misurazione.forDate(currentDate));
            Misurazione previousM = null;
            Misurazione m;
            Misurazione lastM = null;
            Misurazione prevToSessionM = null;
            MAIN:
            while (!TableMisurazioni.INSTANCE.isFirst(curs)) {
                m = (Misurazione) TableMisurazioni.INSTANCE.previous(curs);
                double activeValue = m.valoreCorrettoIn(GlicemiaBase.getUnit());
                // Integer.MIN_VALUE marks a reading without a usable value; such readings are
                // skipped entirely and never become lastM.
                if (activeValue == Integer.MIN_VALUE)
                    continue;
                // lastM is the newest valid reading of any type, set before the source filter, so
                // in LIBRE mode it may be a manual reading.
                if (lastM == null)
                    lastM = m;
                // prevToSessionM is the first reading, walking back, whose distance from lastM per
                // DateT.millisBetween reaches 600000 ms (10 minutes); this pair gives the trend
                // direction.
                if (prevToSessionM == null && DateT.millisBetween(lastM.getDate(), m.getDate()) >= 10*60*1000)
                    prevToSessionM = m;
                switch (this.source) {
                    case MANUAL:
                        if (m.getTipo() != Misurazione.TipoMisurazione.MANUALE)
                            continue MAIN; // I want only manual measures
                        drawDot(canvas, DateT.daysFromToday(m.getDate()), activeValue);
                        break;
                    case LIBRE_RAW:
                        // LIBRE_RAW swaps in the uncorrected value, then shares the LIBRE
                        // branching logic.
                        activeValue = m.valoreIn(GlicemiaBase.getUnit());
                        // intentional fall through
                    case LIBRE:
                        if (m.getTipo() == Misurazione.TipoMisurazione.MANUALE)
                            continue MAIN; // I want only FreeStyleLibre measures
                        if (previousM != null) {
                            // Measures are visited from the newest to the oldest
                            double hoursPassed = 24.0 * Math.abs(DateT.daysBetween(m.getDate(), previousM.getDate()));
                            if (hoursPassed > 2.0)
                                foundStart = true;
                            // if there are more than two hours between FreeStyle Libre
                            // measures, this is a new "branch"
                            if (m.getCodicePatch().compareTo(previousM.getCodicePatch()) != 0)
                                foundStart = true;
                            // if patch changes, this is a new "branch"
                        }
                        if (foundStart) {
                            moveTo(canvas, DateT.daysFromToday(m.getDate()), activeValue);
                            foundStart = false;
                        } else
                            lineTo(canvas, DateT.daysFromToday(m.getDate()), activeValue);
                        previousM = m;
                        break;
                }
                // The walk stops after drawing the first kept reading older than the left edge, so
                // the line runs out past that edge; readings skipped by continue jump back to the
                // loop head before reaching this test.
                if (DateT.daysFromToday(m.getDate()) < xMin)
                    break;
            }
            // drawing the direction arrow
            if (this.source == Source.LIBRE &&
                    prevToSessionM != null &&
                    lastM != null &&
                    this.textPaint != null) {
                if (textBounds == null)
                    textBounds = new Rect();
                if (Asserts.isEnabled()) {
                    Asserts.assertNotNull(this.textPaint);
                    Asserts.assertNotNull(canvas);
                    Asserts.assertNotNull(this.textBounds);
                    Asserts.assertTrue(prevToSessionM.valoreCorrettoIn(GlicemiaBase.getUnit()) != Integer.MIN_VALUE);
                    Asserts.assertTrue(lastM.valoreCorrettoIn(GlicemiaBase.getUnit()) != Integer.MIN_VALUE);
                }
                // "Ig" spans both ascender and descender height; half of it is added to y so the
                // text sits vertically centred on lastM's value.
                this.textPaint.getTextBounds("Ig", 0, 2, textBounds);
                this.textPaint.setTextAlign(Paint.Align.LEFT);

                int x = xVvalueToPixel(DateT.daysFromToday(lastM.getDate().plusDays(1.0/24/2))); // half an hour after lastM
                int y = yVvalueToPixel(lastM.valoreCorrettoIn(GlicemiaBase.getUnit())) + (int) (textBounds.height() / 2.0);
                GlucoseDirection direction = AppSettings.directionBetween(prevToSessionM, lastM);

                canvas.drawText(LocalizedFormat.format("%1$s %2$s", AppSettings.glicemiaFormats[GlicemiaBase.getUnitIndex()].formatDouble(lastM.valoreCorrettoIn(GlicemiaBase.getUnit())),
                        direction.getSymbol()), x, y, this.textPaint);
            }

        } catch (TableTException e) {
            // With assertions disabled, a table error just ends drawing and leaves whatever was
            // already drawn.
            if (Asserts.isEnabled())
                Asserts.failWithMessage(false, e.getMessage());
        }
    }

    /**
     * A null textPaint disables the value and trend label; dynamicRange goes unchanged to
     * LineLayer.
     */
    public LayerGlicemia(ChartT b, Paint p, Paint textPaint, float dynamicRange, Type type, Source source) {
        super(b, p, dynamicRange);
        this.textPaint = textPaint;
        this.type = type;
        this.source = source;
    }

    @Override
    public void draw(Canvas canvas) {

        ChartT b = getChart();
        Paint p = getPaint();

        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(b);
            Asserts.assertNotNull(p);
            Asserts.assertNotNull(canvas);
        }

        if (this.type == Type.DATE)
            drawDayLabel(canvas);
        else
            drawHourlyValues(canvas, this.type);

    }
}
