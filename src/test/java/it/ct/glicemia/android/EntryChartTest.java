/*
 * Robolectric tests of the glucose chart screen. chartWithThreeReadings seeds one meal and three
 * manual readings spread over two days. The helpers click the navigation buttons, tap or pinch the
 * chart view, and read back the selected time and the day-total labels. Every helper that acts
 * idles the main looper, so queued UI work runs before the assertions. The tests check stepping
 * between readings and days, how the day totals and the update menu item follow the selection,
 * that a pinch zooms in around the fingers, and that confirmed deletion removes the reading and
 * its meal and adds one NightscoutCloud entry.
 */
package it.ct.glicemia.android;

import static it.ct.glicemia.android.EntryFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import it.ct.common.android.chart2.ChartT;
import it.ct.common.java.DateT;
import it.ct.common.java.TimeT;
import it.ct.glicemia.R;
import it.ct.glicemia.android.chart2.GlicemiaChart;
import it.ct.glicemia.android.cloud2.nightscout.NightscoutCloud;
import it.ct.glicemia_base.java.MealTable;
import it.ct.glicemia_base.java.MisurazioneCalorie;
import it.ct.glicemia_base.java.TableMisurazioni;

@RunWith(RobolectricTestRunner.class)
public class EntryChartTest {

    /**
     * Midnight of two days ago and of yesterday. Each chartWithThreeReadings call sets them so the
     * tests can build their expected selections from the same base.
     */
    private static DateT twoDaysAgo, yesterday;

    /**
     * Gives three manual readings: 08:00 and 20:00 two days ago (100 and 200, with a 3-unit dose
     * at 20:00), and 12:00 yesterday (150, with 5 units and a bread meal at the same minute).
     */
    private static ActivityMisurazioneChart chartWithThreeReadings() throws Exception {
        ActivityMisurazioneChart chart = startChart();
        String finger = chart.getString(R.string.default_puntura_indice_dx), rapid = chart.getString(R.string.default_insulina_rapida);
        String belly = chart.getString(R.string.default_puntura_ombelico_dx);
        twoDaysAgo = DateT.now().startOfDay().minusDays(2);
        yesterday = twoDaysAgo.plusDays(1);
        // the meal goes in first: a reading keeps the meals it had when the chart first drew it,
        // and the edit screen saves both in one batch
        MealTable.INSTANCE.add(new MisurazioneCalorie(yesterday.plus(TimeT.ofHours(12)), chart.getString(R.string.default_calorie_pane), 1, TimeT.ofMinutes(10)));
        // Integer.MIN_VALUE units with empty insulin and site codes make a reading with no dose,
        // which is why that day's totals count only one dose: "3 (1)".
        TableMisurazioni.INSTANCE.add(manual(twoDaysAgo.plus(TimeT.ofHours(8)), "casa", 100, finger, Integer.MIN_VALUE, "", ""));
        TableMisurazioni.INSTANCE.add(manual(twoDaysAgo.plus(TimeT.ofHours(20)), "casa", 200, finger, 3, rapid, belly));
        TableMisurazioni.INSTANCE.add(manual(yesterday.plus(TimeT.ofHours(12)), "casa", 150, finger, 5, rapid, belly));
        // Runs whatever the table additions posted to the main thread, so the chart holds the
        // readings before any button is pressed.
        ShadowLooper.idleMainLooper();
        return chart;
    }

    private static DateT selected(ActivityMisurazioneChart chart) {
        // Turns the chart's selected x value back into a date through ChartT. The tests then
        // compare it with compareDate, where 0 means the same instant.
        return ChartT.valueToDate(((GlicemiaChart) chart.findViewById(R.id.id_chart)).getSelectedChartX());
    }

