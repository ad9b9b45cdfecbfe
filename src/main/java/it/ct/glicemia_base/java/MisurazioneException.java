/*
 * Error carrying an integer code, raised by Misurazione validation and CSV reading.
 */
package it.ct.glicemia_base.java;

import it.ct.common.java.ExceptionT;

public class MisurazioneException extends ExceptionT {
    public MisurazioneException(int codice) {
        super("Misurazione_exception", codice);
    }
}
