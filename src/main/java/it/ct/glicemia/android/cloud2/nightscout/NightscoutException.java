/*
 * Carries the numeric error code that checkConnection raises when a check fails.
 */
package it.ct.glicemia.android.cloud2.nightscout;

import it.ct.common.java.ExceptionT;

@SuppressWarnings("serial")
public class NightscoutException extends ExceptionT {
	public NightscoutException(int error) {
		super("nightscout_exception", error);
	}
}
