/*
 * An axis marker placed at the current moment; it is repositioned and relabelled with the
 * formatted current time on every draw before the parent draws it.
 */
package it.ct.glicemia_base.android.chart2;

import android.graphics.Canvas;
import android.graphics.Paint;

import it.ct.common.android.chart2.ChartT;
import it.ct.common.android.chart2.LayerYaxis;
import it.ct.common.java.Asserts;
import it.ct.common.java.DateT;

public class TodayYaxis extends LayerYaxis {

    private DateT.DateFormatter formatter;
    private LabelPosition labelPosition;

    public TodayYaxis(ChartT b, Paint textPaint, Paint gridPaint, DateT.DateFormatter formatter,
                      LayerYaxis.LabelPosition labelPosition, LayerYaxis.Align align, float lineLength, float padding) {
        // The initial position 0 and the empty labels are replaced on the first draw.
        super(b, textPaint, gridPaint, 0, "", "", align, lineLength, padding);
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(formatter);
            Asserts.assertNotNull(labelPosition);
        }
        this.formatter = formatter;
        this.labelPosition = labelPosition;
    }

    @Override
    public void draw(Canvas canvas) {
        // A single DateT.now() call feeds both the position and the label, so the two always
        // match.
        DateT now = DateT.now();
        this.setValue(DateT.daysFromToday(now));
        this.setLabel(this.labelPosition, this.formatter.format(now));
        super.draw(canvas);
    }
}
