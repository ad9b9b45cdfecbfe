/*
 * Error identified by a number in the insulina_exception message family.
 */
package it.ct.glicemia_base.java;

import it.ct.common.java.ExceptionT;

public class InsulinaException extends ExceptionT {
	public InsulinaException(int identifier) {
		super("insulina_exception", identifier);
	}
}
