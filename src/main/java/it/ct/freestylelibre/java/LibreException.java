package it.ct.freestylelibre.java;

import it.ct.common.java.ExceptionT;

/**
 * Exception raised for glucose measurement and patch validation errors.
 */
public class LibreException extends ExceptionT {
    /**
    * Costruisce un'eccezione relativa alla misurazione dela glicemia.
    *
    * @param id Id
    */
    public LibreException(int id) {
        super("misurazione_glicemia_exception", id);
    }
}
