package it.ct.freestylelibre.java;

/**
 * Trend of glucose between two readings, chosen by comparing the change per minute against each
 * constant's rate threshold.
 */
public enum GlucoseDirection {
    /** Nessuna direzione */
    NONE(0, -2147483648.0D),
    /** Salita brusca */
    DOUBLE_UP(1, 3D),
    /** Salita decisa */
    SINGLE_UP(2, 2D),
    /** Salita */
    FORTYFIVE_UP(3, 1.0D),
    /** Stabile */
    FLAT(4, -1.0D),
    /** Discesa */
    FORTYFIVE_DOWN(5, -2D),
    /** Discesa decisa */
    SINGLE_DOWN(6, -3D),
    /** Discesa brusca */
    DOUBLE_DOWN(7, -2147483648.0D),
    /** Non calcolabile */
    NOT_COMPUTABLE(8, -2147483648.0D),
    /** Fuori di range */
    RATE_OUT_OF_RANGE(9, -2147483648.0D);

    /** Codice */
    public final int code;

    // Grado di variazione della curva
    private final double rate;

    /**
    * Calcola la direzione da due letture successive
    *
    * @param prevValue Valore della lettura precedente
    * @param value Valore della lettura corrente
    * @param elapsedMillis Numero di millisecondi trascorsi tra le due letture
    * @return Direzione
    */
    public static GlucoseDirection fromReadings(double prevValue, double value, long elapsedMillis) {
        GlucoseDirection result;
        // -2147483648 marks a missing reading, so either missing value gives NOT_COMPUTABLE.
        if(prevValue == -2147483648D)
            result = GlucoseDirection.NOT_COMPUTABLE;
        else
        if(value == -2147483648D)
            result = GlucoseDirection.NOT_COMPUTABLE;
        else
        if(elapsedMillis < 600000L)  // Meno di 10 minuti
            result = GlucoseDirection.NOT_COMPUTABLE;
        else
        if(elapsedMillis > 1800000L) // Piu' di 30 minuti
            result = GlucoseDirection.NOT_COMPUTABLE;
        else {
            // Change per minute: a rise from 100 to 130 over 15 minutes (900000 ms) gives 2.0,
            // which is SINGLE_UP.
            double deltaPerMinute = (value - prevValue) * 60D * 1000D / (double)elapsedMillis;
            // Thresholds are tested from highest down and each is a lower bound, so values between
            // -1 and 1 are FLAT and anything below -3 is DOUBLE_DOWN.
            result = deltaPerMinute >= DOUBLE_UP.rate ? DOUBLE_UP : deltaPerMinute >= SINGLE_UP.rate ? SINGLE_UP : deltaPerMinute >= FORTYFIVE_UP.rate ? FORTYFIVE_UP : deltaPerMinute >= FLAT.rate ? FLAT : deltaPerMinute >= FORTYFIVE_DOWN.rate ? FORTYFIVE_DOWN : deltaPerMinute >= SINGLE_DOWN.rate ? SINGLE_DOWN : DOUBLE_DOWN;
        }
        return result;
    }

    GlucoseDirection(int code, double rate) {
        /**
         * Costruisce la direzione
         *
         * @param code Codice
         * @param rate Grado della variazione
         */
        // Codice
        this.code = code;
        // Grado della variazione
        this.rate = rate;
    }

    /**
    * Restituisce un simbolo associato alla direzione
    *
    * @return Simbolo
    */
    public String getSymbol() {
        String result;
        switch(this) {
        case DOUBLE_UP:
            result = "\u2B06\u2B06";
            break;
        case SINGLE_UP:
            result = "\u2B06";
            break;
        case FORTYFIVE_UP:
            result = "\u2197";
            break;
        case FLAT:
            result = "\u27A1";
            break;
        case FORTYFIVE_DOWN:
            result = "\u2198";
            break;
        case SINGLE_DOWN:
            result = "\u2B07";
            break;
        case DOUBLE_DOWN:
            result = "\u2B07\u2B07";
            break;
        // NONE, NOT_COMPUTABLE and RATE_OUT_OF_RANGE have no symbol and give an empty string.
        default:
            result = "";
            break;
        }
        return result;
    }
}
