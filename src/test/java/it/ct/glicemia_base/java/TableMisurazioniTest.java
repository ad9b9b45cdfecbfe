/*
 * Tests the shared TableMisurazioni.INSTANCE and Statistics.instance. Readings inserted into the
 * table are written to both attached files. They are read back from the gzip file and from the
 * plain CSV file, each on its own, and summed up by Statistics. The singleton keeps its files and
 * records between tests, so each test first removes both, then attaches files in a fresh temporary
 * folder. useOnly does this reset for a single file and then loads it.
 */
package it.ct.glicemia_base.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.ct.common.java.DateT;
import it.ct.common.java.FlagSet;
import it.ct.common.java.PersistentTable;
import it.ct.glicemia_base.java.Misurazione.UnitaDiMisura;

@RunWith(RobolectricTestRunner.class)
public class TableMisurazioniTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Misurazione manual(DateT date, double mgdl) {
        // Only the date and the mg/dL value vary; the second argument is what getNota() returns,
        // as the first test checks.
        return new Misurazione(date, "casa", Integer.MIN_VALUE, "", mgdl, UnitaDiMisura.MG_DL, "Indice dx", Integer.MIN_VALUE, "", false, "");
    }

    private static void useOnly(File file, FlagSet flags) throws Exception {
        TableMisurazioni table = TableMisurazioni.INSTANCE;
        // INSTANCE outlives each test, so its files and its records are both dropped before the
        // one file is attached and loaded.
        table.clearEntries();
        table.removeMatching(table.matchAll);
        table.addEntry(file, flags);
        table.load();
    }

    @Test
    public void savedToGzipAndPlainCsvAndLoadedBack() throws Exception {
        TableMisurazioni table = TableMisurazioni.INSTANCE;
        FlagSet raw = FlagSet.union(PersistentTable.READABLE, PersistentTable.WRITABLE, PersistentTable.LOCKED, PersistentTable.INDEXED);
        File gz = new File(folder.getRoot(), "GlicemiaMisurazioni.csv.gz");
        File csv = new File(folder.getRoot(), "GlicemiaMisurazioni.csv");
        table.clearEntries();
        table.removeMatching(table.matchAll);
        // Both files receive the same records; only the gzip one carries COMPRESSED, and the
        // reload below passes the same flags.
        table.addEntry(gz, raw.with(PersistentTable.COMPRESSED));
        table.addEntry(csv, raw);

        table.insertMeasurement(manual(new DateT(2026, 12, 1, 8, 0, 0), 95));
        table.insertMeasurement(manual(new DateT(2026, 12, 2, 13, 30, 0), 180));

        // INDEXED files hold the newest record first; the plain file is UTF-16 text
        String text = new String(Files.readAllBytes(csv.toPath()), "UTF-16LE");
        assertTrue(text, text.indexOf("02/12/2026 13.30.00") < text.indexOf("01/12/2026 08.00.00"));
        assertTrue(gz.length() > 0);

        for (File file : new File[] { gz, csv }) {
            useOnly(file, raw.with(file == gz ? PersistentTable.COMPRESSED : FlagSet.EMPTY));
            assertEquals(2, table.size());
            // Once reloaded, the cursor at the start gives the 1 December reading, so the table is
            // oldest first although the file lists newest first.
            Misurazione first = (Misurazione) table.next(table.cursorAtStart());
            assertEquals(new DateT(2026, 12, 1, 8, 0, 0), first.getDate());
            assertEquals(95, first.valoreIn(UnitaDiMisura.MG_DL), 1e-9);
            assertEquals("casa", first.getNota());
        }
    }

    @Test
    public void statisticsOverMeasurements() throws Exception {
        File csv = new File(folder.getRoot(), "m.csv");
        TableMisurazioni table = TableMisurazioni.INSTANCE;
        useOnly(csv, FlagSet.union(PersistentTable.READABLE, PersistentTable.WRITABLE));
        table.insertMeasurement(manual(new DateT(2026, 12, 1, 8, 0, 0), 100));
        table.insertMeasurement(manual(new DateT(2026, 12, 2, 8, 10, 0), 140));
        table.insertMeasurement(manual(new DateT(2026, 12, 3, 20, 0, 0), 210));

        // compute() runs after all three inserts; the mean of all three, (100 + 140 + 210) / 3 =
        // 150, is the 150 in the HbA1c estimate below.
        Statistics.instance.compute();
        // Mask 1 << 8 = 256 takes the 08:00 and 08:10 readings but not 20:00: mean (100 + 140) / 2
        // = 120, and deviations of 20 give 20, the population figure, not the sample one (28.28).
        int morning = 1 << 8;
        assertEquals(120, Statistics.instance.mean(morning, UnitaDiMisura.MG_DL), 1e-9);
        assertEquals(100, Statistics.instance.minValue(morning, UnitaDiMisura.MG_DL), 1e-9);
        assertEquals(140, Statistics.instance.maxValue(morning, UnitaDiMisura.MG_DL), 1e-9);
        assertEquals(20, Statistics.instance.standardDeviation(morning, UnitaDiMisura.MG_DL), 1e-9);
        assertEquals(1, Statistics.instance.sumChanges(morning), 1e-9);
        // (150 + 86) / 33.3 over all readings
        assertEquals((150 + 86) / 33.3, Statistics.instance.estimateHba1c(Statistics.Hba1cUnitaDiMisura.PERC), 1e-9);
        // hours with no reading are skipped by the minimum over all hours
        assertEquals(100, Statistics.instance.minValue(-1, UnitaDiMisura.MG_DL), 0);
    }
}
