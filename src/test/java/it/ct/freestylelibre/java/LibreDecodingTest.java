/*
 * Tests decoding of a Libre memory. The algorithm turns live and history records into timestamped
 * samples, an out-of-range history index raises LibreException, and two frame decoders unmask
 * bytes. The memory helper builds the 344-byte layout with the indexes at 26 and 27 and the sensor
 * age at 316, little endian. The record helper writes a raw value the same way.
 */
package it.ct.freestylelibre.java;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.ct.freestylelibre.java.algorithm.LibreAlgorithm;
import it.ct.freestylelibre.java.algorithm.LibreAlgorithms;
import it.ct.freestylelibre.java.frame.NotDecoder;
import it.ct.freestylelibre.java.frame.XorTailDecoder;

@RunWith(RobolectricTestRunner.class)
public class LibreDecodingTest {

    /** A Libre memory of 344 bytes: trend index at 26, history index at 27, records of 6 bytes. */
    private static byte[] memory(int trendIndex, int historyIndex, int warmupMinutes) {
        byte[] data = new byte[344];
        data[4] = 3; // status byte: started
        data[26] = (byte) trendIndex;
        data[27] = (byte) historyIndex;
        data[316] = (byte) (warmupMinutes & 0xFF);
        data[317] = (byte) (warmupMinutes >> 8);
        return data;
    }

    private static void record(byte[] data, int offset, int raw) {
        data[offset] = (byte) (raw & 0xFF);
        data[offset + 1] = (byte) (raw >> 8);
    }

    @Test
    public void algorithmReadsLiveAndHistoryRecords() throws Exception {
        // Trend index 3 and history index 1 point one past the newest records, so the newest live
        // record is slot 2 and the newest history record is slot 0.
        byte[] data = memory(3, 1, 1000);
        record(data, 28 + 2 * 6, 1234); // live record 2 = newest (index 3 - 1)
        record(data, 28 + 1 * 6, 1200); // one minute older
        record(data, 124 + 0 * 6, 1100); // history record 0 = newest (index 1 - 1)
        long end = 10_000_000L;
        List<LibreAlgorithm.Sample> samples =
                LibreAlgorithms.create().readSamples(LibreAlgorithm.SensorType.LIBRE, 0, end, data, true);

        // Records left at zero give no sample, so three come back: history first, then the live
        // records from older to newer.
        assertEquals(3, samples.size());
        LibreAlgorithm.Sample history = samples.get(0);
        assertEquals(LibreAlgorithm.Group.HIST, history.group);
        // A raw value of 1100 reads as 110.0, the raw value divided by 10.
        assertEquals(110.0, history.value, 1e-9);
        // warmup 1000 % 15 = 10 minutes since the last history record
        assertEquals(end - 10 * 60_000L, history.timestamp);
        // Live records are one minute apart, and the newest one is stamped with the end time.
        assertEquals(120.0, samples.get(1).value, 1e-9);
        assertEquals(end - 60_000L, samples.get(1).timestamp);
        assertEquals(123.4, samples.get(2).value, 1e-9);
        assertEquals(end, samples.get(2).timestamp);
        assertEquals(LibreStatus.STARTED, LibreStatus.fromBytes(data));
    }

    @Test
    public void badHistoryIndexIsRejected() {
        // History index 40 is past the 32 history slots (192 bytes of 6-byte records), so the read
        // is refused with code 258.
        byte[] data = memory(3, 40, 0);
        record(data, 124, 1100);
        try {
            LibreAlgorithms.create().readSamples(LibreAlgorithm.SensorType.LIBRE, 0, 1L, data, true);
            fail();
        } catch (LibreException e) {
            assertEquals(258, e.getCode());
        }
    }

    @Test
    public void frameDecodersUnmaskBytes() {
        // length 3 = 1 ^ 2; then bytes 1..2 are the complement of the input
        byte[] not = new NotDecoder().decode(new int[] { 1, 2, ~0x11, ~0x22, 0, 0, 0, 0, 0, 0, 0, 0 });
        assertArrayEquals(new byte[] { 0, 0x11, 0x22 }, not);
        // length 2 = 0 ^ 2 at the tail; each byte is the running xor from the tail
        int[] frame = new int[21];
        frame[20] = 2;
        // Bytes 1 and 2 hold the masked payload; the rest of the frame stays zero.
        frame[2] = 0x0F;
        frame[1] = 0xFF;
        // Tracing back from the tail gives 0x0D = 0x0F ^ 0x02 and then 0xF2 = 0xFF ^ 0x0D.
        assertArrayEquals(new byte[] { (byte) 0xF2, 0x0D }, new XorTailDecoder().decode(frame));
    }
}
