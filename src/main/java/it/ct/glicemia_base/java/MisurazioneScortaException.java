/*
 * Error carrying an integer code, raised by MisurazioneScorta validation and CSV reading.
 */
package it.ct.glicemia_base.java;

import it.ct.common.java.ExceptionT;

public class MisurazioneScortaException extends ExceptionT {
    public MisurazioneScortaException(int codice) {
        super("misurazione_scorta_exception", codice);
    }
}
