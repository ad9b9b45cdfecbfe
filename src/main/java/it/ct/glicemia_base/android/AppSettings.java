/*
 * Holds the application's shared constants and works out the glucose trend of a reading. One
 * static initializer builds every field once, when the class is first used. It creates unit and
 * date formatters from string resources through the inherited getString2, fixed time spans, and
 * preference Keys that pair a resource-id name with a default value. Java initializes the
 * AppConstants superclass before this class, so its members are ready when that block runs.
 * directionOf walks backward through TableMisurazioni to find a comparison reading and passes the
 * pair to directionBetween, which calls GlucoseDirection.fromReadings.
 */
package it.ct.glicemia_base.android;

import android.provider.Settings;

import it.ct.common.android.Key;
import it.ct.common.java.AppConstants;
import it.ct.common.java.Asserts;
import it.ct.common.java.DateT;
import it.ct.common.java.LogT;
import it.ct.common.java.NumericFormat;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;
import it.ct.common.java.TimeT;
import it.ct.freestylelibre.java.GlucoseDirection;
import it.ct.glicemia_base.R;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.Misurazione.UnitaDiMisura;
import it.ct.glicemia_base.java.TableMisurazioni;

public class AppSettings extends AppConstants {

  /**
   * final fixes only each array reference; the elements stay writable and are shared by every
   * reader of these fields.
   */
  public final static long [] sampleBins;
  public final static long [] hourBins;
  public final static long [] shortBins;
  public final static long [] mediumBins;
  public final static long [] longBins;
  public final static TimeT twelveDays;
  public final static TimeT fourteenDays;
  public final static TimeT sixteenDays;
  public final static TimeT thirtySecondsSpan;
  public final static NumericFormat packagesFormat;
  public final static NumericFormat refillPackagesFormat;
  public final static NumericFormat refillMonthsFormat;
  /**
   * dateFormat2 and dateFormatA to dateFormatG are separate instances built from the same
   * um_format_date resource, so they format alike; dayFormat and timeFormat use their own
   * patterns.
   */
  public final static DateT.DateFormatter dateFormat2;
  public final static DateT.DateFormatter dateFormatA;
  public final static DateT.DateFormatter dateFormatB;
  public final static NumericFormat accessoryUnitFormat;
  public final static NumericFormat unitsPerDayFormat;
  public final static NumericFormat unitsPerPackFormat;
  public final static NumericFormat udmPerDayFormat;
  public final static NumericFormat hoursFracFormat;
  public final static NumericFormat vialsFormat;
  public final static DateT.DateFormatter dateFormatC;
  public final static NumericFormat hoursFracFormatB;
  public final static DateT.DateFormatter dateFormatD;
  public final static NumericFormat insulinUnitFormat;
  public final static NumericFormat unitsPerDayFormatB;
  public final static NumericFormat unitsPerVialFormat;
  public final static DateT.DateFormatter dateFormatE;
  public final static DateT.DateFormatter dayFormat;
  public final static DateT.DateFormatter dateFormatF;
  public final static TimeT.PatternFormatter timeFormat;
  public final static NumericFormat weightFormat;
  public final static NumericFormat insulinUnitFormatB;
  public final static NumericFormat minutesFormat;
  public final static NumericFormat quantityFormat;
  public final static NumericFormat punturaZoneFormat;
  public final static NumericFormat punturaZoneFormatB;
  public final static NumericFormat daysFormat;
  public final static DateT.DateFormatter dateFormatG;
  public final static NumericFormat hb1acPercFormat;
  public final static NumericFormat hb1acMmolFormat;
  public final static NumericFormat rangePercFormat;
  /**
   * Two entries, built from the _0 and _1 glicemia format and symbol resources; callers pick one
   * by array index.
   */
  public final static NumericFormat[] glicemiaFormats;

