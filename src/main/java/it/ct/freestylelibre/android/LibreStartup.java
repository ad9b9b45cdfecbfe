package it.ct.freestylelibre.android;

/**
 * Holds the start-up delay, in milliseconds, set by the application from its resources.
 */
public class LibreStartup {

    /**
     * Static, so one value for the whole process; 0 until the application sets it.
     */
    private static int startupDelay = 0;

    public static void setStartupDelay(int millis) {
        startupDelay = millis;
    }

    public static int getStartupDelay() {
        return startupDelay;
    }
}