    private static void click(ActivityMisurazioneChart chart, int id) {
        chart.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Maps the date to a chart value and then to a pixel column, and sends a DOWN and an UP 50 ms
     * apart at mid-height, which is one short press on that column.
     */
    private static void tap(ActivityMisurazioneChart chart, DateT date) {
        GlicemiaChart view = chart.findViewById(R.id.id_chart);
        int x = view.valueToScreenX(ChartT.dateToValue(date));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Two fingers around x move apart, each by 100 pixels in 10 steps. */
    private static void pinch(GlicemiaChart view, int x) {
        MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        int y = view.getHeight() / 2;
        // Step 0 puts the first finger down alone, step 1 adds the second pointer at index 1,
        // steps 2 to 11 move, and step 12 lifts the second pointer. The spread stays 100 for steps
        // 0 and 1 and grows by 10 per step up to 200, so step 5 places the fingers at x-140 and
        // x+140.
        for (int step = 0; step <= 12; step++) {
            int spread = 100 + 10 * Math.min(Math.max(step - 1, 0), 10);
            at[0].x = x - spread; at[0].y = y;
            at[1].x = x + spread; at[1].y = y;
            // The pointer index is shifted into the action value, so the DOWN and UP refer to the
            // second pointer, index 1, and not to the first.
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 1 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
                    : step == 12 ? MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE;
            // Event times advance 20 ms per step. At step 0 the pointer count is 1, so only the
            // first entry of each array is used.
            view.dispatchTouchEvent(MotionEvent.obtain(0, step * 20, action, step == 0 ? 1 : 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    /** The day table: glucose mean (manual count), insulin units (doses), calories. */
    private static String dayTotals(ActivityMisurazioneChart chart) {
        // Gives for example "150 (1) 5 (1) 175": a mean of 150 over one manual reading, 5 units in
        // one dose, and the meal's calories.
        return text(chart, R.id.text_view_glicemia_sel) + " " + text(chart, R.id.text_view_insulina_sel) + " " + text(chart, R.id.text_view_calorie_sel);
    }

    @Test
    public void buttonsStepThroughManualReadingsAndDaysWithTheDayTotals() throws Exception {
        ActivityMisurazioneChart chart = chartWithThreeReadings();

        // "Now" and then "previous" select the latest reading before the present, which is
        // yesterday at 12:00.
        click(chart, R.id.id_now);
        click(chart, R.id.id_previous);
        assertEquals(0, selected(chart).compareDate(yesterday.plus(TimeT.ofHours(12))));
        assertEquals("150 (1) 5 (1) 175", dayTotals(chart));
        // The update item is visible because the selection sits on a manual reading.
        assertTrue(shadowOf(chart).getOptionsMenu().findItem(R.id.id_update).isVisible());

        click(chart, R.id.id_previous);
        click(chart, R.id.id_previous);
        assertEquals(0, selected(chart).compareDate(twoDaysAgo.plus(TimeT.ofHours(8))));
        // Two more steps back land on 08:00 two days ago. The mean is (100 + 200) / 2 = 150 over 2
        // readings, with one 3-unit dose and no meal.
        assertEquals("150 (2) 3 (1) 0", dayTotals(chart));
        // nothing before the first reading: the selection stays
        click(chart, R.id.id_previous);
        assertEquals(0, selected(chart).compareDate(twoDaysAgo.plus(TimeT.ofHours(8))));

        click(chart, R.id.id_next);
        assertEquals(0, selected(chart).compareDate(twoDaysAgo.plus(TimeT.ofHours(20))));
        // Day-next keeps the time of day and moves one day later, giving 20:00 yesterday, so
        // yesterday's totals show again.
        click(chart, R.id.id_day_next);
        assertEquals(0, selected(chart).compareDate(yesterday.plus(TimeT.ofHours(20))));
        assertEquals("150 (1) 5 (1) 175", dayTotals(chart));
        // no manual reading within half an hour of the selection
        assertFalse(shadowOf(chart).getOptionsMenu().findItem(R.id.id_update).isVisible());
        // a tap on the chart selects the time under the finger; the page shows 05:00 to 05:00
        DateT tonight = DateT.now().startOfDay().plus(TimeT.ofHours(1));
        tap(chart, tonight);
        // The tap is resolved to a pixel, so the selected time is only required to lie within ten
        // minutes of the target.
        assertTrue(Math.abs(DateT.millisBetween(selected(chart), tonight)) < 10 * 60000);
        assertEquals("0 (0) 0 (0) 0", dayTotals(chart));
        // Five minutes after yesterday's 12:00 reading, so a manual reading is within half an hour
        // and the update item returns.
        tap(chart, yesterday.plus(TimeT.ofMinutes(12 * 60 + 5)));
        assertEquals("150 (1) 5 (1) 175", dayTotals(chart));
        assertTrue(shadowOf(chart).getOptionsMenu().findItem(R.id.id_update).isVisible());
        DateT tapped = selected(chart);
        click(chart, R.id.id_day_previous);
        click(chart, R.id.id_day_previous);
        // Two day-previous presses move the selection exactly two days back, to a day with no
        // doses and no meals.
        assertEquals(0, selected(chart).compareDate(tapped.minusDays(2)));
        assertEquals("0 (0) 0", text(chart, R.id.text_view_insulina_sel) + " " + text(chart, R.id.text_view_calorie_sel));
    }

    @Test
    public void pinchZoomsInAroundTheFingers() throws Exception {
        ActivityMisurazioneChart chart = chartWithThreeReadings();
        GlicemiaChart view = chart.findViewById(R.id.id_chart);
        // The fingers are placed off-centre, at a third of the width, so the test tells zooming
        // around the fingers apart from zooming around the middle.
        int x = view.getWidth() / 3;
        double underFingers = view.screenXToValue(x), left = view.screenXToValue(0);

        pinch(view, x);

        // A larger value at the left edge means the visible range has narrowed, which is a zoom
        // in.
        assertTrue(view.screenXToValue(0) > left);
        // (underFingers - left) / x is the value per pixel before the zoom, so the tolerance
        // allows the point under the fingers to drift two pixels' worth.
        assertEquals(underFingers, view.screenXToValue(x), 2 * (underFingers - left) / x);
    }

    @Test
    public void deleteAsksAndRemovesTheSelectedReadingWithItsMeal() throws Exception {
        nightscoutOnThisMachine();
        ActivityMisurazioneChart chart = chartWithThreeReadings();
        // Selects yesterday's 12:00 reading, the one that has the meal.
        click(chart, R.id.id_now);
        click(chart, R.id.id_previous);

        // answering no keeps the reading, its meal and its copy on Nightscout
        assertTrue(shadowOf(chart).getOptionsMenu().performIdentifierAction(R.id.id_delete, 0));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After "no", the 3 readings, the 1 meal and the empty NightscoutCloud queue are all
        // unchanged.
        assertEquals(3, TableMisurazioni.INSTANCE.size());
        assertEquals(1, MealTable.INSTANCE.size());
        assertEquals(0, NightscoutCloud.INSTANCE.size());

        assertTrue(shadowOf(chart).getOptionsMenu().performIdentifierAction(R.id.id_delete, 0));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // After "yes", the reading and its meal are gone and NightscoutCloud holds one entry for
        // the removal.
        assertEquals(2, TableMisurazioni.INSTANCE.size());
        assertEquals(0, MealTable.INSTANCE.size());
        assertEquals(1, NightscoutCloud.INSTANCE.size());
        // With the reading removed, no manual reading is left near the selection, so update hides
        // again.
        assertFalse(shadowOf(chart).getOptionsMenu().findItem(R.id.id_update).isVisible());
    }
}
