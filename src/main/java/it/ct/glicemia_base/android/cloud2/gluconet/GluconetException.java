/*
 * Deprecated exception for the Gluconet code that passes a fixed text and the count of inner
 * exceptions to ExceptionT.
 */
package it.ct.glicemia_base.android.cloud2.gluconet;

import it.ct.common.java.ExceptionT;

@Deprecated
public class GluconetException extends ExceptionT {

    public GluconetException(int innerExceptionCount) {
        super("gluconet_exception", innerExceptionCount);
    }

}
