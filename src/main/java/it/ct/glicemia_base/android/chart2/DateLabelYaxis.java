/*
 * A grid axis layer whose top label names the date at the layer's current position, where the
 * position is a day offset that DateT.relativeDate turns into a date.
 */
package it.ct.glicemia_base.android.chart2;

import android.graphics.Paint;

import it.ct.common.android.chart2.ChartT;
import it.ct.common.android.chart2.LayerYaxis;
import it.ct.common.android.chart2.YaxisGridLayer;
import it.ct.common.java.Asserts;
import it.ct.common.java.DateT;
import it.ct.common.java.LocalizedFormat;

public class DateLabelYaxis extends YaxisGridLayer {

    private DateT.DateFormatter formatter;

    public DateLabelYaxis(ChartT b, Paint textPaint, Paint gridPaint, DateT.DateFormatter formatter,
                          LayerYaxis.Align align, float lineLength, float padding) {
        super(b, textPaint, gridPaint, 0, 1.0, "", "", align, lineLength, padding);
        if (Asserts.isEnabled())
            Asserts.assertNotNull(formatter);
        this.formatter = formatter;
    }

    @Override
    public String getTopLabel() {
        if (Asserts.isEnabled())
            Asserts.assertNotNull(formatter);
        DateT date = DateT.relativeDate(this.getValue());
        double daysFromToday = DateT.daysBetween(date, DateT.now().startOfDay());
        // The formatter's output is used as the format pattern, with the day distance between that
        // date and the start of today as its only argument, so the pattern may embed that count.
        return LocalizedFormat.format(this.formatter.format(date), daysFromToday);
    }
}
