package it.ct.common.java;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Used to test application logic assertions.
 */
public class Asserts {
    /**
     * Disabled by default: every assertion is a no-op until setEnabled(true).
     */
    private static boolean enabled = false;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        Asserts.enabled = enabled;
    }

    /**
     * If enabled and the condition is false, throws RuntimeException, showing <code>failMessage</code> and execution stack.
     * @param condition  the expected true condition
     * @param failMessage  the message to show on false condition; if null, use empty
     */
    public static void failWithMessage(boolean condition, String failMessage) {
        if (enabled && !condition) {
            if (failMessage == null) failMessage = "";
            // The Throwable exists only to capture the current stack for the log and as the cause
            // of the thrown exception.
            Throwable t = new Throwable();
            StringWriter s = new StringWriter();
            t.printStackTrace(new PrintWriter(s));
            String message = String.format("Assertion failed: %1$s\n%2$s", failMessage, s.toString());
            LogT.error(message);
            throw new RuntimeException(message, t);
        }
    }

    /**
     * If enabled and the condition is false, throws RuntimeException, showing execution stack.
     * @param condition  the expected true condition
     */
    public static void assertTrue(boolean condition) {
        if (enabled && !condition) {
            Throwable t = new Throwable();
            StringWriter s = new StringWriter();
            t.printStackTrace(new PrintWriter(s));
            String message = String.format("Assertion failed\n%1$s", s.toString());
            LogT.error(message);
            throw new RuntimeException(message, t);
        }
    }

    /**
     * Fails with the stack trace only, with no message; null is the only failing value.
     */
    public static void assertNotNull(Object object) {
        assertTrue(object != null);
    }
}
