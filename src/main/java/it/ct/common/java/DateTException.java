package it.ct.common.java;

/**
 * Thrown where a date can't be parsed or built; the details (the text, or the date's fields) are
 * substituted into the localized message text.
 */
public class DateTException extends ExceptionT
{
	private final Object[] details;

	public DateTException(int code, Object... details)
	{
		super("date_t_exception", code);
		this.details = details;
	}

	@Override
	public String getMessage()
	{
		// Built on each call, e.g. details[0] replaces "%1$s" in the localized text.
		return LocalizedFormat.format(super.getMessage(), details);
	}
}
