/*
 * Serves as the app's main settings screen. On init it wires click handlers to preference keys,
 * removes preferences according to the cloud connection state and the Android version, and starts
 * a repeating pass that adds one preference per registered Bluetooth device every two seconds
 * until the activity is destroyed. onUpdateControls is called with a changed key, or with an empty
 * key from onResume, and refreshes summaries. Depending on the key, it also stops the BLE service,
 * re-syncs glucose threshold preferences or toggles an app component. Other methods run one-off
 * actions: pruning recent sensor readings from the shared AppSession data table under its lock and
 * session, checking Nightscout, sending wearable messages, opening system settings, and passing
 * the DiabetesM sign-in result back to its preference.
 */
package it.ct.glicemia.android.preferences;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import it.ct.common.android.ApplicationT;
import it.ct.common.android.bluetooth.BleService;
import it.ct.common.android.cloud2.filehosting.FileHostingServicePreference;
import it.ct.common.android.preferences.WearableNodePreference;
import it.ct.common.java.AppLog;
import it.ct.common.java.DateT;
import it.ct.common.java.Flags;
import it.ct.common.java.Maintain;
import it.ct.glicemia.R;
import it.ct.glicemia.android.cgm.CgmCheckAlarmReceiver;
import it.ct.glicemia_base.android.cloud2.diabetesm.DiabetesmConnectionPreference;
import it.ct.glicemia_base.android.preferences.GlicemiaPreference;
import it.ct.glicemia_base.android.wearable.WearableMessages;
import it.ct.glicemia_base.java.AppSession;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.libre.LibrePatch;

import java.util.Objects;

import unnamed.ActionClickListener;
import unnamed.ActionListener;
import unnamed.AlarmSettings;
import unnamed.BasePreferenceActivity;
import unnamed.CloudKeys;
import unnamed.ConnectionState;
import unnamed.Device;
import unnamed.DeviceRegistry;
import unnamed.DialogBuilder;
import unnamed.DialogListener;
import unnamed.DialogType;
import unnamed.ErrorReporter;
import unnamed.GlucoseAlarmKeys;
import unnamed.GlucoseKeys;
import unnamed.GlucoseStatusFormatter;
import unnamed.KeyArrayUtil;
import unnamed.ListKeys;
import unnamed.MeasurementQuery;
import unnamed.NfcReaderFactory;
import unnamed.NightscoutConfig;
import unnamed.NodeTarget;
import unnamed.OptionClickListener;
import unnamed.PreferenceClickHandler;
import unnamed.StringFormatter;
import unnamed.ToggleClickListener;
import unnamed.ValueFormatter;
import unnamed.AppState;

@SuppressLint("ExportedPreferenceActivity")
@Maintain
public class ActivityGlicemiaPreferences extends BasePreferenceActivity {
    /**
     * Used by onActivityResult to find the preference that receives the DiabetesM authentication
     * result.
     */
    public static final NodeTarget KEY_DIABETESM_CONNECTION = NodeTarget.of(R.string.key_diabetesm_connection, "");

    /**
     * Registered with DiabetesmConnectionPreference in onInitControls and matched in
     * onActivityResult, so both sides must use this same value.
     */
    public static final int REQUEST_CODE_DIABETESM = 1000;

    /**
     * Delay between two passes of updateBluetoothDevices, in milliseconds.
     */
    public static final long BLE_SEARCH_TIMEOUT_MS = 2000L;

    /**
     * Set when the activity is destroyed, so the Bluetooth device refresh stops rescheduling.
     */
    private volatile boolean destroyed;

