/*
 * Checks the search screen over a fixed set of entries: it lists only manual readings, filters
 * them by place or by the text of a meal or stock entry at the same time, flips the order, and
 * from a row's long-press menu edits a reading or deletes it together with its meal. searchScreen
 * fills the tables after startChart empties them and opens the screen from the chart's menu; rows
 * reads back the listed places in display order.
 */
package it.ct.glicemia.android;

import static it.ct.glicemia.android.EntryFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import it.ct.common.java.DateT;
import it.ct.common.java.TimeT;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.MealTable;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.MisurazioneCalorie;
import it.ct.glicemia_base.java.MisurazioneScorta;
import it.ct.glicemia_base.java.TableMisurazioni;
import it.ct.glicemia_base.java.TableMisurazioniScorte;

@RunWith(RobolectricTestRunner.class)
public class EntrySearchTest {

    /**
     * Every entry time below is this instant minus whole hours or minutes, so the meal and the
     * purchase fall exactly on the times of two readings.
     */
    private static final DateT start = DateT.now().truncate(DateT.Trunc.MINUTE);

    /** Four manual readings an hour apart (places casa, ufficio, bar, treno), a sensor reading, a meal and a purchase. */
    private static ActivityMisurazioneSearch searchScreen() throws Exception {
        ActivityMisurazioneChart chart = startChart();
        String finger = chart.getString(R.string.default_puntura_indice_dx);
        // The meal is two hours back, the same time as the ufficio reading (i = 1).
        MealTable.INSTANCE.add(new MisurazioneCalorie(start.minus(TimeT.ofHours(2)), chart.getString(R.string.default_calorie_pizza), 1, TimeT.ofMinutes(5)));
        // The purchase is three hours back, the same time as the bar reading (i = 2).
        TableMisurazioniScorte.INSTANCE.add(new MisurazioneScorta(start.minus(TimeT.ofHours(3)), MisurazioneScorta.TipoScorta.ACCESSORIO,
                chart.getString(R.string.default_accessorio_lancette), 1, MisurazioneScorta.Azione.ACQUISTO));
        String[] places = { "casa", "ufficio", "bar", "treno" };
        for (int i = 0; i < places.length; i++)
            TableMisurazioni.INSTANCE.add(manual(start.minus(TimeT.ofHours(i + 1)), places[i], 100 + i, finger, Integer.MIN_VALUE, "", ""));
        // A sensor reading at casa half an hour ago; neither the full list nor the CASA filter
        // shows it, so only manual readings are listed.
        TableMisurazioni.INSTANCE.add(new Misurazione(start.minus(TimeT.ofMinutes(30)), 90, Misurazione.UnitaDiMisura.MG_DL,
                Misurazione.TipoMisurazione.FREESTYLE_LIBRE, "casa"));
        assertTrue(shadowOf(chart).getOptionsMenu().performIdentifierAction(R.id.menu_item_search, 0));
        return open(ActivityMisurazioneSearch.class, started(chart, ActivityMisurazioneSearch.class));
    }

    /** The places of the listed rows, top to bottom. */
    private static String rows(ActivityMisurazioneSearch search) {
        ListView list = search.findViewById(R.id.id_list);
        StringBuilder places = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            places.append(i == 0 ? "" : " ").append(((Misurazione) list.getAdapter().getItem(i)).getNota());
        return places.toString();
    }

    private static void filter(ActivityMisurazioneSearch search, String text) {
        ((SearchView) shadowOf(search).getOptionsMenu().findItem(R.id.id_filter).getActionView()).setQuery(text, true);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsManualReadingsFilteredByPlaceFoodOrStockAndFlipsTheOrder() throws Exception {
        ActivityMisurazioneSearch search = searchScreen();
        // Oldest first by default: treno, four hours back, heads the list.
        assertEquals("treno bar ufficio casa", rows(search));

        // Upper case still matches casa, so the filter ignores case.
        filter(search, "CASA");
        assertEquals("casa", rows(search));
        // The first three letters of the meal name pick the reading at the meal's time.
        filter(search, search.getString(R.string.default_calorie_pizza).substring(0, 3));
        assertEquals("ufficio", rows(search));
        filter(search, search.getString(R.string.default_accessorio_lancette));
        assertEquals("bar", rows(search));
        // An empty query restores the full list before the order is flipped.
        filter(search, "");

        assertTrue(shadowOf(search).getOptionsMenu().performIdentifierAction(R.id.id_ordering, 0));
        ShadowLooper.idleMainLooper();
        assertEquals("casa ufficio bar treno", rows(search));
    }

    @Test
    public void rowMenuEditsOrDeletesThatReadingAndItsMeal() throws Exception {
        ActivityMisurazioneSearch search = searchScreen();
        ListView list = search.findViewById(R.id.id_list);

        // Child 2 is the third listed row, ufficio, in the oldest-first order.
        list.getChildAt(2).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(0);
        Intent edit = started(search, ActivityMisurazioneEdit.class);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // table.offset is the reading's index in TableMisurazioni and must lead back to the row
        // pressed.
        assertEquals("ufficio", ((Misurazione) TableMisurazioni.INSTANCE.get(edit.getIntExtra("table.offset", -1))).getNota());

        list.getChildAt(2).performLongClick();
        // Item 1 deletes; it asks for confirmation, accepted through the positive button.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("treno bar casa", rows(search));
        // The meal at the ufficio time was removed with the reading.
        assertEquals(0, MealTable.INSTANCE.size());
    }
}