  /**
   * Preference keys; each is constructed below from a resource-id name and a default value.
   */
  public final static Key asserting;
  public final static Key autostart;
  public final static Key beep;
  public final static Key carbsPerUnit;
  public final static Key chartSelection;
  public final static Key chartShowGlicemiaAvg;
  public final static Key chartShowGlicemiaMin;
  public final static Key chartShowGlicemiaMax;
  public final static Key chartShowGlicemiaRaw;
  public final static Key chartShowInsulin;
  public final static Key chartShowCalories;
  public final static Key chartShowCarbs;
  public final static Key chartShowSysdate;
  public final static Key chartShowTable;
  public final static Key chartZoom;
  public final static Key chartUnlimited;
  public final static Key cgmReduceBrightness;
  public final static Key cgmWearActivated;
  public final static Key cgmWearBattery;
  public final static Key cgmWearLastRun;
  public final static Key cgmWearMessage;
  public final static Key cgmWearNodeId;
  public final static Key cgmWearRunning;
  public final static Key cgmWearSleepTimeMins;
  public final static Key cgmWearStart;
  public final static Key cgmWearStop;
  public final static Key cgmWearExecute;
  public final static Key cgmWearVibrate;
  public final static Key compatibility;
  public final static Key dateLastAlarm;
  public final static Key glicemiaMaxMgdl;
  public final static Key glicemiaMinMgdl;
  public final static Key glicemiaPerUnitMgdl;
  public final static Key glicemiaUnitOfMeasure;
  public final static Key gluconetCheck;
  public final static Key gluconetDateLast;
  public final static Key gluconetRealtime;
  public final static Key gluconetPatid;
  public final static Key gluconetPassword;
  public final static Key gluconetSend;
  public final static Key latencyDays;
  public final static Key nightscoutApiSecret;
  public final static Key nightscoutCheck;
  public final static Key nightscoutWebsite;
  public final static Key nightscoutDownload;
  public final static Key notification;
  public final static Key notificationRepeat;
  public final static Key notificationSound;
  public final static Key remindAccessories;
  public final static Key remindCalories;
  public final static Key remindInsulins;
  public final static Key sensorHighDataRate;
  public final static Key sensorId;
  public final static Key sensorIsUsed;
  public final static Key theme;
  public final static Key thingspeakChannel;
  public final static Key thingspeakApiKey;
  public final static Key tts;
  public final static Key logDirectory;
  public final static Key logLevel;
  public final static Key saveSingleMinutes;

