/*
 * Tests the reminders screen, opened with auto_close so that it finishes itself when it has
 * nothing to show. Each test seeds the tables with data dated relative to now: old readings, a
 * Libre patch, low stock, meals. It then opens the screen and reads which views are visible and
 * what they say. NFC is present and enabled before each test, so the NFC reminder appears only in
 * the test that switches it off.
 */
package it.ct.glicemia.android;

import static it.ct.glicemia.android.ScreensFixture.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import it.ct.common.java.DateT;
import it.ct.common.java.TimeT;
import it.ct.freestylelibre.java.LibrePatchTable;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.Accessorio;
import it.ct.glicemia_base.java.AccessorioTable;
import it.ct.glicemia_base.java.InsulinTable;
import it.ct.glicemia_base.java.Insulina;
import it.ct.glicemia_base.java.MealTable;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.MisurazioneCalorie;
import it.ct.glicemia_base.java.Statistics;
import it.ct.glicemia_base.java.TableMisurazioni;

/** The reminders screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensRemindersTest {

    @Before
    public void device() {
        ScreensFixture.started();
        // the phone has NFC, switched on
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    @After
    public void firstStart() {
        ScreensFixture.firstStart();
    }

    private static Misurazione reading(DateT date) {
        // A plain reading that names no insulin or site, used where only its date matters.
        return new Misurazione(date, "casa", Integer.MIN_VALUE, "", 110, Misurazione.UnitaDiMisura.MG_DL,
                "Indice dx", Integer.MIN_VALUE, "", false, "");
    }

    private static ActivityReminders open() {
        // auto_close makes the screen finish itself when no reminder applies.
        return launch(ActivityReminders.class, new Intent(Intent.ACTION_VIEW).putExtra("auto_close", true));
    }

    private static String shown(ActivityReminders screen, int id) {
        TextView view = screen.findViewById(id);
        // Null both when the view is absent and when it is hidden, so a hidden reminder fails an
        // equals check on its text.
        return view == null || view.getVisibility() != View.VISIBLE ? null : view.getText().toString();
    }

    @Test
    public void oldRecordsAreOfferedForDeletionAndDeleted() {
        // The 120- and 100-day readings are older than the 90-day limit; the 1-day one is not.
        TableMisurazioni.INSTANCE.add(reading(DateT.now().minusDays(120)));
        TableMisurazioni.INSTANCE.add(reading(DateT.now().minusDays(100)));
        TableMisurazioni.INSTANCE.add(reading(DateT.now().minusDays(1)));
        ActivityReminders screen = open();

        assertFalse(screen.isFinishing());
        assertEquals("2 misurazioni più vecchie di 90 giorni", shown(screen, R.id.text_view_misurazione));
        screen.findViewById(R.id.button_delete).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, TableMisurazioni.INSTANCE.size());
        // After the delete the row with its button is gone from the screen.
        assertNull(screen.findViewById(R.id.button_delete));
    }

    @Test
    public void closesItselfWhenThereIsNothingToDo() {
        assertTrue(open().isFinishing());
    }

    @Test
    public void showsTheAgeOfTheLibreSensor() {
        // The sensor id must match the patch's id for its age to be shown.
        AppPaths.sensorId.setValue("0M0001");
        LibrePatchTable.INSTANCE.addPatch("0M0001", DateT.now().minusDays(13 + 1.5 / 24));
        ActivityReminders screen = open();
        assertFalse(screen.isFinishing());
        // The text fits a 14-day life: 14 d − 13 d 1.5 h = 22.5 h, shown as 0 days and 22 hours.
        assertEquals("Il sensore 0M0001 scade tra 0 giorni e 22 ore", shown(screen, R.id.text_view_sensore_in_scadenza));
    }

    @Test
    public void nfcSwitchedOffOffersItsSettings() {
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(false);
        ActivityReminders screen = open();

        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.button_enable_nfc).performClick();
        // The button must start the system's NFC settings.
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    /** The row of the list whose title view shows the text. */
    private static View row(ActivityReminders screen, int title, String text) {
        ViewGroup list = screen.findViewById(R.id.id_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(title);
            if (view != null && view.getText().toString().equals(text))
                return list.getChildAt(i);
        }
        // Null when no row matches, which lets a test assert that a row is absent.
        return null;
    }

    @Test
    public void warnsOfStockRunningOutAndOfNutrientsUnderTheirLimit() throws Exception {
        // addOrReplace overwrites a seeded row of the same name, so the stock figures here are the
        // only ones in play.
        AccessorioTable.INSTANCE.addOrReplace(new Accessorio("Strisce", Accessorio.Consumo.MISURAZIONE, 25, 9, 0, Integer.MIN_VALUE, Integer.MIN_VALUE));
        InsulinTable.INSTANCE.addOrReplace(new Insulina("Rapida", "Aghi", 10, 2, 0, TimeT.ofMinutes(30), TimeT.ofHours(6)));
        // Seven days, from 6 days ago to today, each with one reading using Rapida and one meal of
        // fruit.
        for (int day = 6; day >= 0; day--) {
            DateT date = DateT.now().minusDays(day);
            TableMisurazioni.INSTANCE.add(new Misurazione(date, "casa", Integer.MIN_VALUE, "", 110, Misurazione.UnitaDiMisura.MG_DL,
                    "Indice dx", 4, "Rapida", false, "Ombelico dx"));
            MealTable.INSTANCE.add(new MisurazioneCalorie(date, "Frutta", 1, TimeT.ofMinutes(0)));
        }
        Statistics.instance.compute(); // as the chart does before it opens the reminders

        ActivityReminders screen = open();
        assertFalse(screen.isFinishing());
        View strips = row(screen, R.id.text_view_medicina, "Strisce");
        // each reading takes a strip: 2 left at 7 every 6 days
        assertEquals("Finisce tra 1 giorni (2 rimaste)", ((TextView) strips.findViewById(R.id.text_view_unita)).getText().toString());
        assertEquals("Confezioni rimaste: 0", ((TextView) strips.findViewById(R.id.text_view_confezioni)).getText().toString());
        View rapid = row(screen, R.id.text_view_medicina, "Rapida"); // 7 units a day (4 + 2 extra), 10 left
        assertEquals("Finisce tra 1 giorni (10 unità rimaste)", ((TextView) rapid.findViewById(R.id.text_view_unita)).getText().toString());
        assertEquals("Fiale rimaste: 0", ((TextView) rapid.findViewById(R.id.text_view_confezioni)).getText().toString());
        // Serale is seeded but no reading uses it, so it gets no row.
        assertNull(row(screen, R.id.text_view_medicina, "Serale")); // not in use
        View fruit = row(screen, R.id.text_view_nutriente, "Frutta");
        String warning = ((TextView) fruit.findViewById(R.id.text_view_nutriente_warning_lm)).getText().toString();
        assertEquals("Troppo poco: 85 Kcal (minimo 200 Kcal)", warning); // 7 fruits of 73 kcal in 6 days
    }
}
