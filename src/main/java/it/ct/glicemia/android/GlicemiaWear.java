/*
 * Application object for the watch app that fills in the startup hooks of AppBase, each override
 * calling its super version first and then adding this app's step. Tables are cleared and loaded
 * from two CSV files, then trimmed by the retention setting, and logging is set up and torn down
 * through the AppLog chain. setChange starts or stops both session broadcasters together.
 * initCloud closes the shared poller and asks the wearable layer for a node; that callback calls
 * startPolling, which schedules a repeating poll task and subscribes a listener to readings.
 */
package it.ct.glicemia.android;

import it.ct.common.android.ApplicationT;
import it.ct.common.android.wearable.WearableService;
import it.ct.common.java.AppLog;
import it.ct.common.java.DateT;
import it.ct.common.java.Flags;
import it.ct.glicemia.R;
import it.ct.glicemia.android.activities.ActivityConnectBleDevices;
import it.ct.glicemia_base.java.AppSession;
import it.ct.glicemia_base.java.libre.LibreSession;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import unnamed.AppBase;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.CsvColumns;
import unnamed.LogConfig;
import unnamed.NfcHandlers;
import unnamed.PollTask;
import unnamed.Poller;
import unnamed.StringUtil;
import unnamed.WearSyncHandler;

public class GlicemiaWear extends AppBase {

    //Vars
    public final Poller poller = new Poller();

    //startPolling
    public static void startPolling(GlicemiaWear application, Poller poller, String appTitle, Flags nfcFlags) {

        //Validations
        if (!AppState.INSTANCE.isReady()) return;

        //Title and flags
        AppState.INSTANCE.title = appTitle;
        AppState.INSTANCE.flags = nfcFlags;

        //Polling (every 2 minutes)
        synchronized (poller) {
            try {
                // The executor is made once per poller and reused on later calls; the lock keeps
                // two callers from each making one.
                if (poller.executor == null) {
                    poller.executor = Executors.newScheduledThreadPool(10);
                }
                // Initial delay 0 runs the first poll at once; the fixed delay of 120000 ms (two
                // minutes) counts from the end of one run to the start of the next. A failure here
                // is logged, and the subscription below still runs.
                poller.executor.scheduleWithFixedDelay(
                        new PollTask(poller, AppState.INSTANCE.pollListener), 0L, 120000L, TimeUnit.MILLISECONDS);
            } catch (Throwable tr) {
                AppLog.error(tr);
            }
        }

        //Subscribe
        AppState.INSTANCE.readingBroadcaster.subscribe(
                poller.new Subscriber<>(AppState.INSTANCE.pollListener), poller.idProvider.get());
    }

    //closeLog
    @Override
    public final void closeLog() {
        super.closeLog();
        // Each close is wrapped on its own so one failing logger does not stop the rest; head is
        // cleared afterwards so the closed chain is dropped.
        for (AppLog rc = AppLog.head; rc != null; rc = rc.next) {
            try {
                rc.close();
            } catch (Throwable ignored) {
            }
        }
        AppLog.head = null;
    }

    //initObjects
    @Override
    public final void initObjects() {
        super.initObjects();
        WearableService.messageReceiver = new WearSyncHandler();
    }

    //initTables
    @Override
    public final void initTables() {
        super.initTables();
        // Both row sets are emptied before the loads, then each file in the app data dir is read
        // with the same three column flags.
        LibreSession.INSTANCE.rows.clear();
        AppSession.INSTANCE.rows.clear();
        Flags fileLoadFlags = Flags.build(CsvColumns.COLUMN_A, CsvColumns.COLUMN_B, CsvColumns.COLUMN_C);
        LibreSession.INSTANCE.load(new File(getAppDataDir(), "GlicemiaWearPatches.csv"), fileLoadFlags);
        AppSession.INSTANCE.load(new File(getAppDataDir(), "GlicemiaWearMisurazioni.csv"), fileLoadFlags);
    }

    //setChange
    @Override
    public final void setChange(boolean change) {
        super.setChange(change);
        // true starts both broadcasters and false stops both, so the two sessions share one state.
        if (change) LibreSession.INSTANCE.broadcaster.start();
        else LibreSession.INSTANCE.broadcaster.stop();
        if (change) AppSession.INSTANCE.broadcaster.start();
        else AppSession.INSTANCE.broadcaster.stop();
    }

    //initBluetooth
    @Override
    public final void initBluetooth() {
        super.initBluetooth();
        ActivityConnectBleDevices.connectBluetoothDevices();
    }

    //initCloud
    @Override
    public final void initCloud() {
        super.initCloud();

        //Closing, then reopening
        poller.close();

        //Identity
        WearableService.requestNode(new WearableService.NodeListener() {
            @Override
            public final void onNode(String id, String displayName) {
                try {
                    // isSelf is true only when the reported node id equals the local node id.
                    AppState.INSTANCE.isSelf = Objects.equals(AppState.identity.localNodeId(), id);

                    //Cloud
                    startPolling(GlicemiaWear.this, poller,
                            StringUtil.format("%1$s (%2$s)", getString(R.string.app_name), displayName),
                            NfcHandlers.DEVICE_FLAGS);
                } catch (Throwable tr) {
                    AppLog.error(tr);
                }
            }
        });
    }

    //initLog
    @Override
    public final void initLog() {
        super.initLog();
        //AppLog
        it.ct.common.android.ApplicationT.initLog(AppSettings.logSettings);
        //Consumers
        AppLog.register(new LogConfig(Flags.EMPTY));
    }

    //loadTables
    @Override
    public final void loadTables() {
        super.loadTables();
        loadTable(LibreSession.INSTANCE);
        loadTable(AppSession.INSTANCE);
        // Runs after both loads, dropping data older than the current time minus the retention
        // setting.
        AppBase.trimBefore(DateT.getSysdate().sub(AppSettings.retention));
    }
}