  static {
    sampleBins = new long[] { 0, 200, 200, 200 };
    hourBins = new long[] { 0, 1000, 2000 };
    shortBins = new long[] { 0, 200, 2000 };
    mediumBins = new long[] { 0, 200, 200, 200, 2000 };
    longBins = new long[] { 0, 200, 200, 200, 200, 200, 2000 };
    twelveDays = TimeT.ofDays(12);
    fourteenDays = TimeT.ofDays(14);
    sixteenDays = TimeT.ofDays(16);
    thirtySecondsSpan = TimeT.ofSeconds(30);
    // In the template "%1$s %2$s", the positional indices of Java format syntax join the first and
    // second pieces with one space; refillMonthsFormat, udmPerDayFormat and the other formats
    // without withTemplate get no such template.
    packagesFormat = new NumericFormat(AppConstants.getString2(R.string.um_format_confezioni),
      AppConstants.getString2(R.string.um_symbol_confezioni)).withTemplate("%1$s %2$s");
    refillPackagesFormat = new NumericFormat(AppConstants.getString2(R.string.um_format_refill_confezioni),
      AppConstants.getString2(R.string.um_symbol_refill_confezioni)).withTemplate("%1$s %2$s");
    refillMonthsFormat = new NumericFormat(AppConstants.getString2(R.string.um_format_refill_mesi),
      AppConstants.getString2(R.string.um_symbol_refill_mesi));
    dateFormat2 = new DateT.DateFormatter(AppConstants.getString2(R.string.um_format_date));
    dateFormatA = new DateT.DateFormatter(AppConstants.getString2(R.string.um_format_date));
    dateFormatB = new DateT.DateFormatter(AppConstants.getString2(R.string.um_format_date));
    accessoryUnitFormat = new NumericFormat(AppConstants.getString2(R.string.um_format_unita_accessorio),
      AppConstants.getString2(R.string.um_symbol_unita_accessorio)).withTemplate("%1$s %2$s");
    unitsPerDayFormat = new NumericFormat(AppConstants.getString2(R.string.um_format_unita_al_giorno),
      AppConstants.getString2(R.string.um_symbol_unita_al_giorno)).withTemplate("%1$s %2$s");
    unitsPerPackFormat = new NumericFormat(AppConstants.getString2(R.string.um_format_unita_per_confezione),
      AppConstants.getString2(R.string.um_symbol_unita_per_confezione)).withTemplate("%1$s %2$s");
    // Built from a format resource alone, with no symbol resource and no template;
    // insulinUnitFormat, insulinUnitFormatB and quantityFormat are built the same way.
    udmPerDayFormat = new NumericFormat(AppConstants.getString2(R.string.um_format_udm_per_day));
    hoursFracFormat = new NumericFormat(AppConstants.getString2(R.string.um_format_hours_frac),
      AppConstants.getString2(R.string.um_symbol_hours)).withTemplate("%1$s %2$s");
    vialsFormat = new NumericFormat(AppConstants.getString2(R.string.um_format_fiale),
      AppConstants.getString2(R.string.um_symbol_fiale)).withTemplate("%1$s %2$s");
    dateFormatC = new DateT.DateFormatter(AppConstants.getString2(R.string.um_format_date));
    hoursFracFormatB = new NumericFormat(AppConstants.getString2(R.string.um_format_hours_frac),
      AppConstants.getString2(R.string.um_symbol_hours)).withTemplate("%1$s %2$s");
    dateFormatD = new DateT.DateFormatter(AppConstants.getString2(R.string.um_format_date));
    insulinUnitFormat = new NumericFormat(AppConstants.getString2(R.string.um_format_unita_insulina));
    unitsPerDayFormatB = new NumericFormat(AppConstants.getString2(R.string.um_format_unita_al_giorno),
      AppConstants.getString2(R.string.um_symbol_unita_al_giorno)).withTemplate("%1$s %2$s");
    unitsPerVialFormat = new NumericFormat(AppConstants.getString2(R.string.um_format_unita_per_fiala),
      AppConstants.getString2(R.string.um_symbol_unita_per_fiala)).withTemplate("%1$s %2$s");
    dateFormatE = new DateT.DateFormatter(AppConstants.getString2(R.string.um_format_date));
    dayFormat = new DateT.DateFormatter(AppConstants.getString2(R.string.um_format_date_day));
    dateFormatF = new DateT.DateFormatter(AppConstants.getString2(R.string.um_format_date));
    timeFormat = new TimeT.PatternFormatter(AppConstants.getString2(R.string.um_format_time));
    weightFormat = new NumericFormat(AppConstants.getString2(R.string.um_format_weight),
      AppConstants.getString2(R.string.um_symbol_weight)).withTemplate("%1$s %2$s");
    insulinUnitFormatB = new NumericFormat(AppConstants.getString2(R.string.um_format_unita_insulina));
    minutesFormat = new NumericFormat(AppConstants.getString2(R.string.um_format_minutes),
      AppConstants.getString2(R.string.um_symbol_minutes)).withTemplate("%1$s %2$s");
    quantityFormat = new NumericFormat(AppConstants.getString2(R.string.um_format_quantita));
    punturaZoneFormat = new NumericFormat(AppConstants.getString2(R.string.um_format_puntura_zona),
      AppConstants.getString2(R.string.um_symbol_puntura_zona)).withTemplate("%1$s %2$s");
    // Both fields refer to one and the same NumericFormat object; no second instance is built.
    punturaZoneFormatB = punturaZoneFormat;
    daysFormat = new NumericFormat(AppConstants.getString2(R.string.um_format_days),
      AppConstants.getString2(R.string.um_symbol_days)).withTemplate("%1$s %2$s");
    dateFormatG = new DateT.DateFormatter(AppConstants.getString2(R.string.um_format_date));
    hb1acPercFormat = new NumericFormat(AppConstants.getString2(R.string.um_format_hb1ac_perc),
      AppConstants.getString2(R.string.um_symbol_hb1ac_perc)).withTemplate("%1$s %2$s");
    hb1acMmolFormat = new NumericFormat(AppConstants.getString2(R.string.um_format_hb1ac_mmolmol),
      AppConstants.getString2(R.string.um_symbol_hb1ac_mmolmol)).withTemplate("%1$s %2$s");
    rangePercFormat = new NumericFormat(AppConstants.getString2(R.string.um_format_range_perc),
      AppConstants.getString2(R.string.um_symbol_range_perc)).withTemplate("%1$s %2$s");
    glicemiaFormats = new NumericFormat[] {
      new NumericFormat(AppConstants.getString2(R.string.um_format_glicemia_0),
        AppConstants.getString2(R.string.um_symbol_glicemia_0)).withTemplate("%1$s %2$s"),
      new NumericFormat(AppConstants.getString2(R.string.um_format_glicemia_1),
        AppConstants.getString2(R.string.um_symbol_glicemia_1)).withTemplate("%1$s %2$s")
    };

    // Defaults are typed literals: booleans, float literals with the F suffix such as 15.0F, ints,
    // strings, DateT values and a Uri.
    asserting = new Key(R.string.key_asserting, false);
    autostart = new Key(R.string.key_autostart, false);
    beep = new Key(R.string.key_beep, false);
    carbsPerUnit = new Key(R.string.key_carboidrati_per_unita, 15.0F);
    // DateT.now() is evaluated once, during class initialization, so this default is the moment
    // the class was first loaded, not the moment the setting is read.
    chartSelection = new Key(R.string.key_chart_selection, DateT.now());
    chartShowGlicemiaAvg = new Key(R.string.key_chart_show_glicemia_avg, true);
    chartShowGlicemiaMin = new Key(R.string.key_chart_show_glicemia_min, false);
    chartShowGlicemiaMax = new Key(R.string.key_chart_show_glicemia_max, false);
    chartShowGlicemiaRaw = new Key(R.string.key_chart_show_glicemia_raw, false);
    chartShowInsulin = new Key(R.string.key_chart_show_insulina, true);
    chartShowCalories = new Key(R.string.key_chart_show_calorie, true);
    chartShowCarbs = new Key(R.string.key_chart_show_carboidrati, true);
    chartShowSysdate = new Key(R.string.key_chart_show_sysdate, true);
    chartShowTable = new Key(R.string.key_chart_show_table, true);
    chartZoom = new Key(R.string.key_chart_zoom, 1.0F);
    chartUnlimited = new Key(R.string.key_chart_unlimited, false);
    cgmReduceBrightness = new Key(R.string.key_cgm_reduce_brigthness, true);
    cgmWearActivated = new Key(R.string.key_cgm_wear_activated, false);
    cgmWearBattery = new Key(R.string.key_cgm_wear_battery, 100);
    cgmWearLastRun = new Key(R.string.key_cgm_wear_last_run, DateT.today);
    cgmWearMessage = new Key(R.string.key_cgm_wear_message, "");
    cgmWearNodeId = new Key(R.string.key_cgm_wear_node_id, "");
    cgmWearRunning = new Key(R.string.key_cgm_wear_running, false);
    cgmWearSleepTimeMins = new Key(R.string.key_cgm_wear_sleep_time_mins, 5);
    cgmWearStart = new Key(R.string.key_cgm_wear_start, "");
    cgmWearStop = new Key(R.string.key_cgm_wear_stop, "");
    cgmWearExecute = new Key(R.string.key_cgm_wear_execute, "");
    cgmWearVibrate = new Key(R.string.key_cgm_wear_vibrate, true);
    compatibility = new Key(R.string.key_compatibility, "");
    // The default is one hour before class initialization, because 1.0 / 24 of a day is 60
    // minutes; 1.0 forces double division, whereas 1 / 24 would be integer zero.
    dateLastAlarm = new Key(R.string.key_date_last_alarm, DateT.now().minusDays(1.0 / 24));
    glicemiaMaxMgdl = new Key(R.string.key_glicemia_max_mgdl, 180.0F);
    glicemiaMinMgdl = new Key(R.string.key_glicemia_min_mgdl, 70.0F);
    glicemiaPerUnitMgdl = new Key(R.string.key_glicemia_per_unita_mgdl, 45.0F);
    // Stores the enum ordinal, so a saved integer depends on UnitaDiMisura's declaration order;
    // reordering its constants would change what saved values mean.
    glicemiaUnitOfMeasure = new Key(R.string.key_glicemia_unita_di_misura, UnitaDiMisura.MG_DL.ordinal());
    gluconetCheck = new Key(R.string.key_gluconet_check, "");
    // The default is 20 days before class initialization, fixed at that moment.
    gluconetDateLast = new Key(R.string.key_gluconet_date_last, DateT.now().minusDays(20.0));
    gluconetRealtime = new Key(R.string.key_gluconet_realtime, false);
    gluconetPatid = new Key(R.string.key_gluconet_patid, "");
    gluconetPassword = new Key(R.string.key_gluconet_password, "");
    gluconetSend = new Key(R.string.key_gluconet_send, "");
    latencyDays = new Key(R.string.key_latency_days, 90);
    nightscoutApiSecret = new Key(R.string.key_nightscout_apisecret, "");
    nightscoutCheck = new Key(R.string.key_nightscout_check, "");
    nightscoutWebsite = new Key(R.string.key_nightscout_website, "https://<?>.azurewebsites.net");
    nightscoutDownload = new Key(R.string.key_nightscout_download, false);
    notification = new Key(R.string.key_notification, true);
    notificationRepeat = new Key(R.string.key_notification_repeat, false);
    // The platform's default notification sound Uri, from android.provider.Settings.
    notificationSound = new Key(R.string.key_notification_sound,
      Settings.System.DEFAULT_NOTIFICATION_URI);
    remindAccessories = new Key(R.string.key_remind_accessories, true);
    remindCalories = new Key(R.string.key_remind_calories, true);
    remindInsulins = new Key(R.string.key_remind_insulins, true);
    sensorHighDataRate = new Key(R.string.key_sensor_high_data_rate, false);
    sensorId = new Key(R.string.key_sensor_id, "");
    sensorIsUsed = new Key(R.string.key_sensor_is_used, true);
    theme = new Key(R.string.key_theme, "Theme_Basic");
    thingspeakChannel = new Key(R.string.key_thingspeak_channel, "");
    thingspeakApiKey = new Key(R.string.key_thingspeak_apikey, "");
    tts = new Key(R.string.key_tts, false);
    logDirectory = new Key(R.string.key_log_directory, externalDir);
    // Like the unit key, stores an ordinal, here of LogT.Level with NONE as default, so it is tied
    // to that enum's order.
    logLevel = new Key(R.string.key_log_level, LogT.Level.NONE.ordinal());
    saveSingleMinutes = new Key(R.string.key_save_single_minutes, false);
  }

