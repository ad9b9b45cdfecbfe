/*
 * Identifies a sensor type from the leading characters of a serial or from a type byte in an
 * 8-byte block, falling back to UNKNOWN when nothing matches. toString returns only the family, so
 * LIBRE_10V and LIBRE_10K both print as Libre.
 */
package it.ct.freestylelibre.java;

public enum LibreType {
    UNKNOWN((byte) 0, "Unknown", "?"),
    LIBRE_10V((byte)  (byte)0xa0, "Libre", "0"),
    LIBRE_10K((byte) (-64), "Libre", "00"),
    LIBRE_20V((byte) (-92), "Libre Pro", "1"),
    LIBRE_20K((byte) (-60), "Libre Pro", "11");

    private final byte code;
    private final String family;
    private final String prefix;

    private LibreType(byte code, String family, String prefix) {
        this.code = code;
        this.family = family;
        this.prefix = prefix;
    }

    public byte getCode() {
        return code;
    }

    public String getPrefix() {
        return prefix;
    }    

    public static LibreType fromSerial(String serial) {
        LibreType[] types = values();
        LibreType result = null;
        // The longest matching prefix wins, so a serial starting "00" is LIBRE_10K, not LIBRE_10V.
        for(int i = 0; i < types.length; i++) {
            LibreType type = types[i];
            // For example, "11.." matches prefixes 1 and 11 and returns LIBRE_20K, "12.." returns
            // LIBRE_20V, and "5.." matches nothing and falls back to UNKNOWN; a null serial throws
            // NullPointerException.
            if(serial.startsWith(type.getPrefix()) && (result == null || type.getPrefix().length() > result.getPrefix().length())) {
                result = type;
            }
        }

        if(result == null)
            result = UNKNOWN;
        return result;
    }    
    
    // Il tipo e' codificato nel sesto byte di un blocco di 8 byte
    public static LibreType fromBytes(byte[] bytes) {
        LibreType result;
        if(bytes == null)
            result = UNKNOWN;
        else
        if(bytes.length == 8) {
            LibreType types[] = values();
            int i = 0;
            int len = types.length;
            do {
                if(i >= len)
                    break;
                LibreType type = types[i];
                if(type.getCode() == bytes[5]) {
                    return type;
                }
                i++;
            } while(true);
            result = UNKNOWN;
        } else {
            result = UNKNOWN;
        }
        return result;
    }

    @Override
    public String toString() {
        return family;
    }
}
