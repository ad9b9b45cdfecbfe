/*
 * Carries a caller-supplied numeric code under the fixed key nightscout_exception.
 */
package it.ct.glicemia_base.android.cloud2.nightscout;

import it.ct.common.java.ExceptionT;

public class NightscoutException extends ExceptionT {

    public NightscoutException(int code) {
        super("nightscout_exception", code);
    }
}
