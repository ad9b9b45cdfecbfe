/*
 * Holds one stored row: a timestamp, a numeric value, the raw text line, and a sequence number
 * drawn from a counter shared by all instances. The constructor reads either of two CSV layouts,
 * chosen by a leading type number. write always emits layout 2, so a row read in layout 1 is saved
 * back in layout 2. Ordering and equality use timestamp and then sequence number, so rows with the
 * same timestamp keep the order in which they were constructed. Flag lists the tag labels that can
 * go with a pushed measurement.
 */
package it.ct.glicemia.android.cloud2.gluconet;

import it.ct.common.java.Asserts;
import it.ct.common.java.CsvException;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.DateT;

import lombok.SneakyThrows;

public class GluconetVector implements Comparable
{
	private static final DateT.DateFormatter dateFormat = new DateT.DateFormatter("ddMMyyyy");
	private static final DateT.DateFormatter timeFormat = new DateT.DateFormatter("HHmm");

	/**
	 * Incremented once per type 1 or type 2 parse and never saved, so a row gets a fresh number
	 * each time it is read.
	 */
	private static long sequence = 0;
	private static StringBuilder buffer = null;
	
	/**
	 * Tie-breaker for equal timestamps; write does not store it.
	 */
	private long sequenceNo;
	private long timestamp;
	private long value;
	private String rawLine;
	
	/**
	 * Each constant carries its label text, and names do not map mechanically to labels:
	 * PRE_BEDTIME has "[PRE-BEDTIME]" and TREND_STABLE has "[TREND: STABLE]". Use label rather
	 * than name(). NULL's label is empty.
	 */
	enum Flag
	{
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
		
		private Flag(String label)
		{
			this.label = label;
		}
	}

	@SneakyThrows
	public GluconetVector(CsvReader r)
	{
		if (Asserts.isEnabled())
		{
			Asserts.assertNotNull(r);
		}
		
		int type = r.readInt();
		switch (type)
		{
			case 1:
				// The counter is bumped before the fields are read, so a row that then fails to
				// parse still uses up a number.
				++sequence;
				sequenceNo = sequence;
				timestamp = r.readLong();
				
				rawLine = r.readString();
				// Layout 1 has no separate value; it is the first 12 characters of the raw line
				// read as a long, so "000000000123..." gives 123. A shorter line throws
				// StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
				value = Long.parseLong(rawLine.substring(0, 12));
				break;
			case 2:
				++sequence;
				sequenceNo = sequence;
				timestamp = r.readLong();
				// Layout 2 stores the value before the raw line, matching write.
				value = r.readLong();
				rawLine = r.readString();
				break;
			default:
				// Any other type number fails with CSV error code 1 and the type as text.
				throw new CsvException(1, r, Integer.toString(type));
		}
	}
		
	/**
	 * Returns -1, 0 or 1, comparing timestamp and then sequenceNo; value and rawLine are ignored.
	 * For example, timestamps 100 and 100 with sequences 3 and 5 give -1, and timestamps 200
	 * against 100 give 1 whatever the sequences.
	 */
	public int compareWith(GluconetVector other)
	{
		int cmp = -1;
		if (timestamp >= other.timestamp)
		{
			if (timestamp > other.timestamp)
				cmp = 1;
			else if (sequenceNo >= other.sequenceNo)
				cmp = sequenceNo > other.sequenceNo ? 1 : 0;
		}
		return cmp;
	}

	public void write(CsvWriter w)
	{
		if (Asserts.isEnabled())
		{
			Asserts.assertNotNull(w);
		}
		// Type tag 2, so the constructor reads the fields back in this exact order.
		w.writeInt(2);
		w.writeLong(timestamp);
		w.writeLong(value);
		w.writeString(rawLine);
	}

	/**
	 * Casts, so comparing with a non-vector throws ClassCastException.
	 */
	@Override
	public int compareTo(Object other)
	{
		return compareWith((GluconetVector)other);
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean eql = false;
		if (obj != null)
		{
			// A non-vector is never equal.
			if (!(obj instanceof GluconetVector))
				return false;
			// Equal exactly when compareWith returns 0, that is, same timestamp and same sequence
			// number.
			eql = compareWith((GluconetVector)obj) == 0;
		}
		return eql;
	}

	@Override
	public int hashCode()
	{
		// Folds timestamp, sequence number, value and rawLine with the usual multiplier 31,
		// starting from 17; rawLine must be non-null here.
		return (((((17 * 31 + Long.valueOf(timestamp).hashCode()) * 31 + Long.valueOf(sequenceNo).hashCode()) * 31 + Long.valueOf(value).hashCode()) * 31 + rawLine.hashCode()));
	}

	@Override
	public String toString()
	{
		// Returns the raw line as read, without reformatting.
		return rawLine;
	}
}