  /**
   * Returns NOT_COMPUTABLE when target is null or has no valid corrected mg/dL value. It does the
   * same when no valid reading lies at least 10 minutes back, when the first such reading is more
   * than 30 minutes back, or when the table lookup throws.
   */
  public static GlucoseDirection directionOf(Misurazione target) {
    if (target == null) {
      return GlucoseDirection.NOT_COMPUTABLE;
    }
    // Integer.MIN_VALUE is treated as "no value" here and in the loop below, so such readings
    // never reach directionBetween.
    if (target.valoreCorrettoIn(UnitaDiMisura.MG_DL) == Integer.MIN_VALUE) {
      return GlucoseDirection.NOT_COMPUTABLE;
    }
    try {
      // Each previous() call steps one reading further into the past. If target itself is
      // returned, the 10-minute test skips it, because its own gap is zero.
      TableRecord it = TableMisurazioni.INSTANCE.cursorAfter(target);
      // Walk back to the first valid reading at least 10 minutes older than target
      while (!TableMisurazioni.INSTANCE.isFirst(it)) {
        Misurazione prev = (Misurazione) TableMisurazioni.INSTANCE.previous(it);
        // 600000 ms is 10 minutes; readings closer than that, or without a valid value, are passed
        // over and the walk goes on.
        if (prev.valoreCorrettoIn(UnitaDiMisura.MG_DL) == Integer.MIN_VALUE ||
          target.getDate().getMillis() - prev.getDate().getMillis() < 600000L) {
          continue;
        }
        // 1800000 ms is 30 minutes, and the walk stops at the first valid reading at least 10
        // minutes back. For a target at 12:30, a reading at 12:25 is skipped and one at 12:14 (16
        // minutes back) is used with target. If the nearest qualifying reading is at 11:55 (35
        // minutes back), the result is NOT_COMPUTABLE.
        if (target.getDate().getMillis() - prev.getDate().getMillis() > 1800000L) {
          return GlucoseDirection.NOT_COMPUTABLE;
        }
        return directionBetween(prev, target);
      }
    }
    catch (TableTException te) {
      // Table errors are reported through Asserts only when assertions are enabled, then fall
      // through to NOT_COMPUTABLE.
      if (Asserts.isEnabled()) {
        Asserts.failWithMessage(false, te.getLocalizedMessage());
      }
    }
    // Reached when the walk hits the first record without a usable reading, or after a caught
    // exception.
    return GlucoseDirection.NOT_COMPUTABLE;
  }

  /**
   * m0 is expected to be the older reading, so the elapsed time m1 − m0 in milliseconds is
   * positive; readings at 12:14 and 12:30 give 960000. Both must be non-null, and corrected mg/dL
   * values are passed.
   */
  public static GlucoseDirection directionBetween(Misurazione m0, Misurazione m1) {
    return GlucoseDirection.fromReadings(m0.valoreCorrettoIn(UnitaDiMisura.MG_DL),
      m1.valoreCorrettoIn(UnitaDiMisura.MG_DL), m1.getDate().getMillis()-m0.getDate().getMillis());
  }

}
