/*
 * Drives the sensor-scanning paths with NFC tags whose memory each test builds byte by byte: a
 * scan while the chart is shown, a scan that opens the chart and speaks the value, the continuous
 * mode that rereads a tag left on the phone, scans of sensors that are off, starting, lost or
 * expired, a larger sensor type whose history lies past block 255, and the device compatibility
 * list reached from the settings. ShadowNfcV.place puts a memory image under a UID for the app's
 * reads and remove takes it away, while scan or the chart's intent hands the tag to the app.
 * device resets the NFC feature and the process-wide tables before each test.
 */
package it.ct.glicemia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import it.ct.standin.HostPhone;
import it.ct.common.java.DateT;
import it.ct.common.java.TableT;
import it.ct.freestylelibre.java.LibreDevice;
import it.ct.freestylelibre.java.LibrePatchTable;
import it.ct.glicemia.R;
import it.ct.glicemia_base.android.AppSettings;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.TableMisurazioni;
import it.ct.standin.ShadowNfcV;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNfcV.class)
public class LibreNfcTest {

    /** A Libre sensor's UID as Tag.getId gives it: least significant byte first, type code 0xA0, then 07 E0. */
    private static final byte[] UID = { 0x3F, (byte) 0x9B, 0x0A, 0x00, 0x00, (byte) 0xA0, 0x07, (byte) 0xE0 };
    /**
     * The serial the app is expected to report for UID; it is asserted as the reading's patch
     * code, the key of the sensor start time and the stored sensor id.
     */
    private static final String SERIAL = "0M00002MV7W";

    /**
     * Writes value as two bytes, low byte first: 1234 (0x04D2) puts 0xD2 at offset and 0x04 at
     * offset + 1.
     */
    private static void put16(byte[] memory, int offset, int value) {
        memory[offset] = (byte) value;
        memory[offset + 1] = (byte) (value >> 8);
    }

    /**
     * A Libre memory of 43 blocks of 8 bytes: status at 4, trend index 26, history index 27, trend
     * records from 28, history records from 124 (6 bytes each, raw value = mg/dL * 10), age at 316.
     */
    private static byte[] libre(int status, int ageMinutes, int history, int... trend) {
        // 43 blocks of 8 bytes is 344; every byte not set below stays zero.
        byte[] memory = new byte[344];
        memory[4] = (byte) status;
        memory[26] = (byte) trend.length; // the next record to be written
        // History index 1 makes the record at index 0, offset 124, the newest history value.
        memory[27] = 1;
        put16(memory, 124, history);
        put16(memory, 316, ageMinutes);
        // Trend record i starts at 28 + 6i; with three values the newest, at index 2, starts at
        // offset 40.
        for (int i = 0; i < trend.length; i++) put16(memory, 28 + i * 6, trend[i]);
        return memory;
    }

