/*
 * Reads a FreeStyle Libre sensor over NFC, decodes its raw data into glucose samples and stores
 * the new ones as measurements. An NFC intent goes to readFromIntent, which wraps the tag in an
 * NfcVChannel and passes it to readFromTransceiver. readFromTransceiver connects, builds a
 * LibreReading, rejects unusable sensors and warns about sensor age. readGlucoseValues chooses the
 * algorithm's sensor type and hands the raw bytes to computeGlucoseValues. insertReadings and
 * insertGlucoseValues keep only samples at or after the last stored Freestyle date, record the
 * patch start time, vibrate on out-of-range values and finish with onReadCompleted.
 */
package it.ct.glicemia_base.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Vibrator;

import it.ct.common.android.ApplicationT;
import it.ct.common.android.transceive.NfcTransport;
import it.ct.common.android.transceive.NfcVChannel;
import it.ct.common.java.Asserts;
import it.ct.common.java.DateT;
import it.ct.common.java.FlagSet;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.LogT;
import it.ct.common.java.TimeT;
import it.ct.freestylelibre.android.LibreReading;
import it.ct.freestylelibre.java.LibreException;
import it.ct.freestylelibre.java.LibrePatchTable;
import it.ct.freestylelibre.java.LibreStatus;
import it.ct.freestylelibre.java.LibreType;
import it.ct.freestylelibre.java.algorithm.LibreAlgorithm;
import it.ct.freestylelibre.java.algorithm.LibreAlgorithms;
import it.ct.glicemia_base.R;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.TableMisurazioni;

import java.util.Collections;
import java.util.List;

/**
 * Subclasses must supply onReadCompleted and setLoading. Feedback goes through vibrate, which does
 * nothing here, and showMessage, which shows a toast for every type except INFO; subclasses can
 * override both.
 */
@SuppressWarnings("WeakerAccess")
public abstract class LibreHelper {

    // region (static) fields

    public static final FlagSet withHistory = FlagSet.newFlag();

    // endregion
    // region (non-static) fields

    private Vibrator vibrator;

    // endregion
    // --------------------------------------------------------------------------------------------
    // region (non-static) methods
    // --------------------------------------------------------------------------------------------

    public Vibrator getVibrator() {
        // The service is looked up from the application on the first call and cached for all later
        // calls.
        if(vibrator == null) {
            vibrator = (Vibrator)ApplicationT.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        }
        return vibrator;
    }

    /**
     * Only intents that LibreReading reports as tech-discovered are read; any other intent returns
     * null without touching the tag.
     */
    public final LibreReading readFromIntent(final Activity activity, Intent intent, FlagSet flags) {
        LogT.debug("NFC - 'readNfcTag(intent)' called");

        LibreReading result = null;
        if(LibreReading.isTechDiscovered(intent)) {
            LogT.debug("NFC - 'processNfc' detected ACTION_TECH_DISCOVERED");
            NfcV nfcV = NfcV.get(intent.<Tag>getParcelableExtra(NfcAdapter.EXTRA_TAG));
            result = readFromNfcV(activity, nfcV, flags);
            intent.setAction(null);
        }

        return result;
    }

    public final LibreReading readFromNfcV(Activity activity, NfcV nfcV, FlagSet flags) {
        return readFromTransceiver(activity, new NfcVChannel(nfcV), flags);
    }

