/*
 * Drives a repeating alarm that opens the CGM measurement activity. start sets the cgmActive
 * setting and schedules a one-shot alarm. Each time the alarm fires, onReceive schedules the next
 * one and launches the activity unless the last launch was too recent. stop cancels the alarm and
 * clears the setting. isRunning, scheduleNext and stop find the alarm through a PendingIntent with
 * one fixed request code, and cgmActive decides whether the chain continues.
 */
package it.ct.glicemia.android.cgm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.SystemClock;

import it.ct.common.android.ApplicationT;
import it.ct.common.java.AppLog;
import it.ct.common.java.DateT;
import it.ct.common.java.Flags;
import it.ct.common.java.Maintain;

import unnamed.AppSettings;
import unnamed.CgmMonitor;
import unnamed.StringUtil;
import unnamed.WakeLockGuard;

@Maintain
public class CgmAlarmReceiver extends BroadcastReceiver
{
  /**
   * Request code that identifies the alarm's PendingIntent; the lookups in isRunning, scheduleNext
   * and stop only match each other because they share this value.
   */
  private static final int REQUEST_CODE = 1701011711;
  private static final long WAKELOCK_TIMEOUT_MS = 2000L;

  /**
   * Reports the cgmActive setting, and also restarts the alarm through start when the setting is
   * on but no alarm PendingIntent exists.
   */
  public static boolean isActivated()
  {
    boolean activated = AppSettings.cgmActive.getBoolean();
    if ((activated) && (!isRunning()))
    {
      AppLog.warning(StringUtil.decode("^^e\r2BJBhy2CKB]JC@2]Sj2KLj2hSKKcK}12\rBKSBJJ32hCiA[C@SJcK}"));
      start();
    }
    return activated;
  }

  public static boolean isRunning()
  {
    Context context = ApplicationT.getApplication().getBaseContext();
    // With FLAG_NO_CREATE, getBroadcast returns null instead of creating anything when no matching
    // PendingIntent exists, so this check has no side effect.
    return PendingIntent.getBroadcast(context, 1701011711, new Intent(context, CgmAlarmReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;
  }

  private static void scheduleNext()
  {
    // When cgmActive is off, nothing is scheduled and the chain ends after the current alarm.
    if (AppSettings.cgmActive.getBoolean())
    {
      AppLog.debug("Scheduling alarm for next launch");
      Context context = ApplicationT.getApplication().getBaseContext();
      AlarmManager alarmManager = (AlarmManager)context.getSystemService("alarm");
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1701011711, new Intent(context, CgmAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      long now = SystemClock.elapsedRealtime();
      // This is a single-shot alarm at elapsed realtime plus the interval; with an interval of 5
      // minutes it fires 300000 ms from now, and repetition comes from onReceive calling
      // scheduleNext again.
      alarmManager.set(2, 60L * 1000L * AppSettings.cgmIntervalMinutes.getInt() + now, pendingIntent);
      if (CgmMonitor.enabled)
        CgmMonitor.updateRunning(isRunning());
    }
  }

  public static void execute()
  {
    AppLog.debug("Launching CGM activity");
    ContextWrapper application = ApplicationT.getApplication();
    Intent intent = new Intent(application.getBaseContext(), ActivityMisurazioneWearCgm2.class);
    intent.addFlags(268468224);
    ApplicationT.getApplication().startActivity(intent);
    // The launch time is recorded here so that onReceive can skip alarms that follow it too
    // closely.
    AppSettings.lastCgmLaunch.setValue(DateT.getSysdate());
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // try-with-resources releases the wake lock on every exit, including the early returns; the
    // timeout passed is 2000 ms.
    try (WakeLockGuard wakeLock = WakeLockGuard.acquire(2000L))
    {
      if (!isActivated())
        return;
      ApplicationT.getApplication().initialize(Flags.build(ApplicationT.INIT_ALL, ApplicationT.INIT_ONCE));
      // The next alarm is scheduled before the skip check, so the chain continues even when this
      // alarm launches nothing.
      scheduleNext();
      // With an interval of 5 minutes the threshold is 4 × 60000 = 240000 ms, so an alarm 180000
      // ms after the last launch is skipped and one 270000 ms after it launches.
      DateT lastLaunch = AppSettings.lastCgmLaunch.getDate();
      // Skip when the last launch is less than one interval (minus a minute) ago
      if (DateT.getMsBetween(DateT.getSysdate(), lastLaunch) < 60L * 1000L * (-1 + AppSettings.cgmIntervalMinutes.getInt()))
        return;
      AppLog.debug("Alarm triggered app");
      execute();
    }
    catch (Throwable e)
    {
      AppLog.error(e);
    }
    finally
    {
      AppLog.debug("Alarm handling completed");
    }
  }

  /**
   * start and stop are synchronized on the class, so their updates to the setting and the alarm do
   * not interleave.
   */
  public static synchronized void start()
  {
    AppLog.debug("Starting CGM function");
    AppSettings.cgmActive.setValue(Boolean.valueOf(true));
    scheduleNext();
    AppLog.debug("Started CGM function");
    if (CgmMonitor.enabled)
      CgmMonitor.updateRunning(isRunning());
  }

  public static synchronized void stop()
  {
    AppLog.debug("Stopping CGM function");
    Context context = ApplicationT.getApplication().getBaseContext();
    AlarmManager alarmManager = (AlarmManager)context.getSystemService("alarm");
    // The same request code and intent match the scheduled alarm, so it can be cancelled;
    // cancelling the PendingIntent as well makes isRunning return false afterwards.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1701011711, new Intent(context, CgmAlarmReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    if (pendingIntent != null)
    {
      alarmManager.cancel(pendingIntent);
      pendingIntent.cancel();
    }
    AppSettings.cgmActive.setValue(Boolean.valueOf(false));
    AppLog.debug("Stopped CGM function");
  }
}
