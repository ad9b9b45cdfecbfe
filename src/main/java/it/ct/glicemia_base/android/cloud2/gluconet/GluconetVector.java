/*
 * Holds one Gluconet record as its raw text line, its time in minutes and a numeric date key, read
 * from and written to CSV records. Vectors sort by minutes, then by a sequence number drawn in
 * construction order from a static counter, so entries with equal minutes keep the order in which
 * they were read. equals follows the same ordering.
 */
package it.ct.glicemia_base.android.cloud2.gluconet;

import it.ct.common.java.CsvException;
import it.ct.common.java.DateT;

import lombok.SneakyThrows;

import unnamed.CsvRecordReader;
import unnamed.CsvRecordWriter;
import unnamed.Validator;

@Deprecated
public class GluconetVector implements Comparable<GluconetVector> {

    /**
     * Each flag carries its bracketed label text; NULL carries an empty label.
     */
    public enum Flag {
        NULL(""),
        CTRL("[CTRL]"),
        HI("[HI]"),
        LO("[LO]"),
        EDITED("[EDITED]"),
        DEL("[DEL]"),
        MARKED("[MARKED]"),
        FBG("[FBG]"),
        PPBG("[PPBG]"),
        B_BREAKFAST("[B_BREAKFAST]"),
        A_BREAKFAST("[A_BREAKFAST]"),
        B_LUNCH("[B_LUNCH]"),
        A_LUNCH("[A_LUNCH]"),
        B_DINNER("[B_DINNER]"),
        A_DINNER("[A_DINNER]"),
        B_SPORT("[B_SPORT]"),
        A_SPORT("[A_SPORT]"),
        B_DRUG("[B_DRUG]"),
        A_DRUG("[A_DRUG]"),
        FASTING("[FASTING]"),
        PRE_BEDTIME("[PRE-BEDTIME]"),
        NIGHT("[NIGHT]"),
        HYPO("[HYPO]"),
        STRESS("[STRESS]"),
        SICKNESS("[SICKNESS]"),
        MENSES("[MENSES]"),
        AST("[AST]"),
        VACATION("[VACATION]"),
        NEW_SENSOR("[NEW_SENSOR]"),
        FIRST_NEW_SENSOR_POINT("[FIRST_NEW_SENSOR POINT]"),
        SCAN("[SCAN]"),
        TREND_STABLE("[TREND: STABLE]"),
        TREND_FALLING("[TREND: FALLING]"),
        TREND_FALLING_QUICKLY("[TREND: FALLING QUICKLY]"),
        TREND_RISING("[TREND: RISING]"),
        TREND_RISING_QUICKLY("[TREND: RISING QUICKLY]"),
        GLYC_ALRM_LOW("[GLYC_ALRM: LOW]"),
        GLYC_ALRM_PROJECTED_LOW("[GLYC_ALRM: PROJECTED LOW]"),
        GLYC_ALRM_HIGH("[GLYC_ALRM: HIGH]"),
        GLYC_ALRM_PROJECTED_HIGH("[GLYC_ALRM: PROJECTED HIGH]"),
        ACTIVATE("[ACTIVATE]"),
        DEACTIVATE("[DEACTIVATE]"),
        RESUME("[RESUME]"),
        RUN("[RUN]"),
        STOP("[STOP]"),
        POWER_UP("[POWER_UP]"),
        POWER_DOWN("[POWER_DOWN]"),
        CARTRIDGE_CHANGED("[CARTRIDGE_CHANGED]"),
        CARTRIDGE_LOW("[CARTRIDGE_LOW]"),
        CARTRIDGE_EMPTY("[CARTRIDGE_EMPTY]"),
        PRIME_INFUSION_SET("[PRIME_INFUSION SET]"),
        DATE_TIME_SET("[DATE/TIME SET]"),
        DATE_TIME_CORRECTED("[DATE/TIME CORRECTED]"),
        ALARM("[ALARM]"),
        OCCLUSION("[OCCLUSION]"),
        BOLUS("[BOLUS]"),
        FASTACTINGINSULIN("[FASTACTINGINSULIN]"),
        LONGACTINGINSULIN("[LONGACTINGINSULIN]"),
        MIXINSULIN("[MIXINSULIN]"),
        STANDARD_BOLUS("[STANDARD_BOLUS]"),
        SCROLL_BOLUS("[SCROLL_BOLUS]"),
        EXTENDED_BOLUS("[EXTENDED_BOLUS]"),
        MULTIWAVE_BOLUS("[MULTIWAVE_BOLUS]");

