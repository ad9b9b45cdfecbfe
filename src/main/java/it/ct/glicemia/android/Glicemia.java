/*
 * Application object for the glucose app, which fills the setup hooks inherited from GlicemiaBase
 * with tables, logging, cloud sync and glucose alarms. onInitTables clears and re-registers the
 * backing files of each store, chooses the patch calibrator, and makes every change of the
 * measurement table call generateAlarms. onLoadData then loads the stores and puts default rows
 * into tables that are still empty. generateAlarms takes the newest measurement that has a value
 * and is later than the last alarm date kept in AppPaths, broadcasts it, and raises a notification
 * or a beep only when the value is out of range. setLoadingState toggles batching on the same
 * thirteen stores that onInitTables clears and onLoadData loads.
 */
package it.ct.glicemia.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.BatteryManager;
import android.os.Bundle;

import it.ct.common.android.ApplicationT;
import it.ct.common.android.AppNotificationBuilder;
import it.ct.common.android.CounterStore;
import it.ct.common.android.LogcatLogT;
import it.ct.common.android.PositionStore;
import it.ct.common.android.cloud2.CloudSyncer;
import it.ct.common.android.cloud2.filehosting.CloudStorage;
import it.ct.common.android.cloud2.filehosting.FileHostingFactory;
import it.ct.common.android.cloud2.wearable.WearableApiClient;
import it.ct.common.android.cloud2.wearable.WearableMessageReceiverService;
import it.ct.common.java.Asserts;
import it.ct.common.java.DateT;
import it.ct.common.java.FileLog;
import it.ct.common.java.FlagSet;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.LogT;
import it.ct.common.java.PersistentTable;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;
import it.ct.common.java.TimeT;
import it.ct.freestylelibre.android.LibreStartup;
import it.ct.freestylelibre.java.GlucoseDirection;
import it.ct.freestylelibre.java.LibrePatchTable;
import it.ct.glicemia.R;
import it.ct.glicemia.android.cloud2.thingspeak.ThingSpeakService;
import it.ct.glicemia.android.cloud2.wearable.WearableReceiver;
import it.ct.glicemia.android.cloud2.gluconet.GluconetService;
import it.ct.glicemia.android.cloud2.nightscout.NightscoutCloud;
import it.ct.glicemia_base.android.AppSettings;
import it.ct.glicemia_base.android.CumulativeFit;
import it.ct.glicemia_base.android.GlicemiaBase;
import it.ct.glicemia_base.android.LegacyTrendFitter;
import it.ct.glicemia_base.android.LinearFit;
import it.ct.glicemia_base.android.LogLinearFit;
import it.ct.glicemia_base.android.TrendFitter;
import it.ct.glicemia_base.java.Accessorio;
import it.ct.glicemia_base.java.AccessorioTable;
import it.ct.glicemia_base.java.Calorie;
import it.ct.glicemia_base.java.CalorieTable;
import it.ct.glicemia_base.java.Insulina;
import it.ct.glicemia_base.java.InsulinTable;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.MealTable;
import it.ct.glicemia_base.java.Puntura;
import it.ct.glicemia_base.java.PunctureTable;
import it.ct.glicemia_base.java.TableMisurazioni;
import it.ct.glicemia_base.java.TableMisurazioniScorte;

import java.io.File;

import lombok.SneakyThrows;
import java.util.Observable;
import java.util.Observer;

/**
 * Works mostly through the static singletons of the tables and services (INSTANCE or instance)
 * rather than through its own fields; the three fields below are the only state it keeps.
 */
public class Glicemia extends GlicemiaBase {

	/**
	 * Shared by every alarm; before each show, generateAlarms sets its target activity, id 1,
	 * icon, sound, title and text again.
	 */
	private static final AppNotificationBuilder notificationBuilder = new AppNotificationBuilder();

	/**
	 * onInitCloud calls close on it before it adds the file-sync and cloud schedules again.
	 */
	private final CloudSyncer cloudSync = new CloudSyncer();

	/**
	 * Created with the application and only handed out by getThingSpeakService; nothing in this
	 * class schedules or starts it.
	 */
	private final ThingSpeakService thingSpeakService = new ThingSpeakService();

	/**
	 * Maps a reading in mg/dL to a localized warning, testing the bands from low to high so that
	 * the first band that matches wins. Example: 55 passes neither < 10 nor < 50 but is < 60, so
	 * it gets the less_60 text. A reading of 10 gets the less_50 text, while 120 and exactly 180
	 * match no band and return the empty string, as do values below 10.
	 */
	public static String alarmMessage(double glicemia) {
		String msg = "";
		// Integer.MIN_VALUE marks a missing measurement
		if (glicemia == Integer.MIN_VALUE) msg = "";
		else if (glicemia < 10d) msg = "";
		else if (glicemia < 50d) msg = getInstance().getString(R.string.misurazione_msg_glicemia_less_50);
		else if (glicemia < 60d) msg = getInstance().getString(R.string.misurazione_msg_glicemia_less_60);
		else if (glicemia < 70d) msg = getInstance().getString(R.string.misurazione_msg_glicemia_less_70);
		else if (glicemia > 180d) msg = getInstance().getString(R.string.misurazione_msg_glicemia_greater_180);
		return msg;
	}