    /**
     * Returns null for an OFF sensor, or for a STARTING sensor when the caller's flags lack
     * RESET_SENSOR. Any failure is caught and reported, and the method then returns whatever
     * reading was built. That is null if the constructor failed, or the full reading if a later
     * step such as logging threw.
     */
    public LibreReading readFromTransceiver(Activity activity, NfcTransport transceiver, FlagSet flags) {
        setScreenKeepOn(activity, true);

        LogT.debug("NFC - 'readNfcTag(transceiver)' called");

        // --------------------------------------------------------------------------------
        final ApplicationT applicationT = ApplicationT.getInstance();

        LibreReading reading = null;
        try {
            vibrate(VibrationType.CONNECTED);

            // The last stored Freestyle date is passed to LibreReading and is checked for null
            // only when Asserts are enabled.
            DateT lastMeasurementDate = TableMisurazioni.INSTANCE.getLastFreestyleDate();
            // The scan time is truncated to the minute, so two scans within the same minute share
            // one scanDate.
            DateT scanDate = DateT.now().truncate(DateT.Trunc.MINUTE);

            if (Asserts.isEnabled()) {
                Asserts.assertNotNull(lastMeasurementDate);
            }

            // The channel must be connected before LibreReading is built, because its constructor
            // reads through the transceiver.
            transceiver.connect();
            reading = new LibreReading(transceiver, lastMeasurementDate, scanDate, flags);
            vibrate(VibrationType.READ_END);

            logEvent("V2", "Libre read", reading.getSensorName(), 1L);
            // Argument 2 is printed before argument 1, so the label reads like "MODEL
            // (MANUFACTURER) readMultipleBlocks=1, useAddressedCmds=0, highDataRate=1". Each flag
            // is taken from the reading's own flag set.
            logEvent("V2", "NFC parameters", LocalizedFormat.format("%2$s (%1$s) readMultipleBlocks=%3$s, useAddressedCmds=%4$s, highDataRate=%5$s",
                Build.MANUFACTURER,
                Build.MODEL,
                reading.getFlags().containsAll(LibreReading.READ_MULTIPLE_BLOCKS) ? "1" : "0",
                reading.getFlags().containsAll(LibreReading.ADDRESSED_CMDS) ? "1" : "0",
                reading.getFlags().containsAll(LibreReading.HIGH_DATA_RATE) ? "1" : "0"), 1L);

                // an unusable sensor yields no reading and skips the completion log
                switch(reading.getStatus()) {
                    case OFF:
                        LogT.info(LocalizedFormat.format("Sensor '%1$s' is off", reading.getSensorName()));
                        vibrate(VibrationType.ERROR);
                        showMessage(MessageType.ERROR , R.string.misurazione_libre_off);
                        return null;
                    case STARTING:
                        LogT.info(LocalizedFormat.format("Sensor '%1$s' is starting", reading.getSensorName()));
                        // This case tests the caller's flags, while the EXPIRING, EXPIRED and
                        // BROKEN cases test the reading's flags.
                        if(!flags.containsAll(LibreReading.RESET_SENSOR)) {
                            vibrate(VibrationType.ERROR);
                            showMessage(MessageType.ERROR , R.string.misurazione_libre_starting);
                            return null;
                        }
                        break;
                    case EXPIRING:
                        LogT.info(LocalizedFormat.format("Sensor '%1$s' is expiring", reading.getSensorName()));
                        // A reset is only logged here, and the read goes on normally.
                        if(reading.getFlags().containsAll(LibreReading.RESET_SENSOR)) {
                            LogT.debug(LocalizedFormat.format("Resetting sensor '%1$s'...", reading.getSensorName()));
                        }
                        break;
                   case EXPIRED:
                        LogT.info(LocalizedFormat.format("Sensor '%1$s' is expired", reading.getSensorName()));
                        if(reading.getFlags().containsAll(LibreReading.RESET_SENSOR)) {
                            LogT.debug(LocalizedFormat.format("Resetting sensor '%1$s'...", reading.getSensorName()));
                        }
                        break;
                   case BROKEN:
                        LogT.info(LocalizedFormat.format("Sensor '%1$s' is broken", reading.getSensorName()));
                        if(reading.getFlags().containsAll(LibreReading.RESET_SENSOR)) {
                            LogT.debug(LocalizedFormat.format("Resetting sensor '%1$s'...", reading.getSensorName()));
                        }
                        break;
                    default:
                        break;
                }

            // Age and broken-sensor warnings are built only when the sensorIsUsed setting is on.
            if(AppSettings.sensorIsUsed.readBoolean()) {
                String strMsgShow = "";
                // Sensor age is converted from minutes to days, for example 20160 minutes / 1440 =
                // 14.0 days.
                final double ageDays = reading.getAgeMinutes() / (double) (60 * 24);

                // Past the fourteenDays setting the message reports how long the sensor
                // has run over that limit.
                if (ageDays > AppSettings.fourteenDays.toDays()) {
                    // The day count past the limit goes into TimeT; with a 14-day setting and an
                    // age of 15.5 days, the value passed is 1.5.
                    final TimeT workingTime = new TimeT(ageDays - AppSettings.fourteenDays.toDays());
                    // Both LIBRE_10 types add one warning line and both LIBRE_20 types add
                    // another. Any other type replaces the whole message with the unknown-sensor
                    // text.
                    switch (reading.getSensorType()) {
                        case LIBRE_10V:
                        case LIBRE_10K:
                            strMsgShow = LocalizedFormat.format(applicationT.getString(R.string.misurazione_libre_expired),
                                    reading.getSensorName(), (int) workingTime.toDays(), workingTime.getHours())
                                    + "\n" + applicationT.getString(R.string.misurazione_libre_expired_warning_libre);
                            break;
                        case LIBRE_20V:
                        case LIBRE_20K:
                            strMsgShow =
                                    LocalizedFormat.format(applicationT.getString(R.string.misurazione_libre_expired),
                                            reading.getSensorName(), (int) workingTime.toDays(), workingTime.getHours())
                                            + "\n" + applicationT.getString(R.string.misurazione_libre_expired_warning_libre_pro);
                            break;
                        default:
                            strMsgShow = applicationT.getString(R.string.misurazione_libre_unknown);
                            break;
                    }
                } else if (ageDays > AppSettings.twelveDays.toDays()){
                    final TimeT remainingTime = new TimeT(AppSettings.fourteenDays.toDays() - ageDays);
                    strMsgShow = LocalizedFormat.format(applicationT.getString(R.string.reminders_msg_sensore_in_scadenza),
                            reading.getSensorName(), (int) remainingTime.toDays(), remainingTime.getHours());
                }

                // A broken status replaces any age message built above and also records a tracking
                // event.
                if (reading.getStatus() == LibreStatus.BROKEN){
                    strMsgShow = LocalizedFormat.format(applicationT.getString(R.string.reminders_msg_sensore_rotto),
                            reading.getSensorName());
                    logEvent("V2", "Broken Libre sensor", LocalizedFormat.format("%2$s (%1$s)",
                            Build.MANUFACTURER,
                            Build.MODEL), 1L);
                }
                // An empty string means no condition matched, so no toast is shown.
                if (!strMsgShow.equals("")) showMessage(MessageType.WARNING, strMsgShow);
            }

        } catch(Throwable e) {
            // Catching Throwable means errors as well as exceptions end in the error vibration and
            // a message, not a crash.
            vibrate(VibrationType.ERROR);
            showError(e);
        } finally {
            // This also runs on the early null returns from the status switch. A failure in close
            // is only logged, so it cannot replace the result.
            setScreenKeepOn(activity, false);
            try {
                transceiver.close();
            } catch(Throwable da) {
                LogT.logException(da);
            }
        }

        LogT.debug("NFC - 'readNfcTag(transceiver)' completed");

        return reading;
    }

