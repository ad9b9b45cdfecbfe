/*
 * Converts between byte arrays and uppercase hex text, either packed as two digits per byte or
 * with one separator character after each pair. fromHex detects which layout it is given from the
 * third character.
 */
package it.ct.common.java;

/**
 * HexStrings handling routines.
 */
public final class Hex {
    public static int toUnsigned(byte value) {
        // Masks off sign extension, so byte -1 gives 255 and the value can index the digit table.
        return value & 0x00FF;
    }

    /** Converts a byte array to a human-readable string, using space as separator. */
    public static String toHex(byte[] source) {
        return toHexWithSeparator(source, ' ');
    }

    /** Converts a byte array to a human-readable string, using the given char as separator, or none if it is '\0'. */
    public static String toHexWithSeparator(byte[] source, char separator) {
        // A null array gives an empty string instead of failing.
        if (source == null) return "";
        else if (separator == 0) {
            // Packed form: byte 0x1F at index i writes '1' at 2i and 'F' at 2i+1. For example,
            // {0x1F, 0xA0} gives "1FA0".
            char[] chars = new char[source.length * 2];
            for (int i = 0; i < source.length; i++) {
                int dec = toUnsigned(source[i]);
                chars[i * 2] = "0123456789ABCDEF".charAt(dec >>> 4);
                chars[i * 2 + 1] = "0123456789ABCDEF".charAt(dec & 0xF);
            }
            return new String(chars).substring(0, source.length * 2);
        } else {
            char[] chars = new char[source.length * 3];
            for (int i = 0; i < source.length; i++) {
                int dec = toUnsigned(source[i]);
                chars[i * 3] = "0123456789ABCDEF".charAt(dec >>> 4);
                chars[i * 3 + 1] = "0123456789ABCDEF".charAt(dec & 0xF);
                chars[i * 3 + 2] = separator;
            }
            // Every byte writes a trailing separator and the last one is cut off. For example,
            // {0x1F, 0xA0} gives "1F A0 " trimmed to "1F A0". Math.max keeps an empty array at an
            // empty string.
            return new String(chars).substring(0, Math.max(0, source.length * 3 - 1));
        }
    }

    /** Converts a human-readable string word to a byte array. */
    public static byte[] fromHex(String source) {
        byte[] result;
        source = source.toUpperCase();
        // A hex digit in third place means no separators. For example, "1FA0" (with 'A' third) is
        // packed into 2 bytes, while "1F A0" (with a space third) is separated into (5+1)/3 = 2
        // bytes. Inputs of at most 2 characters take the separated path.
        boolean isSimple = source.length() > 2 && ("0123456789ABCDEF".indexOf(source.charAt(2)) != -1);
        if (isSimple) {
            // In packed form, an odd trailing digit is dropped by the division.
            result = new byte[source.length() / 2];
            for (int i = 0; i < result.length; i++) {
                int hiNibble = "0123456789ABCDEF".indexOf(source.charAt(i * 2));
                int loNibble = "0123456789ABCDEF".indexOf(source.charAt(i * 2 + 1));
                result[i] = (byte)(hiNibble * 16 + loNibble);
            }
        } else {
            result = new byte[(source.length() + 1) / 3];
            for (int i = 0; i < result.length; i++) {
                int hiNibble = "0123456789ABCDEF".indexOf(source.charAt(i * 3));
                int loNibble = "0123456789ABCDEF".indexOf(source.charAt(i * 3 + 1));
                result[i] = (byte)(hiNibble * 16 + loNibble);
            }
        }
        return result;
    }
}
