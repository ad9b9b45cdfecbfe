/*
 * Robolectric tests of the reading edit screen, opened from the chart's insert or update menu
 * items. The helpers set spinners, meal rows and stock rows, and press the save menu item. The
 * tests then inspect TableMisurazioni, MealTable, TableMisurazioniScorte and NightscoutCloud. They
 * cover a full insert, refused input together with back and cancel, editing an existing reading,
 * the warning labels for low glucose, active insulin, vial age and site age, the meal suggestion
 * button, and picking a food from the food list into a meal row.
 */
package it.ct.glicemia.android;

import static it.ct.glicemia.android.EntryFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import it.ct.common.java.DateT;
import it.ct.common.java.TimeT;
import it.ct.glicemia.R;
import it.ct.glicemia.android.cloud2.nightscout.NightscoutCloud;
import it.ct.glicemia_base.java.Calorie;
import it.ct.glicemia_base.java.InsulinTable;
import it.ct.glicemia_base.java.MealTable;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.MisurazioneCalorie;
import it.ct.glicemia_base.java.MisurazioneScorta;
import it.ct.glicemia_base.java.TableMisurazioni;
import it.ct.glicemia_base.java.TableMisurazioniScorte;

@RunWith(RobolectricTestRunner.class)
public class EntryEditTest {

    /**
     * Presses the chart's insert item, then opens the edit activity from the intent the chart
     * started. An unhandled menu item fails at once.
     */
    private static ActivityMisurazioneEdit openInsert(ActivityMisurazioneChart chart) throws InterruptedException {
        assertTrue(shadowOf(chart).getOptionsMenu().performIdentifierAction(R.id.id_insert, 0));
        return open(ActivityMisurazioneEdit.class, started(chart, ActivityMisurazioneEdit.class));
    }

