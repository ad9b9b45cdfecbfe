/*
 * Robolectric tests of syncing the app's table files with Dropbox, run against a local
 * DropboxServer that the app's Dropbox client is pointed at. Each test starts on a connected Wi-Fi
 * network, with an empty reading table and a fresh server that knows one token and its account.
 * The app is driven through its real screens: the chart's menu, the settings and the edit screen.
 * The server's stored files are then compared byte for byte with the local ones. Background work
 * is awaited by polling, either through the server's await or through short sleeps with the main
 * looper idled in between.
 */
package it.ct.glicemia.android.cloud2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;


import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.dropbox.core.android.AuthActivity;

import it.ct.standin.HostPhone;
import it.ct.common.android.cloud2.filehosting.DropboxV2Service;
import it.ct.common.java.AppConstants;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.Utf16Writer;
import it.ct.glicemia.R;
import it.ct.glicemia.android.ActivityGlicemiaPreferences;
import it.ct.glicemia.android.ActivityMisurazioneChart;
import it.ct.glicemia.android.ActivityMisurazioneEdit;
import it.ct.glicemia.android.AppPaths;
import it.ct.glicemia_base.java.Accessorio;
import it.ct.glicemia_base.java.AccessorioTable;
import it.ct.glicemia_base.java.TableMisurazioni;
import standin.DropboxServer;