        public final String label;

        Flag(String label) {
            this.label = label;
        }
    }

    public static final DateT.Format DATE_FORMAT = new DateT.Format("ddMMyyyy");
    public static final DateT.Format TIME_FORMAT = new DateT.Format("HHmm");
    /**
     * Shared by every instance and incremented before use, so the first vector built gets 1, the
     * next 2, and so on.
     */
    public static long sequenceCounter = 0;
    public static StringBuilder scratchBuilder = null;

    public long sequenceNumber;
    public long minutes;
    public long dateKey;
    public String rawLine;

    @SneakyThrows
    public GluconetVector(CsvRecordReader reader) {
        if (Validator.isEnabled()) {
            Validator.check(reader);
        }

        int vectorType = reader.readType();

        switch (vectorType) {

            case 1: // formato precedente: la data è nei primi 12 caratteri della riga
                sequenceNumber = ++sequenceCounter;
                minutes = reader.readLong();
                rawLine = reader.readString();
                // The line must have at least 12 characters whose first 12 parse as a long. A
                // shorter line throws StringIndexOutOfBoundsException, and non-numeric text throws
                // NumberFormatException.
                dateKey = Long.parseLong(rawLine.substring(0, 12));
                break;

            // Type 2 holds minutes, date key and line in the same order writeTo produces.
            case 2:
                sequenceNumber = ++sequenceCounter;
                minutes = reader.readLong();
                dateKey = reader.readLong();
                rawLine = reader.readString();
                break;

            default:
                // An unknown type throws before a sequence number is taken, so the counter
                // advances only for accepted records.
                throw new CsvException(1, reader, Integer.toString(vectorType));
        }
    }

    public void writeTo(CsvRecordWriter writer) {
        if (Validator.isEnabled()) {
            Validator.check(writer);
        }

        // Records are always written as type 2, so one read in the type-1 layout is upgraded on
        // rewrite. The sequence number is not saved, and rereading assigns a new one.
        writer.write(2);
        writer.write(minutes);
        writer.write(dateKey);
        writer.write(rawLine);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof GluconetVector)) {
            return false;
        }

        // Equal only when minutes and sequence number match; date key and line are not compared.
        return (compareTo((GluconetVector)o) == 0);
    }

    @Override
    public int hashCode() {
        // Combines the four fields with the 17/31 scheme; a null rawLine throws
        // NullPointerException here.
        int result = 17;

        result = 31 * result + Long.valueOf(minutes).hashCode();
        result = 31 * result + Long.valueOf(sequenceNumber).hashCode();
        result = 31 * result + Long.valueOf(dateKey).hashCode();
        result = 31 * result + rawLine.hashCode();

        return result;
    }

    @Override
    public String toString() {
        return rawLine;
    }

    @Override
    public int compareTo(GluconetVector another) {
        // Explicit comparisons return -1, 0 or 1. For example, minutes 5 against 9 gives -1, and
        // with minutes 9 on both sides, sequence 3 against 7 gives -1.
        if (minutes < another.minutes) {
            return -1;
        }
        if (minutes > another.minutes) {
            return 1;
        }

        if (sequenceNumber < another.sequenceNumber) {
            return -1;
        }
        if (sequenceNumber > another.sequenceNumber) {
            return 1;
        }

        return 0;
    }

}
