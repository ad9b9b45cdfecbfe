package it.ct.freestylelibre.android;

import android.content.Intent;
import android.nfc.NfcAdapter;

import it.ct.common.android.transceive.NfcTransport;
import it.ct.common.java.DateT;
import it.ct.common.java.FlagSet;
import it.ct.common.java.Hex;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.LogT;
import it.ct.freestylelibre.java.LibreStatus;
import it.ct.freestylelibre.java.LibreType;

import java.io.IOException;

/**
 * One scan of a Libre sensor: reads its memory over NfcV (ISO 15693) block by block and decodes
 * type and serial (from the tag UID), status and age (from the memory). The memory is kept whole
 * for the decoding algorithm.
 */
public class LibreReading {

    /**
     * Each newFlag is a distinct flag; unions combine them, and containsAll checks every flag of
     * the argument.
     */
    public static final FlagSet READ_TREND = FlagSet.newFlag();
    public static final FlagSet READ_HISTORY = FlagSet.newFlag();
    public static final FlagSet READ_MULTIPLE_BLOCKS = FlagSet.newFlag();
    public static final FlagSet ADDRESSED_CMDS = FlagSet.newFlag();
    public static final FlagSet HIGH_DATA_RATE = FlagSet.newFlag();
    public static final FlagSet RESET_SENSOR = FlagSet.newFlag();

    // the memory parts the decoding algorithm uses
    public static final FlagSet ALGORITHM_FLAGS = FlagSet.union(READ_TREND, READ_HISTORY);
    // how the memory blocks are requested
    public static final FlagSet RAW_FLAGS = FlagSet.union(READ_MULTIPLE_BLOCKS, ADDRESSED_CMDS);
    public static final FlagSet HIGH_RATE_FLAGS = HIGH_DATA_RATE;

    /**
     * Bytes per NfcV block; answers carry a flags byte before the data.
     */
    private static final int BLOCK_SIZE = 8;
    // Blocks asked with one read multiple blocks command (an answer of 25 bytes)
    private static final int BLOCKS_PER_READ = 3;

    // Serial characters, 5 bits each
    private static final String SERIAL_CHARS = "0123456789ACDEFGHJKLMNPQRTUVWXYZ";

    private final FlagSet flags;
    private final byte[] id;
    private final LibreType sensorType;
    private final byte[] rawBytes;

    /**
     * Reads the sensor through a connected transport. The header and the age are always read,
     * the trend and history records as the flags ask; blocks not read stay zero. The blocks read
     * depend on the flags only, not on lastStored or scanDate.
     */
    public LibreReading(NfcTransport transport, DateT lastStored, DateT scanDate, FlagSet flags) throws IOException {
        this.flags = flags;
        id = transport.getId();
        // The type code is in the UID (byte 5 as Tag.getId gives it, least significant first)
        sensorType = LibreType.fromBytes(id);

        // Block ranges, first and last included: header, trend, history, age and footer
        final int[] parts;
        final int blocks;
        switch (sensorType) {
            case LIBRE_20V:
            case LIBRE_20K:
                // 176 bytes of header (age at 74) and trend, then 1344 history records of 6 bytes
                parts = new int[] { 0, 9, 10, 21, 22, 1029, 9, 9 };
                blocks = 1030;
                break;
            default:
                // 344 bytes: trend 28..123, history 124..315, age at 316
                parts = new int[] { 0, 3, 3, 15, 15, 39, 39, 42 };
                blocks = 43;
                break;
        }
        final boolean[] wanted = new boolean[blocks];
        mark(wanted, parts[0], parts[1]);
        if (flags.containsAll(READ_TREND)) mark(wanted, parts[2], parts[3]);
        if (flags.containsAll(READ_HISTORY)) mark(wanted, parts[4], parts[5]);
        mark(wanted, parts[6], parts[7]);

        // Sized for the whole memory so offsets in rawBytes equal addresses in the sensor.
        rawBytes = new byte[wanted.length * BLOCK_SIZE];
        int block = 0;
        while (block < wanted.length) {
            if (!wanted[block]) {
                block++;
                continue;
            }
            int count = 1;
            // Up to 3 consecutive wanted blocks per request, stopping at a gap; e.g. wanted 0..3
            // is read as 0..2, then 3.
            if (flags.containsAll(READ_MULTIPLE_BLOCKS)) {
                while (count < BLOCKS_PER_READ && block + count < wanted.length && wanted[block + count]) count++;
            }
            byte[] response = readBlocks(transport, block, count);
            // The answer starts with the flags byte
            System.arraycopy(response, 1, rawBytes, block * BLOCK_SIZE, count * BLOCK_SIZE);
            block += count;
        }

        LogT.debug(LocalizedFormat.format("NFC - Sensor '%1$s' read, %2$d bytes", getSensorName(), rawBytes.length));
    }

