/*
 * Classifies how fast glycemia changes into arrow categories. calculateRate turns two readings and
 * their time gap into a per-minute rate, or returns Integer.MIN_VALUE as a marker. fromRate maps
 * that number to an entry by testing thresholds, and getArrow renders the entry as Unicode arrows.
 */
package it.ct.glicemia_base.java;

/*
 * Enum reappresentante i possibili valori del Trend.
 *
 */
public enum Trend
{

    // Integer.MIN_VALUE indica un valore non definito
    NONE(0, -2.147483648E09),
    DOUBLE_UP(1, 3.0),
    SINGLE_UP(2, 2.0),
    FORTYFIVE_UP(3, 1.0),
    FLAT(4, -1.0),
    FORTYFIVE_DOWN(5, -2.0),
    SINGLE_DOWN(6, -3.0),
    DOUBLE_DOWN(7, -2.147483648E09),
    NOT_COMPUTABLE(8, -2.147483648E09),
    RATE_OUT_OF_RANGE(9, -2.147483648E09);

    public final int code;
    /**
     * The lower bound per minute that fromRate tests; DOUBLE_DOWN is reached as its final
     * fallback.
     */
    public final double rate;

    Trend(int code, double rate)
    {
        this.code = code;
        this.rate = rate;
    }

    /*
     * Fornisce la velocita' di variazione della glicemia al minuto tra due letture distanti da 3 a 20 minuti
     */
    static public double calculateRate(double firstGlycemia, double secondGlycemia, long deltaMsecs)
    {
        if (firstGlycemia == Integer.MIN_VALUE)
            return -2.147483648E09;
        if (secondGlycemia == Integer.MIN_VALUE)
            return -2.147483648E09;
        if (deltaMsecs < 180_000) // 3 minuti
            return -2.147483648E09;
        if (deltaMsecs > 1_200_000) // 20 minuti
            return -2.147483648E09;
        return (secondGlycemia - firstGlycemia) * 60 * 1000 / deltaMsecs;
    }

    public String getArrow()
    {
        // NONE, NOT_COMPUTABLE and RATE_OUT_OF_RANGE have no case and return the empty string.
        switch (this)
        {
        case DOUBLE_UP:
            return "\u2b06\u2b06";
        case SINGLE_UP:
            return "\u2b06";
        case FORTYFIVE_UP:
            return "\u2197";
        case FLAT:
            return "\u2799";
        case FORTYFIVE_DOWN:
            return "\u2198";
        case SINGLE_DOWN:
            return "\u2b07";
        case DOUBLE_DOWN:
            return "\u2b07\u2b07";
        }
        return "";
    }

    /*
     * Fornisce il valore di Trend a partire dal valore numerico di rate
     */
    static public Trend fromRate(double rate)
    {
        // This check must come first, because the marker is below every threshold and would
        // otherwise fall through to DOUBLE_DOWN.
        if (rate == Integer.MIN_VALUE)
            return NOT_COMPUTABLE;
        // Thresholds are tried from highest to lowest, so for example 2.5 gives SINGLE_UP, 1.0
        // gives FORTYFIVE_UP, 0.5 gives FLAT and -3.5 gives DOUBLE_DOWN.
        if (rate >= DOUBLE_UP.rate)
            return DOUBLE_UP;
        else if (rate >= SINGLE_UP.rate)
            return SINGLE_UP;
        else if (rate >= FORTYFIVE_UP.rate)
            return FORTYFIVE_UP;
        else if (rate >= FLAT.rate)
            return FLAT;
        else if (rate >= FORTYFIVE_DOWN.rate)
            return FORTYFIVE_DOWN;
        else if (rate >= SINGLE_DOWN.rate)
            return SINGLE_DOWN;
        else
            return DOUBLE_DOWN;
    }

}