	/**
	 * Enables or disables the ActivityAlias component of the it.ct.glicemia package; DONT_KILL_APP
	 * keeps the running process alive while the state changes.
	 */
	public static void setAliasEnabled(Context context, boolean enabled) {
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(
				new ComponentName("it.ct.glicemia", "it.ct.glicemia.ActivityAlias"),
				enabled ?  PackageManager.COMPONENT_ENABLED_STATE_ENABLED :  PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	/**
	 * Sends the measurement as a broadcast with the custom action
	 * it.ct.glicemia.ACTION_GLUCOSE_MEASURED. The extras hold the value always in mg/dL, whatever
	 * the display unit, plus the trend name, the timestamp in milliseconds and the battery
	 * percentage.
	 */
	private static void sendGlucoseBroadcast(Misurazione current) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver for the sticky battery action returns the last battery
		// intent without keeping a registration; the result may be null.
		Intent batteryStatus = ApplicationT.getInstance().registerReceiver(null, filter);
		// With no battery intent, the level falls back to 0 over a scale of 1, so the percentage
		// sent is 0.
		float batLevel = (batteryStatus == null) ? 0 : batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		float batScale = (batteryStatus == null) ? 1 : batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
		Bundle bundleMessage = new Bundle();
		bundleMessage.putDouble("mySGV", current.valoreCorrettoIn(Misurazione.UnitaDiMisura.MG_DL));
		bundleMessage.putString("myTrend", NightscoutCloud.directionName(AppSettings.directionOf(current)));
		bundleMessage.putLong("myTimestamp", current.getDate().getMillis());
		// Converts level over scale into a percentage: level 45 with scale 100 gives 4500 / 100 =
		// 45, and level 3 with scale 4 gives 75. The math is done in float before the cast, so the
		// fraction is not lost early.
		bundleMessage.putInt("myBatLvl", (int)((batLevel * 100f) / batScale));
		Intent intent = new Intent("it.ct.glicemia.ACTION_GLUCOSE_MEASURED");
		intent.putExtras(bundleMessage);
		// Lets the broadcast also reach packages in the stopped state, which Android would
		// otherwise skip.
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		LogT.debug("Sending glucose broadcast");
		getInstance().sendBroadcast(intent);
	}
	
	/**
	 * Deletes the regular files in logDir whose names start with Glicemia and end in .log once
	 * they were last modified at least ten days ago; directories and any other names are left
	 * untouched.
	 */
	public static void deleteOldLogs(File logDir) {
        LogT.debug(LocalizedFormat.format("Deleting old log files in '%1$s'...", logDir.getName()));
        // Ten days in milliseconds: 1000 * 60 * 60 * 24 * 10 = 864,000,000.
        long fileAgeMaxMillis = 1000L * 60L * 60L * 24L * 10L;
        long currentTimeMillis = System.currentTimeMillis();
        // listFiles returns null when the path is not a readable directory, and the check below
        // then makes the call a no-op.
        File[] files = logDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if(!file.isFile()) continue;
                if(!file.getName().matches("^Glicemia.*\\.log$")) continue;
                long fileTimeMillis = file.lastModified();
                long ageMillis = currentTimeMillis - fileTimeMillis;
                // Example: a file last modified 11 days ago is 950,400,000 ms old, which is at
                // least the limit, so it is deleted; a 9-day-old file is kept. A file that fails
                // to delete still matches and is tried again on the next call.
                if (ageMillis >= fileAgeMaxMillis) {
                    LogT.info(LocalizedFormat.format("Deleting log file '%1$s'...", file.getName()));
                    file.delete();
                }
            }
        }
        LogT.debug(LocalizedFormat.format("Finished deleting old log files in '%1$s'", logDir.getName()));
    }

	/**
	 * Runs on each change notification of the measurement table. It scans back from the end for
	 * the first record with a value, stops once it reaches a record no later than the stored
	 * last-alarm date, and saves that record's date. It then always broadcasts the reading, and
	 * shows a notification or beeps, each behind its own setting, only when the value is outside
	 * the configured range.
	 */
	public static void generateAlarms() {
		LogT.debug("Generating glucose alarms...");
		// Read once per call; records up to this date were already handled by an earlier call.
		DateT lastAlarm = AppPaths.dateLastAlarm.readDate();
		try {
			Misurazione ultima = null;
			// Integer.MIN_VALUE means that no usable reading has been found yet, the same mark the
			// loop uses to skip a record without a value.
			double glicemia = Integer.MIN_VALUE;
			TableRecord pos = TableMisurazioni.INSTANCE.cursorAtEnd();
			// Steps from the end cursor toward the start with previous until isFirst reports the
			// start.
			while (! TableMisurazioni.INSTANCE.isFirst(pos)) {
				Misurazione current = (Misurazione) TableMisurazioni.INSTANCE.previous(pos);
				double _glicemia = current.valoreCorrettoIn(Misurazione.UnitaDiMisura.MG_DL);
				// Ends the call with no broadcast or alarm. Example: with the last alarm at 10:00
				// and records at 10:05 with no value and 10:00, the 10:05 record is skipped and
				// the 10:00 record stops the scan.
				if (current.getDate().compareDate(lastAlarm) <= 0) return;
				if (_glicemia != Integer.MIN_VALUE) {
					ultima = current;
					glicemia = _glicemia;
					break;
				}
			}
			// This also covers an empty table, or a scan in which every newer record lacked a
			// value.
			if (! (ultima != null && glicemia != Integer.MIN_VALUE) ) return;
			// The date is stored before the range check, so an in-range reading is also used up
			// and is not examined again on the next table change.
			AppPaths.dateLastAlarm.setValue(ultima.getDate());
			double glimin = AppPaths.glicemiaMinMgdl.readFloat();
			double glimax = AppPaths.glicemiaMaxMgdl.readFloat();
			// The broadcast goes out for every new reading, whether it is in range or not.
			sendGlucoseBroadcast(ultima);
			// Both bounds are inclusive: with a min of 70 and a max of 180, readings of 70 and 180
			// return here, while 69 or 181 go on to alarm.
			if (glimin <= glicemia && glicemia <= glimax) {
				LogT.debug("No alarms generated");
				return;
			}
			if (AppPaths.notification.readBoolean()) {
				// The title uses the value in the unit from getUnit, formatted by the entry of
				// glicemiaFormats at getUnitIndex; alarmMessage gets the mg/dL value instead.
				String msgnotifica = AppPaths.glicemiaFormats[getUnitIndex()].formatDouble(ultima.valoreCorrettoIn(getUnit()));
				GlucoseDirection direction = AppSettings.directionOf(ultima);
				notificationBuilder.setTargetActivity(ActivityMisurazioneChart.class);
				notificationBuilder.setId(1);
				notificationBuilder.setSmallIcon(R.drawable.ic_application);
				// The sound URI and whether it repeats both come from stored settings.
				notificationBuilder.setSound(AppPaths.notificationSound.readUri(), AppPaths.notificationRepeat.readBoolean());
				notificationBuilder.setTitle(LocalizedFormat.format("%1$s %2$s", msgnotifica, direction.getSymbol()));
				notificationBuilder.setText(alarmMessage(glicemia));
				notificationBuilder.show();
				LogT.debug("Notification generated");
			}
			if (AppPaths.beep.readBoolean()) {
				// Plays tone type 93 on the alarm stream at volume 100 of 100 for 200 ms.
				new ToneGenerator(AudioManager.STREAM_ALARM, 100).startTone(93, 200);
				LogT.debug("Beep generated");
			}
		} catch (TableTException tx) {
			LogT.error(tx.getLocalizedMessage());
			if (Asserts.isEnabled()) Asserts.failWithMessage(false, tx.getLocalizedMessage());
		}       
	}

	/**
	 * Turns batching on or off together for the thirteen stores, so a bulk load can switch them
	 * all at once.
	 */
	@Override
	public void setLoadingState(boolean loading) {
		LibrePatchTable.INSTANCE.setBatching(loading);
		AccessorioTable.INSTANCE.setBatching(loading);
		CalorieTable.INSTANCE.setBatching(loading);
		InsulinTable.INSTANCE.setBatching(loading);
		PunctureTable.INSTANCE.setBatching(loading);
		TableMisurazioni.INSTANCE.setBatching(loading);
		MealTable.INSTANCE.setBatching(loading);
		TableMisurazioniScorte.INSTANCE.setBatching(loading);
		PositionStore.instance.setBatching(loading);
		NightscoutCloud.INSTANCE.setBatching(loading);
		WearableApiClient.INSTANCE.setBatching(loading);
		GluconetService.instance.setBatching(loading);
		CounterStore.instance.setBatching(loading);
	}
	
	/**
	 * Runs the base cloud startup first, then installs a WearableReceiver as the listener for
	 * incoming wearable messages.
	 */
	@Override
	protected void startCloud() {
		super.startCloud();
		WearableMessageReceiverService.setListener(new WearableReceiver());
	}

	/**
	 * Rebuilds the log setup from stored settings: Logcat plus a file in glicemiaDirectory, then
	 * the level, the assertion switch, a version banner, and cleanup of old Glicemia*.log files in
	 * two directories.
	 */
	@Override
	protected void initLogs() {
		super.initLogs();
		// The startup delay comes from an integer resource, not from a stored setting.
		LibreStartup.setStartupDelay(getResources().getInteger(R.integer.startup_time_delay));
		(new File(AppPaths.glicemiaDirectory)).mkdirs();
		// glicemiaDirectory is created just above, so the file log registered below has a
		// directory to write into.
		String logFileName = LogT.withDeviceModel(
				"Glicemia %2$s (%1$s).log"
				);
		// Clearing before registering means a repeated call ends with one Logcat target and one
		// file target rather than adding more.
		LogT.clearTargets();
		LogT.register(new LogcatLogT());
		LogT.register(new FileLog(new File(AppPaths.glicemiaDirectory, logFileName), true));
		// The stored setting holds the ordinal of a LogT.Level.
		LogT.setLevel(LogT.Level.ofOrdinal(AppPaths.logLevel.readInt()));
		Asserts.setEnabled(AppPaths.asserting.readBoolean());
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			LogT.info(LocalizedFormat.format(
					"Starting %1$s version %2$s (%3$s) on %4$s (%5$s) device...",
					getPackageName(),
					pi.versionName,
					pi.versionCode,
					android.os.Build.MANUFACTURER,
					android.os.Build.MODEL
					));
		} catch (PackageManager.NameNotFoundException x) {
			// Missing package info only loses the banner; log setup carries on.
			LogT.error(LocalizedFormat.format("Error retrieving version info: %1$s", x.getLocalizedMessage()));
		}
		// Old logs are cleaned both in the configured log directory and in glicemiaDirectory,
		// where the file log above writes.
		deleteOldLogs(new File(AppPaths.logDirectory.readString()));
		deleteOldLogs(new File(AppPaths.glicemiaDirectory));
	}

	/**
	 * Sets up file-hosting sync only when the factory returns a storage for the DropboxV2 key;
	 * otherwise this method adds nothing beyond the base class work.
	 */
	@Override
	protected void onInitCloud() {
		super.onInitCloud();
		CloudStorage dropbox = FileHostingFactory.create("DropboxV2");
		if (dropbox != null) {
			// Closed first because this method can run again and then schedules everything anew.
			cloudSync.close();
			// Each of the eight tables is synced with the storage on a 30,000 ms (30 s) period.
			cloudSync.scheduleFileSync(dropbox, LibrePatchTable.INSTANCE, 30_000L);
			cloudSync.scheduleFileSync(dropbox, AccessorioTable.INSTANCE, 30_000L);
			cloudSync.scheduleFileSync(dropbox, CalorieTable.INSTANCE, 30_000L);
			cloudSync.scheduleFileSync(dropbox, InsulinTable.INSTANCE, 30_000L);
			cloudSync.scheduleFileSync(dropbox, PunctureTable.INSTANCE, 30_000L);
			cloudSync.scheduleFileSync(dropbox, TableMisurazioni.INSTANCE, 30_000L);
			cloudSync.scheduleFileSync(dropbox, MealTable.INSTANCE, 30_000L);
			cloudSync.scheduleFileSync(dropbox, TableMisurazioniScorte.INSTANCE, 30_000L);
			// The wearable entries are scheduled every 30 s and are also synced on change of the
			// wearable client.
			cloudSync.schedule(WearableApiClient.INSTANCE.readableEntries(), 30_000L);
			cloudSync.syncOnChange(WearableApiClient.INSTANCE, WearableApiClient.INSTANCE.readableEntries());
			try {
				// The Nightscout setup sits in its own try, so a bad website or secret is only
				// logged and the file syncs above stay in place; its handler runs every 120,000 ms
				// (2 min) and also on change.
				NightscoutCloud.INSTANCE.initialize(AppPaths.nightscoutWebsite.readString(), AppPaths.nightscoutApiSecret.readString());
				cloudSync.schedule(NightscoutCloud.INSTANCE.getSyncHandler(), 120_000L);
				cloudSync.syncOnChange(NightscoutCloud.INSTANCE, NightscoutCloud.INSTANCE.getSyncHandler());
			} catch (Throwable tx) {
				// Logs both the message and the full stack trace, since any Throwable is caught
				// here.
				LogT.error(LocalizedFormat.format("Error configuring Nightscout parameters: %1$s (%2$s)", tx.getLocalizedMessage(), android.util.Log.getStackTraceString(tx)));
			}

		}
	}

	/**
	 * Decides where each store reads and writes. It sets the patch calibrator, clears every
	 * store's entries, registers a compressed file per store in glicemiaDirectory and plain CSV
	 * files from four configured directories, and then ties alarm generation to the measurement
	 * table.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void onInitTables() {
		super.onInitTables();
		// the cases fall through: each later calibrator replaces the previous one
		switch (2) {
		// The selector is 2, so execution enters at case 2 and sets LinearFit, LogLinearFit and
		// then CumulativeFit, leaving CumulativeFit as the calibrator.
		case 0:
			LibrePatchTable.INSTANCE.setCalibrator(new LegacyTrendFitter());
		case 1:
			LibrePatchTable.INSTANCE.setCalibrator(new TrendFitter());
		case 2:
			LibrePatchTable.INSTANCE.setCalibrator(new LinearFit());
		case 3:
			LibrePatchTable.INSTANCE.setCalibrator(new LogLinearFit());
		case 4:
			LibrePatchTable.INSTANCE.setCalibrator(new CumulativeFit());
			break;
		default:
			break;
		}
		// Entries are cleared first so that calling this method again does not register each file
		// a second time.
		LibrePatchTable.INSTANCE.clearEntries();
		AccessorioTable.INSTANCE.clearEntries();
		CalorieTable.INSTANCE.clearEntries();
		InsulinTable.INSTANCE.clearEntries();
		PunctureTable.INSTANCE.clearEntries();
		TableMisurazioni.INSTANCE.clearEntries();
		MealTable.INSTANCE.clearEntries();
		TableMisurazioniScorte.INSTANCE.clearEntries();
		PositionStore.instance.clearEntries();
		NightscoutCloud.INSTANCE.clearEntries();
		WearableApiClient.INSTANCE.clearEntries();
		GluconetService.instance.clearEntries();
		CounterStore.instance.clearEntries();

		File dir = new File(AppPaths.glicemiaDirectory);
		dir.mkdirs();
		// The two flag sets differ only in COMPRESSED, which goes with the .gz file names below.
		FlagSet flagsGzip = FlagSet.union(PersistentTable.READABLE, PersistentTable.WRITABLE, PersistentTable.HEADER, PersistentTable.AUTO_SAVE, PersistentTable.LOCKED, PersistentTable.COMPRESSED);
		FlagSet flagsRaw = FlagSet.union(PersistentTable.READABLE, PersistentTable.WRITABLE, PersistentTable.HEADER, PersistentTable.AUTO_SAVE, PersistentTable.LOCKED);
		String gpatches = "GlicemiaPatches.csv.gz";
		String gcals = "GlicemiaAccessori.csv.gz";
		String gcalories = "GlicemiaCalorie.csv.gz";
		String gins = "GlicemiaInsuline.csv.gz";
		String gpunc = "GlicemiaPunture.csv.gz";
		String gmis = "GlicemiaMisurazioni.csv.gz";
		String gmisc = "GlicemiaMisurazioniCalorie.csv.gz";
		String gmiss = "GlicemiaMisurazioniScorte.csv.gz";
		String gnight = "GlicemiaNightscout.csv.gz";
		String ctraffic = "GlicemiaTraffic.csv.gz";
		// The compressed files in glicemiaDirectory are added before the plain copies from the
		// loop; PositionStore gets only this compressed entry.
		LibrePatchTable.INSTANCE.addEntry(new File(dir, gpatches), flagsGzip);
		AccessorioTable.INSTANCE.addEntry(new File(dir, gcals), flagsGzip);
		CalorieTable.INSTANCE.addEntry(new File(dir, gcalories), flagsGzip);
		InsulinTable.INSTANCE.addEntry(new File(dir, gins), flagsGzip);
		PunctureTable.INSTANCE.addEntry(new File(dir, gpunc), flagsGzip);
		PositionStore.instance.addEntry(new File(dir, "GlicemiaPosizioni.csv.gz"), flagsGzip);
		// Only the three measurement tables add INDEXED to their flags.
		TableMisurazioni.INSTANCE.addEntry(new File(dir, gmis), flagsGzip.with(PersistentTable.INDEXED));
		MealTable.INSTANCE.addEntry(new File(dir, gmisc), flagsGzip.with(PersistentTable.INDEXED));
		TableMisurazioniScorte.INSTANCE.addEntry(new File(dir, gmiss), flagsGzip.with(PersistentTable.INDEXED));
		// The Nightscout and traffic files drop HEADER and AUTO_SAVE from the flags.
		NightscoutCloud.INSTANCE.addEntry(new File(dir, gnight), flagsGzip.without(PersistentTable.HEADER, PersistentTable.AUTO_SAVE));
		CounterStore.instance.addEntry(new File(dir, ctraffic), flagsGzip.without(PersistentTable.HEADER, PersistentTable.AUTO_SAVE));
		// Reads four directory settings, so AppPaths.directoryKeys needs at least four entries;
		// each directory adds uncompressed copies of the tables.
		for (int di = 0; di < 4; di++) {
			String d = AppPaths.directoryKeys[di].readString();
			String patches = "GlicemiaPatches.csv";
			String cals = "GlicemiaAccessori.csv";
			String calories = "GlicemiaCalorie.csv";
			String ins = "GlicemiaInsuline.csv";
			String punc = "GlicemiaPunture.csv";
			String mis = "GlicemiaMisurazioni.csv";
			String misc = "GlicemiaMisurazioniCalorie.csv";
			String miss = "GlicemiaMisurazioniScorte.csv";
			String night = "GlicemiaNightscout.csv";
			String traffic = "GlicemiaTraffic.csv";
			LibrePatchTable.INSTANCE.addEntry(new File(d, patches), flagsRaw);
			AccessorioTable.INSTANCE.addEntry(new File(d, cals), flagsRaw);
			CalorieTable.INSTANCE.addEntry(new File(d, calories), flagsRaw);
			InsulinTable.INSTANCE.addEntry(new File(d, ins), flagsRaw);
			PunctureTable.INSTANCE.addEntry(new File(d, punc), flagsRaw);
			TableMisurazioni.INSTANCE.addEntry(new File(d, mis), flagsRaw.with(PersistentTable.INDEXED));
			MealTable.INSTANCE.addEntry(new File(d, misc), flagsRaw.with(PersistentTable.INDEXED));
			TableMisurazioniScorte.INSTANCE.addEntry(new File(d, miss), flagsRaw.with(PersistentTable.INDEXED));
			NightscoutCloud.INSTANCE.addEntry(new File(d, night), flagsRaw.without(PersistentTable.HEADER, PersistentTable.AUTO_SAVE));
			CounterStore.instance.addEntry(new File(AppPaths.glicemiaDirectory, traffic), flagsRaw.without(PersistentTable.HEADER, PersistentTable.AUTO_SAVE));
		}
		// Every notification from the measurement table, whatever its argument, calls
		// generateAlarms; that method skips records it already handled by comparing dates.
		TableMisurazioni.INSTANCE.addObserver(
			new Observer() {
				@Override
				public void update(Observable o, Object arg) {
					Glicemia.generateAlarms();
				}				
			}
		);
	}

	@Override
	@SneakyThrows
	protected void onLoadData() {
		// Carica tabelle
		super.onLoadData();
		LibrePatchTable.INSTANCE.load();
		AccessorioTable.INSTANCE.load();
		CalorieTable.INSTANCE.load();
		InsulinTable.INSTANCE.load();
		PunctureTable.INSTANCE.load();
		TableMisurazioni.INSTANCE.load();
		MealTable.INSTANCE.load();
		TableMisurazioniScorte.INSTANCE.load();
		PositionStore.instance.load();
		NightscoutCloud.INSTANCE.load();
		WearableApiClient.INSTANCE.load();
		GluconetService.instance.load();
		CounterStore.instance.load();
		// Valori di default
		if (AccessorioTable.INSTANCE.size() == 0) {
			// Three default accessories: the first two are consumed per MISURAZIONE, and the
			// third, which shares its name resource with the insulin needle field below, per
			// INSULINA.
			AccessorioTable.INSTANCE.add(new Accessorio(
					getString(R.string.default_accessorio_strisce),
					Accessorio.Consumo.MISURAZIONE,
					25, 0, 0, Integer.MIN_VALUE, Integer.MIN_VALUE));
			AccessorioTable.INSTANCE.add(new Accessorio(
					getString(R.string.default_accessorio_lancette),
					Accessorio.Consumo.MISURAZIONE,
					25, 0, 0, Integer.MIN_VALUE, Integer.MIN_VALUE));
			AccessorioTable.INSTANCE.add(new Accessorio(
					getString(R.string.default_accessorio_aghi),
					Accessorio.Consumo.INSULINA,
					100, 0, 0, Integer.MIN_VALUE, Integer.MIN_VALUE));
		}
		// Fifteen default entries: thirteen foods, each setting four nutrients on top of
		// Calorie.emptyValues(), and two physical activities that set only CALORIE_METS.
		if (CalorieTable.INSTANCE.size() == 0) {
			{
				// Indices come from Nutriente ordinals, so the array positions follow the order of
				// that enum.
				double[] values = Calorie.emptyValues();
				values[Calorie.Nutriente.CALORIE.ordinal()] = 1.29;
				values[Calorie.Nutriente.CARBOIDRATI.ordinal()] = 0.0;
				values[Calorie.Nutriente.GRASSI.ordinal()] = 0.051;
				values[Calorie.Nutriente.PROTEINE.ordinal()] = 0.207;
				Calorie carne = new Calorie(
						getString(R.string.default_calorie_carne), "U", "g",
						Calorie.Gruppo.CARNI_PESCE_UOVA_LEGUMI,
						120.0, "",
						values
						);
				CalorieTable.INSTANCE.add(carne);
			}
			{
				double[] values = Calorie.emptyValues();
				values[Calorie.Nutriente.CALORIE.ordinal()] = 3.92;
				values[Calorie.Nutriente.CARBOIDRATI.ordinal()] = 0.032;
				values[Calorie.Nutriente.GRASSI.ordinal()] = 0.258;
				values[Calorie.Nutriente.PROTEINE.ordinal()] = 0.358;
				Calorie formaggio = new Calorie(
						getString(R.string.default_calorie_formaggio), "U", "g",
						Calorie.Gruppo.LATTE_YOGURT_FORMAGGI,
						20.0, "",
						values
						);
				CalorieTable.INSTANCE.add(formaggio);
			}
			{
				double[] values = Calorie.emptyValues();
				values[Calorie.Nutriente.CALORIE.ordinal()] = 0.73;
				values[Calorie.Nutriente.CARBOIDRATI.ordinal()] = 0.191;
				values[Calorie.Nutriente.GRASSI.ordinal()] = 0.001;
				values[Calorie.Nutriente.PROTEINE.ordinal()] = 0.003;
				Calorie frutta = new Calorie(
						getString(R.string.default_calorie_frutta), "U", "g",
						Calorie.Gruppo.FRUTTA,
						100.0, "",
						values
						);
				CalorieTable.INSTANCE.add(frutta);
			}
			{
				double[] values = Calorie.emptyValues();
				values[Calorie.Nutriente.CALORIE.ordinal()] = 0.42;
				values[Calorie.Nutriente.CARBOIDRATI.ordinal()] = 0.05;
				values[Calorie.Nutriente.GRASSI.ordinal()] = 0.01;
				values[Calorie.Nutriente.PROTEINE.ordinal()] = 0.034;
				// Milk and wine use the localized glass label and ml, where the other foods use U
				// and g.
				Calorie latte = new Calorie(
						getString(R.string.default_calorie_latte), getString(R.string.default_calorie_bicchiere), "ml",
						Calorie.Gruppo.LATTE_YOGURT_FORMAGGI,
						250.0, "",
						values
						);
				CalorieTable.INSTANCE.add(latte);
			}
			{
				double[] values = Calorie.emptyValues();
				values[Calorie.Nutriente.CALORIE.ordinal()] = 8.84;
				values[Calorie.Nutriente.CARBOIDRATI.ordinal()] = 0.0;
				values[Calorie.Nutriente.GRASSI.ordinal()] = 1.0;
				values[Calorie.Nutriente.PROTEINE.ordinal()] = 0.0;
				Calorie olio = new Calorie(
						getString(R.string.default_calorie_olio), getString(R.string.default_calorie_cucchiaio), "ml",
						Calorie.Gruppo.DOLCI_ALCOOL_CONDIMENTI,
						13.0, "",
						values
						);
				CalorieTable.INSTANCE.add(olio);
			}
			{
				double[] values = Calorie.emptyValues();
				values[Calorie.Nutriente.CALORIE.ordinal()] = 2.92;
				values[Calorie.Nutriente.CARBOIDRATI.ordinal()] = 0.527;
				values[Calorie.Nutriente.GRASSI.ordinal()] = 0.048;
				values[Calorie.Nutriente.PROTEINE.ordinal()] = 0.092;
				Calorie pane = new Calorie(
						getString(R.string.default_calorie_pane), "U", "g",
						Calorie.Gruppo.FARINACEI,
						60.0, "",
						values
						);
				CalorieTable.INSTANCE.add(pane);
			}
			{
				double[] values = Calorie.emptyValues();
				values[Calorie.Nutriente.CALORIE.ordinal()] = 3.71;
				values[Calorie.Nutriente.CARBOIDRATI.ordinal()] = 0.747;
				values[Calorie.Nutriente.GRASSI.ordinal()] = 0.0015;
				values[Calorie.Nutriente.PROTEINE.ordinal()] = 0.13;
				Calorie pasta = new Calorie(
						getString(R.string.default_calorie_pasta), "U", "g",
						Calorie.Gruppo.FARINACEI,
						80.0, "",
						values
						);
				CalorieTable.INSTANCE.add(pasta);
			}
			{
				double[] values = Calorie.emptyValues();
				values[Calorie.Nutriente.CALORIE.ordinal()] = 0.91;
				values[Calorie.Nutriente.CARBOIDRATI.ordinal()] = 0.0;
				values[Calorie.Nutriente.GRASSI.ordinal()] = 0.012;
				values[Calorie.Nutriente.PROTEINE.ordinal()] = 0.188;
				Calorie pesce = new Calorie(
						getString(R.string.default_calorie_pesce), "U", "g",
						Calorie.Gruppo.CARNI_PESCE_UOVA_LEGUMI,
						120.0, "",
						values
						);
				CalorieTable.INSTANCE.add(pesce);
			}
			{
				double[] values = Calorie.emptyValues();
				values[Calorie.Nutriente.CALORIE.ordinal()] = 2.68;
				values[Calorie.Nutriente.CARBOIDRATI.ordinal()] = 0.290;
				values[Calorie.Nutriente.GRASSI.ordinal()] = 0.123;
				values[Calorie.Nutriente.PROTEINE.ordinal()] = 0.104;
				Calorie pizza = new Calorie(
						getString(R.string.default_calorie_pizza), "U", "g",
						Calorie.Gruppo.FARINACEI,
						350.0, "",
						values
						);
				CalorieTable.INSTANCE.add(pizza);
			}
			{
				double[] values = Calorie.emptyValues();
				values[Calorie.Nutriente.CALORIE.ordinal()] = 3.58;
				values[Calorie.Nutriente.CARBOIDRATI.ordinal()] = 0.792;
				values[Calorie.Nutriente.GRASSI.ordinal()] = 0.0005;
				values[Calorie.Nutriente.PROTEINE.ordinal()] = 0.065;
				Calorie riso = new Calorie(
						getString(R.string.default_calorie_riso), "U", "g",
						Calorie.Gruppo.FARINACEI,
						80.0, "",
						values
						);
				CalorieTable.INSTANCE.add(riso);
			}
			{
				double[] values = Calorie.emptyValues();
				values[Calorie.Nutriente.CALORIE.ordinal()] = 1.43;
				values[Calorie.Nutriente.CARBOIDRATI.ordinal()] = 0.008;
				values[Calorie.Nutriente.GRASSI.ordinal()] = 0.099;
				values[Calorie.Nutriente.PROTEINE.ordinal()] = 0.126;
				Calorie uovo = new Calorie(
						getString(R.string.default_calorie_uovo), "U", "g",
						Calorie.Gruppo.CARNI_PESCE_UOVA_LEGUMI,
						62.0, "",
						values
						);
				CalorieTable.INSTANCE.add(uovo);
			}
			{
				double[] values = Calorie.emptyValues();
				values[Calorie.Nutriente.CALORIE.ordinal()] = 0.82;
				values[Calorie.Nutriente.CARBOIDRATI.ordinal()] = 0.026;
				values[Calorie.Nutriente.GRASSI.ordinal()] = 0.000;
				values[Calorie.Nutriente.PROTEINE.ordinal()] = 0.001;
				Calorie vino = new Calorie(
						getString(R.string.default_calorie_vino), getString(R.string.default_calorie_bicchiere), "ml",
						Calorie.Gruppo.DOLCI_ALCOOL_CONDIMENTI,
						1.0, "",
						values
						);
				CalorieTable.INSTANCE.add(vino);
			}			
			{
				double[] values = Calorie.emptyValues();
				values[Calorie.Nutriente.CALORIE.ordinal()] = 1.05;
				values[Calorie.Nutriente.CARBOIDRATI.ordinal()] = 0.186;
				values[Calorie.Nutriente.GRASSI.ordinal()] = 0.014;
				values[Calorie.Nutriente.PROTEINE.ordinal()] = 0.049;
				Calorie yogurt = new Calorie(
						getString(R.string.default_calorie_yogurt), "U", "g",
						Calorie.Gruppo.LATTE_YOGURT_FORMAGGI,
						125.0, "",
						values
						);
				CalorieTable.INSTANCE.add(yogurt);
			}			
			{
				// The activities leave the food nutrients at their emptyValues contents and use Km
				// or h as unit.
				double[] values = Calorie.emptyValues();
				values[Calorie.Nutriente.CALORIE_METS.ordinal()] = 37;
				Calorie bicicletta = new Calorie(
						getString(R.string.default_calorie_bicicletta), "Km", "Km",
						Calorie.Gruppo.ATTIVITA_FISICA,
						1.0, "",
						values
						);
				CalorieTable.INSTANCE.add(bicicletta);
			}			
			{
				double[] values = Calorie.emptyValues();
				values[Calorie.Nutriente.CALORIE_METS.ordinal()] = 33;
				Calorie passeggiata = new Calorie(
						getString(R.string.default_calorie_passeggiata), "h", "h",
						Calorie.Gruppo.ATTIVITA_FISICA,
						1.0, "",
						values
						);
				CalorieTable.INSTANCE.add(passeggiata);
			}			
		}
		// Two default insulins that share the needle accessory name and the values 300.0, 2.0 and
		// 0, differing only in their TimeT pair: 30 minutes and 6 hours against 60 minutes and 24
		// hours.
		if (InsulinTable.INSTANCE.size() == 0) {
			InsulinTable.INSTANCE.add(
					new Insulina(
							getString(R.string.default_insulina_rapida),
							getString(R.string.default_accessorio_aghi),
							300.0,
							2.0,
							0,
							TimeT.ofMinutes(30), TimeT.ofHours(6)
							)
					);
			InsulinTable.INSTANCE.add(
					new Insulina(
							getString(R.string.default_insulina_serale),
							getString(R.string.default_accessorio_aghi),
							300.0,
							2.0,
							0,
							TimeT.ofMinutes(60), TimeT.ofHours(24)
							)
					);
		}
		// Default puncture sites: measurement sites get codes 11 to 15 for the _dx resources and
		// 21 to 25 for _sx, and only the thumb entries pass false for the boolean.
		if (PunctureTable.INSTANCE.size() == 0) {
			PunctureTable.INSTANCE.add(
					new Puntura(
							getString(R.string.default_puntura_pollice_dx),
							Puntura.Tipo.MISURAZIONE, false,
							11.0, 0.0
							)
					);
			PunctureTable.INSTANCE.add(
					new Puntura(
							getString(R.string.default_puntura_indice_dx),
							Puntura.Tipo.MISURAZIONE, true,
							12.0, 0.0
							)
					);
			PunctureTable.INSTANCE.add(
					new Puntura(
							getString(R.string.default_puntura_medio_dx),
							Puntura.Tipo.MISURAZIONE, true,
							13.0, 0.0
							)
					);
			PunctureTable.INSTANCE.add(
					new Puntura(
							getString(R.string.default_puntura_anulare_dx),
							Puntura.Tipo.MISURAZIONE, true,
							14.0, 0.0
							)
					);
			PunctureTable.INSTANCE.add(
					new Puntura(
							getString(R.string.default_puntura_mignolo_dx),
							Puntura.Tipo.MISURAZIONE, true,
							15.0, 0.0
							)
					);
			PunctureTable.INSTANCE.add(
					new Puntura(
							getString(R.string.default_puntura_pollice_sx),
							Puntura.Tipo.MISURAZIONE, false,
							21.0, 0.0
							)
					);
			PunctureTable.INSTANCE.add(
					new Puntura(
							getString(R.string.default_puntura_indice_sx),
							Puntura.Tipo.MISURAZIONE, true,
							22.0, 0.0
							)
					);
			PunctureTable.INSTANCE.add(
					new Puntura(
							getString(R.string.default_puntura_medio_sx),
							Puntura.Tipo.MISURAZIONE, true,
							23.0, 0.0
							)
					);
			PunctureTable.INSTANCE.add(
					new Puntura(
							getString(R.string.default_puntura_anulare_sx),
							Puntura.Tipo.MISURAZIONE, true,
							24.0, 0.0
							)
					);
			PunctureTable.INSTANCE.add(
					new Puntura(
							getString(R.string.default_puntura_mignolo_sx),
							Puntura.Tipo.MISURAZIONE, true,
							25.0, 0.0
							)
					);
			// Injection sites use 3 and 10 for the _dx resources and -3 and -10 for _sx, all
			// passing true.
			PunctureTable.INSTANCE.add(
					new Puntura(
							getString(R.string.default_puntura_ombelico_dx),
							Puntura.Tipo.INIEZIONE, true,
							3.0, 0.0
							)
					);
			PunctureTable.INSTANCE.add(
					new Puntura(
							getString(R.string.default_puntura_fianco_dx),
							Puntura.Tipo.INIEZIONE, true,
							10.0, 0.0
							)
					);
			PunctureTable.INSTANCE.add(
					new Puntura(
							getString(R.string.default_puntura_ombelico_sx),
							Puntura.Tipo.INIEZIONE, true,
							-3.0, 0.0
							)
					);
			PunctureTable.INSTANCE.add(
					new Puntura(
							getString(R.string.default_puntura_fianco_sx),
							Puntura.Tipo.INIEZIONE, true,
							-10.0, 0.0
							)
					);		
		}

	}
	
	/**
	 * Returns the id that getResourceId gives for the style resource named by the stored theme
	 * setting.
	 */
	@Override
	public int getDataVersion() {
		return getResourceId("style", AppPaths.theme.readString());
	}

	public ThingSpeakService getThingSpeakService() {
		return thingSpeakService;
	}

}
