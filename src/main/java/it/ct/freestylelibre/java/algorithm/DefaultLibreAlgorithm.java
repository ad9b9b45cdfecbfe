/*
 * Turns a raw sensor memory dump into timestamped glucose samples for two sensor layouts.
 * readSamples first copies its arguments into the instance fields, and every helper below reads
 * those fields, so the helpers give meaningful results only after that call and each call replaces
 * the previous state. Live and history readings sit in 6-byte records whose 16-bit values are
 * stored little-endian at offsets that depend on the layout. A ring index read from the dump turns
 * a record number into a distance back from endTime. Integer.MIN_VALUE is the "no value" result
 * for both glucose and timestamps, and readSamples drops any record that yields it.
 */
package it.ct.freestylelibre.java.algorithm;

import it.ct.common.java.Asserts;
import it.ct.common.java.Hex;
import it.ct.freestylelibre.java.LibreException;
import it.ct.freestylelibre.java.LibreStatus;

import java.util.ArrayList;
import java.util.List;

public class DefaultLibreAlgorithm implements LibreAlgorithm {

    /**
     * Selects the layout: the LIBRE_PRO case has its own offsets and counts, and every other value
     * uses the default ones.
     */
    protected LibreAlgorithm.SensorType sensorType = LibreAlgorithm.SensorType.LIBRE;
    /**
     * Read only on the LIBRE_PRO history path for expiring or expired sensors, where 0 means there
     * is no start time to count from.
     */
    protected long startTime = 0;
    /**
     * Reference instant in milliseconds that live timestamps, and most history timestamps, count
     * back from.
     */
    protected long endTime = 0;
    /**
     * Starts empty, so calling a reader before readSamples indexes past the end of the array.
     */
    protected byte[] data = new byte[0];
    protected boolean withHistory = false;

    ///////////////////////////////////////////////////////////////////////////
    // Instance Utils
    ///////////////////////////////////////////////////////////////////////////
    protected int readUInt16(final int offset) {
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(offset >= 0);
        }

