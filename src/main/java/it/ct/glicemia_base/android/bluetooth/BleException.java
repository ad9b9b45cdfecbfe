package it.ct.glicemia_base.android.bluetooth;

import it.ct.common.java.ExceptionT;

/**
 * Eccezione relativa alla comunicazione Bluetooth.
 *
 */
public class BleException extends ExceptionT {

    /**
     * Costruisce l'eccezione con il messaggio di errore specificato
     * @param resId Identificativo della risorsa in formato stringa
     */
    public BleException(int resId) {
        // The fixed key groups this exception under the Bluetooth category; only the resource
        // identifier varies per error.
        super("bc2_exception", resId);
    }

}
