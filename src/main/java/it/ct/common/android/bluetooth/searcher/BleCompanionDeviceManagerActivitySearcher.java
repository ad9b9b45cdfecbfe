/*
 * Finds BLE devices through the system companion-device pairing flow by launching a hidden helper
 * activity. startSearch stores the callback and flags in the activity's static fields, bumps a
 * search counter and starts the activity with ACTION_INSERT. The activity reports existing
 * associations as "paired" and, for unpaired searches, asks CompanionDeviceManager to associate,
 * reporting the chosen device from onActivityResult as "unpaired". finishSearch stops the
 * searcher, clears the shared statics and closes the activity. An ACTION_DELETE intent instead
 * removes the association for a given address.
 */
package it.ct.common.android.bluetooth.searcher;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import it.ct.common.android.ApplicationT;
import it.ct.common.java.AppLog;
import it.ct.common.java.Flags;
import it.ct.common.java.Maintain;

import unnamed.AppState;
import unnamed.BaseActivity;
import unnamed.BluetoothException;
import unnamed.CallbackWrapper;
import unnamed.CompanionHelper;
import unnamed.DeviceSearcher;
import unnamed.ErrorReporter;
import unnamed.SearchCallback;
import unnamed.StringFormatter;

/**
 * CompanionDeviceManager Activity-based BLE global searcher singleton
 */
@Maintain
public class BleCompanionDeviceManagerActivitySearcher extends DeviceSearcher
{
    /**
     * Companion pairing activity
     */
    public static final class CompanionPairingActivity extends BaseActivity
    {
        //--- Members ---
        public static SearchCallback callback;
        /**
         * callback and searchFlags are shared between startSearch and the activity; handleIntent
         * throws when either is null, and finishSearch sets both back to null.
         */
        public static Flags searchFlags;
        /**
         * Counts started searches, so a timer left from an earlier search does not end a later one.
         */
        private static int searchCount = 0;
        
        /**
         * Set on the first pause and never cleared, so every later resume ends the search.
         */
        public boolean paused = false;

        //--- Lifecycle ---
        @Override
        public final void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // The activity stays invisible; it only hosts the pairing flow and receives its
            // result.
            setVisible(false);

            handleIntent(getIntent());
        }

        @Override
        public final void onStart()
        {
            super.onStart();
        }

        @Override
        public final void onResume()
        {
            super.onResume();

            // This covers coming back from the system pairing dialog whether or not a device was
            // chosen; Android delivers onActivityResult before onResume, so a picked device is
            // added first.
            if (paused)
            {
                // Coming back after a pause ends the search
                finishSearch();
            }
        }

        @Override
        public final void onPause()
        {
            paused = true;
            super.onPause();
        }

        @Override
        public final void onNewIntent(Intent intent)
        {
            super.onNewIntent(intent);
            // An intent delivered to an existing instance is handled the same way as the one that
            // created it.
            handleIntent(intent);
        }

        public final void finishSearch()
        {
            // bleSearcher is the outer class's static set by startSearch; clearing callback here
            // makes a late onActivityResult return early.
            if (bleSearcher != null) bleSearcher.stop();
            callback = null;
            searchFlags = null;
            bleSearcher = null;
            finish();
        }

        @Override
        public final void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            super.onActivityResult(requestCode, resultCode, data);

            if (callback == null) return;
            // Only a result with request code 20200118 and RESULT_OK is taken; anything else is
            // ignored.
            if (requestCode == 20200118 && resultCode == Activity.RESULT_OK)
            {
                // The chosen device arrives as a ScanResult under the companion extra key, and its
                // BluetoothDevice is reported with the "unpaired" tag; the activity stays open
                // here.
                ScanResult result = data.getParcelableExtra("android.companion.extra.DEVICE");
                if (result == null) return;

                addDevice(result.getDevice(), callback, "unpaired");
            }
        }

        public final void handleIntent(Intent data)
        {
            AppLog.debug("B.LE CompanionDeviceManager instantiated activity");

            if (Intent.ACTION_INSERT.equals(data.getAction()))
            {
                try
                {
                    // This error is caught below, reported, and the search is finished.
                    if (callback == null || searchFlags == null) throw new InternalError("^M= jFXAc;}A5BF;}}@}uF\nA>A>c>5B>L;-FI5}>56B;[n");

                    CompanionDeviceManager manager = getSystemService(CompanionDeviceManager.class);

                    // PAIRED and UNPAIRED are checked independently, so flags holding both report
                    // existing associations first and then start a new association.
                    if (searchFlags.has(PAIRED))
                    {
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        if (adapter != null)
                        {
                            // Each stored association address is turned into a BluetoothDevice
                            // from the default adapter and reported with the "paired" tag.
                            for (String address : manager.getAssociations())
                            {
                                BluetoothDevice device = adapter.getRemoteDevice(address);
                                addDevice(device, callback, "paired");
                            }
                        }
                        else
                        {
                            // Without an adapter no paired device is reported, and the catch below
                            // ends the search.
                            throw new BluetoothException(1);
                        }
                    }

                    if (searchFlags.has(UNPAIRED))
                    {
                        // The callback is passed through CallbackWrapper.wrap, and PairingCallback
                        // is given this activity.
                        CompanionHelper.associate(manager, CallbackWrapper.wrap(callback), new PairingCallback(this));
                    }

                    if (searchFlags.has(UNPAIRED))
                    {
                        // Finish the search after a delay
                        final int search = searchCount;
                        AppState.schedule(60500L, () -> { if (search == searchCount) finishSearch(); });
                    }
                    else
                    {
                        // With only PAIRED set, the search ends as soon as the associations are
                        // reported.
                        finishSearch();
                    }
                }
                catch (Throwable e)
                {
                    ErrorReporter.report(e);
                    finishSearch();
                }
            }

            if (Intent.ACTION_DELETE.equals(data.getAction()))
            {
                // The association to remove is named by the "address" extra; the activity finishes
                // whether removal succeeds, fails or no address is given.
                String address = data.getStringExtra("address");
                if (address != null)
                {
                    try
                    {
                        getSystemService(CompanionDeviceManager.class).disassociate(address);
                    }
                    catch (Throwable e)
                    {
                        ErrorReporter.report(e);
                    }
                    finally
                    {
                        finish();
                    }
                }
                else
                {
                    finish();
                }
            }
        }
    }

    //--- Private members ---
    private static DeviceSearcher bleSearcher = null;

    //--- Lifecycle ---
    @Override
    public void startSearch(SearchCallback callback, Flags searchFlags)
    {
        // These statics are overwritten by every call, so only the latest search's callback and
        // flags are used.
        CompanionPairingActivity.callback = callback;
        CompanionPairingActivity.searchFlags = searchFlags;
        // Incremented before the activity is launched, which makes the delay timer of any earlier
        // search do nothing.
        CompanionPairingActivity.searchCount++;

        Context context = ApplicationT.getApplication();

        Intent intent = new Intent(context, CompanionPairingActivity.class);
        bleSearcher = this;
        intent.setAction(Intent.ACTION_INSERT);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    @Override
    public void stopSearch()
    {
    }

    @Override
    public String getName()
    {
        return StringFormatter.decode("^Awv5rDPwD@tRP)tyrDrut.B);PRP;,");
    }
}
