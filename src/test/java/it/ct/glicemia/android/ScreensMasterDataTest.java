/*
 * Drives the master-data screens for accessories, foods, insulins and puncture sites as a user
 * would. A list screen is launched and an insert or a context-menu update is chosen. The intent
 * the list started for a result is then launched by hand as the edit screen, its fields are typed
 * and saved, and the tables are checked. Each test starts from the data the app seeds and ends
 * with tables and files emptied, so names such as Aghi, Rapida, Serale and Pizza come from that
 * seed and never from an earlier test.
 */
package it.ct.glicemia.android;

import static it.ct.glicemia.android.ScreensFixture.answer;
import static it.ct.glicemia.android.ScreensFixture.launch;
import static it.ct.glicemia.android.ScreensFixture.menu;
import static it.ct.glicemia.android.ScreensFixture.rowMenu;
import static it.ct.glicemia.android.ScreensFixture.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import it.ct.common.java.DateT;
import it.ct.common.java.TimeT;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.Accessorio;
import it.ct.glicemia_base.java.AccessorioTable;
import it.ct.glicemia_base.java.Calorie;
import it.ct.glicemia_base.java.CalorieTable;
import it.ct.glicemia_base.java.InsulinTable;
import it.ct.glicemia_base.java.Insulina;
import it.ct.glicemia_base.java.MealTable;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.MisurazioneCalorie;
import it.ct.glicemia_base.java.PunctureTable;
import it.ct.glicemia_base.java.Puntura;
import it.ct.glicemia_base.java.TableMisurazioni;

