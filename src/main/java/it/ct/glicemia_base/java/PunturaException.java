/*
 * Carries a numeric error code under the puntura_exception key.
 */
package it.ct.glicemia_base.java;

import it.ct.common.java.ExceptionT;

public class PunturaException extends ExceptionT {

    public PunturaException(int code) {
        super("puntura_exception", code);
    }
}
