/*
 * Test stand-in: a Robolectric shadow of android.nfc.tech.NfcV that plays a FreeStyle Libre sensor
 * lying on the phone's NFC field. A test lays a sensor (its memory image, 8-byte blocks) under a
 * tag UID with place(uid, memory); an NfcV made from a Tag with that UID then connects, answers
 * the ISO 15693 read commands from that memory and closes, as the sensor would. Once the sensor
 * is taken off the field (remove(uid)) the tag is lost. The reading and decoding stay the app's.
 *
 * Request: [flags, command, (8-byte UID as Tag.getId gives it, when flags has 0x20 "addressed"),
 * block number, (count - 1 for the multiple-block commands)]; 0x20 read single block, 0x23 read
 * multiple blocks, 0x30 / 0x33 the same with 2-byte block numbers and counts (least significant
 * byte first). Answer: [0x00, data...], or [0x01, error code] (0x01 command not supported, 0x10
 * block not available).
 */
package it.ct.standin;

import android.nfc.TagLostException;
import android.nfc.tech.NfcV;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(NfcV.class)
public class ShadowNfcV extends ShadowBasicTagTechnology {

    private static final int BLOCK_SIZE = 8;
    private static final Map<String, byte[]> field = new HashMap<>();

    @RealObject private NfcV realNfcV;

    /** Lays the sensor with this UID on the field; its memory can be changed by the test later. */
    public static synchronized void place(byte[] uid, byte[] memory) {
        field.put(Arrays.toString(uid), memory);
    }

    public static synchronized void remove(byte[] uid) {
        field.remove(Arrays.toString(uid));
    }

    @Resetter
    public static synchronized void reset() {
        field.clear();
    }

    private byte[] uid() {
        return realNfcV.getTag().getId();
    }

    private byte[] sensor() throws TagLostException {
        byte[] memory;
        synchronized (ShadowNfcV.class) {
            memory = field.get(Arrays.toString(uid()));
        }
        if (memory == null) throw new TagLostException("Tag was lost.");
        return memory;
    }

    @Override
    @Implementation
    protected void connect() throws IOException {
        sensor();
        super.connect();
    }

    @Implementation
    protected byte[] transceive(byte[] request) throws IOException {
        if (!isConnected()) throw new IllegalStateException("Call connect() first!");
        byte[] memory = sensor();

        int i = 2;
        // Only the addressed flag is read; a real tag given the option flag 0x40 also returns each
        // block's security status.
        if ((request[0] & 0x20) != 0) {
            // an addressed command is answered only by the sensor with that UID
            if (!Arrays.equals(uid(), Arrays.copyOfRange(request, i, i + 8))) throw new TagLostException("Tag was lost.");
            i += 8;
        }
        final int command = request[1] & 0xFF;
        final boolean extended = command == 0x30 || command == 0x33;
        if (command != 0x20 && command != 0x23 && !extended) return new byte[] { 0x01, 0x01 };

        int block = request[i++] & 0xFF;
        if (extended) block |= (request[i++] & 0xFF) << 8;
        int count = 1;
        if (command == 0x23 || command == 0x33) {
            count = request[i++] & 0xFF;
            if (extended) count |= (request[i++] & 0xFF) << 8;
            count++;
        }
        if ((block + count) * BLOCK_SIZE > memory.length) return new byte[] { 0x01, 0x10 };

        byte[] answer = new byte[1 + count * BLOCK_SIZE];
        System.arraycopy(memory, block * BLOCK_SIZE, answer, 1, count * BLOCK_SIZE);
        return answer;
    }
}
