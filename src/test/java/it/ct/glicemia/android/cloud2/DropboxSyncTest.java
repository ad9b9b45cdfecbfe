package it.ct.glicemia.android.cloud2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import it.ct.common.android.cloud2.filehosting.DropboxV2Service;
import it.ct.common.java.AppConstants;
import it.ct.glicemia.android.ActivityMisurazioneChart;
import it.ct.glicemia.android.AppPaths;
import standin.DropboxServer;

@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest {
    private static final String TOKEN = "a-dropbox-token";
    private DropboxServer server;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.android.inputmethod.latin/.LatinIME");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        server = new DropboxServer(TOKEN, "someone@example.com");
        DropboxV2Service.apiHost.setValue(server.host());
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void linkedPhoneBacksUpEveryTableOnStart() throws Exception {
        AppConstants.dropboxTokenKey.setValue(TOKEN);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppPaths.logLevel.setValue(it.ct.common.java.LogT.Level.DBG.ordinal());
        Robolectric.buildActivity(ActivityMisurazioneChart.class).setup();
        ShadowLooper.idleMainLooper();
        String[] names = { "GlicemiaPatches", "GlicemiaAccessori", "GlicemiaCalorie", "GlicemiaInsuline", "GlicemiaPunture",
                "GlicemiaMisurazioni", "GlicemiaMisurazioniCalorie", "GlicemiaMisurazioniScorte" };
        for (String name : names) {
            server.await(() -> server.content("/" + name + ".csv.gz") != null);
        }
        Thread.sleep(3000);
        System.out.println(server.requests);
        File local = new File(AppPaths.glicemiaDirectory, "GlicemiaAccessori.csv.gz");
        assertArrayEquals(Files.readAllBytes(local.toPath()), server.content("/GlicemiaAccessori.csv.gz"));
    }
}
