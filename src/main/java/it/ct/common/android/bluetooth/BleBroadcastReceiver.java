/*
 * Starts or stops BleService in response to Bluetooth adapter state broadcasts. BleService
 * registers an instance of this receiver when it starts, and each broadcast first makes sure the
 * application is initialized.
 */
package it.ct.common.android.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.ct.common.android.ApplicationT;
import it.ct.common.java.AppLog;
import it.ct.common.java.Flags;
import it.ct.common.java.Maintain;

import unnamed.StringFormatter;

/**
 * BLE events broadcast receiver
 */
@TargetApi(18)
@Maintain
public class BleBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        AppLog.trace(StringFormatter.decode("^zpdA_!)r)u;)s_(5v/sr/6._\r9\t6"), intent.getAction());
        // Initialization runs before the action is checked, so any broadcast delivered here
        // triggers it, with INIT_ONCE passed along with INIT_ALL.
        ApplicationT.getApplication().initialize(Flags.build(ApplicationT.INIT_ALL, ApplicationT.INIT_ONCE));

        try
        {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
            {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // The state is read from the default adapter at handling time, not from the
                // intent's extras.
                int state = adapter.getState();
                AppLog.debug(StringFormatter.decode("^d+jy*9v%v6@v?*QzxP?%PB]*RvC*B]P]v*W\nT?"), state);

                // STATE_TURNING_ON and any other state fall through with no action; start and stop
                // both return at once when the service is already in the wanted state.
                switch (state)
                {
                case BluetoothAdapter.STATE_ON:
                    BleService.start();
                    break;

                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_TURNING_OFF:
                    BleService.stop();
                    break;
                }
            }
        }
        catch (Throwable e)
        {
            // Errors from start(), which declares BluetoothException, or from the adapter lookup
            // are logged and never rethrown out of onReceive.
            AppLog.exception(e);
        }
    }
}
