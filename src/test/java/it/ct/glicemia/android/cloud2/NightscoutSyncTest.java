/*
 * Robolectric tests of the Nightscout sync against a local NightscoutServer that records entries,
 * treatments and request lines. Each test starts online, with an empty reading table, an empty
 * NightscoutCloud queue, and the app's site address and secret set to the server's. Readings come
 * from the edit screen, from a simulated Libre scan through TextToSpeechHelper, or straight into
 * the queue. Uploads and downloads run in the background, so the tests wait with server.await on
 * the server's lists and the queue size. Further tests cover the download of other uploaders'
 * entries, the connection check in the settings and how CloudHttp handles an error reply.
 */
package it.ct.glicemia.android.cloud2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import it.ct.standin.HostPhone;
import it.ct.common.java.DateT;
import it.ct.common.java.FlagSet;
import it.ct.freestylelibre.java.algorithm.LibreAlgorithm;
import it.ct.common.android.cloud2.CloudHttp;
import it.ct.glicemia.R;
import it.ct.glicemia.android.ActivityGlicemiaPreferences;
import it.ct.glicemia.android.ActivityMisurazioneChart;
import it.ct.glicemia.android.ActivityMisurazioneEdit;
import it.ct.glicemia.android.AppPaths;
import it.ct.glicemia.android.Glicemia;
import it.ct.glicemia.android.TextToSpeechHelper;
import it.ct.glicemia.android.cloud2.nightscout.NightscoutCloud;
import it.ct.glicemia.android.cloud2.nightscout.NightscoutVector;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.TableMisurazioni;
import standin.NightscoutServer;

