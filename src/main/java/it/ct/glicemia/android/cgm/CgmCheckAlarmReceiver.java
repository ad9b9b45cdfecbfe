/*
 * Checks every minute, from a self-rearming one-shot alarm, whether glucose readings have gone
 * stale, and shows or hides a status notification. The alarm fires onReceive, which holds a short
 * wake lock, re-arms the alarm, and proceeds only if isCgmEnabled finds an active source. start
 * and stop both go through scheduleAlarm, and isRunning looks up the same pending broadcast
 * without creating it. The intent built in scheduleAlarm and isRunning must match in action,
 * class, package and request code, or the lookup and cancel will not find the scheduled alarm.
 */
package it.ct.glicemia.android.cgm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.ct.common.android.ApplicationT;
import it.ct.common.android.bluetooth.BleService;
import it.ct.common.java.DateT;
import it.ct.common.java.Flags;
import it.ct.common.java.Maintain;
import it.ct.common.java.AppLog;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.AppSession;

import java.util.Objects;

import unnamed.AlarmSettings;
import unnamed.Device;
import unnamed.DeviceRegistry;
import unnamed.GlucoseStatusFormatter;
import unnamed.NodeTarget;
import unnamed.StringFormatter;
import unnamed.TimedWakeLock;

@Maintain
public class CgmCheckAlarmReceiver extends BroadcastReceiver {

    private static final long SLEEP_MS = 60_000;
    private static final int REQUEST_CODE = 1801011811;
    private static final long WAKELOCK_TIMEOUT_MS = 500;
    private static final long MAX_DELAY_MINS = 240;

    public static final NodeTarget KEY_NOTIFICATION_CGM_TIMEOUT_MINS = NodeTarget.of(R.string.key_notification_cgm_timeout_mins, 15);

    /**
     * Source selectors passed to isCgmEnabled; onReceive passes ALL for the general check and
     * BLE_LOCAL alone to decide whether to reset Bluetooth.
     */
    private static final Flags BLE_LOCAL = Flags.build("Fgacccar01");
    private static final Flags BLE_REMOTE = Flags.build("Fgacccar02");
    private static final Flags WEAR_REMOTE = Flags.build("Fgacccar03");
    private static final Flags ALL = Flags.build(BLE_LOCAL, BLE_REMOTE, WEAR_REMOTE);

