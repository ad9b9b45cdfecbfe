/*
 * Robolectric test of the travel screen, which shows, for a chosen return date, how much of each
 * insulin and accessory will be needed. The test fills the shared accessory and reading tables and
 * sets the return date through the real date dialog with returnOn. It then uses row to find each
 * list row by name and reads its units, packs, days and name colour. Finally it rebuilds the
 * screen to check that the date outlives the activity.
 */
package it.ct.glicemia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import it.ct.common.java.DateT;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.Accessorio;
import it.ct.glicemia_base.java.AccessorioTable;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.TableMisurazioni;

/** The travel supply planner. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTravelsTest {

    @Before
    public void started() {
        ScreensFixture.started();
    }

    @After
    public void firstStart() {
        ScreensFixture.firstStart();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Scans the rows by their name label and returns the first match, or null when no row has that
     * name; the null is how an unused insulin is shown to be absent.
     */
    static View row(ActivityTravels screen, String name) {
        ViewGroup list = screen.findViewById(R.id.id_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.text_view_medicina).equals(name))
                return list.getChildAt(i);
        return null;
    }

    /** Taps the return date and picks the day in the date dialog. */
    static void returnOn(ActivityTravels screen, DateT day) {
        // A lone ACTION_UP event at the origin reaches the view's touch handling and opens the
        // date dialog, which the next line picks up as the latest dialog.
        screen.findViewById(R.id.dpb_date).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from zero, so the DateT month is lowered by one.
        dialog.updateDate(day.getYear(), day.getMonth() - 1, day.getDay());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted to the main thread, so the screen shows the new
        // date before the test reads it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void suppliesNeededUntilTheReturnDate() {
        AccessorioTable.INSTANCE.addOrReplace(new Accessorio("Strisce", Accessorio.Consumo.MISURAZIONE, 25, 30, 1, Integer.MIN_VALUE, Integer.MIN_VALUE));
        // Starting from the day's start and adding half a day puts every reading at noon, from six
        // days ago through today.
        DateT today = DateT.now().startOfDay();
        for (int day = 6; day >= 0; day--) // 7 readings with 4 units of Rapida in 6 days
            TableMisurazioni.INSTANCE.add(new Misurazione(today.minusDays(day).plusDays(0.5), "casa", Integer.MIN_VALUE, "", 110,
                    Misurazione.UnitaDiMisura.MG_DL, "Indice dx", 4, "Rapida", false, "Ombelico dx"));

        ActivityController<ActivityTravels> controller = Robolectric.buildActivity(ActivityTravels.class).setup();
        ActivityTravels screen = controller.get();
        returnOn(screen, today.plusDays(10));
        View top = screen.getWindow().getDecorView();
        assertEquals("10.0 gg", text(top, R.id.textview_days));
        View rapid = row(screen, "Rapida"); // 7 units a day (4 + 2 extra), a vial of 300 open
        // Ten days at 7 units make 70 of the 300 units in the open vial.
        assertEquals("70.0/300.0", text(rapid, R.id.text_view_unita));
        assertEquals("0/0fiale", text(rapid, R.id.text_view_confezioni));
        // 300 units at 7 a day last about 42.9 days, shown as 42.0.
        assertEquals("42.0 gg", text(rapid, R.id.text_view_days));
        assertEquals(null, row(screen, "Serale")); // not in use
        View strips = row(screen, "Strisce"); // 7 in 6 days, 23 left and a pack
        // Seven strips in six days make about 1.17 a day, so ten days need about 11.7, shown as 12
        // of the 23 left.
        assertEquals("12/23pz", text(strips, R.id.text_view_unita));
        assertEquals("0/1conf.", text(strips, R.id.text_view_confezioni));
        assertEquals("19.0 gg", text(strips, R.id.text_view_days));
        int error = screen.getResources().getColor(R.color.text_error);
        // The strips are covered, so their name keeps a colour other than the error colour; the
        // lancets below, with a pack to buy, take it.
        assertNotEquals(error, ((TextView) strips.findViewById(R.id.text_view_medicina)).getCurrentTextColor());
        View lancets = row(screen, "Lancette"); // none left: a pack to buy
        assertEquals("1/0conf.", text(lancets, R.id.text_view_confezioni));
        assertEquals(error, ((TextView) lancets.findViewById(R.id.text_view_medicina)).getCurrentTextColor());

        // The first screen is taken fully through its teardown before a fresh one is built, so the
        // date read next cannot come from the old instance.
        controller.pause().stop().destroy(); // the return date is kept
        ActivityTravels again = Robolectric.buildActivity(ActivityTravels.class).setup().get();
        assertEquals("10.0 gg", text(again.getWindow().getDecorView(), R.id.textview_days));
    }
}
