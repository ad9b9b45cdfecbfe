/*
 * Robolectric tests of the messages exchanged between the phone and a connected watch node. setUp
 * prepares HostPhone, empties the readings table, starts the chart activity and registers
 * "watch-1", whose messages to the phone go through WearableMessageReceiverService; tearDown
 * clears the connected nodes, the WearableApiClient queue and the readings. Payloads are
 * Java-serialized, and paths have the form "path|id". The watch acknowledges a message by sending
 * ackPath with the same "|id" suffix, and awaitEmptyQueue checks that acknowledged messages leave
 * the outgoing queue. The tests cover inserted readings and the phone's answer, CGM commands from
 * the settings screen, CGM status and the low-battery notification, bulk readings, patches, and
 * log lines.
 */
package it.ct.glicemia.android.cloud2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.StandInNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import it.ct.standin.HostPhone;
import it.ct.common.android.Key;
import it.ct.common.android.cloud2.wearable.WearableApiClient;
import it.ct.common.android.cloud2.wearable.WearableMessageReceiverService;
import it.ct.common.java.DateT;
import it.ct.freestylelibre.java.LibrePatch;
import it.ct.freestylelibre.java.LibrePatchTable;
import it.ct.glicemia.android.ActivityGlicemiaPreferences;
import it.ct.glicemia.android.ActivityMisurazioneChart;
import it.ct.glicemia.android.AppPaths;
import it.ct.glicemia_base.android.cloud2.wearable.GlicemiaWearableMessageSender;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.TableMisurazioni;