        // Both bytes are read as unsigned and combined little-endian: bytes 0x34 and 0x12 give
        // 0x12 * 256 + 0x34 = 4660, so the result is in 0..65535 and offset + 1 must be inside
        // data.
        final int a1 = Hex.toUnsigned(data[offset]);
        final int a2 = Hex.toUnsigned(data[offset + 1]);
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(a1 >= 0);
            Asserts.assertTrue(a2 >= 0);
        }

        final int u16 = a2 * 256 + a1;
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(u16 >= 0);
        }
        return u16;
    }

    protected int readRecordValue(final int recordIndex, final int offset) {
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(recordIndex >= 0);
            Asserts.assertTrue(recordIndex < 16);
            Asserts.assertTrue(offset >= 0);
            Asserts.assertTrue(offset < 6);
        }

        // Live record n starts at byte 28 + 6n, or 80 + 6n on LIBRE_PRO; for record 2 at offset 3,
        // the default layout reads bytes 43 and 44.
        switch (sensorType) {
            case LIBRE_PRO:
                return readUInt16(80 + recordIndex * 6 + offset);
            default:
                return readUInt16(28 + recordIndex * 6 + offset);
        }
    }

    public LibreStatus getStatus() {
        return LibreStatus.fromBytes(data);
    }

    @Override
    public List<Sample> readSamples(final SensorType sensorType, final long startTime, final long endTime, final byte[] data, final boolean withHistory)
            throws LibreException {
        // 48 is only the starting capacity; a LIBRE_PRO dump can yield up to 1344 history samples
        // plus 16 live ones.
        final List<Sample> samples = new ArrayList<>(48);

        // These fields are set before any reading because every helper reads them instead of
        // taking parameters.
        this.sensorType = sensorType;
        this.startTime = startTime;
        this.endTime = endTime;
        this.data = data;
        this.withHistory = withHistory;

        // History samples are added before live ones and in record order, not time order, so
        // callers sort with the LibreAlgorithm comparators. A history record is kept only when
        // both its glucose and its timestamp differ from the sentinel.
        for (int i = 0; i < historyRecordCount(); i++) {
            final double historyGlucose = historyGlucose(i);
            if (historyGlucose != (double) Integer.MIN_VALUE) {
                final long historyTimestamp = historyTimestamp(i);
                if (historyTimestamp != Integer.MIN_VALUE) {
                    samples.add(new Sample(historyTimestamp, historyGlucose, Group.HIST));
                }
            }
        }

        for (int i = 0; i < liveRecordCount(); i++) {
            final double glucose = liveGlucose(i);
            // Live records are filtered only on glucose, because liveTimestamp has no sentinel
            // result.
            if (glucose != (double) Integer.MIN_VALUE) {
                final long timestamp = liveTimestamp(i);
                samples.add(new Sample(timestamp, glucose, Group.LIVE));
            }
        }

        return samples;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Core
    ///////////////////////////////////////////////////////////////////////////
    protected int liveRecordCount() {
        return 16;
    }

    protected long liveTimestamp(final int sampleIndex) throws LibreException {
        // Counts records back from the newest live record, wrapping over 16. With liveIndex 5 and
        // sampleIndex 7, (5 + 16 - 7) % 16 = 14, so the sample lies 14 minutes before endTime; the
        // record equal to liveIndex maps to endTime itself.
        final int tmp = (liveIndex() + 16 - sampleIndex) % 16;
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(tmp >= 0);
        }
        return endTime - tmp * 60L * 1000L;
    }

    protected double liveGlucose(final int sampleIndex) {
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(sampleIndex >= 0);
            Asserts.assertTrue(sampleIndex < 16);
        }

        return toGlucose(readRecordValue(sampleIndex, 0), readRecordValue(sampleIndex, 3));
    }

    protected int liveIndex() throws LibreException {
        int index;
        switch (sensorType) {
            case LIBRE_PRO:
                // LIBRE_PRO stores the index as a little-endian 16-bit value, while the default
                // layout keeps a single byte.
                index = Hex.toUnsigned(data[76]) + Hex.toUnsigned(data[77]) * 256;
                break;
            default:
                index = Hex.toUnsigned(data[26]);
                break;
        }

        // Adding 16 before subtracting 1 keeps a stored 0 from going negative, so 0 becomes 15 and
        // 5 becomes 4; the result is the record before the stored one.
        index += 16;
        index = (index - 1) % 16;

        if (index < 0 || index >= 16) {
            throw new LibreException(257);
        }
        return index;
    }

    // Returns Integer.MIN_VALUE (as double) when the record holds no valid reading
    protected double toGlucose(final int recordValue, final int recordTrend) {
        // Only the low 13 bits carry the reading, scaled by a tenth. For example, 0x2064 masks to
        // 100 and yields 10.0, and a zero reading takes the sentinel branch.
        final int rawValue = (recordValue & 0x1FFF);
        final double tmp = rawValue / 10.0;
        return tmp <= 0 ? (double) Integer.MIN_VALUE : tmp;
    }

    protected double historyGlucose(final int recordIndex) {
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(recordIndex >= 0);
        }

        return toGlucose(readRecordField(recordIndex, 0), readRecordField(recordIndex, 3));
    }

    /**
     * Uses the same 6-byte record layout as readRecordValue, but over the history area at 124 +
     * 6n, or 176 + 6n on LIBRE_PRO. Only historyRecordCount in readSamples bounds the index.
     */
    protected int readRecordField(final int recordIndex, final int offset) {
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(recordIndex >= 0);
            Asserts.assertTrue(offset >= 0);
            Asserts.assertTrue(offset < 6);
        }
        switch (sensorType) {
            case LIBRE_PRO:
                return readUInt16(176 + recordIndex * 6 + offset);
            default:
                return readUInt16(124 + recordIndex * 6 + offset);
        }
    }

    /**
     * Bounds the history loop in readSamples and, with the 6-byte stride, how far into data the
     * history reads reach.
     */
    protected int historyRecordCount() {
        switch (sensorType) {
            case LIBRE_PRO:
                return 1344;
            default:
                return 32;
        }
    }

    protected long historyTimestamp(final int sampleIndex) throws LibreException {
        switch (sensorType) {
            case LIBRE_PRO:
                // Expiring or expired sensors: count forward from the start time in 15 minute steps
                switch (getStatus()) {
                    // Any other status leaves this switch without returning and goes on to the
                    // backward count below.
                    case EXPIRING:
                    case EXPIRED:
                        if (startTime != 0) {
                            // Record i lies i + 1 quarter hours after startTime, so record 0 is 15
                            // minutes in. With no start time, the sentinel makes readSamples skip
                            // the record.
                            return startTime + (sampleIndex + 1) * 15 * 60L * 1000L;
                        }
                        return Integer.MIN_VALUE;
                }
                // Otherwise count backwards from the end time relative to the current history index
                final int delay = warmupMinutes() % 15 + (historyIndex() - sampleIndex) * 15;
                return endTime - delay * 60L * 1000L;
            default:
                // The default layout wraps over 32 records. With historyIndex 3 and sampleIndex 5,
                // (3 + 32 - 5) % 32 = 30 steps of 15 minutes gives 450 minutes, plus timeOffset,
                // before endTime.
                final int timeDelta = timeOffset() + ((historyIndex() + 32 - sampleIndex) % 32) * 15;
                return endTime - timeDelta * 60L * 1000L;
        }
    }

    // Correlates history and live records: when the minute remainder is 2, it is kept only if a live
    // record's field at offset 3 matches the one of the current history record
    protected int timeOffset() throws LibreException {
        // Remainders 0 and 1 get a full 15 minutes added, and 3 to 14 are used as they are. For
        // example, 16 warm-up minutes give 1 + 15 = 16, and 20 give 5.
        final int warmWarmupMinutes = warmupMinutes() % 15;
        switch (warmWarmupMinutes) {
            case 0:
            case 1:
                return warmWarmupMinutes + 15;
            case 2:
                // historyIndex can throw LibreException here; the scan checks the 16 live records
                // in order and returns at the first match.
                final int historyTrend = readRecordField(historyIndex(), 3);
                for (int i = 0; i < 16; i++) {
                    if (readRecordValue(i, 3) == historyTrend) {
                        return warmWarmupMinutes;
                    }
                }
                return warmWarmupMinutes + 15;
            default:
                return warmWarmupMinutes;
        }
    }

    protected int warmupMinutes() {
        final int ret;
        switch (sensorType) {
            case LIBRE_PRO:
                // A little-endian 16-bit count in 0..65535, so the assertion below holds for any
                // bytes.
                ret = Hex.toUnsigned(data[74]) + Hex.toUnsigned(data[75]) * 256;
                break;
            default:
                ret = (Hex.toUnsigned(data[316]) + (Hex.toUnsigned(data[317]) * 256));
                break;
        }
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(ret >= 0);
        }
        return ret;
    }

    protected int historyIndex() throws LibreException {
        switch (sensorType) {
            case LIBRE_PRO:
                // LIBRE_PRO subtracts one from the stored value without wrapping, so a stored 0
                // gives -1.
                return (Hex.toUnsigned(data[78]) + Hex.toUnsigned(data[79]) * 256) - 1;
            default:
                int index = Hex.toUnsigned(data[27]);
                // The default layout steps one record back over 32, so a stored 0 gives 31 and a
                // stored 4 gives 3. A stored byte of 32 or more fails the range check below and
                // throws LibreException.
                final int ret = (index + 32 - 1) % 32;
                if (index < 0 || index >= 32) {
                    throw new LibreException(258);
                }
                return ret;
        }
    }

}