    /**
     * The flags are not used, and the value is always stored as mg/dL.
     */
    public Misurazione createMeasurement(String serialNumber, DateT dateTime, double value, FlagSet flags) {
        return TableMisurazioni.INSTANCE.addMeasurement(serialNumber, dateTime, value, Misurazione.UnitaDiMisura.MG_DL);
    }

    /**
     * LIBRE-type decoding gets the withHistory flag added; LIBRE_PRO types pass the caller's flags
     * unchanged. Unlisted types, including LIBRE_10V, fall to default.
     */
    public final List<LibreAlgorithm.Sample> readGlucoseValues(LibreReading libre, DateT scanDate, FlagSet flags) throws LibreException {
        List<LibreAlgorithm.Sample> samples;
        switch(libre.getSensorType()) {

            case LIBRE_10K:
                // This produces the same call as the default branch.
                samples = computeGlucoseValues(LibreAlgorithm.SensorType.LIBRE, libre.getSensorName(), scanDate, libre.getRawBytes(), flags.with(withHistory));
                break;
            case LIBRE_20V:
                samples = computeGlucoseValues(LibreAlgorithm.SensorType.LIBRE_PRO, libre.getSensorName(), scanDate, libre.getRawBytes(), flags);
                break;
            case LIBRE_20K:
                samples = computeGlucoseValues(LibreAlgorithm.SensorType.LIBRE_PRO, libre.getSensorName(), scanDate, libre.getRawBytes(), flags);
                break;
            default:
                samples = computeGlucoseValues(LibreAlgorithm.SensorType.LIBRE, libre.getSensorName(), scanDate, libre.getRawBytes(), flags.with(withHistory));
                break;
        }
        return samples;
    }

