/*
 * Tests the settings screen and its shortcuts screen through their preferences. Each preference is
 * found by the key string of its resource and tapped through the root adapter, as a row of the
 * list would be. The test then answers the dialog that opens and checks both the value stored in
 * the AppPaths key and the summary shown. A node named watch is added to the static
 * StandInNode.CONNECTED when a test needs to see what is sent to a wearable. It is cleared after
 * each test, along with the fixture's reset.
 */
package it.ct.glicemia.android;

import static it.ct.glicemia.android.ScreensFixture.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.StandInNode;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import it.ct.common.java.AppConstants;
import it.ct.glicemia.R;
import it.ct.glicemia_base.android.cloud2.wearable.GlicemiaWearableMessageSender;
import it.ct.glicemia_base.java.Accessorio;
import it.ct.glicemia_base.java.AccessorioTable;

/** The settings screen and its shortcuts screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensPreferencesTest {

    /**
     * Collects in received the messages sent to it, but only while it is in StandInNode.CONNECTED.
     */
    private final StandInNode watch = new StandInNode("watch", "Watch", null);

    @Before
    public void started() {
        ScreensFixture.started();
    }

    @After
    public void firstStart() {
        // CONNECTED is static, so a node left in it would receive the next tests' messages.
        StandInNode.CONNECTED.clear();
        ScreensFixture.firstStart();
    }

    static Preference find(PreferenceActivity screen, int key) {
        // Preferences are keyed by the text of a string resource, so the id is resolved to that
        // key first.
        return screen.findPreference(screen.getString(key));
    }

    static String summary(PreferenceActivity screen, int key) {
        CharSequence summary = find(screen, key).getSummary();
        return summary == null ? null : summary.toString();
    }

    /** Taps the preference in the screen's list. */
    static void click(PreferenceActivity screen, int key) {
        PreferenceScreen root = screen.getPreferenceScreen();
        // Matched by identity against the adapter's items; if the preference is not in the list,
        // nothing is clicked and the test's later asserts fail.
        ListAdapter adapter = root.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == find(screen, key))
                root.onItemClick(screen.getListView(), null, i, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void changingTheUnitShowsTheRangeInItAndTellsTheWatch() {
        StandInNode.CONNECTED.add(watch);
        AppPaths.gluconetPassword.setValue("segreta");
        ActivityGlicemiaPreferences screen = launch(ActivityGlicemiaPreferences.class, null);
        // Defaults before the change: mg/dL, a minimum of 70 and 90 latency days.
        assertEquals("mg/dL", summary(screen, R.string.key_glicemia_unita_di_misura));
        assertEquals("70 mg/dL", summary(screen, R.string.key_glicemia_min_mgdl));
        assertEquals("90", summary(screen, R.string.key_latency_days));
        assertEquals("Default (Chime.ogg)", summary(screen, R.string.key_notification_sound)); // the phone's default sound

        click(screen, R.string.key_glicemia_unita_di_misura);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the unit list is mmol/L, stored as 1.
        dialog.getListView().performItemClick(null, 1, 0); // mmol/L
        ShadowLooper.idleMainLooper();

        assertEquals(1, AppPaths.glicemiaUnitOfMeasure.readInt());
        assertEquals("mmol/L", summary(screen, R.string.key_glicemia_unita_di_misura));
        // The stored minimum stays in mg/dL and only its display converts: 70 / 18 = 3.89, shown
        // as 3.9.
        assertEquals("3.9 mmol/L", summary(screen, R.string.key_glicemia_min_mgdl));
        boolean told = false;
        // Any message whose path starts with PARAMETERS_INSERT counts; the received list is the
        // failure message.
        for (MessageEvent message : watch.received)
            told |= message.getPath().startsWith(GlicemiaWearableMessageSender.PARAMETERS_INSERT);
        assertTrue(watch.received.toString(), told);
    }

    @Test
    public void aSoundThatIsGoneOrANumberTooLongBreaksNothing() {
        // A media URI with nothing behind it must give an empty summary rather than an error.
        AppPaths.notificationSound.setValue("content://media/external/audio/media/404");
        ActivityGlicemiaPreferences screen = launch(ActivityGlicemiaPreferences.class, null);
        assertEquals("", summary(screen, R.string.key_notification_sound));

        click(screen, R.string.key_latency_days);
        ((EditTextPreference) find(screen, R.string.key_latency_days)).getEditText().setText("99999999999");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(90, AppPaths.latencyDays.readInt());
        assertEquals("90", summary(screen, R.string.key_latency_days));
    }

    @Test
    public void autostartTurnsTheSensorAliasOnAndOff() {
        ActivityGlicemiaPreferences screen = launch(ActivityGlicemiaPreferences.class, null);
        PackageManager packages = screen.getPackageManager();
        ComponentName alias = new ComponentName(screen, "it.ct.glicemia.ActivityAlias");

        // Each tap flips the enabled state of the activity alias: the first enables it, the second
        // disables it.
        click(screen, R.string.key_autostart);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(alias));
        click(screen, R.string.key_autostart);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(alias));
    }

    @Test
    public void shortcutsEditTheRangeInTheUnitShown() {
        AppPaths.glicemiaUnitOfMeasure.setValue(1); // mmol/L
        ActivityGlicemiaShortcuts screen = launch(ActivityGlicemiaShortcuts.class, null);
        // The shortcuts screen holds only a subset of the settings, without autostart.
        assertNull(find(screen, R.string.key_autostart)); // only the shortcuts

        click(screen, R.string.key_glicemia_min_mgdl);
        ((EditTextPreference) find(screen, R.string.key_glicemia_min_mgdl)).getEditText().setText("4.5");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Typed in mmol/L, stored in mg/dL: 4.5 × 18 = 81.
        assertEquals(81.0, AppPaths.glicemiaMinMgdl.readFloat(), 0.001);
        assertEquals("4.5 mmol/L", summary(screen, R.string.key_glicemia_min_mgdl));
    }

    @Test
    public void aDataFolderIsPickedByBrowsing() {
        File backup = new File(AppConstants.externalDir, "Backup");
        // Created before launch so the folder browser lists it.
        backup.mkdirs();
        ActivityGlicemiaPreferences screen = launch(ActivityGlicemiaPreferences.class, null);
        assertEquals(AppConstants.externalDir, summary(screen, R.string.key_directory0));

        click(screen, R.string.key_directory0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView folders = dialog.findViewById(R.id.id_list);
        // The row is found by its name in the adapter, not by a fixed position.
        folders.performItemClick(null, ((ArrayAdapter<String>) folders.getAdapter()).getPosition("Backup"), 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(backup.getPath(), AppPaths.directoryKeys[0].readString());
        assertEquals(backup.getPath(), summary(screen, R.string.key_directory0));
        // the tables now keep a copy there too
        AccessorioTable.INSTANCE.add(new Accessorio("Sensori", Accessorio.Consumo.MISURAZIONE, 1, 1, 1, Integer.MIN_VALUE, Integer.MIN_VALUE));
        // Adding a row writes GlicemiaAccessori.csv in the newly chosen folder.
        assertTrue(new File(backup, "GlicemiaAccessori.csv").length() > 0);
    }
}
