/*
 * Exception that carries the numeric error code of a failed remote reply.
 */
package it.ct.glicemia.android.cloud2.gluconet;

import it.ct.common.java.ExceptionT;

public class GluconetException extends ExceptionT
{
	public GluconetException(int code)
	{
		super("gluconet_exception", code);
	}
}