    public static boolean isTechDiscovered(Intent intent) {
        // A null intent gives false.
        return intent != null && NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction());
    }

    /**
     * Both bounds included.
     */
    private static void mark(boolean[] wanted, int first, int last) {
        for (int i = first; i <= last; i++) wanted[i] = true;
    }

    /**
     * Sends an ISO 15693 read single block (0x20) or read multiple blocks (0x23) request: flags,
     * command, [UID if addressed], block number[, count - 1]. Block numbers past 255 use the
     * extended commands (0x30, 0x33) with 2-byte numbers, least significant first.
     */
    private byte[] readBlocks(NfcTransport transport, int block, int count) throws IOException {
        final boolean addressed = flags.containsAll(ADDRESSED_CMDS);
        // Decided by the last block, e.g. block 255 with count 3 ends at 257 and needs the
        // extended commands.
        final boolean extended = block + count - 1 > 0xFF;
        final int numberSize = extended ? 2 : 1;

        // Flags, command, optional UID, block number, optional count; e.g. unaddressed single
        // block under 256 is 3 bytes.
        byte[] request = new byte[2 + (addressed ? id.length : 0) + numberSize + (count > 1 ? numberSize : 0)];
        int i = 0;
        // In the ISO 15693 request flags, 0x02 asks for the high data rate and 0x20 for an
        // addressed command.
        request[i++] = (byte) ((flags.containsAll(HIGH_DATA_RATE) ? 0x02 : 0x00) | (addressed ? 0x20 : 0x00));
        request[i++] = (byte) (count > 1 ? (extended ? 0x33 : 0x23) : (extended ? 0x30 : 0x20));
        if (addressed) {
            System.arraycopy(id, 0, request, i, id.length);
            i += id.length;
        }
        // Low byte first; the cast keeps the low 8 bits.
        request[i++] = (byte) block;
        if (extended) request[i++] = (byte) (block >> 8);
        if (count > 1) {
            // The standard counts blocks after the first, so 3 blocks are sent as 2.
            request[i++] = (byte) (count - 1);
            if (extended) request[i++] = (byte) ((count - 1) >> 8);
        }

        byte[] response = transport.transceive(request);
        // Error flag set: the second byte is the error code
        if (response == null || response.length < 1 || (response[0] & 0x01) != 0) {
            throw new IOException(LocalizedFormat.format("NfcV error %1$d reading block %2$d",
                    response != null && response.length > 1 ? Hex.toUnsigned(response[1]) : -1, block));
        }
        if (response.length < 1 + count * BLOCK_SIZE) {
            throw new IOException(LocalizedFormat.format("NfcV short answer (%1$d bytes) reading block %2$d", response.length, block));
        }
        return response;
    }

    /**
     * Type prefix followed by the 6 UID bytes after the manufacturer code, most significant
     * first, as 10 characters of 5 bits.
     */
    public String getSensorName() {
        StringBuilder result = new StringBuilder(sensorType.getPrefix());
        long bits = 0;
        // UID bytes 5 down to 0 give 48 bits, most significant first; shifting by 2 makes 50 bits,
        // 10 characters of 5.
        for (int i = 5; i >= 0; i--) bits = (bits << 8) | Hex.toUnsigned(id[i]);
        bits <<= 2;
        // Character 9 - i takes bits 5i..5i+4, the highest first.
        for (int i = 9; i >= 0; i--) result.append(SERIAL_CHARS.charAt((int) (bits >> (5 * i)) & 0x1F));
        return result.toString();
    }

    public FlagSet getFlags() {
        return flags;
    }

    public LibreStatus getStatus() {
        return LibreStatus.fromBytes(rawBytes);
    }

    /**
     * Minutes since the sensor started, little endian.
     */
    public int getAgeMinutes() {
        final int offset;
        switch (sensorType) {
            case LIBRE_20V:
            case LIBRE_20K:
                // In block 9, which is always read.
                offset = 74;
                break;
            default:
                // In blocks 39..42, which are always read.
                offset = 316;
                break;
        }
        // E.g. bytes 0xE8, 0x03 give 232 + 3 * 256 = 1000 minutes.
        return Hex.toUnsigned(rawBytes[offset]) + Hex.toUnsigned(rawBytes[offset + 1]) * 256;
    }

    public LibreType getSensorType() {
        return sensorType;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }
}
