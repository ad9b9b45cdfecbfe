package it.ct.common.java;

import java.io.Reader;

/**
 * Reads *.csv files:
 * 1. Fields are separated by ';' and records by LF '\n' (0x0a)
 * 2. CR '\r' (0x0d) is ignored outside quoted fields; newline chars are accepted inside quoted fields
 * 3. Text fields may be double-quoted, with double-quote marks escaped as "" (two consecutive double-quote marks)
 * 4. The BOM mark (0xfeff) is ignored
 */
public class CsvReader {
    private final Reader reader;
    private final StringBuilder buffer;
    private int lineNumber;
    private int columnIndex;
    private boolean atLineStart;
    private long elapsedMillis;
    public static final NumericFormat numberFormat = CsvWriter.NUMBER_FORMAT;

    public CsvReader(Reader reader) {
        this.reader = reader;
        this.buffer = new StringBuilder(128);
        lineNumber = 1;
        columnIndex = 0;
        atLineStart = true;
        elapsedMillis = 0;
    }

    /**
     * Returns whether the underlying reader has no more input ready.
     */
    public boolean isAtEnd() {
        try {
            return !reader.ready();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads a character from input.
     */
    private int readChar() {
        try {
            int result = reader.read();
            // Tracks whether the last char read was LF so skipLine can stop just after it.
            atLineStart = (result == '\n');
            return result;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static int parseDigits(String source, int from, int count) {
        int result = 0;
        for (int i = from; i < from + count; i++) {
            // Assumes ASCII digits; no check is made, so other chars give meaningless values.
            result = result * 10 + (int) (source.charAt(i) - '0');
        }
        return result;
    }

    /**
     * Reads the next field to internal buffer.
     */
    private void readField() {
        long start = System.currentTimeMillis();
        try {
            buffer.setLength(0);
            atLineStart = false;
            boolean consumed = false;
            boolean insideQuote = false;
            boolean quoteSeen = false;
            while (!consumed) {
                int c = readChar();
                switch (c) {
                    case ';':
                    case '\n':
                        // Separators inside quotes are field content; outside they end the field.
                        if (insideQuote) buffer.append((char) c);
                        else consumed = true;
                        break;
                    case '\r':
                        if (insideQuote) buffer.append((char) c);
                        // The line count is raised on CR, not LF, so files with LF only line ends
                        // never advance it.
                        lineNumber++;
                        break;
                    case '"':
                        // A quote met mid-field or after an earlier quote, when not quoted, is kept:
                        // the second quote of a doubled pair lands here and yields one literal quote.
                        if ((buffer.length() > 0 || quoteSeen) && !insideQuote) buffer.append('"');
                        insideQuote = !insideQuote;
                        quoteSeen = true;
                        break;
                    case 0xFEFF:
                        break;
                    case -1:
                        // At end of input the field ends without advancing columnIndex.
                        return;
                    default:
                        buffer.append((char) c);
                }
            }
            // Counts only fields ended by a separator.
            columnIndex++;
        } finally {
            long now = System.currentTimeMillis();
            // Timing is added in finally so the early return at end of input is still counted.
            elapsedMillis += now - start;
        }
    }

    /**
     * Skips the rest of current line. Remember to reset <code>columnIndex</code>.
     */
    private void skipLine() {
        int c = ' ';
        while (!atLineStart && (c != -1)) c = readChar();
    }

    /**
     * Resets the column index and skips to the start of the next line.
     */
    void reset() {
        columnIndex = 0;
        skipLine();
    }

    /**
     * Reads a string.
     * @return  the string read
     */
    public String readString() {
        readField();
        return buffer.toString();
    }

    /**
     * Reads a long integer.
     * @return  the long integer, or Integer.MIN_VALUE if the field has no chars
     */
    public long readLong() {
        try {
            String strValue = readString();
            // An empty field maps to Integer.MIN_VALUE, the same sentinel as for ints, not
            // Long.MIN_VALUE.
            if (strValue.equals("")) return Integer.MIN_VALUE;
            else try {
                return numberFormat.parseLong(strValue);
            } catch (ConversionException e) {
                throw new CsvException(2, this, strValue, e);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads a integer.
     * @return  the integer, or Integer.MIN_VALUE if the field has no chars
     */
    public int readInt() {
        try {
            String strValue = readString();
            if (strValue.equals("")) return Integer.MIN_VALUE;
            else try {
                return numberFormat.parseInt(strValue);
            } catch (ConversionException e) {
                throw new CsvException(2, this, strValue, e);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads a boolean.
     * @return  the boolean, or false if the field has no chars
     */
    public boolean readBoolean() {
        try {
            String strValue = readString();
            // Any nonzero integer is true; a non-integer field throws.
            if (strValue.equals("")) return false;
            else {
                int value;
                try {
                    value = numberFormat.parseInt(strValue);
                } catch (ConversionException e) {
                    throw new CsvException(2, this, strValue, e);
                }
                return value != 0;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads a double.
     * @return  the double read
     */
    public double readDouble() {
        try {
            // Unlike the integer readers, an empty field is passed to the parser, not mapped to a
            // sentinel.
            String strValue = readString();
            try {
                return numberFormat.parseDouble(strValue);
            } catch (ConversionException e) {
                throw new CsvException(3, this, strValue, e);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads a date in a format not dependent on locale. A date value in DD-MM-YYYY HH:MM:SS format.
     * @return  the date, or null if the field has no chars
     */
    public DateT readDate() {
        try {
            DateT result;
            String str = readString();
            if (str.equals("")) result = null;
            else try {
                // Fixed offsets expect "DD-MM-YYYY HH:MM:SS"; any separator is accepted, and
                // shorter strings fail through the index error caught below.
                int day = parseDigits(str, 0,2);
                int month = parseDigits(str, 3,2);
                int year = parseDigits(str, 6,4);
                int hours = parseDigits(str, 11,2);
                int min = parseDigits(str, 14,2);
                int sec = parseDigits(str, 17,2);
                result = new DateT(year, month, day, hours, min, sec);
            } catch (Exception e) {
                throw new CsvException(4, this, str, e);
            }
            return result;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads a time in a format not dependent on locale. A double value passed to the TimeT constructor.
     * @return  the time, or null if the value read is Integer.MIN_VALUE
     */
    public TimeT readTime() {
        double value = readDouble();
        // Integer.MIN_VALUE marks a missing time; any other value goes to TimeT.
        return (value == Integer.MIN_VALUE) ? null : new TimeT(value);
    }

    /**
     * Reads bytes from hex format.
     * @return  the bytes, or a 0-entry array if the field has no chars
     */
    public byte[] readBytes() {
        byte[] result;
        String str = readString();
        if (str.equals("")) result = new byte[0];
        else result = Hex.fromHex(str);
        return result;
    }

    /**
     * Returns the last line number read.
     */
    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * Returns the last column index read.
     */
    public int getColumnIndex() {
        return columnIndex;
    }

    /**
     * Returns total time spent in reading elements.
     */
    public long getElapsedMillis() {
        return elapsedMillis;
    }

    /**
     * Closes the underlying reader.
     */
    public void close() {
        try {
            reader.close();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure lets a checked exception escape unchecked; the declared return type only
        // lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
