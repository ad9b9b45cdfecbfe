/*
 * Date-time value wrapping a Joda DateTime in the default zone, with arithmetic in milliseconds or
 * fractional days, truncation to calendar units and conversion to TimeT. Invalid fields in
 * constructors and parsing surface as DateTException rather than Joda errors. Because the DateTime
 * field is transient, serialization writes and reads the epoch millis explicitly. The nested
 * DateFormatter converts between strings and DateT with a Joda pattern, mapping empty text to null
 * and null to empty text. Equality, hashing and ordering all rest on the millis alone.
 */
package it.ct.common.java;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class DateT implements Serializable, Comparable
{
	private static final long serialVersionUID = 1L;
	
    /**
     * Computed once at class load, so today stays at the start of the load day even if the process
     * runs past midnight. daysFromToday and relativeDate both measure from it.
     */
    public static final DateT today = now().startOfDay();
    
	public enum Trunc
	{
		SECOND,
		MINUTE,
		HOUR,
		DAY,
		MONTH,
		YEAR,
	}

	public static final class DateFormatter
	{
		private final DateTimeFormatter formatter;
		private final String pattern;
		
		public DateFormatter(String p)
		{
			if (Asserts.isEnabled())
			{
				Asserts.assertNotNull(p);
				Asserts.assertTrue(!p.equals(""));
			}

			formatter = DateTimeFormat.forPattern(p);
			pattern = p;

			if (Asserts.isEnabled())
				Asserts.assertNotNull(formatter);
		}

		public DateFormatter(String p, String timezone)
		{
			if (Asserts.isEnabled())
			{
				Asserts.assertNotNull(p);
				Asserts.assertTrue(!p.equals(""));
			}

			// Formatted and parsed values are expressed in this Joda zone ID instead of the
			// default zone.
			DateTimeZone z = DateTimeZone.forID(timezone);
			formatter = DateTimeFormat.forPattern(p).withZone(z);
			pattern = p;

			if (Asserts.isEnabled())
				Asserts.assertNotNull(formatter);
		}
		
		public DateT parse(String str) throws DateTException
		{
			if (Asserts.isEnabled())
			{
				Asserts.assertNotNull(str);
				Asserts.assertNotNull(formatter);
			}
			
			DateT r = null;

			// Empty input yields null rather than an error. Any parse failure, including malformed
			// text, becomes DateTException carrying the input.
			if (!str.equals(""))
			{
				try
				{
					DateTime dateTime = formatter.parseDateTime(str);
					if (dateTime != null)
						r = new DateT(dateTime);
				}
				catch (Throwable ex)
				{
					throw new DateTException(9, str);
				}
			}
		
			return r;
		}
		
		public String getPattern()
		{
			return pattern;
		}
		
		public String format(DateT dateT)
		{
			String r = "";
			
			// A null date formats as the empty string, mirroring what parse accepts.
			if (dateT != null)
			{
				if (Asserts.isEnabled())
				{
					Asserts.assertNotNull(dateT);
					Asserts.assertNotNull(dateT.dateTime);
					Asserts.assertNotNull(formatter);
				}

				r = formatter.print(dateT.dateTime);
			}
			
			return r;
		}
	}
	
	private transient DateTime dateTime;
	
	public DateT()
	{
		dateTime = new DateTime();
	}
	
	public DateT(int year, int month, int day, int hour, int minute, int second) throws DateTException
	{
		try
		{
			dateTime = new DateTime(year, month, day, hour, minute, second);
		}
		catch (Throwable ex)
		{
			throw new DateTException(9, year, month, day, hour, minute, second);
		}
	}
	
	public DateT(long utcMillis)
	{
		// When asserts run, only non-negative epoch millis pass, so results before 1970 from
		// plusDays, minus and similar calls are flagged there.
		if (Asserts.isEnabled())
			Asserts.assertTrue(utcMillis >= 0);

		dateTime = new DateTime(utcMillis);
	}
	
	public DateT(DateT date, TimeT time)
	{
		if (Asserts.isEnabled())
		{
			Asserts.assertNotNull(date);
			Asserts.assertNotNull(time);
		}

		// Year, month and day come from date, and hours, minutes and seconds from time. Any
		// millisecond part of date is dropped.
		dateTime = new DateTime(date.getYear(), date.getMonth(), date.getDay(), time.getHours(), time.getMinutes(), time.getSeconds());
	}
	
	private DateT(DateTime y)
	{
		if (Asserts.isEnabled())
			Asserts.assertNotNull(y);
		dateTime = y;
	}
	
	public static double daysBetween(DateT date1, DateT date2)
	{
		if (Asserts.isEnabled())
		{
			Asserts.assertNotNull(date1);
			Asserts.assertNotNull(date2);
		}

		// Signed fractional days, positive when date1 is later. For example, date1 twelve hours
		// after date2 gives 43,200,000 / 86,400,000 = 0.5.
		return (date1.getMillis() - date2.getMillis()) / 8.64E07;
	}

	public static long millisBetween(DateT date1, DateT date2)
	{
		if (Asserts.isEnabled())
		{
			Asserts.assertNotNull(date1);
			Asserts.assertNotNull(date2);
		}

		return date1.getMillis() - date2.getMillis();
	}

	public static double daysFromToday(DateT date)
	{
		if (Asserts.isEnabled())
			Asserts.assertNotNull(date);

		return daysBetween(date, today);
	}
	
	public static DateT relativeDate(double delta)
	{
		return today.plusDays(delta);
	}

	public static DateT now()
	{
		return new DateT();
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		ois.defaultReadObject();
		// Must read in the same order writeObject wrote: default fields first, then the millis.
		// The zone is not stored, so the value is rebuilt in the reading side's default zone.
		long millis = ois.readLong();
		dateTime = new DateTime(millis);
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.defaultWriteObject();
		oos.writeLong(dateTime.getMillis());
	}
 
	public int getYear()
	{
		return dateTime.getYear();
	}

	public int compareDate(DateT other)
	{
		if (Asserts.isEnabled())
			Asserts.assertNotNull(other);

		long diff = getMillis() - other.getMillis();
		// Maps the difference to -1, 0 or 1 instead of casting it, because casting a large long
		// difference to int could flip its sign.
		return diff < 0 ? -1 : diff > 0 ? 1 : 0;
	}
   
    public DateT plusDays(double extraDays)
	{
		// Zero returns this same object. Fractions are converted to millis and truncated toward
		// zero, e.g. 1.5 days adds 129,600,000 ms. Days are fixed 24-hour spans, so across a
		// daylight-saving change the clock time shifts by an hour.
		return extraDays == 0 ? this : new DateT(getMillis() + (long)(8.64E07 * extraDays));
	}
	
	//adds the given milliseconds to this date
    public DateT plusMillis(long extraMillis)
	{
		return extraMillis == 0 ? this : new DateT(getMillis() + extraMillis);
	}
   
    public DateT truncate(Trunc how)
	{
		DateT r;
		
		try
		{
			// Each case rebuilds the date from its fields down to the chosen unit. SECOND falls
			// into default and returns this unchanged, keeping its milliseconds.
			switch (how)
			{
				case YEAR :
					r = new DateT(getYear(), 1, 1, 0, 0, 0);
					break;
					
				case MONTH :
					r = new DateT(getYear(), getMonth(), 1, 0, 0, 0);
					break;
					
				case DAY :
					r = new DateT(getYear(), getMonth(), getDay(), 0, 0, 0);
					break;
					
				case HOUR :
					r = new DateT(getYear(), getMonth(), getDay(), getHour(), 0, 0);
					break;
					
				case MINUTE :
					r = new DateT(getYear(), getMonth(), getDay(), getHour(), getMinute(), 0);
					break;
					
				default:
					r = this;
					break;
			}
		}
		catch (DateTException ex)
		{
			// If rebuilding from the fields fails, the failure is reported under asserts and the
			// untruncated date is returned.
			if (Asserts.isEnabled())
				Asserts.failWithMessage(false, ex.getLocalizedMessage());

			r = this;
		}
		
		return r;
	}
	
	public int getMonth()
	{
		return dateTime.getMonthOfYear();
	}
	
    public DateT minusDays(double extraDays)
	{
		return extraDays == 0 ? this : new DateT(getMillis() - (long)(8.64E07 * extraDays));
	}

    public DateT plus(TimeT extraTime)
	{
		if (Asserts.isEnabled())
			Asserts.assertNotNull(extraTime);

		return extraTime.getMillis() == 0 ? this : new DateT(getMillis() + extraTime.getMillis());
	}

    public DateT minus(TimeT extraTime)
	{
		if (Asserts.isEnabled())
			Asserts.assertNotNull(extraTime);

		return extraTime.getMillis() == 0 ? this : new DateT(getMillis() - extraTime.getMillis());
	}

	public TimeT difference(DateT other)
	{
		if (Asserts.isEnabled())
			Asserts.assertNotNull(other);

		// Builds a TimeT from the signed millisecond difference, which is negative when other is
		// later.
		return new TimeT(getMillis() - other.getMillis());
	}

	public int getDay()
	{
		return dateTime.getDayOfMonth();
	}
	
	@Override
	public int compareTo(Object other)
	{
		// A non-DateT argument throws ClassCastException.
		return compareDate((DateT)other);
	}

	public int getHour()
	{
		return dateTime.getHourOfDay();
	}
	
    public int getMinute()
	{
		return dateTime.getMinuteOfHour();
	}
	
	@Override
	public boolean equals(Object other)
	{
		// null and non-DateT objects are never equal.
		boolean r = false;
		if (other != null)
		{
			if (!(other instanceof DateT))
				return false;
			
			r = compareDate((DateT)other) == 0;
		}
		
		return r;
	}
	
    public int getSecond()
	{
		return dateTime.getSecondOfMinute();
	}
	
	public long getMillis()
	{
		return dateTime.getMillis();
	}
	
    public DateT startOfDay()
	{
		DateT r;

		try
		{
			// Clears the clock fields. On failure it silently returns the original date, whereas
			// truncate also reports the failure under asserts.
			r = new DateT(getYear(), getMonth(), getDay(), 0, 0, 0);
		}
		catch (DateTException ex)
		{
			r = this;
		}

		return r;
	}
	   
	@Override
	public int hashCode()
	{
		// Hashes the millis, as equals compares only them.
		return Long.valueOf(getMillis()).hashCode();
	}
	
	public TimeT getTime()
	{
		// Keeps hours, minutes and seconds; milliseconds are dropped.
		return new TimeT(0, getHour(), getMinute(), getSecond());
	}
	
	@Override
	public String toString()
	{
		return dateTime.toString();
	}
}
