/*
 * Decodes a 21-value frame like ShortXorTailDecoder, but the length comes from values 19 and 20,
 * the running XOR walks back from value 18, and no table fix-up follows.
 */
package it.ct.freestylelibre.java.frame;

import it.ct.common.java.Asserts;

public class XorTailDecoder implements FrameDecoder {

    @Override
    public byte[] decode(final int[] orgData) {
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(orgData.length == 21);
        }

        int r = orgData[19] ^ orgData[20];
        final byte[] data = new byte[r];
        for (int i = 18; i > 0; i--) {
            // Values beyond the length still enter the running XOR, so they affect every byte that
            // is kept.
            r = r ^ orgData[i];
            if (i <= data.length) {
                data[i - 1] = (byte) (r & 0xFF);
            }
        }

        return data;
    }

}