/** Jobs 15-18: the master-data lists (accessories, foods, insulins, sites) and their edit screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensMasterDataTest {

    /**
     * A first start with the default rows seeded; the row positions used below (0 for Aghi and
     * Rapida, 1 for Serale) depend on it.
     */
    @Before
    public void started() {
        ScreensFixture.started();
    }

    /**
     * The app's folders are static for the whole run, so the rows and files this test wrote are
     * removed here, or the next test would see them.
     */
    @After
    public void firstStart() {
        ScreensFixture.firstStart();
    }

    /**
     * A reading on a fixed date that names the given insulin, so that insulin is in use before it
     * is renamed or deleted.
     */
    private static Misurazione measurement(String insulin) {
        return new Misurazione(new DateT(2026, 12, 1, 8, 0, 0), "casa", Integer.MIN_VALUE, "", 110, Misurazione.UnitaDiMisura.MG_DL,
                "Indice dx", 4, insulin, false, "Ombelico dx");
    }

    /**
     * Under Robolectric the list's startActivityForResult opens nothing; the shadow only records
     * the intent, which the test reads and launches itself.
     */
    private static Intent nextEdit(Activity list) {
        return shadowOf(list).getNextStartedActivityForResult().intent;
    }

    @Test
    public void accessoryIsInsertedFromTheList() {
        ActivityAccessorio list = launch(ActivityAccessorio.class, null);
        // Counted before the insert, so the last check proves the open list gained exactly one
        // row.
        int rows = list.getAdapter().getCount();

        // menu returns whether the options item was handled, so a missing insert item fails here.
        assertTrue(menu(list, R.id.id_insert));
        Intent intent = nextEdit(list);
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        ActivityAccessorioEdit edit = launch(ActivityAccessorioEdit.class, intent);
        type(edit, R.id.edit_text_accessorio, "Sensori");
        ((RadioGroup) edit.findViewById(R.id.radio_group_consumo)).getChildAt(0).performClick(); // "measurement"
        // The typed values land in getters with other names: 10 in getCapacita, 5 in getResiduo, 1
        // in getConsumato, 2 in getDosaggioGiornaliero and 3 in getDurata.
        type(edit, R.id.edit_text_unita_per_confezione, "10");
        type(edit, R.id.edit_text_unita, "5");
        type(edit, R.id.edit_text_confezioni, "1");
        type(edit, R.id.edit_text_refill_confezioni, "2");
        type(edit, R.id.edit_text_refill_mesi, "3");
        assertTrue(menu(edit, R.id.id_save));

        assertTrue(edit.isFinishing());
        Accessorio saved = (Accessorio) AccessorioTable.INSTANCE.findExact(Accessorio.forName("Sensori"));
        assertEquals(Accessorio.Consumo.MISURAZIONE, saved.getConsumo());
        assertEquals(10, saved.getCapacita());
        assertEquals(5, saved.getResiduo());
        assertEquals(1, saved.getConsumato());
        assertEquals(2, saved.getDosaggioGiornaliero());
        assertEquals(3, saved.getDurata());
        assertEquals(rows + 1, list.getAdapter().getCount());
    }

    @Test
    public void accessoryWithoutConsumptionIsRefusedAndBackWaitsForSaveOrCancel() {
        ActivityAccessorioEdit edit = launch(ActivityAccessorioEdit.class, new Intent(Intent.ACTION_INSERT));
        type(edit, R.id.edit_text_accessorio, "Sensori");
        type(edit, R.id.edit_text_unita_per_confezione, "10");
        type(edit, R.id.edit_text_unita, "5");
        type(edit, R.id.edit_text_confezioni, "1");

        // The return value is not checked; the refusal shows as the screen staying open, no
        // Sensori row and the toast.
        menu(edit, R.id.id_save);
        assertFalse(edit.isFinishing());
        assertNull(AccessorioTable.INSTANCE.findExact(Accessorio.forName("Sensori")));
        assertEquals("Scegliere il tipo di consumo", ShadowToast.getTextOfLatestToast());
        // Back does not close this screen; only the cancel item does, and it reports
        // RESULT_CANCELED.
        edit.onBackPressed();
        assertFalse(edit.isFinishing());
        menu(edit, R.id.id_cancel);
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
    }

    @Test
    public void renamingAnAccessoryRenamesItInTheInsulins() {
        ActivityAccessorio list = launch(ActivityAccessorio.class, null);
        // Reading this again after the rename shows that the link from insulins to accessory
        // follows the new name.
        assertEquals("Rapida, Serale", consumption(list)); // the insulins that use the needles
        rowMenu(list, 0, R.id.id_update); // Aghi
        ActivityAccessorioEdit edit = launch(ActivityAccessorioEdit.class, nextEdit(list));
        EditText name = edit.findViewById(R.id.edit_text_accessorio);
        assertEquals("Aghi", name.getText().toString());
        // Only the name changes, so the capacity of 100 must survive.
        name.setText("Aghi 4mm");
        menu(edit, R.id.id_save);

        assertTrue(edit.isFinishing());
        assertNull(AccessorioTable.INSTANCE.findExact(Accessorio.forName("Aghi")));
        assertEquals(100, ((Accessorio) AccessorioTable.INSTANCE.findExact(Accessorio.forName("Aghi 4mm"))).getCapacita());
        // Insulin 0 pointed at Aghi in the seed and must now point at the new name.
        assertEquals("Aghi 4mm", ((Insulina) InsulinTable.INSTANCE.get(0)).getAccessorioName());
        assertEquals("Rapida, Serale", consumption(list));
        assertEquals("Aghi 4mm", ((TextView) ((ListView) list.findViewById(R.id.id_list)).getChildAt(0)
                .findViewById(R.id.text_view_accessorio)).getText().toString());
    }

    /**
     * Idles first, so any pending refresh of the list is applied before row 0's view is read.
     */
    private static String consumption(ActivityAccessorio list) {
        ShadowLooper.idleMainLooper();
        ListView rows = list.findViewById(R.id.id_list);
        return ((TextView) rows.getChildAt(0).findViewById(R.id.text_view_consumo)).getText().toString();
    }

    @Test
    public void mealRowPicksAFoodFromTheFilteredList() {
        // The pick request carries list.offset, which must come back unchanged in the result (2
        // here).
        Intent pick = new Intent(Intent.ACTION_PICK).putExtra("list.offset", 2);
        ActivityCalorie list = launch(ActivityCalorie.class, pick);
        ((SearchView) shadowOf(list).getOptionsMenu().findItem(R.id.id_filter).getActionView()).setQuery("pizza", false);
        // Set without submitting, so the filter reacts to the text alone; lowercase "pizza" leaves
        // one row, Pizza.
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getCount());

        ListView rows = list.findViewById(R.id.id_list);
        rows.performItemClick(rows.getChildAt(0), 0, 0);

        assertTrue(list.isFinishing());
        ShadowActivity screen = shadowOf(list);
        assertEquals(Activity.RESULT_OK, screen.getResultCode());
        assertEquals(2, screen.getResultIntent().getIntExtra("list.offset", -1));
        // return.offset indexes the whole CalorieTable, not the filtered list: filtered row 0 must
        // map back to Pizza's place.
        int offset = screen.getResultIntent().getIntExtra("return.offset", -1);
        assertEquals("Pizza", ((Calorie) CalorieTable.INSTANCE.get(offset)).getName());
    }

    @Test
    public void foodEditedFromTheFilteredListRenamesItsMeals() throws Exception {
        // Stored first, so the food's rename has a meal to carry along.
        MealTable.INSTANCE.add(new MisurazioneCalorie(new DateT(2026, 12, 1, 13, 0, 0), "Pizza", 1, TimeT.ofMinutes(0)));
        ActivityCalorie list = launch(ActivityCalorie.class, null);
        ((SearchView) shadowOf(list).getOptionsMenu().findItem(R.id.id_filter).getActionView()).setQuery("pizza", false);
        ShadowLooper.idleMainLooper();
        rowMenu(list, 0, R.id.id_update);
        ActivityCalorieEdit edit = launch(ActivityCalorieEdit.class, nextEdit(list));
        // The nutrient editors are children of nutrienti in Nutriente order, so the CARBOIDRATI
        // ordinal picks its row.
        EditText carbs = ((ViewGroup) edit.findViewById(R.id.nutrienti)).getChildAt(Calorie.Nutriente.CARBOIDRATI.ordinal())
                .findViewById(R.id.edit_text);
        assertEquals("Pizza", ((EditText) edit.findViewById(R.id.edit_text_origine)).getText().toString());
        assertEquals("0.29", carbs.getText().toString());

        type(edit, R.id.edit_text_origine, "Pizza margherita");
        carbs.setText("0.3");
        menu(edit, R.id.id_save);

        assertTrue(edit.isFinishing());
        Calorie food = (Calorie) CalorieTable.INSTANCE.findExact(Calorie.forName("Pizza margherita"));
        // Only name and carbohydrates were edited; calories 2.68, group FARINACEI and quantity 350
        // must come through unchanged.
        assertEquals(0.3, food.getNutrientValue(Calorie.Nutriente.CARBOIDRATI), 1e-9);
        assertEquals(2.68, food.getNutrientValue(Calorie.Nutriente.CALORIE), 1e-9);
        assertEquals(Calorie.Gruppo.FARINACEI, food.getGroup());
        assertEquals(350.0, food.getQuantity(), 0);
        assertNull(CalorieTable.INSTANCE.findExact(Calorie.forName("Pizza")));
        assertEquals("Pizza margherita", ((MisurazioneCalorie) MealTable.INSTANCE.get(0)).getFood());
    }

    @Test
    public void renamingAnInsulinRenamesItInTheMeasurements() {
        TableMisurazioni.INSTANCE.add(measurement("Rapida"));
        ActivityInsulina list = launch(ActivityInsulina.class, null);
        rowMenu(list, 0, R.id.id_update); // Rapida
        Intent intent = nextEdit(list);
        // An update sends ACTION_EDIT, where the insert item sends ACTION_INSERT.
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        ActivityInsulinaEdit edit = launch(ActivityInsulinaEdit.class, intent);
        type(edit, R.id.edit_text_insulina, "Lispro");
        menu(edit, R.id.id_save);

        assertTrue(edit.isFinishing());
        Insulina renamed = (Insulina) InsulinTable.INSTANCE.get(0);
        assertEquals("Lispro", renamed.getName());
        // The other fields survive the rename: dose 300, accessory Aghi, start at 30 minutes.
        assertEquals(300.0, renamed.getDose(), 0);
        assertEquals("Aghi", renamed.getAccessorioName());
        assertEquals(30, renamed.getStartTime().toMinutes(), 0);
        assertEquals("Lispro", ((Misurazione) TableMisurazioni.INSTANCE.get(0)).getCodiceInsulina());
    }

    @Test
    public void anInsulinInUseIsNotDeleted() {
        TableMisurazioni.INSTANCE.add(measurement("Rapida"));
        ActivityInsulina list = launch(ActivityInsulina.class, null);

        rowMenu(list, 0, R.id.id_delete); // Rapida, used by the measurement
        // The delete asks first; the positive button confirms it.
        answer(DialogInterface.BUTTON_POSITIVE);
        // Rapida stays because a measurement names it.
        assertEquals(2, InsulinTable.INSTANCE.size());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("Rapida non modificabile"));

        // Serale is named by no measurement, so it leaves both the table and the shown list.
        rowMenu(list, 1, R.id.id_delete); // Serale
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, InsulinTable.INSTANCE.size());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void siteIsEditedFromTheList() {
        ActivityPuntura list = launch(ActivityPuntura.class, null);
        // Kept to compare the fields the edit did not touch.
        Puntura first = (Puntura) PunctureTable.INSTANCE.get(0);
        rowMenu(list, 0, R.id.id_update);
        ActivityPunturaEdit edit = launch(ActivityPunturaEdit.class, nextEdit(list));
        type(edit, R.id.edit_text_y, "7");
        menu(edit, R.id.id_save);

        assertTrue(edit.isFinishing());
        Puntura site = (Puntura) PunctureTable.INSTANCE.get(0);
        assertEquals(first.getLabel(), site.getLabel());
        assertEquals(first.getTipo(), site.getTipo());
        assertEquals(first.getXCoord(), site.getXCoord(), 0);
        assertEquals(7.0, site.getYCoord(), 0);
    }
}
