/*
 * Decodes a 12-value frame whose first two values XOR to the output length. Each byte is the XOR
 * of a value with the one before it, and bytes 0 and 2 are then overwritten from a table keyed on
 * byte 1.
 */
package it.ct.freestylelibre.java.frame;

import it.ct.common.java.Asserts;

public class XorChainDecoder implements FrameDecoder {

    @Override
    public byte[] decode(final int[] orgData) {
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(orgData.length == 12);
        }

        final byte[] data = new byte[orgData[0] ^ orgData[1]];
        for (int i = 2; i <= 11; i++) {
            // For example, value 2 XOR value 1 lands in data[1]; positions past the length are
            // computed but dropped.
            final int value = orgData[i] ^ orgData[i - 1];
            if (i <= data.length) {
                data[i - 1] = (byte) (value & 0xFF);
            }
        }

        // Same table as NotXorTailDecoder, except that byte 2 gets 0x04 where that one sets 0x05.
        // Matching cases need a length of at least 3, and a byte 1 that is not listed leaves
        // data[0] at 0.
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
                data[2] = 0x04;
                break;
            case (byte) 0xbc:
                data[0] = 0x02;
                data[2] = 0x04;
                break;
            case (byte) 0xf2:
                data[0] = 0x22;
                data[2] = 0x04;
                break;
            case (byte) 0xfc:
                data[0] = 0x20;
                data[2] = 0x04;
                break;
        }

        return data;
    }

}
