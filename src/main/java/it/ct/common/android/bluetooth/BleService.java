/*
 * Keeps a process-wide started flag for BLE handling and sends lifecycle events to registered
 * listeners. start() fires STARTING, registers the adapter-state receiver, fires STARTED and then
 * starts DeviceRegistry.instance; stop() fires STOPPING, stops the registry and fires STOPPED.
 * Both are static and test and set the flag under the class lock, so repeated calls do nothing.
 * reset() throttles a stop-then-reset sequence run through AppState.schedule, and the Service
 * instance itself only hands out a binder and calls stop() when destroyed.
 */
package it.ct.common.android.bluetooth;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import it.ct.common.android.ApplicationT;
import it.ct.common.java.AppLog;
import it.ct.common.java.DateT;
import it.ct.common.java.Flags;
import it.ct.common.java.Maintain;

import java.util.ArrayList;

import unnamed.AppState;
import unnamed.BluetoothException;
import unnamed.DeviceRegistry;
import unnamed.ListenerRegistry;
import unnamed.NodeTarget;
import unnamed.ResetTask;
import unnamed.StringFormatter;

/**
 * Main service class
 */
@TargetApi(18)
@Maintain
public class BleService extends Service
{
    /**
     * Event listener
     */
    public static interface BleEventListener
    {
        /**
         * Called on the thread that raised the event; an exception thrown here is logged by
         * onBleServiceEvent and does not stop delivery to other listeners.
         */
        void onBleEvent(Flags event);
    }

    /**
     * Each lifecycle event flag has ApplicationT.TO_WEAR added to it.
     */
    public static final Flags BLE_STARTING = Flags.build("Fcabbs02").add(ApplicationT.TO_WEAR);
    public static final Flags BLE_STARTED = Flags.build("Fcabbs03").add(ApplicationT.TO_WEAR);
    public static final Flags BLE_STOPPING = Flags.build("Fcabbs04").add(ApplicationT.TO_WEAR);
    public static final Flags BLE_STOPPED = Flags.build("Fcabbs05").add(ApplicationT.TO_WEAR);

    //--- Private members ---
    private static final long RESET_START_DELAY_MS = 4000L;
    /**
     * The stop runs RESET_START_DELAY_MS after reset(), and the ResetTask runs this many ms after
     * that, so with both at 4000 ms the task runs 8000 ms after reset().
     */
    private static final long RESET_STOP_DELAY_MS = 4000L;
    /**
     * Fifteen minutes (900000 ms): reset() does nothing until more than this has passed since the
     * stored last reset.
     */
    private static final long MIN_RESET_TIME_MS = 900000L;

    /**
     * Persistent last-reset time, created with the current system date passed as its initial
     * value.
     */
    private static final NodeTarget KEY_BLE_LAST_RESET = NodeTarget.create("it.ct.glicemia.android.cgm.ble_last_reset", DateT.getSysdate());

    private static final BleBroadcastReceiver receiver = new BleBroadcastReceiver();
    private static final IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

    private static final ListenerRegistry<BleEventListener> listeners = new ListenerRegistry<>();
    /**
     * Volatile so isStarted() sees writes made under the class lock from other threads without
     * taking the lock.
     */
    private static volatile boolean started = false;

    //--- Accessors ---
    public static ListenerRegistry<BleEventListener> getListeners()
    {
        return listeners;
    }

    public static boolean isStarted()
    {
        return started;
    }

    //--- Events ---
    public static void onBleServiceEvent(Flags event)
    {
        // Listeners run synchronously on the calling thread, one after another.
        for (BleEventListener listener : (ArrayList<BleEventListener>) listeners.getAll())
        {
            try
            {
                listener.onBleEvent(event);
            }
            catch (Throwable e)
            {
                AppLog.exception(e);
            }
        }
    }

    //--- Lifecycle ---
    public BleService()
    {
        AppLog.debug(StringFormatter.decode("^.W]N c1O?/21 2O1'Q1|"));
        // Creating the service also triggers the one-time application initialization, as the
        // broadcast receiver does.
        ApplicationT.getApplication().initialize(Flags.build(ApplicationT.INIT_ALL, ApplicationT.INIT_ONCE));
    }

    public static void start() throws BluetoothException
    {
        synchronized (BleService.class)
        {
            // Check and set happen together under the class lock, so of two concurrent callers
            // only one goes on; the events and receiver registration below run outside the lock.
            if (started) return;
            started = true;
        }

        onBleServiceEvent(BLE_STARTING);

        Context context = ApplicationT.getApplication().getBaseContext();
        AppLog.debug(StringFormatter.decode("^Ls3hEg}DC}RB;Epk.;RH}.CEwC]D65DH}EC.5.Rc.CY"));
        // Registers with the application's base context for ACTION_STATE_CHANGED, so adapter state
        // changes reach BleBroadcastReceiver.
        context.registerReceiver(receiver, intentFilter);

        onBleServiceEvent(BLE_STARTED);

        // Device handling starts only after STARTED has been delivered to every listener.
        DeviceRegistry.instance.start(false);
    }

    public static void stop()
    {
        synchronized (BleService.class)
        {
            if (!started) return;
            started = false;
        }

        AppLog.debug(StringFormatter.decode("^%7NDj])&//#+0"));

        onBleServiceEvent(BLE_STOPPING);

        // The registry is stopped between STOPPING and STOPPED, so listeners see STOPPED only
        // after it returns.
        DeviceRegistry.instance.stop();

        onBleServiceEvent(BLE_STOPPED);
    }

    public static synchronized void reset()
    {
        DateT sysdate = DateT.getSysdate();
        // Example: with the last reset stored at 10:00, a call at 10:10 is 600000 ms apart and
        // does nothing; at 10:16 it is 960000 ms apart, so the reset runs and 10:16 becomes the
        // new last reset.
        if (DateT.getMsBetween(sysdate, KEY_BLE_LAST_RESET.getDate()) > MIN_RESET_TIME_MS)
        {
            AppLog.warning(StringFormatter.decode("^[1hIa3PD%QB.w;vaO.B%zNNzDa,zNRW,zu>z"));

            // The date is stored before scheduling, so further calls in the next fifteen minutes
            // are ignored even while the scheduled stop and reset are pending; synchronized keeps
            // two callers from both passing the check.
            KEY_BLE_LAST_RESET.setDate(sysdate);
            AppState.schedule(RESET_START_DELAY_MS, BleService::stop);
            AppState.schedule(RESET_START_DELAY_MS + RESET_STOP_DELAY_MS, new ResetTask());
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns a plain Binder with no interface, so binding clients get no methods to call.
        return new Binder();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks Android to call onRebind when a client binds again after all clients
        // had unbound.
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Destroying the service stops BLE handling before the platform cleanup runs.
        stop();
        super.onDestroy();
    }
}