    public List<LibreAlgorithm.Sample> computeGlucoseValues(LibreAlgorithm.SensorType sensorType, String serialNumber, DateT scanDate, byte[] rawData, FlagSet flags) throws LibreException {
        // A new algorithm instance is created on each call.
        LibreAlgorithm algorithm = LibreAlgorithms.create();

        DateT patchDate = LibrePatchTable.INSTANCE.findStartTime(serialNumber);
        // A serial number with no recorded patch start passes 0 as the start time. History samples
        // are requested only when withHistory is in the flags.
        return algorithm.readSamples(sensorType, patchDate == null ? 0 : patchDate.getMillis(), scanDate.getMillis(), rawData, flags.containsAll(withHistory));
    }

    /**
     * Window flags are changed through runOnUiThread, so callers on a background NFC thread can
     * use this.
     */
    public void setScreenKeepOn(final Activity activity, final boolean enabled) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(enabled) {
                    activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    public final void insertReadings(LibreReading libre, DateT scanDate, List<LibreAlgorithm.Sample> readValues, FlagSet flags) throws LibreException {
        // Only the sensor name and age are taken from the reading; the samples must be supplied by
        // the caller.
        insertGlucoseValues(libre.getSensorName(), libre.getAgeMinutes(), scanDate, readValues, flags);
    }

    public final void showMessage(MessageType msgType, int messageId) {
        showMessage(msgType, ApplicationT.getInstance().getString(messageId));
    }

    public void showMessage(MessageType msgType, String msg) {
        // INFO messages are dropped; WARNING and ERROR become toasts.
        if(msgType != MessageType.INFO) {
            ApplicationT.getInstance().showToast(msg);
        }
    }

    /**
     * Does nothing here, so a subclass must override it for any vibration to happen.
     */
    public void vibrate(VibrationType vibrationType) {
    }

    public void insertGlucoseValues(final String serialNumber, final int ageMinutes, final DateT scanDate, final List<LibreAlgorithm.Sample> samples, FlagSet flags) {
        LogT.debug("NFC - Start inserting read glucose values...");

        final DateT lastMeasurementDate = TableMisurazioni.INSTANCE.getLastFreestyleDate();

        Misurazione lastImportedM = null;
        boolean singleImport = true;

        // The fourteenDays setting is converted to minutes, for example 14 × 24 × 60 = 20160.
        final double minutesSinceActivation = AppSettings.fourteenDays.toDays() * 24.0 * 60.0;

        // For LIBRE_20 sensors past that age, every sample is stored as-is. lastImportedM then
        // stays null, so there is no glucose vibration and onReadCompleted receives null.
        if (ageMinutes > minutesSinceActivation){
            switch (LibreType.fromSerial(serialNumber)){
                case LIBRE_20V:
                case LIBRE_20K:
                    singleImport = false;
                    break;
            }
        }

        // setLoading(false) in the finally block runs even when an insert throws.
        setLoading(true);
        try {
            // The patch start is scan time minus age; a scan at 10:00 with an age of 90 minutes
            // records 08:30. It is skipped for a zero age.
            if (ageMinutes > 0) LibrePatchTable.INSTANCE.addPatch(serialNumber, scanDate.minus(TimeT.ofMinutes(ageMinutes)));

            // The caller's list is sorted in place, newest first. The break below depends on this
            // order: once one sample is older than the last stored date, all the rest are too.
            Collections.sort(samples, LibreAlgorithm.TIME_DESCENDING);

            boolean firstTime = true;
            for (LibreAlgorithm.Sample sample : samples) {

                // The comparison is strict, so a sample exactly at the last stored date is
                // inserted again.
                if (sample.timestamp < lastMeasurementDate.getMillis()) {
                    break;
                }

                final DateT date = new DateT(sample.timestamp);

                // The newest LIVE sample is always stored and kept for the range check. Older LIVE
                // samples are stored only when saveSingleMinutes is on, while non-LIVE samples are
                // always stored.
                if (singleImport && sample.group == LibreAlgorithm.Group.LIVE) {
                    if (firstTime) {
                        lastImportedM = createMeasurement(serialNumber, date, sample.value, flags);
                        firstTime = false;
                    } else {
                        if (AppSettings.saveSingleMinutes.readBoolean()) {
                            createMeasurement(serialNumber, date, sample.value, flags);
                        }
                    }
                } else createMeasurement(serialNumber, date, sample.value, flags);
            }

            LogT.debug("NFC - End inserting read glucose values");

            LogT.debug("NFC - Processing collected data");

            if (lastImportedM != null) {
                // Both sides are in mg/dL: the stored value and each limit divided by the MG_DL
                // factor.
                if (lastImportedM.valoreIn(Misurazione.UnitaDiMisura.MG_DL) < GlicemiaBase.getLowLimit(Misurazione.UnitaDiMisura.MG_DL)) {
                    vibrate(VibrationType.LOW_GLUCOSE);
                }
                else if (lastImportedM.valoreIn(Misurazione.UnitaDiMisura.MG_DL) > GlicemiaBase.getHighLimit(Misurazione.UnitaDiMisura.MG_DL)) {
                    vibrate(VibrationType.HIGH_GLUCOSE);
                }
            }

            // The listener gets the last date read before this insert, not the date of the newest
            // sample just stored.
            onReadCompleted(serialNumber, lastMeasurementDate, scanDate, lastImportedM, flags);

            LogT.debug("NFC - End processing collected data");
        } finally {
            setLoading(false);
        }
    }

    /**
     * Called once per insert, after storage and vibration; last is null when no LIVE sample was
     * kept.
     */
    public abstract void onReadCompleted(String serialNumber, DateT lastDate, DateT curDate, Misurazione last, FlagSet flags);

    /**
     * Forwards to the application's event tracking; readFromTransceiver uses "V2" as the category.
     */
    public void logEvent(String category, String action, String label, long value) {
        ApplicationT.getInstance().trackEvent(category, action, label, value);
    }

    public final void showError(Throwable throwable) {
        // The error text is whatever LogT extracts from the throwable, shown as an ERROR toast.
        showMessage(MessageType.ERROR, LogT.messageOf(throwable));
    }

    /**
     * Called with true before samples are stored and with false afterwards, including on failure.
     */
    public abstract void setLoading(boolean value);

    /**
     * The base vibrate ignores every value, so the effect of each one is defined only by a
     * subclass.
     */
    public enum VibrationType {
        CONNECTED,
        READ_END,
        LOW_GLUCOSE,
        HIGH_GLUCOSE,
        ERROR
    }

    /**
     * Only WARNING and ERROR reach the user through the base showMessage.
     */
    public enum MessageType {
        INFO,
        WARNING,
        ERROR
    }

    // endregion
}
