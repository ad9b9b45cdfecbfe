package it.ct.common.java;

/**
 * Base exception carrying a key and a numeric code; message text comes from a replaceable
 * describer shared by all instances. Unchecked, as TableT throws it through @SneakyThrows while
 * its callers still catch it.
 */
public class ExceptionT extends RuntimeException
{
	private int code;
	private String key;
	private static Describer describer = new Describer();

	public static class Describer
	{
		public String describe(ExceptionT ex)
		{
			if (Asserts.isEnabled())
				Asserts.assertNotNull(ex);
			// The default text shows key and code only, for example "Exception csv_exception(3)".
			return LocalizedFormat.format("Exception %1$s(%2$d)", new Object[] { ex.getKey(), ex.getCode() });
		}
	}

	public ExceptionT(String k, int c)
	{
		this(k, c, null);
	}

	public ExceptionT(String k, int c, Throwable cause)
	{
		super(cause);
		
		key = k;
		code = c;
	}
		
	@Override
	public final String getLocalizedMessage()
	{
		return getMessage();
	}

	public static void setDescriber(Describer d)
	{
		if (Asserts.isEnabled())
			Asserts.assertNotNull(d);

		// A null describer is ignored and the current one is kept.
		if (d != null)
			describer = d;
		
		if (Asserts.isEnabled())
			Asserts.assertNotNull(describer);
	}
	
	public String getKey()
	{
		return key;
	}

	public int getCode()
	{
		return code;
	}
	
	@Override
	public String getMessage()
	{
		return describer.describe(this);
	}
	
	public String buildKey()
	{
		// Lower-cased key and code joined by an underscore: key "CSV" with code 3 gives "csv_3".
		return LocalizedFormat.format("%1$s_%2$d", new Object[] { getKey().toLowerCase(), getCode() });
	}
	
	@Override
	public String toString()
	{
		return buildKey();
	}
}
