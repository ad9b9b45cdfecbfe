/*
 * Declares the contract for turning a sensor dump into samples: the sensor layouts, the origin
 * group of each sample, an immutable sample value, and two timestamp orderings for sorting
 * results.
 */
package it.ct.freestylelibre.java.algorithm;

import it.ct.freestylelibre.java.LibreException;

import java.util.Comparator;
import java.util.List;

public interface LibreAlgorithm {

    enum SensorType {
        LIBRE,
        LIBRE_PRO
    }

    enum Group {
        LIVE,
        HIST,
        UNKNOWN
    }

    public static class Sample {

        public final long timestamp;
        public final double value;
        public final Group group;

        public Sample(final long timestamp, final double value, final Group group) {
            this.timestamp = timestamp;
            this.value = value;
            this.group = group;
        }

    }

    /**
     * Implementations may keep these arguments as instance state between calls, as
     * DefaultLibreAlgorithm does.
     */
    List<Sample> readSamples(SensorType type, long startTime, long endTime, byte[] data, boolean withHistory) throws LibreException;

    Comparator<Sample> TIME_ASCENDING = new Comparator<Sample>() {
        @Override
        public int compare(final Sample a1, final Sample a2) {
            // Comparing directly instead of subtracting the longs avoids overflow and truncation
            // to int; equal timestamps compare as 0.
            return (a1.timestamp < a2.timestamp ? -1 : (a1.timestamp == a2.timestamp ? 0 : 1));
        }
    };

    Comparator<Sample> TIME_DESCENDING = new Comparator<Sample>() {
        @Override
        public int compare(final Sample a1, final Sample a2) {
            // The same comparison reversed, so later timestamps sort first.
            return (a1.timestamp < a2.timestamp ? 1 : (a1.timestamp == a2.timestamp ? 0 : -1));
        }
    };

}