    /**
     * Deletes every non-manual reading dated within the last 360 minutes whose Libre patch is
     * missing or has a status code below 5, then logs how many were removed. The data table's
     * monitor is held for the whole scan, so other threads locking it cannot interleave with the
     * deletes.
     */
    private void deleteLastLibreValues() {
        synchronized (AppSession.dataTable) {
            // The cutoff is six hours before now; at 14:00 it is 08:00, so a reading from 07:59 is
            // kept.
            final DateT time = DateT.getSysdate().subMins(360.);
            // The session opened here is always closed in the finally block, even when the query
            // or a delete throws.
            AppSession.dataTable.session.begin();
            int cancelled = 0;

            try {
                // Scan the datatable
                final MeasurementQuery query = AppSession.dataTable.query(Misurazione.getTempObject(time));

                while (!AppSession.dataTable.isAtEnd(query)) {
                    // Each pass reads the measurement at the query's current position.
                    final Misurazione blood = AppSession.dataTable.get(query);

                    // Check for last values

                    if (blood.getDate().compareTo(time) < 0)
                        continue;

                    // Check for libre values

                    if (blood.getTipoMisurazione() == Misurazione.TipoMisurazione.MANUALE)
                        continue;

                    // A reading with no patch object is deleted in the same way as one whose patch
                    // status is below 5; only status 5 or higher keeps it.
                    final LibrePatch libre = blood.getObjectLibrePatch();

                    if (libre != null && libre.getStatus().code >= 5)
                        continue;

                    // Cancel frame

                    AppSession.dataTable.delete(query);
                    // The running count is used only by the log message after the loop.
                    ++cancelled;
                }

                // Reached only when the whole scan succeeds; on an exception the count is not
                // logged and the error is reported instead.
                ErrorReporter.log(StringFormatter.format(getString(R.string.preferences_deleted_last_libre_values), cancelled), ErrorReporter.INFO);
            } catch (Exception ex) {
                ErrorReporter.report(ex);
            } finally {
                AppSession.dataTable.session.end();
            }
        }
    }

    /**
     * Shows a yes/no dialog whose answer goes to a DialogListener created with code 1. Returning
     * true marks the click as handled.
     */
    private boolean confirmDeleteLastLibreValues(Preference preference) {
        final DialogBuilder dialog = DialogType.YES_NO.create(this);
        final AlertDialog.Builder builder = dialog.builder;

        builder.setTitle(R.string.preferences_delete_last_libre_values);
        builder.setMessage(StringFormatter.format(builder.getContext().getString(R.string.preferences_delete_last_libre_values_summary)));
        dialog.listener = new DialogListener(this, 1);
        dialog.show();

        return true;
    }

    private boolean checkNightscout(Preference preference) {
        // The placeholder summary is shown at once, because the check itself is scheduled rather
        // than run inside the click.
        setSummary(R.string.key_nightscout_check, getString(R.string.preferences_nightscout_checking));
        AppLog.debug(StringFormatter.text("^^C.-.C.B5.HtE!N.5>RB;E R;N}H5][}EADCDz.}.CH"));
        AppState.schedule(0, true, new DialogListener(this, 0));

        return true;
    }

    /**
     * Sends a fixed value of 100.0, stamped with the current time and labelled as a test. Any
     * Throwable is reported, so the click still returns true.
     */
    private static boolean sendTestGlucoseNotification(Preference preference) {
        try {
            final Flags flags = Flags.build(ErrorReporter.CONTEXT);

            NfcReaderFactory.create(flags).send(DateT.getSysdate(), 100.0, "Test, this is not a real value!", flags);
        } catch (Throwable ex) {
            ErrorReporter.report(ex);
        }

        return true;
    }

    /**
     * Copies the target's stored value into its GlicemiaPreference when one is on screen. With
     * summary false the value is set only if it differs: a preference showing 120 with a stored
     * 120 is left alone, while a stored 130 is pushed. With summary true it is always set.
     */
    private void refreshGlucoseValue(NodeTarget target, boolean summary) {
        final GlicemiaPreference preference = (GlicemiaPreference) findPreference(target);

        if (preference != null) {
            try {
                final double value = target.getValue();

                // Compares two doubles exactly, so any tiny difference counts as a change.
                if (summary || preference.value != value)
                    preference.setValue(value);
            } catch (Throwable ex) {
                ErrorReporter.report(ex);
            }
        }
    }

