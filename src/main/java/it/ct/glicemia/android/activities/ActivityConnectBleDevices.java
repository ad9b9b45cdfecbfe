/*
 * Short-lived watch screen that lists Bluetooth devices as the shared BleRegistry reports them. It
 * closes itself once it has seen as many devices as the registry holds, or after ten seconds.
 * connectBluetoothDevices opens it from the application context only when the adapter is on.
 * onResume subscribes a listener under this screen's id and onPause removes it with the same id.
 * Each new device goes into a set, and the text view is rebuilt from that set on every new device
 * and every ambient change.
 */
package it.ct.glicemia.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import it.ct.common.android.ApplicationT;
import it.ct.common.android.wearable.WearableService;
import it.ct.common.java.AppLog;
import it.ct.common.java.Flags;
import it.ct.common.java.Maintain;
import it.ct.glicemia.R;
import it.ct.glicemia.android.GlicemiaWear;

import java.util.HashSet;
import java.util.Set;

import unnamed.BaseActivity;
import unnamed.BleDevice;
import unnamed.BleRegistry;
import unnamed.DataTable;
import unnamed.ErrorReporter2;
import unnamed.IdProvider;
import unnamed.NfcConnector2;
import unnamed.NfcFlags;
import unnamed.NfcHandlers;
import unnamed.WearNodeHandler;

@Maintain
public class ActivityConnectBleDevices extends BaseActivity {

    //Const's
    private static final long TIMEOUT_MS = 10000L;

    //Vars
    private final IdProvider idProvider = new IdProvider();

    //GUI's
    private TextView textViewDevices;

    //Model
    private final Set<BleDevice> devices = new HashSet<>();

    //processNfc
    private void processNfc(Intent intent) {
        Flags nfcFlags = NfcHandlers.baseFlags.add(NfcFlags.DEFAULT);
        if (NfcConnector2.isNfcIntent(intent)) {
            try {
                NfcHandlers.handlerFor(nfcFlags).handle(this, intent, nfcFlags);
            } catch (Throwable tr) {
                ErrorReporter2.report(tr, nfcFlags);
            }
        }
    }

    //onPause
    @Override
    public void onPause() {
        BleRegistry.INSTANCE.broadcaster.unsubscribe(idProvider.get());
        super.onPause();
    }

    //onRefresh
    @Override
    public void onRefresh() {
        try {
            DataTable table = new DataTable();
            // The CRLF separator puts each appended entry on its own line: name and version, then
            // the search hint, then one line per device.
            table.separator = "\r\n";
            table.append(ApplicationT.getAppName() + " " + ApplicationT.getAppVersion());
            table.append(getString(R.string.preferences_bluetooth_search));
            for (BleDevice device : devices)
                if (device != null) table.append(device.describe());
            textViewDevices.setText(table.toString());
        } catch (Throwable tr) {
            AppLog.error(tr);
        }
    }

    //onResume
    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("DBG B.LE - ActivityConnectBleDevices.onResume");

        //Subscribe
        BleRegistry.INSTANCE.broadcaster.subscribe((BleRegistry.Listener) (nfcFlags, device) -> {
            // Only a non-null device not already in the set changes anything; repeats are dropped
            // before the refresh and the count.
            if (device != null)
                if (!devices.contains(device)) {
                    devices.add(device);

                    //Refresh
                    onRefresh();

                    //Count
                    AppLog.debug(
                            "DBG B.LE - ActivityConnectBleDevices.onResume(%1$d, %2$d)",
                            devices.size(), BleRegistry.INSTANCE.devices.size());
                    // Finishes once the local count reaches the registry count. With 2 registered
                    // devices, the first arrival gives 1 >= 2, which is false; the second gives 2
                    // >= 2 and closes the screen. With an empty registry, the first new device
                    // closes it.
                    if (devices.size() >= BleRegistry.INSTANCE.devices.size()) {
                        AppLog.debug("DBG B.LE - ActivityConnectBleDevices.onResume -> finish");
                        finish();
                    }
                }
        }, idProvider.get());

        //Wearable
        {
            //Wearable
            WearableService.requestNode(new WearNodeHandler((GlicemiaWear) ApplicationT.getApplication()));

            //GUI's
            onRefresh();
        }
    }

    //connectBluetoothDevices
    public static void connectBluetoothDevices() {
        AppLog.info("DBG B.LE - ActivityConnectBleDevices.connectBluetoothDevices");
        // With the adapter off only the first log line is written and no screen opens.
        if (BleDevice.ADAPTER.isEnabled()) {
            AppLog.info("DBG B.LE - ActivityConnectBleDevices.connectBluetoothDevices OPENING ACTIVITY");
            Context context = ApplicationT.getApplication();
            Intent intent = new Intent(context, ActivityConnectBleDevices.class);
            // NEW_TASK is needed because the start comes from the application context, not from an
            // activity; CLEAR_TASK drops any earlier task so the screen starts fresh.
            intent.setFlags
                    (Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    //onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Initialize
        ApplicationT.getApplication().initialize(
                Flags.build(
                        it.ct.common.android.ApplicationT.INIT_ALL,
                        it.ct.common.android.ApplicationT.INIT_ASYNC,
                        it.ct.common.android.ApplicationT.INIT_ONCE)
        );

        //Wearable
        setContentView(R.layout.activity_connect_ble_devices);
        setAmbientEnabled();

        //GUI's
        textViewDevices = (TextView) findViewById(R.id.text_view_devices);

        //Timeout
        new Handler().postDelayed(this::finish, TIMEOUT_MS);
    }

    //onEnterAmbient
    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        // Each ambient change redraws the device list.
        onRefresh();
    }

    //onExitAmbient
    @Override
    public void onExitAmbient() {
        super.onExitAmbient();
        onRefresh();
    }

    //onUpdateAmbient
    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();
        onRefresh();
    }
}
