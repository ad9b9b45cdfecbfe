/*
 * Decodes a 12-value frame: the first two values XORed give the output length, and each value from
 * 2 to 11 is bit-inverted into the byte before its own position.
 */
package it.ct.freestylelibre.java.frame;

import it.ct.common.java.Asserts;

public class NotDecoder implements FrameDecoder {

    @Override
    public byte[] decode(final int[] orgData) {
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(orgData.length == 12);
        }

        final byte[] data = new byte[orgData[0] ^ orgData[1]];
        for (int i = 2; i <= 11; i++) {
            final int value = ~orgData[i];
            // Only positions up to the length are written, and data[0] is never written, so it
            // stays 0.
            if (i <= data.length) {
                data[i - 1] = (byte) (value & 0xFF);
            }
        }

        return data;
    }

}
