package it.ct.common.java;

import java.io.Serializable;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Basic time-related operations.
 */
public final class TimeT implements Serializable, Comparable {

    /**
     * Version identification for serialized objects of this class.
     */
    private static final long serialVersionUID = 1;
    /**
     * Default object for toString operations, printing hours, minutes and
     * seconds.
     */
    private static final PatternFormatter formatter = new PatternFormatter(
            "HH:mm:ss");
    /**
     * Zero duration.
     */
    public static final TimeT ZERO = new TimeT(0);
    private final long millis;

    /**
     * Zero duration.
     */
    public TimeT() {
        this(0);
    }

    public TimeT(double days) {
        // Fractional days are truncated toward zero; 1.5 days gives 129600000 ms.
        this((long) (86400000.0 * days));
    }

    public TimeT(int days, int hours, int minutes, int seconds) {
        this(days, hours, minutes, seconds, 0);
    }

    public TimeT(int days, int hours, int minutes, int seconds, int msec) {
        // Long multipliers keep the sum in long; 30 days is 2592000000 ms, beyond int range.
        this(days * 86400000L + hours * 3600000L + minutes * 60000L + seconds * 1000L + msec);
    }

    public TimeT(long millis) {
        this.millis = millis;
    }

    public static TimeT ofDays(int days) {
        return new TimeT(days, 0, 0, 0);
    }

    public static TimeT ofHours(int hours) {
        return new TimeT(0, hours, 0, 0);
    }

    public static TimeT ofMinutes(int minutes) {
        return new TimeT(0, 0, minutes, 0);
    }

    public static TimeT ofSeconds(int seconds) {
        return new TimeT(0, 0, 0, seconds);
    }

    /**
     * Compares TimeT objects.
     *
     * @param arg2 Object to compare.
     */
    public int compare(TimeT arg2) {
        long difference;

        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(arg2);
        }
        // Subtracting millis may overflow for values near the long limits, flipping the sign of
        // the result.
        difference = getMillis() - arg2.getMillis();
        return difference < 0 ? -1 : difference > 0 ? 1 : 0;
    }

    public long getMillis() {
        return millis;
    }

    /**
     * In days. It may be a number which is not integer.
     */
    public double toDays() {
        return getMillis() / 86400000.0;
    }

    /**
     * In hours.
     */
    public double toHours() {
        return getMillis() / 3600000.0;
    }

    @Override
    public int compareTo(Object arg2) {
        return compare((TimeT) arg2);
    }

    public double toMinutes() {
        return getMillis() / 60000.0;
    }

    /**
     * In seconds.
     */
    public double toSeconds() {
        return getMillis() / 1000.0;
    }

    @Override
    public boolean equals(Object arg2) {
        boolean result = false;
        if (arg2 != null) {
            if (!(arg2 instanceof TimeT)) {
                // Non-TimeT arguments are never equal.
                return false;
            }
            if (compare((TimeT) arg2) == 0) {
                result = true;
            }
        }
        return result;
    }

    public int getDays() {
        return (int) toDays();
    }

    /**
     * Hours part of the duration; for non-negative durations it belongs to
     * the 00 - 23 range.
     */
    public int getHours() {
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(!((toHours() % 24.0) < 0));
            Asserts.assertTrue(!((toHours() % 24.0) >= 24.0));
        }
        // The cast truncates toward zero before the modulo; 25.5 hours gives 1, and negative
        // durations give negative parts.
        return (int) toHours() % 24;
    }

    /**
     * Minutes part of the duration; for non-negative durations it belongs to
     * the 00 - 59 range.
     */
    public int getMinutes() {
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(!((toMinutes() % 60.0) < 0));
            Asserts.assertTrue(!((toMinutes() % 60.0) >= 60.0));
        }
        return (int) toMinutes() % 60;
    }

    @Override
    public int hashCode() {
        // Only the low 32 bits of millis are kept; equal durations still hash equally.
        return (int) getMillis();
    }

    /**
     * Seconds part of the duration; for non-negative durations it belongs to
     * the 00 - 59 range.
     */
    public int getSeconds() {
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(!((toSeconds() % 60.0) < 0));
            Asserts.assertTrue(!((toSeconds() % 60.0) >= 60.0));
        }
        return (int) toSeconds() % 60;
    }

    @Override
    public String toString() {
        return formatter.format(this);
    }

    public static final class PatternFormatter {

        private final DateTimeFormatter formatter;
        private final String pattern;

        public PatternFormatter(String pattern) {
            if (Asserts.isEnabled()) {
                Asserts.assertTrue(!(pattern.equals("")));
            }
            // The zone has offset 0, so a duration prints as clock time from midnight; 90061000 ms
            // prints 01:01:01, dropping the day.
            this.formatter = DateTimeFormat.forPattern(pattern).withZone(DateTimeZone.forOffsetHours(0));
            this.pattern = pattern;
            if (Asserts.isEnabled()) {
                Asserts.assertNotNull(this.formatter);
            }

        }

        public String getPattern() {
            return this.pattern;
        }

        /**
         * Formats the time of a DateT object.
         *
         * @param target Object to format.
         * @return New String with time representation, or an empty String if
         * target is null.
         */
        public String format(DateT target) {
            String result;

            if (target == null) {
                result = "";
            } else {
                if (Asserts.isEnabled()) {
                    Asserts.assertNotNull(this.formatter);
                    Asserts.assertNotNull(target);
                }
                result = this.formatter.print(target.getTime().getMillis());
            }
            return result;
        }

        /**
         * Formats a TimeT object.
         *
         * @param target Object to format.
         * @return New String with time representation, or an empty String if
         * target is null.
         */
        public String format(TimeT target) {
            String result;

            if (target == null) {
                result = "";
            } else {
                if (Asserts.isEnabled()) {
                    Asserts.assertNotNull(this.formatter);
                    Asserts.assertNotNull(target);
                }
                result = this.formatter.print(target.millis);
            }
            return result;
        }
    }
}