@RunWith(RobolectricTestRunner.class)
public class WearSyncTest {
    /**
     * The node that receives the phone's messages. Its received list is what the tests inspect.
     */
    private StandInNode watch;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        HostPhone.setUp(app);
        TableMisurazioni.INSTANCE.clear(); // a fresh phone
        Robolectric.buildActivity(ActivityMisurazioneChart.class).setup();
        ShadowLooper.idleMainLooper();
        // Messages this node sends to the phone are handled by the receiver service set up here.
        // The node is then listed as connected so the phone addresses it.
        watch = new StandInNode("watch-1", "Watch", Robolectric.setupService(WearableMessageReceiverService.class));
        StandInNode.CONNECTED.add(watch);
    }

    @After
    public void tearDown() {
        StandInNode.CONNECTED.clear();
        WearableApiClient.INSTANCE.clear();
        TableMisurazioni.INSTANCE.clear();
    }

    /**
     * Java serialization, the form payload reads back and the form the phone is given.
     */
    private static byte[] bytes(Serializable payload) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream o = new ObjectOutputStream(out)) {
            o.writeObject(payload);
        }
        return out.toByteArray();
    }

    /**
     * Reverses bytes on the data of a received message. The caller casts the result to the type it
     * expects.
     */
    private static Object payload(MessageEvent event) throws Exception {
        return new ObjectInputStream(new ByteArrayInputStream(event.getData())).readObject();
    }

    /** What the watch received on path, oldest first. */
    private List<MessageEvent> received(String path) {
        List<MessageEvent> found = new ArrayList<>();
        for (MessageEvent e : watch.received) {
            // The "|" after the path stops a path from matching a longer path that merely begins
            // with it.
            if (e.getPath().startsWith(path + "|")) {
                found.add(e);
            }
        }
        return found;
    }

    /** The watch acknowledges a message it received, as the app's own code on the watch does. */
    private void ack(MessageEvent event) {
        // Copies the "|id" suffix of the received path, so "x|7" is acknowledged as ackPath +
        // "|7".
        watch.sendToPhone(WearableMessageReceiverService.ackPath + event.getPath().substring(event.getPath().indexOf('|')), new byte[0]);
    }

    /**
     * A sensor-typed reading in mg/dL. It is serializable, so it can travel as a payload.
     */
    private static Misurazione libre(DateT date, double mgdl) {
        return new Misurazione(date, mgdl, Misurazione.UnitaDiMisura.MG_DL, Misurazione.TipoMisurazione.FREESTYLE_LIBRE, "0M0000ABCDE");
    }

    private static void click(PreferenceActivity screen, Key key) {
        ListAdapter items = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Finds the preference's row in the root adapter by identity. Clicking that list row
            // is how the settings screen delivers a preference click.
            if (items.getItem(i) == screen.findPreference(key.getName())) {
                screen.getListView().performItemClick(null, i, items.getItemId(i));
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static void awaitEmptyQueue() throws InterruptedException {
        // Polls for up to 100 × 50 ms = 5 s, because the queue drains on its own thread, and then
        // requires it to be empty.
        for (int i = 0; i < 100 && WearableApiClient.INSTANCE.size() > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, WearableApiClient.INSTANCE.size());
    }

    @Test
    public void readingFromTheWatchIsStoredAndAnsweredWithReadingsAndParametersOnce() throws Exception {
        // A reading from one minute ago (1/24/60 of a day), sent with message id 7.
        Misurazione reading = libre(DateT.now().minusDays(1.0 / 24 / 60), 150);
        watch.sendToPhone(GlicemiaWearableMessageSender.MEASUREMENT_INSERT + "|7", bytes(reading));

        assertTrue(TableMisurazioni.INSTANCE.contains(reading));
        // The phone sends exactly one acknowledgement, and it carries id 7.
        assertEquals(1, received(WearableMessageReceiverService.ackPath).size());
        assertEquals(WearableMessageReceiverService.ackPath + "|7", received(WearableMessageReceiverService.ackPath).get(0).getPath());
        @SuppressWarnings("unchecked")
        List<Misurazione> readings = (List<Misurazione>) payload(received(GlicemiaWearableMessageSender.MEASUREMENT_INSERT_MASSIVE).get(0));
        assertEquals(reading.getDate(), readings.get(0).getDate());
        GlicemiaWearableMessageSender.Parameters parameters =
                (GlicemiaWearableMessageSender.Parameters) payload(received(GlicemiaWearableMessageSender.PARAMETERS_INSERT).get(0));
        assertEquals(180, parameters.highThreshold, 0);
        assertEquals(70, parameters.lowThreshold, 0);
        assertTrue(parameters.alarmsEnabled); // the glucose alerts setting, on by default

        // both went to every watch: each is sent once and leaves the queue on its ack
        Thread.sleep(500); // a second send would come from the queue's own sync thread
        assertEquals(1, received(GlicemiaWearableMessageSender.PARAMETERS_INSERT).size());
        // Only the watch's acks remove the two answers from the queue. Without them
        // awaitEmptyQueue fails.
        ack(received(GlicemiaWearableMessageSender.PARAMETERS_INSERT).get(0));
        ack(received(GlicemiaWearableMessageSender.MEASUREMENT_INSERT_MASSIVE).get(0));
        awaitEmptyQueue();
    }

    @Test
    public void settingsSendCgmCommandsToTheChosenWatchUntilItAcknowledges() throws Exception {
        // Chooses watch-1 for the CGM commands and presets the minutes and vibrate settings before
        // the settings screen reads them.
        AppPaths.cgmWearNodeId.setValue("watch-1");
        AppPaths.cgmWearSleepTimeMins.setValue(7);
        AppPaths.cgmWearVibrate.setValue(false);
        ActivityGlicemiaPreferences settings = Robolectric.buildActivity(ActivityGlicemiaPreferences.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListPreference nodes = (ListPreference) settings.findPreference(AppPaths.cgmWearNodeId.getName());
        // Only the connected node is offered, and the list's title is the node's name.
        assertArrayEquals(new CharSequence[] { "watch-1" }, nodes.getEntryValues());
        assertEquals("Watch", nodes.getTitle());
        // the chosen watch is connected: its row tells the watch's state
        assertTrue(nodes.getSummary().toString(), nodes.getSummary().toString().contains(", batteria: 100%, "));

        click(settings, AppPaths.cgmWearStart);
        click(settings, AppPaths.cgmWearStop);
        click(settings, AppPaths.cgmWearExecute);

        GlicemiaWearableMessageSender.CgmStart start =
                (GlicemiaWearableMessageSender.CgmStart) payload(received(GlicemiaWearableMessageSender.CGM_START).get(0));
        // The start command carries the 7 minutes set above.
        assertEquals(7, start.minutes);
        assertFalse(start.autostart);
        assertEquals(1, received(GlicemiaWearableMessageSender.CGM_STOP).size());
        assertEquals(1, received(GlicemiaWearableMessageSender.CGM_EXECUTE).size());
        // The three commands stay queued until the watch acknowledges them.
        assertEquals(3, WearableApiClient.INSTANCE.size());
        // A copy is iterated, so the loop is unaffected if handling an ack sends the watch more
        // messages.
        for (MessageEvent command : new ArrayList<>(watch.received)) {
            ack(command);
        }
        awaitEmptyQueue();
    }

    @Test
    public void cgmStatusOfTheChosenWatchIsKeptAndLowBatteryNotified() throws Exception {
        AppPaths.cgmWearNodeId.setValue("watch-1");
        GlicemiaWearableMessageSender.CgmStatus status = new GlicemiaWearableMessageSender.CgmStatus();
        status.running = true;
        status.connected = false;
        status.sensorState = 8;
        status.message = "sensor warming up";
        status.lastUpdate = DateT.now().truncate(DateT.Trunc.MINUTE);
        // The same status from a node other than the chosen one leaves the stored battery at 100.
        new StandInNode("watch-2", "Other", watch.service).sendToPhone(GlicemiaWearableMessageSender.CGM_STATUS + "|1", bytes(status));
        assertEquals(100, AppPaths.cgmWearBattery.readInt());

        watch.sendToPhone(GlicemiaWearableMessageSender.CGM_STATUS + "|2", bytes(status));

        // Status from the chosen watch is stored: running sets activated, connected=false clears
        // running, sensorState 8 becomes the battery level, and the message and last-update time
        // are kept.
        assertTrue(AppPaths.cgmWearActivated.readBoolean());
        assertFalse(AppPaths.cgmWearRunning.readBoolean());
        assertEquals(8, AppPaths.cgmWearBattery.readInt());
        assertEquals("sensor warming up", AppPaths.cgmWearMessage.readString());
        assertEquals(status.lastUpdate, AppPaths.cgmWearLastRun.readDate());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A battery of 8% raises the notification with id 2, titled with that percentage.
        assertEquals("Batteria dell'orologio: 8%",
                shadowOf(notifications).getNotification(2).extras.getCharSequence("android.title").toString());
    }

    @Test
    public void massiveReadingsAddOnlyThoseNewerThanTheLastStored() throws Exception {
        DateT now = DateT.now().truncate(DateT.Trunc.MINUTE);
        // The newest stored reading is 10 minutes old.
        TableMisurazioni.INSTANCE.add(libre(now.minusDays(10.0 / 24 / 60), 120));
        ArrayList<Misurazione> readings = new ArrayList<>();
        readings.add(libre(now.minusDays(5.0 / 24 / 60), 130));
        readings.add(libre(now.minusDays(15.0 / 24 / 60), 110));

        watch.sendToPhone(GlicemiaWearableMessageSender.MEASUREMENT_INSERT_MASSIVE + "|3", bytes(readings));

        // Of the two bulk readings, only the one from 5 minutes ago is newer than the stored
        // 10-minute one and gets added. The 15-minute one is skipped.
        assertTrue(TableMisurazioni.INSTANCE.contains(readings.get(0)));
        assertFalse(TableMisurazioni.INSTANCE.contains(readings.get(1)));
    }

    @Test
    public void patchesFromTheWatchAreStoredOnceAndTheStoredOneAnswersARepeat() throws Exception {
        LibrePatch patch = new LibrePatch("0M00WEARTEST", DateT.now().minusDays(2));
        watch.sendToPhone(GlicemiaWearableMessageSender.PATCH_INSERT + "|4", bytes(patch));
        // A new patch is stored and its serial becomes the current sensor id, and the phone sends
        // no patch update back.
        assertTrue(LibrePatchTable.INSTANCE.contains(patch));
        assertEquals("0M00WEARTEST", AppPaths.sensorId.readString());
        assertTrue(received(GlicemiaWearableMessageSender.PATCH_UPDATE).isEmpty());

        watch.sendToPhone(GlicemiaWearableMessageSender.PATCH_INSERT + "|5", bytes(new LibrePatch("0M00WEARTEST", DateT.now().minusDays(2))));

        // Sending an equal patch again is answered with a PATCH_UPDATE carrying the stored patch,
        // which compares equal to the first.
        LibrePatch answer = (LibrePatch) payload(received(GlicemiaWearableMessageSender.PATCH_UPDATE).get(0));
        assertEquals(0, answer.compare(patch));
    }

    @Test
    public void logLinesOfTheWatchAreAppendedToItsLogFile() throws Exception {
        watch.sendToPhone(GlicemiaWearableMessageSender.WEAR_LOG_INSERT + "|8", bytes("first line\n"));
        watch.sendToPhone(GlicemiaWearableMessageSender.WEAR_LOG_INSERT + "|9", bytes("second line\n"));

        // The sending node's id appears in the log file's name, so the lines of watch-1 go to one
        // file.
        File[] logs = new File(AppPaths.glicemiaDirectory).listFiles((dir, name) -> name.endsWith(" (watch-1).log"));
        assertEquals(1, logs.length);
        // The second line is appended after the first in the same file, not written over it.
        assertEquals("first line\nsecond line\n", new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8));
    }
}
