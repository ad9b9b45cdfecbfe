/*
 * Error type for this package, built from one fixed message key and the numeric error code the
 * caller passes.
 */
package it.ct.freestylelibre.android;

import it.ct.common.java.ExceptionT;

public class FreestyleLibreException extends ExceptionT {

  public FreestyleLibreException(final int errorCode) {
    super("misurazione_glicemia_exception", errorCode);
  }

}
