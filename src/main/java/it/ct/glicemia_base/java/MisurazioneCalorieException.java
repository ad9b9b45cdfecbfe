/*
 * Error that passes its integer code to ExceptionT with a fixed calorie-measurement string.
 */
package it.ct.glicemia_base.java;

import it.ct.common.java.ExceptionT;

public class MisurazioneCalorieException extends ExceptionT {
    public MisurazioneCalorieException(int codice) {
        super("misurazione_calorie_exception", codice);
    }
}
