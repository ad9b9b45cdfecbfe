/*
 * Turns values into CSV text on a Writer: each write call emits one field, preceded by ';' unless
 * it opens the line, and newLine ends the record with CR LF. Numbers go through the shared
 * NumericFormat, booleans become 1 or 0, byte arrays become hex, and dates are filled into a
 * reusable char template. Fields containing '"', ';' or '\n' are quoted with inner quotes doubled,
 * and IOExceptions from the Writer escape unchecked through sneakyThrow.
 */
package it.ct.common.java;

import java.io.IOException;
import java.io.Writer;

/* 
 * Writes values as CSV text, using ';' as separator and dates formatted as DD/MM/YYYY HH.MM.SS
 */

public class CsvWriter {

	public static final NumericFormat NUMBER_FORMAT = new NumericFormat();

	private final Writer out;
	private int line;
	private int column;
	private boolean atLineStart;
	private long charsWritten;
	/**
	 * Reused by every writeDate call; only the digit positions are overwritten, so the '/', ' '
	 * and '.' separators stay fixed.
	 */
	private final char[] dateTemplate;

	private static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

	/**
	 * Fills count positions right to left, zero-padding short values and dropping the high digits
	 * of long ones: value 7 with count 2 gives "07", value 123 with count 2 gives "23".
	 */
	private static void writeDigits(char[] bytes, int offset, int count, int value) {
		// write the decimal representation
		for(int i = count - 1; i >= 0; --i) {
			bytes[offset+i] = DIGITS[value % 10];
			value /= 10;
		}
	}
	
	public CsvWriter(Writer writer) {
		this.out = writer;
		this.dateTemplate = new char[]{'0', '0', '/', '0', '0', '/', '0', '0', '0', '0', ' ', '0', '0', '.', '0', '0', '.', '0', '0'};
		line = 1;
		column = 0;
		atLineStart = true;
		charsWritten = 0;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At the call site T is inferred as an unchecked type, so no throws clause is needed; the
		// RuntimeException return type lets callers write 'throw sneakyThrow(e)' to end the
		// branch.
		throw (T) thrown;
	}

	private void writeChar(char value) {
		try {
			out.write(value);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
	
	void newLine() {
		writeChar('\r');
		writeChar('\n');

        ++line;
        // Makes the next field skip its leading ';' separator.
        atLineStart = true;
        column = 0;
	}
	
	public void writeDouble(double value) {
		writeString(NUMBER_FORMAT.formatDouble(value));
	}
	
	public void writeInt(int value) {
		writeString(NUMBER_FORMAT.formatInt(value));
	}

	public void writeLong(long value) {
		writeString(NUMBER_FORMAT.formatLong(value));
	}

	public void writeDate(DateT value) {
		if (value == null)
			writeString(""); // empty string
		else {
			writeDigits(dateTemplate, 0, 2, value.getDay());
			writeDigits(dateTemplate, 3, 2, value.getMonth());
			writeDigits(dateTemplate, 6, 4, value.getYear());

			writeDigits(dateTemplate, 11, 2, value.getHour());
			writeDigits(dateTemplate, 14, 2, value.getMinute());
			writeDigits(dateTemplate, 17, 2, value.getSecond());
			
			writeChars(dateTemplate);
		}
	}
	
	/**
	 * Null is written as an empty field. Example: a"b contains a quote, so it is written as
	 * "a""b".
	 */
	public void writeString(String value) {
		if (value == null)
			value = "";

		// quoting necessary? (yes, if one of the characters '"', ';' or '\n' is present)
		boolean quote = false;
		for (int i = 0; i < value.length(); ++i) {
			char ch = value.charAt(i);
			if (ch == '"' || ch == ';' || ch == '\n') {
				quote = true;
				break;
			}
		}
		
		// begin
		if (!atLineStart) writeChar(';');
		if (quote) writeChar('"');

		// content
		for (int i = 0; i < value.length(); ++i) {
			char ch = value.charAt(i);
			writeChar(ch);
			if (ch == '"')
				writeChar(ch); // duplicate the quote char
		}

		// end
		if (quote) writeChar('"');
		atLineStart = false;
	}
	
	public void writeBoolean(boolean value) {
		writeInt(value ? 1 : 0);
	}
	
	public void writeBytes(byte[] value) {
		if (value == null)
			writeString(""); // empty string
		else if (value.length == 0)
			writeString(""); // empty string
		else
			writeString(Hex.toHex(value));
	}
	
	public void writeChars(char[] value) {
		// quoting necessary? (yes, if one of the characters '"', ';' or '\n' is present)
		boolean quote = false;
		for (char ch : value) {
			if (ch == '"' || ch == ';' || ch == '\n') {
				quote = true;
				break;
			}
		}
		
		// begin
		if (!atLineStart) writeChar(';');
		if (quote) writeChar('"');

		// content
		for (char ch : value) {
			writeChar(ch);
			if (ch == '"')
				writeChar(ch); // duplicate the quote char
		}

		// end
		if (quote) writeChar('"');
		atLineStart = false;
	}

	public long getCharsWritten() {
		return charsWritten;
	}

	public void close() {
		try {
			out.close();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
}
