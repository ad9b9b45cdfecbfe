/*
 * Maps the status byte of a sensor data block to a status, falling back to UNKNOWN for a null
 * array or a byte that matches no code.
 */
package it.ct.freestylelibre.java;

public enum LibreStatus {
    UNKNOWN(999),
    OFF(1),
    STARTING(2),
    STARTED(3),
    EXPIRING(4),
    EXPIRED(5),
    BROKEN(6);

    private final int code;

    private LibreStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    // Lo stato e' codificato nel quinto byte
    public static LibreStatus fromBytes(byte bytes[]) {
        LibreStatus result;
        if(bytes == null)
            result = UNKNOWN;
        else {
            LibreStatus status[] = values();
            int i = 0;
            int len = status.length;
            do {
                if(i >= len)
                    break;
                LibreStatus type = status[i];
                // UNKNOWN's code 999 lies outside the byte range, so it never matches here and is
                // reached only as the fallback; a non-null array shorter than five bytes throws
                // ArrayIndexOutOfBoundsException.
                if(type.getCode() == bytes[4]) {
                    return type;
                }
                i++;
            } while(true);
            result = UNKNOWN;
        }
        return result;
    }
}
