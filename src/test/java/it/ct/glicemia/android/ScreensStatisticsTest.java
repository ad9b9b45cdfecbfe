/*
 * Robolectric tests of two statistics screens. Readings and meals go straight into the shared
 * singleton tables, the screen is launched through ScreensFixture.launch, and its text views are
 * read back by resource id and compared with values worked out from the inputs. The per-day screen
 * is checked for its percentages, averages and its nested rows for day, time of day and hour. The
 * nutrient screen is checked for a group's daily mean, its limits and the colour of its name.
 * ScreensFixture.started runs before each test and ScreensFixture.firstStart after it.
 */
package it.ct.glicemia.android;

import static it.ct.glicemia.android.ScreensFixture.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.ct.common.java.DateT;
import it.ct.common.java.TimeT;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.MealTable;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.MisurazioneCalorie;
import it.ct.glicemia_base.java.Statistics;
import it.ct.glicemia_base.java.TableMisurazioni;

/** Jobs 12 and 13: statistics per time of day and nutrient statistics. */
@RunWith(RobolectricTestRunner.class)
public class ScreensStatisticsTest {

    @Before
    public void started() {
        ScreensFixture.started();
    }

    @After
    public void firstStart() {
        ScreensFixture.firstStart();
    }

    /**
     * Adds one reading per value at the given hour on successive past days, oldest first, ending
     * yesterday. With ten values the first lands ten days ago and the last one day ago, so no
     * reading falls on today.
     */
    static void readings(int hour, double... mgdl) {
        DateT today = DateT.now();
        for (int i = 0; i < mgdl.length; i++) {
            DateT day = today.minusDays(mgdl.length - i);
            // The date is rebuilt from year, month and day so each reading sits exactly on the
            // hour, with zero minutes and seconds, whatever the time of DateT.now().
            TableMisurazioni.INSTANCE.add(new Misurazione(new DateT(day.getYear(), day.getMonth(), day.getDay(), hour, 0, 0), "casa",
                    Integer.MIN_VALUE, "", mgdl[i], Misurazione.UnitaDiMisura.MG_DL, "Indice dx", Integer.MIN_VALUE, "", false, ""));
        }
    }

    /**
     * Searches from the window's decor view, so any view in the screen's layout can be found by
     * id.
     */
    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    @Test
    public void rangesAndMeansPerTimeOfDay() {
        // Two values under 70, six between and two at 250 give 20, 60 and 20 percent, and the mean
        // is 1220 / 10 = 122.
        readings(8, 60, 100, 100, 250, 100, 60, 100, 100, 250, 100);
        ActivityStatisticsPerDay screen = launch(ActivityStatisticsPerDay.class, null);

        assertEquals("Sotto 70 mg/dL", text(screen, R.id.text_view_perc_under_range_label));
        assertEquals("20 %", text(screen, R.id.text_view_perc_under_range));
        assertEquals("60 %", text(screen, R.id.text_view_perc_in_range));
        assertEquals("20 %", text(screen, R.id.text_view_perc_over_range));
        assertEquals("6.2 %", text(screen, R.id.text_view_hba1c_perc)); // (122 + 86) / 33.3
        assertEquals("45 mmol/mol", text(screen, R.id.text_view_hba1c_mmolmol));
        assertEquals("122 mg/dL", text(screen, R.id.text_view_glucose_avg));
        // The squared deviations from 122 sum to 43360. Divided by the count of 10 that is 4336,
        // whose root is about 65.8, shown as 66.
        assertEquals("66 mg/dL", text(screen, R.id.text_view_glucose_stddev));

        // day -> breakfast (5-9) -> 8:00, the hours folded until their slot is tapped
        ViewGroup day = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.id_list)).getChildAt(0);
        assertEquals("Giorno", text(day, R.id.text_view_label));
        ViewGroup slots = day.findViewById(R.id.id_body);
        assertEquals(1, slots.getChildCount()); // no readings at other times
        View breakfast = slots.getChildAt(0);
        assertEquals("Colazione", text(breakfast, R.id.text_view_label));
        View hours = breakfast.findViewById(R.id.id_body);
        // The hour label is read while its row is still GONE, which works because findViewById
        // also searches hidden views; the click on the slot row then makes the hours visible.
        assertEquals(View.GONE, hours.getVisibility());
        assertEquals("8:00", text(hours, R.id.text_view_label));
        breakfast.performClick();
        assertEquals(View.VISIBLE, hours.getVisibility());
    }

    @Test
    public void nutrientMeansAgainstTheirLimits() throws Exception {
        // Seven readings at 8:00 fill the seven days before today, the same days as the seven
        // meals added below, which run from yesterday back to a week ago.
        readings(8, 100, 100, 100, 100, 100, 100, 100);
        DateT today = DateT.now();
        for (int i = 1; i <= 7; i++)
            MealTable.INSTANCE.add(new MisurazioneCalorie(today.minusDays(i), "Frutta", 1, TimeT.ofMinutes(0)));
        Statistics.instance.compute(); // as the chart does

        ActivityNutrienti screen = launch(ActivityNutrienti.class, null);
        ListView list = screen.findViewById(R.id.id_list);
        View fruit = null, other = null; // groups first, by name: other has no limits
        // The loop only sees rows the ListView has laid out as children. A label that is not found
        // leaves its variable null, and the text and colour calls below would then throw a
        // NullPointerException.
        for (int i = 0; i < list.getChildCount(); i++) {
            String label = text(list.getChildAt(i), R.id.text_view_nutriente);
            if (label.equals("Frutta"))
                fruit = list.getChildAt(i);
            if (label.equals("Bevande"))
                other = list.getChildAt(i);
        }
        assertEquals("85 Kcal", text(fruit, R.id.text_view_valore)); // 7 fruits of 73 kcal in 6 days
        assertEquals("200 Kcal", text(fruit, R.id.text_view_valore_min));
        assertEquals("250 Kcal", text(fruit, R.id.text_view_valore_max));
        // Only the two colours are compared, not a fixed value, so the check holds whatever colour
        // the theme gives a row with no limits.
        assertNotEquals(color(other), color(fruit)); // under its minimum
    }

    static int color(View row) {
        // Takes the colour currently applied to the row's name label, not to its value text.
        return ((TextView) row.findViewById(R.id.text_view_nutriente)).getCurrentTextColor();
    }

    static String text(View view, int id) {
        // Casts to TextView, so an id missing from the view gives a NullPointerException and an id
        // on another kind of view gives a ClassCastException; either one fails the test.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