@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest {
    /**
     * The only token the server accepts. Tests store it as the app's Dropbox token or send it back
     * in the sign-in reply.
     */
    private static final String TOKEN = "a-dropbox-token";
    private DropboxServer server;
    private ConnectivityManager network;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        HostPhone.setUp(app);
        network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network as active, the opposite of the offline state that
        // tearDown sets.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TableMisurazioni.INSTANCE.clear(); // a fresh phone
        server = new DropboxServer(TOKEN, "someone@example.com");
        // Points the app's Dropbox API calls at the local server instead of the public service.
        DropboxV2Service.apiHost.setValue(server.host());
    }

    @After
    public void tearDown() throws Exception {
        shadowOf(network).setActiveNetworkInfo(null); // offline: the app's background syncs stop calling
        TableMisurazioni.INSTANCE.clear();
        // Going offline comes first, then the requests already under way are let finish before the
        // server is closed.
        server.awaitIdle();
        server.close();
    }

    private static ActivityMisurazioneChart launch() {
        // setup takes the activity through create, start and resume; idling the main looper then
        // runs the work posted during startup before the test goes on.
        ActivityMisurazioneChart chart = Robolectric.buildActivity(ActivityMisurazioneChart.class).setup().get();
        ShadowLooper.idleMainLooper();
        return chart;
    }

    /** The settings opened from the chart's menu. */
    private static ActivityController<ActivityGlicemiaPreferences> openSettings(ActivityMisurazioneChart chart) {
        // The chart starts its reminders screen on launch, so that intent is taken off the queue
        // first; otherwise the next read would return it instead of the settings intent.
        shadowOf(chart).getNextStartedActivity(); // the reminders shown once on start
        shadowOf(chart).getOptionsMenu().performIdentifierAction(R.id.id_settings, 0);
        // The settings screen is built from the intent the chart really started, so it gets the
        // same extras as on a phone.
        return Robolectric.buildActivity(ActivityGlicemiaPreferences.class, shadowOf(chart).getNextStartedActivity()).setup();
    }

    private static byte[] local(String name) throws Exception {
        // Reads the app's own copy of a table file from its data directory, for a byte comparison
        // with the server's copy.
        return Files.readAllBytes(new File(AppPaths.glicemiaDirectory, name).toPath());
    }

    @Test
    public void linkedAccountShowsInTheSettingsAndGetsTheReadingsSavedAfter() throws Exception {
        AppConstants.dropboxTokenKey.setValue(TOKEN); // what linking the account in the settings keeps
        ActivityMisurazioneChart chart = launch();
        ActivityController<ActivityGlicemiaPreferences> controller = openSettings(chart);
        ActivityGlicemiaPreferences settings = controller.get();
        Preference dropbox = settings.findPreference(AppConstants.dropboxTokenKey.getName());
        // The account name comes from a background request. The loop waits up to 100 rounds of 50
        // ms, about 5 seconds, idling the main looper so the summary update posted there can run.
        for (int i = 0; i < 100 && !dropbox.getSummary().toString().contains("@"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The summary must be the connected text followed by the account's e-mail in brackets,
        // which only the server could have supplied.
        assertEquals(settings.getString(R.string.preferences_cloud_connected) + " (someone@example.com)", dropbox.getSummary());
        controller.pause().stop().destroy(); // back to the chart

        shadowOf(chart).getOptionsMenu().performIdentifierAction(R.id.id_insert, 0);
        // The edit screen is likewise built from the intent that the chart's insert item started.
        ActivityMisurazioneEdit edit = Robolectric.buildActivity(ActivityMisurazioneEdit.class, shadowOf(chart).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.edit_text_glicemia)).setText("143");
        shadowOf(edit).getOptionsMenu().performIdentifierAction(R.id.id_save, 0);
        ShadowLooper.idleMainLooper();

        // The wait ends as soon as the uploaded readings file exists; the next line then requires
        // it to equal the local gzip file exactly.
        server.await(() -> server.content("/GlicemiaMisurazioni.csv.gz") != null);
        assertArrayEquals(local("GlicemiaMisurazioni.csv.gz"), server.content("/GlicemiaMisurazioni.csv.gz"));
    }

    @Test
    public void signingInFromTheSettingsKeepsTheTokenAndShowsTheAccount() throws Exception {
        ActivityMisurazioneChart chart = launch();
        ActivityController<ActivityGlicemiaPreferences> controller = openSettings(chart);
        ActivityGlicemiaPreferences settings = controller.get();
        Preference dropbox = settings.findPreference(AppConstants.dropboxTokenKey.getName());
        ListAdapter items = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Finds the Dropbox preference's position in the root adapter and clicks that row as a
            // tap would, which starts the SDK's sign-in activity.
            if (items.getItem(i) == dropbox) {
                settings.getListView().performItemClick(null, i, items.getItemId(i));
            }
        }

        // the SDK's sign-in screen opens Dropbox's page, which sends the user back with the token
        ActivityController<AuthActivity> signIn = Robolectric.buildActivity(AuthActivity.class, shadowOf(settings).getNextStartedActivity());
        signIn.setup();
        ShadowLooper.idleMainLooper();
        Uri page = shadowOf(signIn.get()).getNextStartedActivity().getData();
        // The settings are paused while the sign-in screen takes the reply and resumed afterwards,
        // as when the user comes back to them.
        controller.pause();
        // The reply carries the token as the OAuth secret and echoes the state of the page the
        // sign-in screen opened, so it matches that request.
        signIn.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-glicemiakey://1/connect?oauth_token=oauth2:&oauth_token_secret=" + TOKEN
                + "&uid=12345&state=" + page.getQueryParameter("state"))));
        controller.resume();

        for (int i = 0; i < 100 && !dropbox.getSummary().toString().contains("@"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The token from the reply must end up as the stored Dropbox token.
        assertEquals(TOKEN, AppConstants.dropboxTokenKey.readString());
        assertEquals(settings.getString(R.string.preferences_cloud_connected) + " (someone@example.com)", dropbox.getSummary());
    }

    @Test
    public void firstSyncTakesTheAccountsCopyOfATableAndBacksUpTheOthers() throws Exception {
        ByteArrayOutputStream otherPhone = new ByteArrayOutputStream();
        // Writes the other phone's file the way the app stores a table: UTF-16 text,
        // gzip-compressed, one CSV record ending in CRLF.
        BufferedWriter file = new BufferedWriter(new Utf16Writer(new GZIPOutputStream(otherPhone)));
        AccessorioTable.INSTANCE.writeRecord(new CsvWriter(file), new Accessorio("Strisce dell'altro telefono", Accessorio.Consumo.MISURAZIONE,
                50, 0, 0, Integer.MIN_VALUE, Integer.MIN_VALUE));
        file.write("\r\n");
        // Closing finishes the gzip stream; taking the bytes before that would give a truncated
        // file.
        file.close();
        server.put("/GlicemiaAccessori.csv.gz", otherPhone.toByteArray());
        AppConstants.dropboxTokenKey.setValue(TOKEN);

        launch();

        // The insulin table file turning up on the server, which had no copy of it, shows that the
        // phone's own tables were uploaded.
        server.await(() -> server.content("/GlicemiaInsuline.csv.gz") != null);
        // Polls for up to about 5 seconds until the accessory table holds exactly one record, the
        // server's, rather than a merge.
        for (int i = 0; i < 100 && AccessorioTable.INSTANCE.size() != 1; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, AccessorioTable.INSTANCE.size());
        assertEquals("Strisce dell'altro telefono", ((Accessorio) AccessorioTable.INSTANCE.get(0)).getName());
        // The local accessory file must hold the server's bytes unchanged.
        assertArrayEquals(otherPhone.toByteArray(), local("GlicemiaAccessori.csv.gz"));
        assertArrayEquals(local("GlicemiaInsuline.csv.gz"), server.content("/GlicemiaInsuline.csv.gz"));
    }
}
