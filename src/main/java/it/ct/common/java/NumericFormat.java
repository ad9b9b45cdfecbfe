/*
 * Formats and parses numbers with an optional DecimalFormat pattern. VIEW output is wrapped in a
 * template with a unit; EDIT output uses '.' as the decimal separator with no grouping.
 * Integer.MIN_VALUE, in its int, long or double form, stands for a missing value: formatting it
 * gives an empty string, and parsing an empty string returns it. The with methods return
 * reconfigured copies. Each instance reuses one StringBuffer and FieldPosition, synchronizing on
 * the buffer so concurrent calls on a shared formatter do not interleave.
 */
package it.ct.common.java;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;

public class NumericFormat
{
	public enum Output
	{
		VIEW,
		EDIT
	}

	private final String pattern;
	private final String unit;
	private final String template;
	private final Output output;
	private final DecimalFormat format;

	/**
	 * Default-locale symbols are captured once, so every pattern uses the locale that was in
	 * effect when the class loaded.
	 */
	private static final DecimalFormatSymbols symbols = new DecimalFormatSymbols();

	private final StringBuffer buffer = new StringBuffer();
	private final FieldPosition position = new FieldPosition(0);

	public NumericFormat()
	{
		this("", "", "", Output.VIEW);
	}
	
	public NumericFormat(String p)
	{
		this(p, "", "", Output.VIEW);
	}
	
	public NumericFormat(String p, String u)
	{
		// The number comes before the unit, separated by a space, e.g. "12.5 kg".
		this(p, u, "%1$s %2$s", Output.VIEW);
	}

	private void normalize(StringBuffer buffer)
	{
		if (Asserts.isEnabled())
			Asserts.assertNotNull(buffer);
		
		//forzare il puntino come separatore decimale e togliere i separatori delle migliaia
		if (format != null)
		{
			// The index advances only when a character is kept, because deleting a grouping
			// separator shifts the next character into position n. With ',' as the decimal and '.'
			// as the grouping separator, "1.234,5" becomes "1234.5".
			for (int n = 0; n < buffer.length(); )
			{
				if (buffer.charAt(n) == format.getDecimalFormatSymbols().getDecimalSeparator())
				{
					buffer.setCharAt(n, '.');
					n++;
				}
				else if (buffer.charAt(n) == format.getDecimalFormatSymbols().getGroupingSeparator())
					buffer.deleteCharAt(n);
				else
					n++;
			}
		}
	}
	
	private void localize(StringBuffer buffer)
	{
		if (Asserts.isEnabled())
			Asserts.assertNotNull(buffer);
		
		//sostituire il puntino con il separatore decimale locale
		if (format != null && format.getDecimalFormatSymbols().getDecimalSeparator() != '.')
		{
			for (int n = 0; n < buffer.length(); )
			{
				if (buffer.charAt(n) == '.')
				{
					buffer.setCharAt(n, format.getDecimalFormatSymbols().getDecimalSeparator());
					n++;
				}
				else
					n++;
			}
		}
	}
	
	public NumericFormat(String p, String u, String t, Output o)
	{
		// An empty pattern leaves format null. The methods then fall back to the plain Double,
		// Integer and Long text conversions.
		format = p.equals("") ? null : new DecimalFormat(p, symbols);
		pattern = p;
		unit = u;
		template = t;
		output = o;
	}
	
	public NumericFormat withOutput(Output newValue)
	{
		return newValue == output ? this : new NumericFormat(pattern, unit, template, newValue);
	}

	public NumericFormat withTemplate(String newValue)
	{
		return newValue.equals(template)? this : new NumericFormat(pattern, unit, newValue, output);
	}

	public NumericFormat withUnit(String newValue)
	{
		return newValue.equals(unit)? this : new NumericFormat(pattern, newValue, template, output);
	}

	public String getUnit()
	{
		return unit;
	}

	//restituiscono stringa vuota per valori null
	public String formatDouble(double value)
	{
		String r;
		
		// Integer.MIN_VALUE is the null marker for doubles too.
		if (value == Integer.MIN_VALUE)
			r = "";
		else
		{
			if (format != null)
			{
				synchronized(buffer)
				{
					buffer.setLength(0);
					position.setBeginIndex(0);
					position.setBeginIndex(0);

					format.format(value, buffer, position); 

					if (output == Output.EDIT)
						normalize(buffer);

					r = buffer.toString();
				}
			}
			else
				r = Double.toString(value);
			
			// The template receives the number as argument 1 and the unit as argument 2. EDIT
			// output and an empty template keep the bare number.
			if (!template.equals("") && output != Output.EDIT)
				r = LocalizedFormat.format(template, new Object[] { r, unit });
		}
		
		return r;
	}