@RunWith(RobolectricTestRunner.class)
public class NightscoutSyncTest {
    private static final String SECRET = "a-nightscout-secret";
    /**
     * One minute in milliseconds, used to place readings and entries whole minutes back from now.
     */
    private static final long MINUTE = 60_000L;
    private NightscoutServer server;
    private ConnectivityManager network;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        HostPhone.setUp(app);
        network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TableMisurazioni.INSTANCE.clear(); // a fresh phone
        // The queue is cleared as well, so readings left waiting from an earlier test are not
        // uploaded in this one.
        NightscoutCloud.INSTANCE.clear();
        server = new NightscoutServer(SECRET);
        AppPaths.nightscoutWebsite.setValue(server.url());
        AppPaths.nightscoutApiSecret.setValue(SECRET);
    }

    @After
    public void tearDown() throws Exception {
        shadowOf(network).setActiveNetworkInfo(null); // offline: the app's background syncs stop calling
        TableMisurazioni.INSTANCE.clear();
        server.awaitIdle();
        server.close();
    }

    private static ActivityMisurazioneChart launch() {
        ActivityMisurazioneChart chart = Robolectric.buildActivity(ActivityMisurazioneChart.class).setup().get();
        ShadowLooper.idleMainLooper();
        return chart;
    }

    /** A Libre scan inserts its readings, one a minute back from now, as the NFC reader does. */
    private static void scan(int readings) {
        // Sample i lies i minutes back with value 100 + i. The newest is therefore 101 mg/dL one
        // minute ago and, with 10 samples, the oldest is 110 ten minutes ago.
        long now = System.currentTimeMillis();
        List<LibreAlgorithm.Sample> samples = new ArrayList<>();
        for (int i = 1; i <= readings; i++) {
            samples.add(new LibreAlgorithm.Sample(now - i * MINUTE, 100 + i, LibreAlgorithm.Group.HIST));
        }
        // The patch code passed here is what the uploaded entries carry in their device field.
        new TextToSpeechHelper().insertGlucoseValues("0M0000ABCDE", 0, DateT.now(), samples, FlagSet.EMPTY);
    }

    /** Queues a manual reading of 99 mg/dL for Nightscout, as the edit screen does on save. */
    private static void queueManualReading() {
        // Queued directly, without a row in the reading table, so only the queue and the server
        // see it.
        NightscoutCloud.INSTANCE.queueMeasurement(NightscoutVector.Action.INSERT, new Misurazione(DateT.now(), "", Integer.MIN_VALUE,
                "", 99, Misurazione.UnitaDiMisura.MG_DL, "L1", Integer.MIN_VALUE, "", false, ""));
    }

    @Test
    public void manualReadingGoesToNightscoutAsTreatmentAndItsDeleteFollows() throws Exception {
        ActivityMisurazioneChart chart = launch();
        // The reminders screen started on launch is taken off first, so the next intent read is
        // the edit screen's.
        shadowOf(chart).getNextStartedActivity(); // the reminders shown once on start
        shadowOf(chart).getOptionsMenu().performIdentifierAction(R.id.id_insert, 0);
        Intent intent = shadowOf(chart).getNextStartedActivity();
        ActivityMisurazioneEdit edit = Robolectric.buildActivity(ActivityMisurazioneEdit.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.edit_text_glicemia)).setText("143");
        shadowOf(edit).getOptionsMenu().performIdentifierAction(R.id.id_save, 0);
        ShadowLooper.idleMainLooper();

        // A manual reading goes up as a treatment, with its glucose value and units, not as an
        // entry.
        server.await(() -> server.treatments.size() == 1);
        JSONObject treatment = server.treatments.get(0);
        assertEquals(143, treatment.getInt("glucose"));
        assertEquals("mg/dl", treatment.getString("units"));
        // a Libre scan sends the readings since its oldest again: the server keeps one copy
        scan(10);
        // Waiting for both the ten entries and an empty queue makes sure the scan's upload has
        // finished before the treatment count is checked.
        server.await(() -> server.entries.size() == 10 && NightscoutCloud.INSTANCE.size() == 0);
        assertEquals(1, server.treatments.size());

        // the chart selects the reading and deletes it: Nightscout loses the treatment too
        chart.findViewById(R.id.id_previous).performClick();
        shadowOf(chart).getOptionsMenu().performIdentifierAction(R.id.id_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The delete is confirmed with the dialog's positive button, and the wait ends only once
        // the server holds no treatment.
        server.await(() -> server.treatments.isEmpty());
    }

    @Test
    public void scannedReadingsGoAsEntriesInBatchesAndTreatmentsOnlyWhereCareportalIsOn() throws Exception {
        // With careportal off on the server, the manual reading queued below must not become a
        // treatment.
        server.careportalEnabled = false;
        launch();
        // Holding the loading state gathers the manual reading and the 60 scanned ones into one
        // change of the queue, so they go up in a single sync.
        Glicemia.getInstance().setLoadingState(true); // one change for the whole queue, as a save makes
        queueManualReading();
        scan(60);
        Glicemia.getInstance().setLoadingState(false);

        server.await(() -> server.entries.size() == 60 && NightscoutCloud.INSTANCE.size() == 0);
        assertTrue(server.treatments.isEmpty());
        // The entry at index 59 must carry the device code built from the scan's patch code, and
        // the sgv type.
        JSONObject newest = server.entries.get(59);
        assertEquals("glimp://libre/0M0000ABCDE", newest.getString("device"));
        assertEquals("sgv", newest.getString("type"));
        // The first and the last POST to the entries path must be different requests, so the 60
        // entries went up in at least two batches.
        assertTrue(server.requests.indexOf("POST /api/v1/entries") < server.requests.lastIndexOf("POST /api/v1/entries"));
    }

    @Test
    public void readingsTheServerRefusesStayQueuedForTheNextSync() throws Exception {
        // A wrong secret makes the server refuse the upload.
        AppPaths.nightscoutApiSecret.setValue("another secret");
        launch();
        scan(10);
        server.await(() -> server.requests.contains("POST /api/v1/entries"));
        // After the refused POST the server is let settle, and all ten readings must still be in
        // the queue.
        server.awaitIdle();
        assertEquals(10, NightscoutCloud.INSTANCE.size());

        // the secret set right in the settings
        Robolectric.buildActivity(ActivityGlicemiaPreferences.class).setup();
        AppPaths.nightscoutApiSecret.setValue(SECRET);
        ShadowLooper.idleMainLooper();
        // the next change of the queue, a manual reading, syncs again
        queueManualReading();
        // Only a new change of the queue starts the next sync, so the manual reading is what sends
        // the ten waiting ones; at least 10 leaves room for the manual reading as well.
        server.await(() -> server.entries.size() >= 10 && NightscoutCloud.INSTANCE.size() == 0);
    }

    @Test
    public void downloadTakesEveryEntryNewerThanTheLastSensorReadingPageByPage() throws Exception {
        long now = System.currentTimeMillis();
        // The phone's last sensor reading, 80 minutes back, sets where the download starts.
        TableMisurazioni.INSTANCE.addMeasurement("0M0000ABCDE", new DateT(now - 80 * MINUTE), 120, Misurazione.UnitaDiMisura.MG_DL);
        // another uploader's readings, one older than the phone's last one
        server.entries.add(entry(now - 90 * MINUTE, 90));
        // Seventy entries from one to seventy minutes back, with values 101 to 170, all newer than
        // the phone's reading.
        for (int i = 1; i <= 70; i++) {
            server.entries.add(entry(now - i * MINUTE, 100 + i));
        }
        AppPaths.nightscoutDownload.setValue(true);
        launch();

        // 71 rows are the phone's reading plus the 70 newer entries; the entry from 90 minutes
        // back is older than the phone's reading and must be left out.
        server.await(() -> TableMisurazioni.INSTANCE.size() == 71);
        // Index 70 is the last row, the entry one minute back with 101 mg/dL, and its patch code
        // comes from that entry's device field.
        Misurazione newest = (Misurazione) TableMisurazioni.INSTANCE.get(70);
        assertEquals(101, newest.valoreIn(Misurazione.UnitaDiMisura.MG_DL), 0);
        assertEquals("0M0000XYZ", newest.getCodicePatch());
    }

    @Test
    public void checkInTheSettingsTellsARightSecretFromAWrongOne() throws Exception {
        launch();
        ActivityGlicemiaPreferences settings = Robolectric.buildActivity(ActivityGlicemiaPreferences.class).setup().get();
        Preference check = settings.findPreference(AppPaths.nightscoutCheck.getName());

        // Clicking the check row runs the connection test against the server with the current
        // secret.
        click(settings, check);
        assertEquals(settings.getString(R.string.preferences_cloud_connected), awaitSummary(check));

        AppPaths.nightscoutApiSecret.setValue("another secret");
        click(settings, check);
        // After the secret is changed, the same check must show the error text for a refusal.
        assertEquals(settings.getString(R.string.nightscout_exception_3), awaitSummary(check));
    }

    @Test
    public void aRefusedRequestLeavesTheConnectionToTheNextOne() {
        try {
            // A missing path must surface as an exception that carries the server's reason phrase.
            CloudHttp.get(server.url() + "/api/v1/nothing");
            fail();
        } catch (Exception refused) {
            assertEquals("Not Found", refused.getMessage());
        }
        // The next request through the same helper must still succeed and return the status with
        // its careportal field.
        assertTrue(CloudHttp.get(server.url() + "/api/v1/status").contains("careportalEnabled"));
    }

    private static JSONObject entry(long date, int sgv) throws Exception {
        // Builds an entry shaped like another uploader's, with a device field carrying a patch
        // code.
        return new JSONObject().put("date", date).put("sgv", sgv).put("type", "sgv").put("device", "glimp://libre/0M0000XYZ");
    }

    private static void click(PreferenceActivity screen, Preference preference) {
        ListAdapter items = screen.getPreferenceScreen().getRootAdapter();
        // Finds the preference's position in the root adapter and clicks that list row as a tap
        // would; a preference not in the adapter is never clicked.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) == preference) {
                screen.getListView().performItemClick(null, i, items.getItemId(i));
            }
        }
    }

    private static String awaitSummary(Preference preference) throws InterruptedException {
        String checking = RuntimeEnvironment.getApplication().getString(R.string.preferences_nightscout_checking);
        // Polls up to 200 rounds of 50 ms, about 10 seconds, while the summary still equals the
        // checking text. The main looper is idled each round so the result posted there can
        // replace it. The summary is then returned as it stands, whether or not the check has
        // ended.
        for (int i = 0; i < 200 && checking.contentEquals(preference.getSummary()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return preference.getSummary().toString();
    }
}
