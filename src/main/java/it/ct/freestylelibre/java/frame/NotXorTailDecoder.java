/*
 * Decodes a 21-value frame by taking the output length from the inverted XOR of its last two
 * values. It then walks back through values 18 to 1, keeping a running XOR of their inverses, so
 * each byte depends on every value after it. Bytes 0 and 2 are then overwritten from a fixed table
 * keyed on byte 1.
 */
package it.ct.freestylelibre.java.frame;

import it.ct.common.java.Asserts;

public class NotXorTailDecoder implements FrameDecoder {

    @Override
    public byte[] decode(final int[] orgData) {
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(orgData.length == 21);
        }

        // The mask keeps the length in 0..255, and the same value also seeds the running XOR.
        int r = ~(orgData[19] ^ orgData[20]) & 0xFF;
        final byte[] data = new byte[r];
        for (int i = 18; i > 0; i--) {
            r = r ^ ~orgData[i];
            if (i <= data.length) {
                data[i - 1] = (byte) (r & 0xFF);
            }
        }

        // Reading data[1] needs a length of at least 2, and the matching cases also write data[2].
        // A byte 1 that is not listed leaves data[0] at 0.
        switch (data[1]) {
            case 0x01:
                data[0] = 0x26;
                data[2] = 0x00;
                break;
            case 0x20:
                data[0] = 0x02;
                data[2] = 0x00;
                break;
            case 0x23:
                data[0] = 0x22;
                data[2] = 0x00;
                break;
            case 0x2B:
                data[0] = 0x02;
                data[2] = 0x00;
                break;
            case (byte) 0xb1:
                data[0] = 0x00;
                data[2] = 0x05;
                break;
            case (byte) 0xbc:
                data[0] = 0x02;
                data[2] = 0x05;
                break;
            case (byte) 0xf2:
                data[0] = 0x22;
                data[2] = 0x05;
                break;
            case (byte) 0xfc:
                data[0] = 0x20;
                data[2] = 0x05;
                break;
        }

        return data;
    }

}
