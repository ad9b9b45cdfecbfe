/*
 * Conversion failure whose message fills the described text with the offending input as its first
 * argument.
 */
package it.ct.common.java;

public class ConversionException extends ExceptionT
{
	private final String detail;
	
	public ConversionException(int code, String detail, Throwable cause)
	{
		super("conversion_exception", code, cause);
		this.detail = detail;
	}
	
	@Override
	public String getMessage()
	{
		return LocalizedFormat.format(super.getMessage(), new Object[] { detail });
	}
}
