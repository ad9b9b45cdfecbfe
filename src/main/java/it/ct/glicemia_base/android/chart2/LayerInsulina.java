/*
 * Builds a step-line layer from insulin entries attached to stored measurements and rebuilds its
 * steps on every refresh. With Type DATE, each entry in a window around the visible range adds a
 * negative step at its start and an equal positive step at its end. With AVG, MIN or MAX, the same
 * kind of samples taken over the whole table feed hourly statistics, and one step per hour is
 * added across three visible widths. setType only stores the choice, which applies at the next
 * refresh.
 */
package it.ct.glicemia_base.android.chart2;

import android.graphics.Paint;

import it.ct.common.android.chart2.ChartT;
import it.ct.common.android.chart2.LayerStepLines;
import it.ct.common.java.Asserts;
import it.ct.common.java.DateT;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;
import it.ct.glicemia_base.java.HourlyStatistics;
import it.ct.glicemia_base.java.Insulina;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.TableMisurazioni;

public class LayerInsulina extends LayerStepLines {

    public enum Type { DATE, AVG, MIN, MAX }
    private Type type = Type.DATE;

    /**
     * Scans the whole table from the start on each recompute: a value of 6 with an end time of 3
     * hours gives a rate of 2, added as -2 at the start and +2 at the end.
     */
    private final HourlyStatistics hourlyStats = new HourlyStatistics() {
        @Override
        public void recompute() {
            try {
                TableRecord curs = TableMisurazioni.INSTANCE.cursorAtStart();
                while (!TableMisurazioni.INSTANCE.isLast(curs)) {
                    Misurazione m = (Misurazione) TableMisurazioni.INSTANCE.next(curs);
                    if (m.getValoreSensore() == Integer.MIN_VALUE)
                        continue;
                    Insulina insulina = m.getInsulina();
                    if (insulina == null || insulina.getStartTime() == null || insulina.getEndTime() == null)
                        continue;
                    DateT start = m.getDate().plus(insulina.getStartTime());
                    // The end time is a duration counted from the start, not from the measurement
                    // date.
                    DateT end = start.plus(insulina.getEndTime());
                    double unit = m.getValoreSensore() / insulina.getEndTime().toHours();
                    this.addSample(start, -unit);
                    this.addSample(end, unit);
                }
            } catch (TableTException e) {
                if (Asserts.isEnabled())
                    Asserts.assertTrue(false);
            }
        }
    };

    private void drawInsulinStats(Type type) {

        if (Asserts.isEnabled())
            Asserts.assertTrue(type != Type.DATE);

        // Steps and statistics are both cleared first, so repeated refreshes do not accumulate
        // samples.
        this.clear();
        this.hourlyStats.reset();
        this.hourlyStats.recompute();

        double lowerBound = this.visibleXmin();
        double upperBound = this.visibleXmax();
        double range = upperBound - lowerBound;
        // With visibleXmin -2 and visibleXmax 0 the range is 2 and left is floor(-4) = -4, so the
        // loop covers 6 days in 144 hourly steps; because left is a whole day, the offset day maps
        // to hour round(24*day) % 24 of the day.
        double left = Math.floor(lowerBound - range);

        double averageU = 0;
        for (double day = 0; day < 3*range; day += 1.0/24) {
            // Rounding absorbs the drift from repeatedly adding 1/24, and day is never negative,
            // so the remainder stays in 0..23.
            int hours = 1 << ((int)Math.round(24*day) % 24);
            // Hours with fewer than 5 samples add no step.
            if (this.hourlyStats.countForHours(hours) < 5.0)
                continue;
            switch (type) {
                case AVG:
                    averageU = this.hourlyStats.averageForHours(hours);
                    break;
                case MIN:
                    averageU = this.hourlyStats.minForHours(hours);
                    break;
                case MAX:
                    averageU = this.hourlyStats.maxForHours(hours);
                    break;
                default:
                    if (Asserts.isEnabled())
                        Asserts.assertTrue(false);
                    break;
            }
            try {
                this.addStep(left + day, averageU, StepType.DELTA);
            } catch (TableTException e) {
                if (Asserts.isEnabled())
                    Asserts.assertTrue(false);
            }
        }
    }

    private void drawInsulinEvents() {

        this.clear();

        double xMin = this.visibleXmin();
        double xMax = this.visibleXmax();
        double range = xMax - xMin;

        // The window is widened by twice the visible width on both sides, so entries that start
        // off-screen are still added.
        xMin = xMin - 2*range;
        xMax = xMax + 2*range;

        try {
            DateT start = DateT.relativeDate(xMin);
            DateT end = DateT.relativeDate(xMax);
            // Reading forward from just before the window start, the loop ends at the first
            // measurement dated after the window end.
            TableRecord curs = TableMisurazioni.INSTANCE.cursorBefore(Misurazione.forDate(start));
            while (!TableMisurazioni.INSTANCE.isLast(curs)) {
                Misurazione m = (Misurazione) TableMisurazioni.INSTANCE.next(curs);
                if (m.getDate().compareDate(end) > 0)
                    break;
                if (m.getValoreSensore() == Integer.MIN_VALUE)
                    continue;
                Insulina insulina = m.getInsulina();
                if (insulina == null || insulina.getStartTime() == null || insulina.getEndTime() == null)
                    continue;
                // the dose is spread at a constant rate between start and end
                double xStart = DateT.daysFromToday(m.getDate()) + insulina.getStartTime().toDays();
                double xEnd = xStart + insulina.getEndTime().toDays();
                double unit = m.getValoreSensore() / insulina.getEndTime().toHours();
                this.addStep(xStart, -unit, StepType.DELTA);
                this.addStep(xEnd, unit, StepType.DELTA);
            }
        } catch (TableTException e) {
            if (Asserts.isEnabled())
                Asserts.assertTrue(false);
        }
    }

    public LayerInsulina(ChartT b, Paint p, Type type) {
        super(b, p);
        this.setType(type);
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public void refresh() {
        // The parent refresh runs first, and then the steps are rebuilt for the current type.
        super.refresh();
        if (this.type == Type.DATE)
            this.drawInsulinEvents();
        else
            this.drawInsulinStats(this.type);
    }

}
