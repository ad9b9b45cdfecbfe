/*
 * Holds one sensor patch: a serial, a start time, the start of that day as reference, and 20
 * per-day factor and offset pairs. calibrate picks the pair for a reading's day through indexAt
 * and passes it to the calibrator exposed by LibrePatchTable.INSTANCE. Patches are read from CSV
 * in version 1 or 3 layout and always written in version 3. They are ordered and compared by
 * serial, ignoring case, then by reference day.
 */
package it.ct.freestylelibre.java;

import it.ct.common.java.Asserts;
import it.ct.common.java.CsvException;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.DateT;

import java.io.Serializable;

public class LibrePatch implements Serializable, Comparable {
    private static final long serialVersionUID = 1L;

    private String serialId;
    private DateT startTime;
    private DateT referenceTime;
    /**
     * Index i holds the pair for day i; indexAt returns up to 19, so both arrays need at least 20
     * entries.
     */
    private double[] factors;
    private double[] offsets;

    private static final ThreadLocal<LibrePatch> threadLocal = new ThreadLocal() {
        protected LibrePatch createEmpty() {
            return new LibrePatch("");
        }

        @Override
        protected Object initialValue() {
            return createEmpty();
        }
    };


    /**
     * The first field is the layout version. Version 1 holds only the serial and start, and every
     * day gets factor 1 and offset 0. Version 3 adds 20 factor/offset pairs in alternating order.
     * Any other version throws CsvException. Here validate runs only when assertions are enabled.
     */
    public LibrePatch(CsvReader input) {
        try {
            factors = new double[20];
            offsets = new double[20];
            int version = input.readInt();
            switch(version) {
            case 1: // '\001'
                serialId = input.readString();
                startTime = input.readDate();
                for(int i = 0; i < 20; i++) {
                    factors[i] = 1.0D;
                    offsets[i] = 0.0D;
                }

                break;
            case 3: // '\003' 
            	serialId = input.readString();
                startTime = input.readDate();
                for(int i = 0; i < 20; i++) {
                    factors[i] = input.readDouble();
                    offsets[i] = input.readDouble();
                }
                
                break;          

            default:
                throw new CsvException(1, input, Integer.toString(version));            
            }

            referenceTime = startTime.startOfDay();
            
            if(Asserts.isEnabled())
                validate();
        } catch(Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Uses the current time and leaves factors and offsets at zero; it skips validate, so an empty
     * serial is accepted.
     */
    private LibrePatch(String serialId) {
        this.serialId = serialId;
        startTime = DateT.now();
        referenceTime = startTime.startOfDay();
        factors = new double[20];
        offsets = new double[20];
    }

    /**
     * Neutral calibration with factor 1 and offset 0 for every day. validate always runs, so an
     * empty serial throws LibreException even with assertions off.
     */
    public LibrePatch(String serialId, DateT startTime) {
        if(Asserts.isEnabled()) {
            Asserts.assertNotNull(serialId);
            Asserts.assertNotNull(startTime);
            Asserts.assertTrue(!serialId.equals(""));
        }
        this.serialId = serialId;
        this.startTime = startTime;
        referenceTime = this.startTime.startOfDay();
        factors = new double[20];
        offsets = new double[20];
        for(int i = 0; i < 20; i++) {
            factors[i] = 1.0D;
            offsets[i] = 0.0D;
        }

        validate();
    }

    public LibrePatch(String serialId_, DateT startTime_, double factors_[], double offsets_[]) {
        if(Asserts.isEnabled()) {
            Asserts.assertNotNull(serialId_);
            Asserts.assertNotNull(startTime_);
            Asserts.assertNotNull(factors_);
            Asserts.assertNotNull(offsets_);
        }
        serialId = serialId_;
        startTime = startTime_;
        referenceTime = startTime.startOfDay();
        // Keeps the caller's arrays themselves, so later changes to them change this patch's
        // calibration.
        factors = factors_;
        offsets = offsets_;
        validate();
    }

    public double calibrate(DateT when, double value) {
        if(Asserts.isEnabled())
            Asserts.assertNotNull(when);
        if(Asserts.isEnabled()) {
            Asserts.assertNotNull(factors);
            Asserts.assertNotNull(offsets);
        }
        double result = value;
        // The value -2147483648 marks a missing reading and is returned untouched.
        if(value != -2147483648D) {
            int index = indexAt(when);
            result = LibrePatchTable.INSTANCE.readableEntries().apply(factors[index], offsets[index], value);
        }
        return result;
    }

    // Giorno trascorso dall'inizio, limitato all'intervallo 0..19
    public int indexAt(DateT when) {
        if(Asserts.isEnabled())
            Asserts.assertNotNull(when);
        // The double from daysBetween is truncated toward zero by the cast and then clamped: -2
        // gives 0, 7.8 gives 7, 25 gives 19.
        int days = (int) DateT.daysBetween(when, referenceTime);
        int index;
        if(days < 0)
            index = 0;
        else
        if(days > 19)
            index = 19;
        else
            index = days;
        return index;
    }

    public int compare(LibrePatch other) {
        if(Asserts.isEnabled()) {
            Asserts.assertNotNull(other);
            Asserts.assertNotNull(serialId);
        }
        // Because case is ignored, "ABC" and "abc" fall through to the reference-day comparison
        // done with compareDate.
        int result = serialId.compareToIgnoreCase(other.serialId);
        if(result == 0) {
            result = referenceTime.compareDate(other.referenceTime);
            if(result == 0)
                result = 0;
        }
        return result;
    }

    public String getSerialId() {
        return serialId;
    }

    public void write(CsvWriter output) {
        // Always emits version 3, so a version 1 record read in is written back with its 20
        // neutral pairs.
        output.writeInt(3);
        output.writeString(serialId);
        output.writeDate(startTime);
        for(int i = 0; i < 20; i++) {
            output.writeDouble(factors[i]);
            output.writeDouble(offsets[i]);
        }
    }

    public DateT getStartTime() {
        return startTime;
    }

    public void validate() {
        try {
            // Code 260 means an empty serial and 261 a missing start or reference time; a null
            // serial throws NullPointerException instead.
            if(serialId.equals(""))
                throw new LibreException(260);
            if(startTime == null)
                throw new LibreException(261);
            if(referenceTime == null)
                throw new LibreException(261);
            else
                return;
        } catch(Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public int compareTo(Object arg0) {
        return compare((LibrePatch)arg0);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result;
        if(obj == null) {
            result = false;
        } else {
            if(!(obj instanceof LibrePatch))
                return false;
            // Non-patch objects are never equal.
            result = compare((LibrePatch)obj) == 0;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses the serial ignoring case and the reference time, as equals does.
        int result = 17;
        for (int i = 0; i < serialId.length(); i++)
            result = 31 * result + Character.toLowerCase(Character.toUpperCase(serialId.charAt(i)));
        result = 31 * result + referenceTime.hashCode();
        return result;
    }

    // Rilancia un'eccezione controllata senza doverla dichiarare
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable itself is thrown. Callers write
        // throw rethrow(...) so the compiler sees that the statement never completes.
        throw (T) thrown;
    }

}
