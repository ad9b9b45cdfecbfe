/*
 * Describes a Libre sensor by serial, name and status, read from and written to CSV records in one
 * field order: version, serial, name, status code. The constructor accepts only version 1 and
 * rethrows any failure unchecked through sneakyThrow. Ordering and equality compare serials
 * ignoring case, so name and status play no part.
 */
package it.ct.glicemia_base.java.libre;

import it.ct.common.java.CsvException;

import unnamed.CsvRecordReader;
import unnamed.CsvRecordWriter;
import unnamed.Validator;

public class LibreDevice implements Comparable<LibreDevice> {

    private static final int V1 = 1; // versione corrente di scrittura

    public final String serial;
    public final String name;
    public final Status status;

    public enum Status {
        OK(0), // ok (default)
        BREAK_SENSOR(1), // sensore rotto
        INCOMPATIBLE(2); // sensore incompatibile

        public final int code;

        Status(int code) {
            this.code = code;
        }

        public static LibreDevice.Status fromCode(int code) {
            for(Status val: values())
                if (val.code == code)
                    return val;
            // Unknown codes fall back to OK instead of failing, so code 7 reads as OK.
            return OK; // valore di default
        }
    }

    public LibreDevice(CsvRecordReader cv) {
        try {
            if (Validator.isEnabled())
                Validator.check(cv);
            int v = cv.readInt(); // versione
            if (v != V1) // solo una versione per ora
                throw new CsvException(1, cv, Integer.toString(v));
            serial = cv.readString();
            name = cv.readString();
            int c = cv.readInt(); // status
            status = LibreDevice.Status.fromCode(c);
        } catch (Throwable thrown) {
            // Lets any Throwable, checked or not, leave the constructor without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    public void writeTo(CsvRecordWriter cw) {
        // The field order must match the constructor's reads.
        cw.write(V1);
        cw.write(serial);
        cw.write(name);
        cw.write(status.code);
    }

    @Override
    public boolean equals(Object o) {
        boolean rc = true;
        if (o == null || !(o instanceof LibreDevice))
            rc = false;
        else if (compareTo((LibreDevice)o) != 0)
            rc = false;
        return rc;
    }

    @Override
    public int compareTo(LibreDevice o) {
        if (Validator.isEnabled())
            Validator.check(o);
        // Serials ab1 and AB1 compare as 0, so those devices are equal.
        return serial.compareToIgnoreCase(o.serial);
    }

    // rilancia qualsiasi eccezione senza doverla dichiarare
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable is thrown as is.
        throw (T) thrown;
    }
}