    private static boolean isCgmEnabled(Flags sources) {
        if (sources.has(WEAR_REMOTE)) {
            if (AlarmSettings.cgm.isOn()) {
                AppLog.info(StringFormatter.decode("^cyia%;uO.%Q&aPN;;%Pz%QazNaA%u>aAuzPD"));
                return true;
            }
        }
        if (sources.hasAny(BLE_LOCAL, BLE_REMOTE)) {
            if (!BleService.isStarted()) {
                AppLog.info(StringFormatter.decode("^KhXTw;@?vx5w)TB-z,5TvxH5CzzC-T;@Tw;@?vx5w"));
                return false;
            }
            if (!Device.ready.isOn()) {
                AppLog.info(StringFormatter.decode("^jXfnNzd.-ARNPn-AJRIHHI,nNzd.-ARNnzCn.}}nH}IzHCd"));
                return false;
            }
            for (Device device : DeviceRegistry.devices.getAll()) {
                if (sources.has(BLE_LOCAL) && device.address != null && device.active == true) {
                    AppLog.info(StringFormatter.decode("^g\n7q[M@CL[}NqCLX[8hh8Iq}[3JH[q(p/4qHhMM[H8[}q8hq8IJ4q}[3JH["), device.displayName());
                    return true;
                } else if (sources.has(BLE_REMOTE) && !Objects.equals(device.remote.remoteName(), "<none>")) {
                    AppLog.info(StringFormatter.decode("^k_{1}!A@K}H;1@K8}4MM4d1H}XIC}1/:&S1CM!!}C4}H14M13}Aj13A4Cd"), device.displayName());
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The wake lock is held for at most WAKELOCK_TIMEOUT_MS and released when the try block
        // ends.
        try (TimedWakeLock wl = TimedWakeLock.acquire(WAKELOCK_TIMEOUT_MS)) {
            AppLog.debug(StringFormatter.decode("^L2)+q^vO^&uQ^N,C^1(+1)"));
            // Re-arms first because AlarmManager.set is one-shot, so the minute-by-minute chain
            // continues even if a later step throws.
            scheduleAlarm(true);
            if (isCgmEnabled(ALL)) {
                ApplicationT application = ApplicationT.getApplication();
                application.initialize(Flags.build(ApplicationT.INIT_ALL, ApplicationT.INIT_ONCE));
                double mins = DateT.getMinutesBetween(DateT.getSysdate(), AppSession.current.lastReadingTime());
                double cgmTimeout = KEY_NOTIFICATION_CGM_TIMEOUT_MINS.value();
                // A timeout of 0 or less disables the warning, and gaps of MAX_DELAY_MINS or more
                // are ignored. With a timeout of 15 and a gap of 20 minutes, 15 < 20 < 240, so the
                // notification is shown with 20. With a gap of 300 minutes it is hidden instead.
                if (cgmTimeout > 0 && cgmTimeout < mins && mins < MAX_DELAY_MINS) {
                    AppLog.warning(StringFormatter.decode("^?5Rj)#qYpj&=)"));
                    String title = application.getString(R.string.notification_cgm_timeout_title);
                    String text = application.getString(R.string.notification_cgm_timeout_text);
                    // The gap is truncated to whole minutes for the message, so 20.7 shows as 20.
                    GlucoseStatusFormatter.instance.show(title, StringFormatter.format(text, (int)mins), false);
                    //se il cgm è in BLE_LOCAL riavvio il ble
                    if (isCgmEnabled(BLE_LOCAL)) {
                        BleService.reset();
                    }
                } else {
                    GlucoseStatusFormatter.instance.hide();
                }
            }
        }
    }

    public static boolean isRunning() {
        Context context = ApplicationT.getApplication().getBaseContext();
        Intent intent = new Intent(StringFormatter.decode("^}hvBhvCd}BAI},v,J]!y}]v CI HABc3d,!I7ABA}jA!v g^ _6 k\\"));
        intent.setClass(context, CgmCheckAlarmReceiver.class);
        intent.setPackage(StringFormatter.decode("^2=ap=a'q2pZ+2o"));
        // FLAG_NO_CREATE makes getBroadcast return null instead of creating an intent, so a
        // non-null result means a matching pending broadcast exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent != null;
    }

    private static void scheduleAlarm(boolean enabled) {
        Context context = ApplicationT.getApplication().getBaseContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            AppLog.error(StringFormatter.decode("^>qPPQwgD&)(/5u(g>][gquqvO"));
            return;
        }
        Intent intent = new Intent(StringFormatter.decode("^}hvBhvCd}BAI},v,J]!y}]v CI HABc3d,!I7ABA}jA!v g^ _6 k\\"));
        intent.setClass(context, CgmCheckAlarmReceiver.class);
        intent.setPackage(StringFormatter.decode("^2=ap=a'q2pZ+2o"));
        // When disabling, the intent is still created, so that the cancel branch below has a
        // matching intent to remove.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (enabled) {
            AppLog.debug(StringFormatter.decode("^c2&1|%s/=+ -xA 's'O)"));
            // Wall-clock time with wakeup: the device is woken about SLEEP_MS (one minute) from
            // now, replacing any earlier alarm with the same intent.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SLEEP_MS, pendingIntent);
        } else if (pendingIntent != null) {
            AppLog.warning(StringFormatter.decode("^-&O0'r&)q9.R]90r0us"));
            // Cancels both the scheduled alarm and the pending intent itself, so a later isRunning
            // returns false.
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    public static void start() {
        CgmCheckAlarmReceiver.scheduleAlarm(true);
    }

    public static void stop() {
        CgmCheckAlarmReceiver.scheduleAlarm(false);
    }

}
