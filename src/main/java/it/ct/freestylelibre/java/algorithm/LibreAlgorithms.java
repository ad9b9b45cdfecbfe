/*
 * A factory that returns a new DefaultLibreAlgorithm on every call, so callers never share its
 * stored state.
 */
package it.ct.freestylelibre.java.algorithm;

public final class LibreAlgorithms {

    public static LibreAlgorithm create() {
        return new DefaultLibreAlgorithm();
    }

}
