/*
 * CSV error that records the reader's line number, column index and the field text, and passes
 * them as the three arguments of the described message.
 */
package it.ct.common.java;

public class CsvException extends ExceptionT
{
	private final int row;
	private final int column;
	private final String content;

	public CsvException(int code, CsvReader r, String fieldContent)
	{
		this(code, r, fieldContent, null);
	}

	public CsvException(int code, CsvReader r, String fieldContent, Throwable cause)
	{
		super("csv_exception", code, cause);

		if (Asserts.isEnabled())
		{
			Asserts.assertNotNull(r);
			Asserts.assertNotNull(fieldContent);
		}

		// The position is copied now, so reads that the reader makes afterwards do not change the
		// reported place.
		row = r.getLineNumber();
		column = r.getColumnIndex();
		content = fieldContent;
	}

	@Override
	public String getMessage()
	{
		return LocalizedFormat.format(super.getMessage(), new Object[] { row, column, content });
	}
}