    /**
     * Selects every entry whose label matches, so the last match wins. With no match the spinner
     * keeps its current selection and the test fails later on the value.
     */
    private static void select(Activity screen, int spinnerId, String label) {
        Spinner spinner = screen.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(label))
                spinner.setSelection(i);
        ShadowLooper.idleMainLooper();
    }

    /** A row of the meal (calorie) or stock (scorte) rows. */
    private static View row(Activity screen, int containerId, int position) {
        // Returns null for a position past the last row, so callers must name rows that exist.
        return ((ViewGroup) screen.findViewById(containerId)).getChildAt(position);
    }

    /**
     * Looks a stock row up by its displayed name. An AssertionError carrying the name reports a
     * stock the screen does not list.
     */
    private static View stockRow(Activity screen, String name) {
        ViewGroup rows = screen.findViewById(R.id.scorte);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.text_view_scorta)).getText().toString().equals(name))
                return rows.getChildAt(i);
        throw new AssertionError(name);
    }

    private static void meal(Activity screen, int position, String food, String quantity) {
        ((TextView) row(screen, R.id.calorie, position).findViewById(R.id.actv_origine)).setText(food);
        ((TextView) row(screen, R.id.calorie, position).findViewById(R.id.edit_text_quantita)).setText(quantity);
    }

    /**
     * The result only says the menu handled the item. It is true even when validation refuses the
     * entry, so callers check the tables or the toast as well.
     */
    private static boolean save(Activity screen) {
        boolean handled = shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.id_save, 0);
        ShadowLooper.idleMainLooper();
        return handled;
    }

    @Test
    public void insertFromChartSavesEveryFieldWithMealAndStockAndQueuesItForNightscout() throws Exception {
        nightscoutOnThisMachine();
        ActivityMisurazioneChart chart = startChart();
        ActivityMisurazioneEdit edit = openInsert(chart);
        String finger = edit.getString(R.string.default_puntura_medio_dx), injection = edit.getString(R.string.default_puntura_fianco_sx);
        String insulin = edit.getString(R.string.default_insulina_serale), strips = edit.getString(R.string.default_accessorio_strisce);
        String bread = edit.getString(R.string.default_calorie_pane);

        type(edit, R.id.edit_text_glicemia, "123");
        select(edit, R.id.spinner_zona_misurazione, finger);
        type(edit, R.id.edit_text_unita, "4");
        select(edit, R.id.spinner_insulina, insulin);
        select(edit, R.id.spinner_zona_iniezione, injection);
        type(edit, R.id.edit_text_peso, "70");
        type(edit, R.id.actv_luogo, "casa");
        type(edit, R.id.actv_note, "dopo cena");
        meal(edit, 0, bread, "2");
        type(edit, R.id.edit_text_attesa, "30");
        // One press of increase on the strips row records a purchase of one package, which is
        // checked as quantity 1 and ACQUISTO below.
        stockRow(edit, strips).findViewById(R.id.button_increase_confezioni).performClick();
        // Two units of bread give a calorie total of 350, twice the 175 that one unit shows in the
        // chart tests. The label text is the failure message.
        assertTrue(text(edit, R.id.button_calorie), text(edit, R.id.button_calorie).contains("350"));
        assertTrue(save(edit));

        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(1, TableMisurazioni.INSTANCE.size());
        Misurazione m = (Misurazione) TableMisurazioni.INSTANCE.get(0);
        // dated now, to the minute
        assertEquals(0, m.getDate().getMillis() % 60000);
        assertTrue(DateT.now().getMillis() - m.getDate().getMillis() < 120000);
        assertEquals(123, m.valoreCorrettoIn(Misurazione.UnitaDiMisura.MG_DL), 0.001);
        // Shows where each field lands: place in nota, note in commento, weight in valoreBase,
        // units in valoreSensore, then the insulin code and the two site codes.
        assertEquals("casa|dopo cena|70.0|" + finger + "|4.0|" + insulin + "|" + injection,
                m.getNota() + "|" + m.getCommento() + "|" + m.getValoreBase() + "|" + m.getCodicePuntura() + "|"
                        + m.getValoreSensore() + "|" + m.getCodiceInsulina() + "|" + m.getCodiceIniezione());
        MisurazioneCalorie food = (MisurazioneCalorie) MealTable.INSTANCE.get(0);
        assertEquals(1, MealTable.INSTANCE.size());
        // The meal takes the reading's date, and the typed wait of 30 minutes becomes its time.
        assertEquals(bread + " 2.0 30.0 " + m.getDate(), food.getFood() + " " + food.getQuantity() + " " + food.getTime().toMinutes() + " " + food.getDate());
        MisurazioneScorta stock = (MisurazioneScorta) TableMisurazioniScorte.INSTANCE.get(0);
        assertEquals(1, TableMisurazioniScorte.INSTANCE.size());
        assertEquals(strips + " 1 " + MisurazioneScorta.Azione.ACQUISTO + " " + m.getDate(), stock.getNome() + " " + stock.getQuantita() + " " + stock.getAzione() + " " + stock.getDate());
        // The new reading is queued once for Nightscout.
        assertEquals(1, NightscoutCloud.INSTANCE.size());
    }

    @Test
    public void badEntriesAreShownAndSaveNothingBackIsRefusedAndCancelLeavesTheTables() throws Exception {
        ActivityMisurazioneChart chart = startChart();
        ActivityMisurazioneEdit edit = openInsert(chart);

        type(edit, R.id.edit_text_glicemia, "abc");
        // Save is handled, but the number is rejected with a toast and the screen stays open.
        assertTrue(save(edit));
        assertEquals("Numero non valido: abc", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        // a meal without its time refuses the whole entry, the reading included
        type(edit, R.id.edit_text_glicemia, "120");
        // The row has a food and a quantity but the wait field is empty, which is the case the
        // next toast reports.
        meal(edit, 0, edit.getString(R.string.default_calorie_pane), "1");
        save(edit);
        assertEquals(edit.getString(R.string.misurazione_calorie_exception_4007), ShadowToast.getTextOfLatestToast());
        assertEquals(0, TableMisurazioni.INSTANCE.size());

        // Back is refused with a toast, so leaving takes either save or cancel.
        edit.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(edit.isFinishing());
        assertEquals(edit.getString(R.string.common_activity_edit_string_msg_back), ShadowToast.getTextOfLatestToast());

        assertTrue(shadowOf(edit).getOptionsMenu().performIdentifierAction(R.id.id_cancel, 0));
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        // Cancel finishes with RESULT_CANCELED, and neither the readings nor the meals gained a
        // row.
        assertEquals(0, TableMisurazioni.INSTANCE.size() + MealTable.INSTANCE.size());
    }

    @Test
    public void editFromChartReplacesTheSelectedReadingAndKeepsItsMealAndStock() throws Exception {
        nightscoutOnThisMachine();
        ActivityMisurazioneChart chart = startChart();
        String finger = chart.getString(R.string.default_puntura_indice_dx), bread = chart.getString(R.string.default_calorie_pane);
        String strips = chart.getString(R.string.default_accessorio_strisce);
        // Minute-truncated and three hours back, so it is the latest reading before now, and the
        // saved date can be compared to the minute.
        DateT date = DateT.now().truncate(DateT.Trunc.MINUTE).minus(TimeT.ofHours(3));
        TableMisurazioni.INSTANCE.add(manual(date, "casa", 150, finger, Integer.MIN_VALUE, "", ""));
        MealTable.INSTANCE.add(new MisurazioneCalorie(date, bread, 1, TimeT.ofMinutes(10)));
        TableMisurazioniScorte.INSTANCE.add(new MisurazioneScorta(date, MisurazioneScorta.TipoScorta.ACCESSORIO, strips, 2, MisurazioneScorta.Azione.ACQUISTO));
        ShadowLooper.idleMainLooper();

        chart.findViewById(R.id.id_now).performClick();
        chart.findViewById(R.id.id_previous).performClick();
        assertTrue(shadowOf(chart).getOptionsMenu().performIdentifierAction(R.id.id_update, 0));
        ActivityMisurazioneEdit edit = open(ActivityMisurazioneEdit.class, started(chart, ActivityMisurazioneEdit.class));
        // The form loads the stored value and place, the meal's food and its 10-minute wait, and
        // the stock count of 2.
        assertEquals("150 casa " + bread + " 10 2", text(edit, R.id.edit_text_glicemia) + " " + text(edit, R.id.actv_luogo) + " "
                + ((TextView) row(edit, R.id.calorie, 0).findViewById(R.id.actv_origine)).getText() + " " + text(edit, R.id.edit_text_attesa)
                + " " + ((TextView) stockRow(edit, strips).findViewById(R.id.edit_text_confezioni)).getText());
        assertEquals(finger, ((Spinner) edit.findViewById(R.id.spinner_zona_misurazione)).getSelectedItem().toString());
        type(edit, R.id.edit_text_glicemia, "160");
        assertTrue(save(edit));

        // Still one reading, at the same minute but with the new value. The edit replaces the
        // reading and does not add a second one.
        assertEquals(1, TableMisurazioni.INSTANCE.size());
        Misurazione m = (Misurazione) TableMisurazioni.INSTANCE.get(0);
        assertEquals(0, m.getDate().compareDate(date));
        assertEquals(160, m.valoreCorrettoIn(Misurazione.UnitaDiMisura.MG_DL), 0.001);
        assertEquals(1, MealTable.INSTANCE.size());
        assertEquals(1, TableMisurazioniScorte.INSTANCE.size());
        // The meal and the stock row survive the edit with their values, including the count of 2.
        assertEquals(2, ((MisurazioneScorta) TableMisurazioniScorte.INSTANCE.get(0)).getQuantita());
        // the old copy is deleted and the new one inserted
        assertEquals(2, NightscoutCloud.INSTANCE.size());
    }

    @Test
    public void insertSuggestsTheNearbyPlaceAndWarnsOfLowGlucoseActiveInsulinOldAndNewVialAndSiteAge() throws Exception {
        ActivityMisurazioneChart chart = startChart();
        String rapid = chart.getString(R.string.default_insulina_rapida), finger = chart.getString(R.string.default_puntura_medio_dx);
        DateT now = DateT.now();
        // A dose of 4 rapid units taken 150 minutes ago at the gym. It is the most recent reading,
        // so its place is the one suggested.
        TableMisurazioni.INSTANCE.add(manual(now.minus(TimeT.ofMinutes(150)), "palestra", 140, chart.getString(R.string.default_puntura_indice_dx),
                4, rapid, chart.getString(R.string.default_puntura_fianco_dx)));
        // The middle finger was last used three days ago, which gives "usata 3.0 giorni fa" once
        // that site is chosen.
        TableMisurazioni.INSTANCE.add(manual(now.minusDays(3), "casa", 110, finger, Integer.MIN_VALUE, "", ""));
        // A rapid vial opened 30.5 days ago. The label below reports it as open for 30 days.
        TableMisurazioniScorte.INSTANCE.add(new MisurazioneScorta(now.minusDays(30.5), MisurazioneScorta.TipoScorta.INSULINA, rapid, -1, MisurazioneScorta.Azione.APERTURA));
        ActivityMisurazioneEdit edit = openInsert(chart);
        assertEquals("palestra", text(edit, R.id.actv_luogo));

        // 55 lies below 60, so the low-glucose label appears with its message.
        type(edit, R.id.edit_text_glicemia, "55");
        assertEquals(View.VISIBLE, edit.findViewById(R.id.label_ipoglicemia).getVisibility());
        assertEquals(edit.getString(R.string.misurazione_msg_glicemia_less_60), text(edit, R.id.label_ipoglicemia));
        select(edit, R.id.spinner_zona_misurazione, finger);
        assertEquals("Zona di misurazione (usata 3.0 giorni fa)", text(edit, R.id.label_zona_misurazione));

        select(edit, R.id.spinner_insulina, rapid);
        type(edit, R.id.edit_text_unita, "2");
        // The 150-minute-old dose of the same insulin is reported as still in effect.
        assertEquals(rapid + " ancora in effetto (2 ore)", text(edit, R.id.label_insulina_in_effetto));
        assertEquals(rapid + " aperta da 30 giorni", text(edit, R.id.label_insulina_scaduta));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.label_insulina_scaduta).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.label_insulina_nuova_fiala).getVisibility());
        // Decreasing the rapid stock by one package makes the new-vial label visible.
        stockRow(edit, rapid).findViewById(R.id.button_decrease_confezioni).performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.label_insulina_nuova_fiala).getVisibility());
    }

    @Test
    public void unitsTypedWhenNoInsulinIsDefinedShowNoInsulinWarning() throws Exception {
        ActivityMisurazioneChart chart = startChart();
        // The insulin list is emptied after the chart has started, so the edit screen opens with
        // no insulin defined.
        InsulinTable.INSTANCE.clear();
        ActivityMisurazioneEdit edit = openInsert(chart);

        type(edit, R.id.edit_text_unita, "2");
        assertEquals(View.GONE, edit.findViewById(R.id.label_insulina_in_effetto).getVisibility());
    }

    @Test
    public void mealButtonAddsFoodsEatenSevenTimesHereAtThisHourAndClickedAgainKeepsOnlyTheEnteredRows() throws Exception {
        ActivityMisurazioneChart chart = startChart();
        String pasta = chart.getString(R.string.default_calorie_pasta), rice = chart.getString(R.string.default_calorie_riso);
        String bread = chart.getString(R.string.default_calorie_pane), finger = chart.getString(R.string.default_puntura_indice_dx);
        // On each of the last seven days, at this time of day and at "casa", pasta is eaten every
        // day and rice on six days only. That lets the test tell a food eaten seven times from one
        // eaten six.
        for (int day = 1; day <= 7; day++) {
            DateT date = DateT.now().minusDays(day);
            TableMisurazioni.INSTANCE.add(manual(date, "casa", 100, finger, Integer.MIN_VALUE, "", ""));
            MealTable.INSTANCE.add(new MisurazioneCalorie(date, pasta, 1, TimeT.ofMinutes(10)));
            if (day < 7)
                MealTable.INSTANCE.add(new MisurazioneCalorie(date, rice, 1, TimeT.ofMinutes(10)));
        }
        ActivityMisurazioneEdit edit = openInsert(chart);
        type(edit, R.id.actv_luogo, "casa");
        meal(edit, 0, bread, "1");

        edit.findViewById(R.id.button_calorie).performClick();
        // The first press keeps the typed bread row and adds pasta with no quantity, then an empty
        // row. Rice, with six days, is not added.
        assertEquals(bread + "=1 " + pasta + "= =", meals(edit));
        edit.findViewById(R.id.button_calorie).performClick();
        // A second press drops the suggested rows that have no quantity, leaving the entered bread
        // row and the empty row.
        assertEquals(bread + "=1 =", meals(edit));
    }

    @Test
    public void mealRowUnitButtonPicksAFoodFromTheFoodListIntoThatRow() throws Exception {
        ActivityMisurazioneChart chart = startChart();
        ActivityMisurazioneEdit edit = openInsert(chart);
        meal(edit, 0, chart.getString(R.string.default_calorie_pane), "1");

        // Row 1 is the empty row that follows the bread row. Its unit button starts the food list
        // for picking.
        row(edit, R.id.calorie, 1).findViewById(R.id.button_udm).performClick();
        Intent pick = started(edit, ActivityCalorie.class);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ActivityCalorie foods = open(ActivityCalorie.class, pick);
        ListView list = foods.findViewById(R.id.id_list);
        // The item at position 2 is read before the click, so the test can compare it with what
        // lands in the row.
        Calorie food = (Calorie) list.getAdapter().getItem(2);
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertTrue(foods.isFinishing());
        // The food list's result is handed back to the edit screen by hand, carrying the picked
        // food.
        shadowOf(edit).receiveResult(pick, shadowOf(foods).getResultCode(), shadowOf(foods).getResultIntent());

        // The picked food fills row 1 with no quantity, and a fresh empty row follows it.
        assertEquals(chart.getString(R.string.default_calorie_pane) + "=1 " + food.getName() + "= =", meals(edit));
    }

    private static String meals(Activity screen) {
        // Joins the rows as "food=quantity" separated by single spaces, so an empty row appears as
        // "=".
        StringBuilder rows = new StringBuilder();
        ViewGroup container = screen.findViewById(R.id.calorie);
        for (int i = 0; i < container.getChildCount(); i++)
            rows.append(i == 0 ? "" : " ").append(((TextView) container.getChildAt(i).findViewById(R.id.actv_origine)).getText())
                    .append("=").append(((TextView) container.getChildAt(i).findViewById(R.id.edit_text_quantita)).getText());
        return rows.toString();
    }
}