    /** The intent the NFC service sends when a tag with an NfcV technology is touched. */
    private static Intent techDiscovered(byte[] uid) {
        // Tag.createMockTag is a hidden platform method, hence the reflection call; it takes the
        // UID, one technology NFC_V, an empty extras bundle for that technology and a service
        // handle of 0.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, uid),
                ClassParameter.from(int[].class, new int[] { TagTechnology.NFC_V }),
                ClassParameter.from(Bundle[].class, new Bundle[] { new Bundle() }),
                ClassParameter.from(long.class, 0L));
        // EXTRA_ID repeats the UID alongside the Tag itself.
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, uid);
    }

    private static List<Misurazione> libreReadings() {
        List<Misurazione> result = new ArrayList<>();
        // Keeps only sensor readings, in table order; the tests index them oldest first.
        for (Object item : TableMisurazioni.INSTANCE.asList()) {
            if (((Misurazione) item).getTipo() == Misurazione.TipoMisurazione.FREESTYLE_LIBRE) result.add((Misurazione) item);
        }
        return result;
    }

    private static double mgdl(Misurazione m) {
        return m.valoreIn(Misurazione.UnitaDiMisura.MG_DL);
    }

    private static long vibration() {
        // getMilliseconds gives the length of the latest one-shot vibration, so each check sees
        // the last scan's buzz.
        return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    private static ActivityMisurazioneChart chart(Intent intent) {
        ActivityMisurazioneChart chart = Robolectric.buildActivity(ActivityMisurazioneChart.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return chart;
    }

    /**
     * The sensor (or none) under the phone while the chart is shown: the NFC service hands the tag
     * to the chart's foreground dispatch, a pending result with the chart's request code.
     */
    private static void scan(Activity chart, byte[] uid, byte[] memory) {
        // A null memory takes the tag away, so the read fails.
        if (memory == null) ShadowNfcV.remove(uid); else ShadowNfcV.place(uid, memory);
        // Calls onActivityResult directly with the tag intent, the way the pending result would
        // arrive.
        shadowOf(chart).callOnActivityResult(Activity.RESULT_FIRST_USER, Activity.RESULT_OK, techDiscovered(uid));
        // Runs the work posted by the scan before the caller checks toasts and tables.
        ShadowLooper.idleMainLooper();
    }

    @Before
    public void device() {
        // a device with a default keyboard and NFC switched on
        Context app = RuntimeEnvironment.getApplication();
        HostPhone.setUp(app);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // the tables are the process's: no readings and no sensors from another test
        TableMisurazioni.INSTANCE.removeMatching(TableT.matchAll);
        LibrePatchTable.INSTANCE.removeMatching(TableT.matchAll);
    }

    @Test
    public void sensorTouchedWhileTheChartIsShownIsReadAndStored() {
        ActivityMisurazioneChart chart = chart(new Intent(Intent.ACTION_MAIN));

        // Status 3, 1500 minutes old, history 1000 and trend 1180, 1200, 1234; byte 26 is 3, so
        // 1234 at index 2 is the newest record.
        scan(chart, UID, libre(3, 1500, 1000, 1180, 1200, 1234));

        assertNull(ShadowToast.getTextOfLatestToast());
        // 200 ms is the buzz of a good read; the off sensor below gets 1000 ms.
        assertEquals(200, vibration());
        List<Misurazione> readings = libreReadings();
        assertEquals(2, readings.size());
        // the history record of 15 minutes ago and the newest trend record
        assertEquals(100.0, mgdl(readings.get(0)), 0);
        // The raw 1234 is expected as 123.0, not 123.4.
        assertEquals(123.0, mgdl(readings.get(1)), 0);
        assertEquals(SERIAL, readings.get(1).getCodicePatch());
        assertEquals(15 * 60_000L, readings.get(1).getDate().getMillis() - readings.get(0).getDate().getMillis());
        // the sensor started 1500 minutes before the scan
        long started = LibrePatchTable.INSTANCE.findStartTime(SERIAL).getMillis();
        // One minute of tolerance, since now moves on between the scan and this line.
        assertEquals(DateT.now().getMillis() - 1500 * 60_000L, started, 60_000L);
        assertEquals(SERIAL, AppSettings.sensorId.readString());
        assertNull("speech is off", ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void valueIsSpokenWithItsTrendWhenTheSensorOpensTheApp() {
        // Turned on before the chart is built, so the chart makes a speech engine for this scan.
        AppSettings.tts.setValue(true);
        ShadowNfcV.place(UID, libre(3, 1500, 1000, 1300));

        // the sensor opens the chart (the autostart alias)
        chart(techDiscovered(UID));

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // onInit is called by hand because no engine starts here on its own; the value is spoken
        // only after success is reported.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        // 100 mg/dL 15 minutes ago, 130 now: 2 mg/dL a minute, rising
        assertEquals("130 " + RuntimeEnvironment.getApplication().getString(R.string.glucose_direction_2), shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void cgmModeReadsTheSensorLeftOnThePhoneUntilPaused() throws Exception {
        // History 600 (60 mg/dL) and trend records 580 and 550, so the newest reading is 55 mg/dL.
        ShadowNfcV.place(UID, libre(3, 1500, 600, 580, 550));
        ActivityController<ActivityMisurazioneCgm> controller = Robolectric.buildActivity(ActivityMisurazioneCgm.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityMisurazioneCgm.class).setAction(Intent.ACTION_VIEW)).setup();
        ActivityMisurazioneCgm cgm = controller.get();
        // A brightness of 0 is the dimmest setting of the window.
        assertEquals(0f, cgm.getWindow().getAttributes().screenBrightness, 0); // dimmed by default
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(cgm));
        assertArrayEquals(new String[][] { { NfcV.class.getName() } }, nfc.getTechLists()); // foreground dispatch of NfcV tags

        Intent touched = techDiscovered(UID);
        // Request code 0 here, unlike the RESULT_FIRST_USER the chart gets in scan.
        shadowOf(cgm).callOnActivityResult(0, Activity.RESULT_OK, touched);
        TextView value = cgm.findViewById(R.id.text_view_glicemia);
        // Polls at most 200 times 50 ms, about 10 seconds, idling the looper each round so updates
        // posted by the background loop reach the view.
        for (int i = 0; i < 200 && value.getText().length() == 0; i++) { // the loop reads in the background
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        // Index 1 is the newer of the two readings, 60 then 55.
        assertEquals(55.0, mgdl(libreReadings().get(1)), 0);
        assertEquals("55 mg/dL", value.getText().toString());
        // 55 is under 60, hence the low-glucose status text.
        assertEquals(cgm.getString(R.string.misurazione_msg_glicemia_less_60), ((TextView) cgm.findViewById(R.id.text_view_status)).getText().toString());
        // The alarm vibrates with the longBins pattern rather than a single duration.
        assertArrayEquals(AppPaths.longBins, shadowOf((Vibrator) cgm.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        // the loop reads the same tag again every 5 minutes: the tag's intent is not consumed
        assertEquals(NfcAdapter.ACTION_TECH_DISCOVERED, touched.getAction());
        controller.pause(); // ends the loop
        // Pausing also turns off the foreground dispatch for this activity.
        assertEquals(cgm, nfc.getDisabledActivity());
    }

    @Test
    public void unusableSensorsAreReportedAndExpiredOnesWarnedOf() {
        ActivityMisurazioneChart chart = chart(new Intent(Intent.ACTION_MAIN));

        // Status 1 gives the off message and a 1000 ms vibration.
        scan(chart, UID, libre(1, 1500, 1000, 1234));
        assertEquals(chart.getString(R.string.misurazione_libre_off), ShadowToast.getTextOfLatestToast());
        assertEquals(1000, vibration());
        // Status 2 with no age and no records gives the starting message.
        scan(chart, UID, libre(2, 0, 0));
        assertEquals(chart.getString(R.string.misurazione_libre_starting), ShadowToast.getTextOfLatestToast());
        scan(chart, UID, null);
        // The failing read's own message is shown as the toast.
        assertEquals("Tag was lost.", ShadowToast.getTextOfLatestToast());
        // None of the three failed scans stored a reading.
        assertEquals(0, libreReadings().size());

        // 15 days and 3.5 hours old: past the 14 days of a sensor, still read
        scan(chart, UID, libre(3, 15 * 1440 + 210, 1000, 1234));
        // 15 * 1440 + 210 = 21810 minutes; less 14 days (20160) leaves 1650 minutes, 1 day and 3.5
        // hours, shown as 3 hours, so part hours are dropped.
        assertEquals("Sensore " + SERIAL + " scaduto da 1 giorni e 3 ore\n" + chart.getString(R.string.misurazione_libre_expired_warning_libre),
                ShadowToast.getTextOfLatestToast());
        // The expired sensor still yields its history and trend readings.
        assertEquals(2, libreReadings().size());
    }

    @Test
    public void libreProHistoryPastBlock255IsReadWithExtendedCommands() {
        // Libre Pro (type code 0xA4): 1030 blocks; age at 74, trend index 76, history index 78, trend from 80, history from 176
        byte[] uid = UID.clone();
        // Byte 5 of the UID is the type code; 0xA4 selects the larger layout described above.
        uid[5] = (byte) 0xA4;
        // 1030 blocks of 8 bytes is 8240 bytes; the newest history records lie in blocks 320 and
        // 321, beyond what a one-byte block number can address.
        byte[] memory = new byte[1030 * 8];
        memory[4] = 3;
        // Age 6005 minutes; trend index 1 makes the record at 80 the newest trend, history index
        // 400 makes record 399 the newest history.
        put16(memory, 74, 6005);
        put16(memory, 76, 1);
        put16(memory, 78, 400);
        put16(memory, 80, 1500);
        // 176 + 398 * 6 = 2564, and 2564 / 8 = 320.5, inside block 320.
        put16(memory, 176 + 398 * 6, 1050); // block 320
        // 176 + 399 * 6 = 2570, and 2570 / 8 = 321.25, inside block 321.
        put16(memory, 176 + 399 * 6, 1100); // block 321, the newest history record
        ActivityMisurazioneChart chart = chart(new Intent(Intent.ACTION_MAIN));

        scan(chart, uid, memory);

        List<Misurazione> readings = libreReadings();
        // The two history values and the trend value, oldest first.
        assertEquals(3, readings.size());
        assertEquals(105.0, mgdl(readings.get(0)), 0);
        assertEquals(110.0, mgdl(readings.get(1)), 0);
        assertEquals(150.0, mgdl(readings.get(2)), 0);
        // history every 15 minutes, the newest 6005 % 15 = 5 minutes before the scan
        assertEquals(5 * 60_000L, readings.get(2).getDate().getMillis() - readings.get(1).getDate().getMillis());
        assertEquals(15 * 60_000L, readings.get(1).getDate().getMillis() - readings.get(0).getDate().getMillis());
        // This type's serial starts with 1, unlike SERIAL above.
        assertTrue(readings.get(2).getCodicePatch().startsWith("1"));
    }

    @Test
    public void compatibilityListOpensFromTheSettings() {
        ActivityGlicemiaPreferences settings = Robolectric.buildActivity(ActivityGlicemiaPreferences.class).setup().get();
        ListAdapter items = settings.getPreferenceScreen().getRootAdapter();
        int position = 0;
        // Walks the root adapter, which can also hold non-preference rows, until the row whose key
        // is the compatibility key.
        while (!(items.getItem(position) instanceof Preference)
                || !settings.getString(R.string.key_compatibility).equals(((Preference) items.getItem(position)).getKey())) position++;

        // Clicking that row starts the device list screen, whose intent is read next.
        settings.getListView().performItemClick(null, position, items.getItemId(position));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ActivityFreestyleDevices devices = Robolectric.buildActivity(ActivityFreestyleDevices.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        ListView list = devices.findViewById(R.id.id_list);
        // One row per LibreDevice constant while no filter is set.
        assertEquals(LibreDevice.values().length, list.getAdapter().getCount());
        // by manufacturer, market name and model
        String[][] rows = { { "BlackBerry Z10", devices.getString(R.string.freestyle_libre_device_compatible_nok) },
                { "Google Pixel", devices.getString(R.string.freestyle_libre_device_compatible_break_sensor) },
                { "Huawei Honor V8", devices.getString(R.string.freestyle_libre_device_compatible_break_sensor) } };
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.text_view_device)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.text_view_status)).getText().toString());
        }
        // Row 5 shows market name and model on two lines.
        View lg = list.getAdapter().getView(5, null, list);
        assertEquals("LG G3\nD855", ((TextView) lg.findViewById(R.id.text_view_device)).getText().toString());
        assertEquals(devices.getString(R.string.freestyle_libre_device_compatible_ok), ((TextView) lg.findViewById(R.id.text_view_status)).getText().toString());

        // the filter matches manufacturer, market name or model
        SearchView filter = (SearchView) shadowOf(devices).getOptionsMenu().findItem(R.id.id_filter).getActionView();
        filter.setQuery("nexus", true);
        assertEquals(3, list.getAdapter().getCount());
        filter.setQuery("sm-g93", true); // Galaxy S7, S7 Edge
        assertEquals(2, list.getAdapter().getCount());
    }
}
