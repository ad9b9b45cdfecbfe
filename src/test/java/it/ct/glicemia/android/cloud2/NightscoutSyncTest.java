package it.ct.glicemia.android.cloud2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.EditText;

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

import it.ct.glicemia.R;
import it.ct.glicemia.android.ActivityMisurazioneChart;
import it.ct.glicemia.android.ActivityMisurazioneEdit;
import it.ct.glicemia.android.AppPaths;
import standin.NightscoutServer;

@RunWith(RobolectricTestRunner.class)
public class NightscoutSyncTest {
    private static final String SECRET = "a-nightscout-secret";
    private NightscoutServer server;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.android.inputmethod.latin/.LatinIME");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        server = new NightscoutServer(SECRET);
        AppPaths.nightscoutWebsite.setValue(server.url());
        AppPaths.nightscoutApiSecret.setValue(SECRET);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static ActivityMisurazioneChart launch() {
        ActivityMisurazioneChart chart = Robolectric.buildActivity(ActivityMisurazioneChart.class).setup().get();
        ShadowLooper.idleMainLooper();
        return chart;
    }

    @Test
    public void manualReadingGoesToNightscoutAsTreatmentAndItsDeleteFollows() throws Exception {
        ActivityMisurazioneChart chart = launch();
        shadowOf(chart).getNextStartedActivity(); // the reminders shown once on start
        shadowOf(chart).getOptionsMenu().performIdentifierAction(R.id.id_insert, 0);
        Intent intent = shadowOf(chart).getNextStartedActivity();
        ActivityMisurazioneEdit edit = Robolectric.buildActivity(ActivityMisurazioneEdit.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.edit_text_glicemia)).setText("143");
        shadowOf(edit).getOptionsMenu().performIdentifierAction(R.id.id_save, 0);
        ShadowLooper.idleMainLooper();

        server.await(() -> server.treatments.size() == 1);
        JSONObject treatment = server.treatments.get(0);
        assertEquals(143, treatment.getInt("glucose"));
        assertEquals("mg/dl", treatment.getString("units"));

        // the chart selects the reading and deletes it: Nightscout loses the treatment too
        chart.findViewById(R.id.id_previous).performClick();
        shadowOf(chart).getOptionsMenu().performIdentifierAction(R.id.id_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        server.await(() -> server.treatments.isEmpty());
        System.out.println(server.requests);
    }
}