	public String formatInt(int value)
	{
		String r;
		
		if (value == Integer.MIN_VALUE)
			r = "";
		else
		{
			if (format != null)
			{
				synchronized(buffer)
				{
					buffer.setLength(0);
					position.setBeginIndex(0);
					position.setBeginIndex(0);
					
					format.format(value, buffer, position);

					if (output == Output.EDIT)
						normalize(buffer);

					r = buffer.toString();
				}
			}
			else
				r = Integer.toString(value);
			
			if (!template.equals("") && output != Output.EDIT)
				r = LocalizedFormat.format(template, new Object[] { r, unit });
		}

		return r;
	}

	public String formatLong(long value)
	{
		String r;
		
		// -2147483648L equals Integer.MIN_VALUE, the same missing-value marker used by the int and
		// double forms.
		if (value == -2147483648L)
			r = "";
		else
		{
			if (format != null)
			{
				synchronized(buffer)
				{
					buffer.setLength(0);
					position.setBeginIndex(0);
					position.setBeginIndex(0);
					
					format.format(value, buffer, position);

					if (output == Output.EDIT)
						normalize(buffer);

					r = buffer.toString();
				}
			}
			else
				r = Long.toString(value);
			
			if (!template.equals("") && output != Output.EDIT)
				r = LocalizedFormat.format(template, new Object[] { r, unit });
		}

		return r;
	}
	
	public String formatTime(TimeT value)
	{
		String r;
		
		if (value == null)
			r = "";
		else
			r = formatDouble(value.toHours());
		
		return r;
	}

	public String formatTimeUnit(TimeT value)
	{
		String r;
		
		if (value == null)
			r = "";
		else
			r = formatDouble(value.toMinutes());
		
		return r;
	}

	//stringa vuota o solo "." restituiscono il valore null
	public double parseDouble(String s) throws ConversionException
	{
		// Starts as Integer.MIN_VALUE in double form, the marker that formatDouble turns back into
		// an empty string.
		double r = -2.147483648E09;
		
		if (!s.equals("") && (s.length() != 1 || s.charAt(0) != '.'))
		{
			try
			{
				if (format != null)
				{
					synchronized (buffer)
					{
						buffer.setLength(0);
						position.setBeginIndex(0);
						position.setBeginIndex(0);

						buffer.append(s);

						if (output == Output.EDIT)
							localize(buffer);

						// DecimalFormat.parse reads the longest valid prefix, so "12abc" gives 12
						// without an error. Only text with no number at its start throws.
						r = format.parse(buffer.toString()).doubleValue();
					}
				}
				else
					r = Double.valueOf(s);
			}
			catch (Exception ex)
			{
				// Any failure, such as a ParseException or a NumberFormatException, becomes a
				// ConversionException carrying the input.
				throw new ConversionException(2, s, ex);
			}
		}
			

		return r;
	}

	public long parseLong(String s) throws ConversionException
	{
		long r;
		
		if (s.equals(""))
			r = -2147483648L;
		else
		{
			try
			{
				if (format != null)
				{
					synchronized (buffer)
					{
						buffer.setLength(0);
						position.setBeginIndex(0);
						position.setBeginIndex(0);

						buffer.append(s);

						if (output == Output.EDIT)
							localize(buffer);

						// longValue truncates a parsed fraction toward zero, e.g. a parsed 2.7
						// gives 2.
						r = format.parse(buffer.toString()).longValue();
					}
				}
				else
					r = Long.parseLong(s);
			}
			catch (Exception ex)
			{
				throw new ConversionException(5, s, ex);
			}
		}

		return r;
	}	

	public int parseInt(String s) throws ConversionException
	{
		int r;
		
		if (s.equals(""))
			r = Integer.MIN_VALUE;
		else
		{
			try
			{
				if (format != null)
				{
					synchronized (buffer)
					{
						buffer.setLength(0);
						position.setBeginIndex(0);
						position.setBeginIndex(0);

						buffer.append(s);

						if (output == Output.EDIT)
							localize(buffer);

						// intValue also truncates fractions, so a parsed 2.7 gives 2.
						r = format.parse(buffer.toString()).intValue();
					}
				}
				else
					r = Integer.parseInt(s);
			}
			catch (Exception ex)
			{
				throw new ConversionException(1, s, ex);
			}
		}

		return r;
	}
	
	public TimeT parseHours(String s) throws ConversionException
	{
		double d = parseDouble(s);
		// A missing value gives null. Otherwise the number is divided by 24, e.g. "6" is passed as
		// 0.25.
		TimeT r = d == Integer.MIN_VALUE ? null : new TimeT(d / 24.0); 
		
		return r;
	}
 
	public TimeT parseMinutes(String s) throws ConversionException
	{
		double d = parseDouble(s);
		// A missing value gives null. Otherwise the number is divided by 1440, e.g. "90" is passed
		// as 0.0625.
		TimeT r = d == Integer.MIN_VALUE ? null : new TimeT(d / 1440.0); 
		
		return r;
	}	
}
