package it.ct.common.java;

import java.util.Locale;

/** Formatto localizzato */
public final class LocalizedFormat {
    /** Handler degli errori */
    public interface ErrorHandler {
        /**
        * Gestisce un errore
        * @param error Errore
        * @param locale Localizzazione
        * @param template Template di formattazione
        * @return Stringa di uscita
        */
        String handle(RuntimeException error, Locale locale, String template);
    }

    /** Formattatore di numeri interi */
    public interface IntFormatter {
        /**
        * Formatta un id
        * @param number Id
        * @return Stringa di uscita
        */
        String format(int number);
    }

    // Lingua corrente
    private static Locale locale = Locale.getDefault();

    // Handler degli errori
    private static ErrorHandler errorHandler = new ErrorHandler() {
        @Override
        public String handle(RuntimeException error, Locale locale, String template) {
            // Default handler rethrows, so a bad template or argument mismatch reaches the caller
            // unless another handler is installed.
            throw error;
        }
    };

    // Formattatore di interi
    private static IntFormatter intFormatter = new IntFormatter() {
        @Override
        public String format(int number) {
            return Integer.valueOf(number).toString();
        }
    };

    /**
     * Formatta un codice
     * @param id Codice
     * @param args Parametri
     * @return Stringa di uscita
     */
    public static String formatId(int id, Object... args) {
        // The id is turned into the template string by the int formatter; by default id 42 is used
        // literally as the template "42".
        return formatLocalized(locale, intFormatter.format(id), args);
    }

    /**
     * Formatta un template
     * @param template Template
     * @param args Parametri
     * @return Stringa di uscita
     */
    public static String format(String template, Object... args) {
        return formatLocalized(locale, template, args);
    }

    /**
     * Formatta un template con una determinata localizzazione
     * @param locale Localizzazione
     * @param template Template
     * @param args Parametri
     * @return Stringa di uscita
     */
    public static String formatLocalized(Locale locale, String template, Object... args) {
        String result;
        try {
            // Formatting uses the given locale, so decimal separators and similar follow it rather
            // than the default locale.
            result = String.format(locale, template, args);
        } catch(RuntimeException ex) {
            result = errorHandler.handle(ex, locale, template);
        }
        return result;
    }

    /**
     * Imposta il gestore di errori
     * @param handler Gestore di errori
     */
    public static void setErrorHandler(ErrorHandler handler) {
        // Settings are static and unsynchronized, and apply to every later call in the process; a
        // null handler causes a NullPointerException on the next formatting error.
        errorHandler = handler;
    }

    /**
     * Imposta il formattatore di interi
     * @param formatter Formattatore di interi
     */
    public static void setIntFormatter(IntFormatter formatter) {
        intFormatter = formatter;
    }

    /**
     * Imposta la lingua
     * @param locale Lingua da impostare
     */
    public static void setLocale(Locale locale) {
        LocalizedFormat.locale = locale;
    }
}