    /**
     * Everything sits in one try, so the first failure is reported and every later step of this
     * refresh is skipped.
     */
    @Override
    public void onUpdateControls(String key) {
        try {
            AppLog.debug(StringFormatter.text("^\"!A@A!AJBAM5'*K],h}JC'ByJh!ydM',@hA!'h!}CCA!'yJ')1F|M)"), key);
            super.onUpdateControls(key);
            // The record count is re-read from the shared data table on every refresh.
            setSummary(KEY_INFO_RECORDS, INT.format(AppSession.dataTable.getCount(), ValueFormatter.DEFAULT));
            setSummaryFromValue(AlarmSettings.ALARM_SNOOZE);
            setSummaryFromValue(AlarmSettings.ALARM_VOLUME);
            setSummaryFromValue(NightscoutConfig.NIGHTSCOUT_URL);
            setSummaryFromValue(NightscoutConfig.NIGHTSCOUT_SECRET);
            setSummaryFromValue(CgmCheckAlarmReceiver.KEY_NOTIFICATION_CGM_TIMEOUT_MINS);
            setSummaryFromValue(GlucoseStatusFormatter.SUMMARY_LEVEL);
            setSummaryFromValue(GlucoseStatusFormatter.SUMMARY_ALARM_LIMIT);
            setSummaryFromValue(GlucoseStatusFormatter.SUMMARY_TIMEOUT);
            setSummaryFromList(AlarmSettings.ALARM_LIST);
            setSummaryFromList(AlarmSettings.ALARM_LIST_2);
            setSummaryFromList(NightscoutConfig.NIGHTSCOUT_LIST);
            setSummaryFromList(ListKeys.LIST_KEY);
            setRingtoneSummary(GlucoseStatusFormatter.RINGTONE_A);
            setRingtoneSummary(GlucoseStatusFormatter.RINGTONE_B);
            setRingtoneSummary(GlucoseStatusFormatter.RINGTONE_C);
            setRingtoneSummary(GlucoseStatusFormatter.RINGTONE_F);
            setRingtoneSummary(GlucoseStatusFormatter.RINGTONE_G);
            setRingtoneSummary(GlucoseStatusFormatter.RINGTONE_H);
            setRingtoneSummary(GlucoseStatusFormatter.RINGTONE_I);
            setRingtoneSummary(GlucoseStatusFormatter.RINGTONE_D);
            setRingtoneSummary(GlucoseStatusFormatter.RINGTONE_E);

            // Runs only when the changed key is the foreground setting. It matches the enabled
            // state of a fixed component to that setting.
            if (Objects.equals(key, AlarmSettings.FOREGROUND.key)) {
                // Log the foreground setting

                final boolean foreground = AlarmSettings.FOREGROUND.isEnabled();

                AppLog.info(StringFormatter.text("^!;U6(tU%=l&.6?56&w6l6?l\t3\\5"), Boolean.toString(foreground));

                // Enable or disable the component to match the foreground setting

                getPackageManager().setComponentEnabledSetting(
                        new ComponentName(StringFormatter.text("^2=ap=a'q2pZ+2o"),
                                StringFormatter.text("^u.pr.ptQur)%u/p,r.u;u.x,Qu/6")), foreground ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }

            // BLE

            final NodeTarget target = NodeTarget.find(key);

            // When the key maps to no NodeTarget, all of the key-specific steps below are skipped.
            if (target != null) {
                // Changing any option flagged INIT_BLUETOOTH stops the BLE service.
                if (target.options.has(ApplicationT.INIT_BLUETOOTH))
                    BleService.stop();

                // Live values

                if (KeyArrayUtil.contains(target, GlucoseKeys.glucose1, GlucoseKeys.glucose2, GlucoseKeys.glucose3, GlucoseKeys.glucose4, GlucoseKeys.glucose5)) {
                    refreshGlucoseValue(GlucoseKeys.glucose1, false);
                    refreshGlucoseValue(GlucoseKeys.glucose2, false);
                    refreshGlucoseValue(GlucoseKeys.glucose3, false);
                    refreshGlucoseValue(GlucoseKeys.glucose4, false);
                    refreshGlucoseValue(GlucoseKeys.glucose5, false);
                } else if (KeyArrayUtil.contains(target, GlucoseAlarmKeys.alarm1, GlucoseAlarmKeys.alarm2)) {
                    refreshGlucoseValue(GlucoseAlarmKeys.alarm1, false);
                    refreshGlucoseValue(GlucoseAlarmKeys.alarm2, false);
                } else {
                    // A change to the alarm list forces all seven threshold preferences and
                    // ALARM_LAST to reload, even when their values are unchanged.
                    if (target.equals(AlarmSettings.ALARM_LIST)) {
                        refreshGlucoseValue(GlucoseKeys.glucose1, true);
                        refreshGlucoseValue(GlucoseKeys.glucose2, true);
                        refreshGlucoseValue(GlucoseKeys.glucose3, true);
                        refreshGlucoseValue(GlucoseKeys.glucose4, true);
                        refreshGlucoseValue(GlucoseKeys.glucose5, true);
                        refreshGlucoseValue(GlucoseAlarmKeys.alarm1, true);
                        refreshGlucoseValue(GlucoseAlarmKeys.alarm2, true);
                        refreshGlucoseValue(AlarmSettings.ALARM_LAST, true);
                    }
                }
            }

            // Re-read on every call, including the one from onResume, so the summary follows
            // changes made in the system settings that openAppSettings opens.
            setSummary(R.string.key_battery_optimizations, getString(((PowerManager) getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName())
                    ? R.string.action_yes : R.string.action_no));
        } catch (Throwable ex) {
            ErrorReporter.report(ex);
        }
    }

    /**
     * Adds a WearableNodePreference for each registered device whose key is not yet on screen. It
     * never removes one, so devices that have gone stay listed. While the activity is alive it
     * posts ActionListener 9 again after BLE_SEARCH_TIMEOUT_MS.
     */
    public void updateBluetoothDevices() {
        try {
            final PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.key_bluetooth_devices));

            // With a layout that lacks this category the method returns before posting, so no
            // further passes are scheduled.
            if (category == null)
                return;

            // Add items

            for (final Device device : DeviceRegistry.instance.list()) {
                // Check for existing

                if (findPreference(device.target.key) == null) {
                    // Add

                    final WearableNodePreference preference = new WearableNodePreference(this);

                    preference.setTitle(device.getName());
                    preference.setSummary("%s");
                    preference.setKey(device.target.key);
                    category.addPreference(preference);
                }
            }

            // Search again (in 2 seconds)

            if (!destroyed)
                AppState.postDelayed(BLE_SEARCH_TIMEOUT_MS, new ActionListener(9, this));
        } catch (Throwable ex) {
            ErrorReporter.report(ex);
        }
    }

    /**
     * On success the summary shows the connected text. On failure it shows the exception's
     * localized message, which may be null.
     */
    private void testNightscoutConnection() {
        try {
            NightscoutConfig.CLIENT.check();
            setSummary(R.string.key_nightscout_check, getString(R.string.preferences_cloud_connected));
        } catch (Throwable ex) {
            AppLog.error(ex);
            setSummary(R.string.key_nightscout_check, ex.getLocalizedMessage());
        }

        AppLog.debug(StringFormatter.text("^\nJ,z,J,[x,y?plAB]KyxcLKpdNJN},K,Jypx],xCpxc}dH,K,>"));
    }

    private static boolean sendWearableMessage(Preference preference) {
        // Sends only the data path to the node chosen in the WEAR_NODE setting.
        WearableMessages.send(AlarmSettings.WEAR_NODE.nodeId(), WearableMessages.DATA_PATH);

        return true;
    }

    /**
     * Sends the start and data paths to the wearable node, then starts the local CGM check. Only a
     * failure of the local start is caught here; an exception from the send propagates to the
     * caller.
     */
    private static boolean startCgmWear(Preference preference) {
        // Start wearable on nodes

        WearableMessages.send(AlarmSettings.WEAR_NODE.nodeId(), WearableMessages.START_PATH, WearableMessages.DATA_PATH);

        // Start local alarm check

        try {
            CgmCheckAlarmReceiver.start();
        } catch (Throwable ex) {
            ErrorReporter.report(ex);
        }

        return true;
    }

    /**
     * Mirrors startCgmWear: it sends the stop and data paths, then stops the local CGM check,
     * reporting only a failure of the local stop.
     */
    private static boolean stopCgmWear(Preference preference) {
        // Stop wearable on nodes

        WearableMessages.send(AlarmSettings.WEAR_NODE.nodeId(), WearableMessages.STOP_PATH, WearableMessages.DATA_PATH);

        // Stop local alarm check

        try {
            CgmCheckAlarmReceiver.stop();
        } catch (Throwable ex) {
            ErrorReporter.report(ex);
        }

        return true;
    }

    private static boolean sendWearableAlert(Preference preference) {
        // Sends the alert and data paths to the configured wearable node.
        WearableMessages.send(AlarmSettings.WEAR_NODE.nodeId(), WearableMessages.ALERT_PATH, WearableMessages.DATA_PATH);

        return true;
    }

    /**
     * Opens the system page for this app's notifications, passing the package name and uid as
     * extras. The preference that triggers it is removed below Android O. Failures, such as no
     * activity handling the intent, are reported.
     */
    private boolean openNotificationSettings(Preference preference) {
        try {
            Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");

            intent.putExtra(StringFormatter.text("^F++V+Fn#FY:"), getPackageName());
            intent.putExtra(StringFormatter.text("^T22\"&:<"), getApplicationInfo().uid);
            intent.putExtra(StringFormatter.text("^t.OR-vO2;R-zvOPR2P]>Rt2Cjj+jC}LCIc"), getPackageName());

            startActivity(intent);
        } catch (Throwable ex) {
            ErrorReporter.report(ex);
        }

        return true;
    }

    private boolean openAppSettings(Preference preference) {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

            // A package: URI with this app's name selects its own details page.
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        } catch (Throwable ex) {
            ErrorReporter.report(ex);
        }

        return true;
    }

    /**
     * Subclasses override only this method to reuse all of the behaviour here with a different
     * preference XML.
     */
    @Override
    public int getLayoutId() {
        return R.xml.activity_glicemia_preferences;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the DiabetesM request code is handled; every other result stops after the call to
        // super.
        switch (requestCode) {
            case REQUEST_CODE_DIABETESM:
                try {
                    final Preference diabetesm = findPreference(KEY_DIABETESM_CONNECTION);

                    // The preference may be absent when it is not on the screen, so the lookup is
                    // checked for null before the cast.
                    if (diabetesm != null)
                        ((DiabetesmConnectionPreference) diabetesm).handleAuthentication(resultCode, data);
                } catch (Throwable ex) {
                    ErrorReporter.report(ex);
                }

                break;
        }
    }

    /**
     * Calls super first, then registers the request code, wires the click handlers, removes
     * preferences that do not apply, and finally starts the Bluetooth device passes.
     */
    @Override
    public void onInitControls(SharedPreferences settings) {
        super.onInitControls(settings);
        DiabetesmConnectionPreference.setRequestCode(REQUEST_CODE_DIABETESM);

        setOnPreferenceClickListener(R.string.key_delete_last_libre_values, new OptionClickListener(this, 0)); // confirmDeleteLastLibreValues
        setOnPreferenceClickListener(R.string.key_nightscout_check, new PreferenceClickHandler(this, 0)); // checkNightscout
        setOnPreferenceClickListener(R.string.key_notification_sound_message_test, new SoundTestClickListener(GlucoseStatusFormatter.MESSAGE));
        setOnPreferenceClickListener(R.string.key_notification_sound_battery_low_test, new SoundTestClickListener(GlucoseStatusFormatter.BATTERY_LOW));
        setOnPreferenceClickListener(R.string.key_notification_sound_cgm_timeout_test, new SoundTestClickListener(GlucoseStatusFormatter.CGM_TIMEOUT));
        setOnPreferenceClickListener(R.string.key_notification_sound_glucose_high_test, new SoundTestClickListener(GlucoseStatusFormatter.GLUCOSE_HIGH));
        setOnPreferenceClickListener(R.string.key_notification_sound_glucose_low_test, new SoundTestClickListener(GlucoseStatusFormatter.GLUCOSE_LOW));
        setOnPreferenceClickListener(R.string.key_notification_sound_glucose_very_high_test, new SoundTestClickListener(GlucoseStatusFormatter.GLUCOSE_VERY_HIGH));
        setOnPreferenceClickListener(R.string.key_notification_sound_glucose_very_low_test, new SoundTestClickListener(GlucoseStatusFormatter.GLUCOSE_VERY_LOW));
        setOnPreferenceClickListener(R.string.key_notification_sound_derivative_high_test, new SoundTestClickListener(GlucoseStatusFormatter.DERIVATIVE_HIGH));
        setOnPreferenceClickListener(R.string.key_notification_sound_derivative_low_test, new SoundTestClickListener(GlucoseStatusFormatter.DERIVATIVE_LOW));
        setOnPreferenceClickListener(R.string.key_tts_test, new ActionClickListener(0)); // sendTestGlucoseNotification
        setOnPreferenceClickListener(AlarmSettings.WEAR_NODE, new ToggleClickListener(0)); // sendWearableMessage
        setOnPreferenceClickListener(R.string.key_cgm_wear_start, new ActionClickListener(1)); // startCgmWear
        setOnPreferenceClickListener(R.string.key_cgm_wear_stop, new ToggleClickListener(1)); // stopCgmWear
        setOnPreferenceClickListener(R.string.key_cgm_wear_execute, new ActionClickListener(2)); // sendWearableAlert
        setOnPreferenceClickListener(R.string.key_notification_setup, new PreferenceClickHandler(this, 1)); //openNotificationSettings
        setOnPreferenceClickListener(R.string.key_battery_optimizations, new OptionClickListener(this, 1)); // openAppSettings

        // Remove DiabetesM when not connected

        if (!ConnectionState.isConnected())
            removePreference(R.string.key_diabetesm_category);

        // Remove ringtones

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the per-sound ringtone preferences are removed and
            // notification setup is kept. Below O the reverse happens.
            removePreference(GlucoseStatusFormatter.RINGTONE_A);
            removePreference(GlucoseStatusFormatter.RINGTONE_B);
            removePreference(GlucoseStatusFormatter.RINGTONE_C);
            removePreference(GlucoseStatusFormatter.RINGTONE_F);
            removePreference(GlucoseStatusFormatter.RINGTONE_G);
            removePreference(GlucoseStatusFormatter.RINGTONE_H);
            removePreference(GlucoseStatusFormatter.RINGTONE_I);
            removePreference(GlucoseStatusFormatter.RINGTONE_D);
            removePreference(GlucoseStatusFormatter.RINGTONE_E);
        } else removePreference(R.string.key_notification_setup);

        // Search BLE devices

        updateBluetoothDevices();
    }

    /**
     * Lets the DiabetesM file-hosting preference finish any pending authentication, then refreshes
     * all summaries, all before super.onResume. A failure is reported and does not block the
     * resume.
     */
    @Override
    public void onResume() {
        try {
            final Preference diabetesm = findPreference(CloudKeys.DIABETESM);

            if (diabetesm != null)
                ((FileHostingServicePreference) diabetesm).handleAuthentication();

            // Passes an empty key rather than the key of a changed setting.
            onUpdateControls("");
        } catch (Throwable ex) {
            ErrorReporter.report(ex);
        }

        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so the next Bluetooth pass does not post another one.
        destroyed = true;
        super.onDestroy();
    }
}
