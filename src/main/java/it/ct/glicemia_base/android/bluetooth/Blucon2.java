/*
 * Runs the read exchange with a Bluetooth LE reader as a chain of requests and responses.
 * handleEvent passes each incoming packet to processPacket, which compares it with the decoded
 * response patterns and answers by writing the next command to the write characteristic. A wakeup
 * response clears both buffers and picks a ReadMode from the age of the last stored measurement.
 * Patch info and block responses then fill patchInfo and history, and the block number just
 * received decides the next request. status, patchInfo, history and readMode carry the exchange
 * across calls. Choosing finishCommand ends the exchange and hands the buffers to the
 * ReadListener.
 */
package it.ct.glicemia_base.android.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.os.Build;

import it.ct.common.android.ApplicationT;
import it.ct.common.android.KeyT;
import it.ct.common.android.bluetooth.BluetoothLeDriver;
import it.ct.common.android.bluetooth.BluetoothLeException;
import it.ct.common.android.bluetooth.BluetoothLeManager;
import it.ct.common.java.DateT;
import it.ct.common.java.LogT;
import it.ct.common.java.TableTException;
import it.ct.freestylelibre.java.LibreException;
import it.ct.glicemia_base.java.TableMisurazioni;

import java.util.Arrays;
import java.util.UUID;

import unnamed.ByteDecoder;
import unnamed.ByteUtil;
import unnamed.Settings;
import unnamed.StringFormatUtil;

/**
 * API level 18 is the first Android level with Bluetooth LE GATT, so this annotation lets the
 * BluetoothGatt calls pass lint.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class Blucon2 implements BluetoothLeDriver {

    /**
     * Sets how much of the history the exchange asks for, from the age of the last stored reading;
     * each constant keeps its age limit in milliseconds.
     */
    private enum ReadMode {
        /**
         * 8 minutes becomes 480,000 ms, the limit for the shortest read.
         */
        MOST_RECENT(8),
        /**
         * 5 + 15 = 20 minutes becomes 1,200,000 ms.
         */
        LIVE (5+15),
        /**
         * Gives 0 ms, which forAge never compares against; ALL is only its final fallback.
         */
        ALL (0);

        public final long durationMs;

        ReadMode(long minutes) {
            // 60 * 1000 is an int, and multiplying by the long minutes widens the result to long
            // before it is stored.
            durationMs = (60 * 1000) * minutes;
        }

        /**
         * time is an age in milliseconds, checked against the two limits in turn. For example,
         * 300,000 (5 min) falls in the first branch, 900,000 (15 min) returns LIVE and 1,800,000
         * (30 min) returns ALL. Any value at or below 480,000, negative ones included, takes the
         * first branch.
         */
        public static ReadMode forAge(long time) {
            if (time <= MOST_RECENT.durationMs) {
                // blePreferLive can raise the shortest window to LIVE, but never lowers a longer
                // one.
                return Settings.blePreferLive.getBoolean() ? LIVE : MOST_RECENT;
            } else if (time <= LIVE.durationMs) {
                return LIVE;
            } else {
                return ALL;
            }
        }
    }

    @Override
    public boolean matchesDevice(String name, String address) {
        // Both strings are upper-cased so the "BLU" prefix check and the filter match ignore case.
        name = name.toUpperCase();
        address = address.toUpperCase();

        if (!name.startsWith("BLU")) {
            return false;
        } else {
            // With an empty filter, every device whose name starts with BLU is accepted. Otherwise
            // the filter must occur in the address or in the name. For example, a filter of
            // "a1:b2" becomes "A1:B2" and matches an address such as "00:11:A1:B2:33:44".
            String bleString = Settings.bleDeviceFilter.getString().toUpperCase();
            if (bleString.equals("")) {
                return true;
            } else {
                if (address.contains(bleString) || name.contains(bleString)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    @Override
    public String getName() {
        // Also used as the device label in every tracking event this class sends.
        return "BC2";
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    /**
     * Turns a numeric code into text through BleException. Device error bytes are passed as 4096
     * plus the byte and GATT statuses as 8192 plus the status, so the two ranges stay apart. Code
     * 0 is passed after a successful exchange.
     */
    public final void reportErrorCode(int error) {
        showMessage(new BleException(error).getLocalizedMessage());
    }

    /**
     * An empty message is not logged but is still stored, so bleLastMessage always holds the
     * latest message, even an empty one.
     */
    public final void showMessage(String message) {
        if (!message.equals("")) {
            LogT.logMessage(message);
        }
        Settings.bleLastMessage.set((Object) message);
    }

    @Override
    public boolean handleGatt(BluetoothGatt gatt) {
        // Claims a GATT connection only when it exposes serviceUuid, so other devices are left to
        // other drivers.
        return (gatt.getService(serviceUuid) != null);
    }

    @Override
    public BluetoothLeDriver.Reconnect resolveReconnect(int error) {
        // Any failed GATT status drops the exchange back to WAITING, so the next wakeup response
        // starts a fresh read instead of continuing a broken one.
        if (error != BluetoothGatt.GATT_SUCCESS) {
            status = CommunicationStatus.WAITING;
        }

        if (error != BluetoothGatt.GATT_SUCCESS) {
            // For example, status 8 is reported and logged as 8200. The manager is then asked to
            // reconnect after a delay.
            reportErrorCode(error + 8192);
            LogT.logMessage(StringFormatUtil.format("Bluetooth GATT returned error %1$d (0x%1$X)", error + 8192));
            return BluetoothLeDriver.Reconnect.RECONNECT_DELAYED;
        } else {
            reportErrorCode(0);
            return BluetoothLeDriver.Reconnect.NONE;
        }
    }

    @Override
    public void connect(String deviceAddress) throws BluetoothLeException {
        // Registers the notify characteristic, so device responses arrive as
        // CHARACTERISTIC_CHANGED events and reach processPacket.
        BluetoothLeManager.getInstance().connect(deviceAddress, serviceUuid, notifyCharUuid);
    }

    /**
     * Records the last step reached. Only the ack-wakeup branch reads it, and every error,
     * disconnect or finish resets it to WAITING.
     */
    public CommunicationStatus status;
    /**
     * Holds the 8 bytes copied from offset 3 of the patch info response; it is cleared at each
     * wakeup.
     */
    public byte[] patchInfo;
    /**
     * 40 * 9 = 360 bytes, which is 45 blocks of 8. Block n is stored at offset n * 8, so block 44
     * is the last one that fits.
     */
    public byte[] history;
    /**
     * Chosen anew at each successful wakeup and read by the block branch to pick the next request.
     */
    public ReadMode readMode;
    /**
     * Receives the same patchInfo and history arrays that the next wakeup fills with zeros, so a
     * listener that keeps the data must copy it.
     */
    public final ReadListener listener;

    /**
     * Starts in WAITING with zeroed buffers and MOST_RECENT, so a block that arrives before any
     * wakeup is still handled in the shortest mode.
     */
    public Blucon2(ReadListener listener) {
        this.listener = listener;
        status = CommunicationStatus.WAITING;
        patchInfo = new byte[8];
        history = new byte[40 * 9];
        readMode = ReadMode.MOST_RECENT;
    }

    /**
     * Steps of one exchange. Only GOT_PATCH_INFO is ever checked, as the condition for answering
     * an ack-wakeup response.
     */
    private static enum CommunicationStatus {
        WAITING,
        GOT_WAKEUP,
        GOT_PATCH_INFO,
        GOT_ACK_WAKEUP,
        GOT_BLOCK
    }

    /**
     * Called once per completed exchange, from inside processPacket, after the finish command has
     * been written.
     */
    public static interface ReadListener {
        void onReadings(BluetoothLeDriver sender,
                        final String serialNumber, DateT timestamp, byte[] patchInfo, byte[] history)
                throws TableTException, LibreException;
    }

    /**
     * Catches every Throwable, so an error in parsing or in the listener is logged and stored as
     * the last message rather than thrown back into BluetoothLeManager.
     */
    @Override
    public void handleEvent(BluetoothLeManager.Event event, String serialNumber, String deviceAddress, String fullSerialNumber, byte[] packet) {
        try {
            switch (event) {
            case CHARACTERISTIC_READ:
            case CHARACTERISTIC_CHANGED:
                processPacket(serialNumber, deviceAddress, packet);
                break;
            case DISCONNECTED:
                // A disconnect only resets the step, and the buffers keep their partial data until
                // the next wakeup clears them.
                status = CommunicationStatus.WAITING;
                break;
            default:
                break;
            }
        } catch(Throwable e) {
            LogT.logException(e);
            // Some exceptions have no localized message, so toString is used instead and the
            // stored message is never null.
            showMessage(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
        }
    }

    /**
     * Synchronized because status, readMode and both buffers are changed across several statements
     * per packet; two callbacks at once would mix their updates.
     */
    public final synchronized void processPacket(String serialNumber, String deviceAddress, byte[] packet)
            throws BluetoothLeException, TableTException, LibreException {
        // Groups the four settings writes into one batch, and the finally block turns batching off
        // even when a write throws.
        KeyT.setBatchUpdate(true);
        try {
            Settings.bleDeviceAddress.set((Object) deviceAddress);
            Settings.bleDeviceSerial.set((Object) serialNumber);
            Settings.bleLastContact.set(DateT.now());
            Settings.bleConnected.set(Boolean.valueOf(true));
        } finally {
            KeyT.setBatchUpdate(false);
        }
        final BluetoothLeManager m = BluetoothLeManager.getInstance();

        // The response patterns are checked in a fixed order, and the first one that matches
        // decides how the packet is handled.
        if (ByteUtil.matches(packet, wakeupResponse)) {
            ApplicationT.getInstance().trackEvent("BLE_READ", 1, new String[]{Build.MANUFACTURER, Build.MODEL, getName()});
            ApplicationT.getInstance().trackEvent("BLE_TYPE", 1, new String[]{getName()});
            ApplicationT.getInstance().trackEvent("BLE_SERIAL", 1, new String[]{getName(), serialNumber});
            // The second byte of a wakeup response picks the branch: 0x01 starts a read, 0xdb
            // marks an invalid state and any other value is a device error.
            int catena = ByteUtil.toUnsigned(packet[1]);

            if (catena == 0x01) {
                status = CommunicationStatus.GOT_WAKEUP;
                Settings.bleInvalidState.set(Boolean.valueOf(false));
                // Clears data from the previous exchange, so bytes that this read never requests
                // stay zero in what the listener receives.
                Arrays.fill(patchInfo, (byte)0);
                Arrays.fill(history, (byte)0);
                final DateT now = DateT.now();
                // The gap between now and the last stored measurement decides how much history
                // this exchange requests.
                readMode = ReadMode.forAge(DateT.millisBetween(now, TableMisurazioni.instance.getLastDate()));
                m.sendCommand(deviceAddress, BluetoothLeManager.Command.WRITE_CHARACTERISTIC,
                        serviceUuid, writeCharUuid, wakeupCommand);
            } else if (catena == 0xdb) {
                // 4315 is 4096 + 0xdb (219), the same offset used for other device error bytes.
                // The finish command ends the exchange without any readings.
                Settings.bleInvalidState.set(Boolean.valueOf(true));
                status = CommunicationStatus.WAITING;
                reportErrorCode(4315);
                ApplicationT.getInstance().trackEvent("BLE_ERR", 1, new String[]{Build.MANUFACTURER, Build.MODEL, getName(), Integer.toString(4315)});
                m.sendCommand(deviceAddress, BluetoothLeManager.Command.WRITE_CHARACTERISTIC,
                        serviceUuid, writeCharUuid, finishCommand);
            } else {
                status = CommunicationStatus.WAITING;
                // For example, a second byte of 0x05 is reported as 4101, while the log shows the
                // raw 5.
                reportErrorCode(catena + 4096);
                LogT.logMessage(StringFormatUtil.format("Device '%1$s' returned error %2$d", serialNumber, catena));
                ApplicationT.getInstance().trackEvent("BLE_ERR", 1, new String[]{Build.MANUFACTURER, Build.MODEL, getName(), Integer.toString(catena + 4096)});
                m.sendCommand(deviceAddress, BluetoothLeManager.Command.WRITE_CHARACTERISTIC,
                        serviceUuid, writeCharUuid, finishCommand);
            }
        } else if (ByteUtil.matches(packet, patchInfoResponse)) {
            // 13 + 7 = 20 bytes are needed: bytes 3 to 10 become patchInfo and bytes 13 to 19
            // become the first 7 bytes of history. Shorter packets are dropped and leave the step
            // unchanged.
            if (packet.length < 13 + 7) {
                LogT.logMessage(StringFormatUtil.format("Device '%1$s' sent a short patch info packet (%2$d bytes)", serialNumber, packet.length));
                return;
            }
            status = CommunicationStatus.GOT_PATCH_INFO;
            System.arraycopy(packet, 3, patchInfo, 0, 8);
            System.arraycopy(packet, 13, history, 0, 7);
            m.sendCommand(deviceAddress, BluetoothLeManager.Command.WRITE_CHARACTERISTIC,
                    serviceUuid, writeCharUuid, patchAckCommand);
        } else if (ByteUtil.matches(packet, ackWakeupResponse)) {
            // Acted on only right after patch info, so an ack that is repeated or arrives out of
            // order does not resend ackWakeupCommand.
            if (status != CommunicationStatus.GOT_PATCH_INFO) {
                /* nothing */
            } else {
                status = CommunicationStatus.GOT_ACK_WAKEUP;
                m.sendCommand(deviceAddress, BluetoothLeManager.Command.WRITE_CHARACTERISTIC,
                        serviceUuid, writeCharUuid, ackWakeupCommand);
            }
        } else if (ByteUtil.matches(packet, singleBlockResponse) || ByteUtil.matches(packet, multiBlockResponse)) {
            // At least 4 bytes, because packet[2] gives the block and packet[3] gives the count in
            // the multi-block layout.
            if (packet.length < 4) {
                LogT.logMessage(StringFormatUtil.format("Device '%1$s' sent a short block packet (%2$d bytes)", serialNumber, packet.length));
                return;
            }
            int block = ByteUtil.toUnsigned(packet[2]);
            int dataStart;
            int dataLength;

            // The single pattern is checked again here, so a packet that matches both patterns is
            // read as a single block. A single block carries 8 bytes from offset 3; a multi-block
            // packet carries packet[3] blocks of 8 bytes from offset 4. For example, a count of 3
            // gives 24 bytes and needs a packet of at least 28 bytes.
            if (ByteUtil.matches(packet, singleBlockResponse)) {
                dataStart = 3;
                dataLength = 8;
            } else {
                int nblocks = ByteUtil.toUnsigned(packet[3]);
                dataStart = 4;
                dataLength = nblocks * 8;
            }

            // Rejects data that would run past the packet or past history. For example, a single
            // block 44 ends at 352 + 8 = 360 and is accepted, while block 45 would end at 368 and
            // is dropped.
            if (dataStart + dataLength > packet.length || block * 8 + dataLength > history.length) {
                LogT.logMessage(StringFormatUtil.format("Device '%1$s' sent block %2$d outside the expected range", serialNumber, block));
                return;
            }

            status = CommunicationStatus.GOT_BLOCK;
            System.arraycopy(packet, dataStart, history, block * 8, dataLength);

            byte[] cmd;

            // MOST_RECENT reacts only to blocks 39 and 3; every other block ends the exchange at
            // once.
            if (readMode == ReadMode.MOST_RECENT) {
                // 16 + 23 is block 39.
                if (block == 16 + 23) {
                    cmd = recentSlot39Request;
                } else if (block == 3) {
                    // previous position in the 16-slot ring
                    int currentBlock = (ByteUtil.toUnsigned(packet[5]) + 16 - 1) % 16;
                    // packet[5] is stepped back one place in a 16-entry ring. For example, 4 gives
                    // (4 + 15) % 16 = 3 and 0 gives 15. The result always lies in 0 to 15.
                    switch (currentBlock) {
                        case 1:
                            cmd = recentSlot1Request;
                            break;
                        case 2:
                            cmd = recentSlot2Request;
                            break;
                        case 3:
                            cmd = recentSlot3Request;
                            break;
                        case 4:
                            cmd = recentSlot3Request;
                            break;
                        case 5:
                            cmd = recentSlot5Request;
                            break;
                        case 6:
                            cmd = recentSlot6Request;
                            break;
                        case 7:
                            cmd = recentSlot7Request;
                            break;
                        case 8:
                            cmd = recentSlot7Request;
                            break;
                        case 9:
                            cmd = recentSlot9Request;
                            break;
                        case 10:
                            cmd = recentSlot10Request;
                            break;
                        case 11:
                            cmd = recentSlot10Request;
                            break;
                        case 12:
                            cmd = recentSlot12Request;
                            break;
                        case 13:
                            cmd = recentSlot13Request;
                            break;
                        case 14:
                            cmd = recentSlot14Request;
                            break;
                        case 15:
                            cmd = recentSlot14Request;
                            break;
                        // Index 0 sends no slot request and finishes the exchange straight away.
                        case 0:
                        default:
                            cmd = finishCommand;
                            break;
                    }
                } else {
                    cmd = finishCommand;
                }
            } else {
                // In LIVE, blocks 5, 8, 11, 39 and 14 each trigger a further request and block 15
                // finishes. Any other block yields null, and the driver waits for the next packet.
                if (readMode == ReadMode.LIVE) {
                    if (block == 5) {
                        cmd = liveSlot5Request;
                    } else if (block == 8) {
                        cmd = liveSlot8Request;
                    } else if (block == 11) {
                        cmd = liveSlot11Request;
                    } else if (block == (16 + 23)) {
                        cmd = liveSlot39Request;
                    } else if (block == 14) {
                        cmd = liveSlot14Request;
                    } else if (block == 15) {
                        cmd = finishCommand;
                    } else {
                        cmd = null;
                    }
                } else {
                    // ALL requests blocks in steps of three from 5 to 38, then 39, and finishes on
                    // block 42. Blocks 5, 8, 11 and 39 reuse the LIVE requests.
                    if (readMode == ReadMode.ALL) {
                        if (block == 5) {
                            cmd = liveSlot5Request;
                        } else if (block == 8) {
                            cmd = liveSlot8Request;
                        } else if (block == 11) {
                            cmd = liveSlot11Request;
                        } else if (block == 14) {
                            cmd = allSlot14Request;
                        } else if (block == 17) {
                            cmd = allSlot17Request;
                        } else if (block == 20) {
                            cmd = allSlot20Request;
                        } else if (block == 23) {
                            cmd = allSlot23Request;
                        } else if (block == 26) {
                            cmd = allSlot26Request;
                        } else if (block == 29) {
                            cmd = allSlot29Request;
                        } else if (block == 32) {
                            cmd = allSlot32Request;
                        } else if (block == 35) {
                            cmd = allSlot35Request;
                        } else if (block == 38) {
                            cmd = allSlot38Request;
                        } else if (block == (16 + 23)) {
                            cmd = liveSlot39Request;
                        } else if (block == 42) {
                            cmd = finishCommand;
                        } else {
                            cmd = null;
                        }
                    } else {
                        cmd = null;
                    }
                }
            }

            // A null command writes nothing and leaves the step at GOT_BLOCK until a listed block
            // arrives.
            if (cmd != null) {
                m.sendCommand(deviceAddress, BluetoothLeManager.Command.WRITE_CHARACTERISTIC,
                        serviceUuid, writeCharUuid, cmd);
            }

            // The end is detected by array identity with finishCommand. The listener runs only
            // after the finish write. If the listener throws, status is already WAITING and
            // reportErrorCode(0) is skipped.
            if (cmd == finishCommand) {
                status = CommunicationStatus.WAITING;
                ApplicationT.getInstance().trackEvent("BLE_READ", 1, new String[]{getName(), Build.MANUFACTURER, Build.MODEL});
                ApplicationT.getInstance().trackEvent("BLE_TYPE", 1, new String[]{getName()});
                listener.onReadings(this, serialNumber,
                        DateT.now(), patchInfo, history);
                reportErrorCode(0);
			}
        } else if (ByteUtil.matches(packet, errorResponse)) {
            // The error byte is read from offset 4 and reported with the 4096 device offset. No
            // command is sent back.
            int error = ByteUtil.toUnsigned(packet[4]);
            status = CommunicationStatus.WAITING;
            reportErrorCode(error + 4096);
            LogT.logMessage(StringFormatUtil.format("Device '%1$s' returned error %2$d", serialNumber, error));
        } else {
            /* nothing */
        }
    }

    /**
     * The three UUIDs differ only in their first group. The service is matched in handleGatt, the
     * notify characteristic is subscribed in connect and the write characteristic receives every
     * command.
     */
    public static final UUID serviceUuid =
            UUID.fromString("436a62C0-082e-4ce8-a08b-01d81f195b24");
    public static final UUID notifyCharUuid =
            UUID.fromString("436a0C82-082e-4ce8-a08b-01d81f195b24");
    public static final UUID writeCharUuid =
            UUID.fromString("436aA6E9-082e-4ce8-a08b-01d81f195b24");

    // commands and response patterns are stored encoded
    public final byte[] patchAckCommand = ByteDecoder.decode(new int[]{217, 151, 77, 23, 149, 130, 9, 105, 99, 233, 50, 240, 159, 104, 76, 15, 124,
            19, 93, 211, 161, 180, 71, 65, 98, 37, 96, 15, 112, 197, 123, 131, 144, 102, 0, 228, 120, 134, 38, 108, 233,
            209, 95, 183, 25, 165, 30, 99, 201, 23, 190});
    /**
     * Instance fields, so each driver decodes its own copies when it is constructed. This one is
     * written after a wakeup response whose second byte is 0x01.
     */
    public final byte[] wakeupCommand = ByteDecoder.decode(new int[]{116, 223, 175, 21, 16, 243, 255, 137, 141, 213, 220, 154, 219, 90, 213, 47,
            179, 38, 43, 194, 143, 139, 102, 50, 95, 187, 77, 251, 197, 3, 38, 238, 110, 198, 151, 120, 33, 207, 11,
            200, 86, 70, 14, 47, 27, 219, 47, 74, 157, 73, 175});
    /**
     * Written whenever an exchange ends. Its array identity is also what triggers the listener
     * call.
     */
    public final byte[] finishCommand = ByteDecoder.decode(new int[]{244, 219, 43, 122, 127, 195, 206, 222, 220, 178, 188, 154, 197, 58, 103, 13,
            96, 69, 61, 242, 13, 229, 202, 201, 10, 42, 111, 11, 221, 115, 235, 71, 232, 162, 78, 66, 16, 68, 75, 139,
            191, 165, 176, 250, 250, 224, 245, 92, 192, 10, 250});
    /**
     * Written after block 39 in MOST_RECENT.
     */
    public final byte[] recentSlot39Request = ByteDecoder.decode(new int[]{66, 80, 23, 89, 93, 185, 181, 171, 168, 199, 200, 207, 205, 228, 52, 133,
            113, 50, 194, 53, 230, 64, 120, 36, 117, 72, 167, 76, 61, 40, 23, 36, 19, 249, 216, 163, 32, 169, 199, 27,
            13, 26, 143, 87, 90, 194, 111, 137, 174, 98, 88});
    /**
     * This and the following recentSlot requests are chosen by the ring index derived from
     * packet[5].
     */
    public final byte[] recentSlot1Request = ByteDecoder.decode(new int[]{59, 9, 55, 72, 76, 171, 167, 122, 121, 148, 155, 255, 250, 30, 248, 128, 169,
            67, 222, 90, 245, 64, 107, 127, 183, 156, 154, 226, 43, 89, 39, 26, 84, 193, 231, 194, 101, 241, 119, 111,
            199, 195, 210, 61, 86, 142, 255, 38, 61, 164, 120});
    public final byte[] recentSlot2Request = ByteDecoder.decode(new int[]{113, 149, 225, 237, 233, 180, 184, 251, 248, 169, 166, 233, 237, 29, 248, 21,
            235, 64, 195, 207, 213, 80, 156, 126, 98, 104, 242, 9, 98, 61, 132, 255, 135, 3, 130, 135, 248, 126, 171,
            239, 98, 45, 230, 75, 214, 1, 80, 230, 32, 138, 42});
    public final byte[] recentSlot3Request = ByteDecoder.decode(new int[]{165, 77, 237, 233, 237, 168, 164, 134, 133, 72, 71, 223, 216, 236, 80, 154,
            127, 32, 134, 86, 191, 159, 17, 30, 30, 185, 116, 118, 133, 45, 151, 48, 233, 18, 94, 197, 110, 128, 201,
            142, 30, 144, 57, 252, 44, 30, 80, 92, 134, 36, 75});
    public final byte[] recentSlot5Request = ByteDecoder.decode(new int[]{51, 176, 134, 126, 122, 83, 95, 49, 50, 16, 31, 200, 206, 68, 84, 212, 185,
            238, 173, 93, 165, 189, 251, 38, 117, 253, 38, 172, 224, 255, 74, 190, 192, 30, 39, 49, 95, 13, 170, 142,
            174, 74, 234, 12, 222, 85, 54, 201, 202, 65, 20});
    public final byte[] recentSlot6Request = ByteDecoder.decode(new int[]{226, 214, 49, 161, 165, 208, 220, 205, 206, 205, 194, 185, 176, 130, 123,
            167, 157, 231, 144, 149, 209, 13, 69, 44, 113, 129, 231, 2, 103, 188, 9, 143, 201, 203, 53, 167, 188, 240,
            72, 209, 178, 179, 92, 114, 214, 200, 227, 235, 84, 219, 2});
    public final byte[] recentSlot7Request = ByteDecoder.decode(new int[]{156, 181, 44, 8, 12, 171, 167, 47, 44, 79, 64, 3, 11, 88, 141, 148, 216, 111,
            240, 52, 106, 101, 115, 15, 13, 4, 230, 127, 31, 162, 27, 179, 13, 246, 44, 18, 18, 88, 163, 206, 87, 143,
            106, 48, 137, 228, 216, 226, 178, 57, 152});
    public final byte[] recentSlot9Request = ByteDecoder.decode(new int[]{136, 114, 255, 195, 199, 45, 33, 11, 8, 9, 6, 77, 70, 216, 96, 220, 123, 174,
            209, 78, 176, 10, 124, 64, 9, 78, 71, 127, 16, 129, 2, 57, 23, 203, 129, 29, 82, 117, 205, 106, 237, 75,
            100, 41, 3, 62, 205, 39, 18, 57, 202});
    public final byte[] recentSlot10Request = ByteDecoder.decode(new int[]{157, 97, 249, 46, 42, 47, 35, 45, 46, 71, 72, 0, 10, 187, 126, 40, 144, 198,
            69, 204, 94, 4, 233, 57, 63, 255, 104, 224, 243, 64, 76, 77, 119, 184, 96, 233, 232, 48, 130, 138, 190, 139,
            59, 88, 195, 241, 67, 123, 205, 88, 239});
    public final byte[] recentSlot12Request = ByteDecoder.decode(new int[]{50, 84, 99, 231, 227, 215, 219, 189, 190, 60, 51, 234, 231, 187, 236, 221,
            178, 121, 196, 226, 24, 117, 71, 163, 151, 124, 81, 32, 26, 13, 182, 194, 95, 244, 26, 134, 239, 152, 54,
            184, 231, 57, 174, 56, 77, 70, 140, 32, 125, 192, 249});
    public final byte[] recentSlot13Request = ByteDecoder.decode(new int[]{37, 111, 79, 181, 177, 235, 231, 38, 37, 5, 10, 51, 63, 86, 111, 41, 169, 90,
            157, 202, 164, 38, 10, 255, 254, 123, 45, 32, 249, 70, 115, 1, 151, 130, 55, 227, 155, 60, 91, 192, 231,
            138, 58, 176, 255, 45, 232, 140, 108, 65, 115});
    public final byte[] recentSlot14Request = ByteDecoder.decode(new int[]{142, 185, 50, 91, 95, 183, 187, 181, 182, 73, 70, 207, 192, 199, 93, 37, 97,
            149, 155, 6, 83, 52, 24, 191, 36, 165, 3, 103, 109, 67, 87, 55, 226, 117, 55, 173, 251, 15, 148, 53, 191,
            202, 56, 33, 111, 3, 55, 18, 87, 25, 227});
    /**
     * Written after block 14 in LIVE; ALL uses allSlot14Request for that block instead.
     */
    public final byte[] liveSlot14Request = ByteDecoder.decode(new int[]{242, 134, 113, 159, 155, 152, 148, 240, 243, 147, 156, 138, 132, 206, 13, 89,
            63, 32, 180, 39, 207, 241, 110, 218, 74, 222, 55, 183, 185, 105, 170, 208, 74, 175, 227, 116, 133, 72, 49,
            21, 106, 101, 80, 24, 176, 206, 23, 14, 20, 248, 118});
    /**
     * Written once an ack-wakeup response arrives while the step is GOT_PATCH_INFO.
     */
    public final byte[] ackWakeupCommand = ByteDecoder.decode(new int[]{149, 11, 155, 82, 86, 93, 81, 162, 161, 202, 197, 205, 235, 169, 41, 204, 14,
            61, 147, 119, 196, 49, 240, 87, 219, 84, 165, 208, 56, 173, 27, 163, 54, 16, 60, 141, 20, 132, 146, 15, 211,
            238, 218, 177, 157, 88, 86, 33, 207, 68, 21});
    public final byte[] extraRequest = ByteDecoder.decode(new int[]{140, 23, 158, 104, 108, 237, 225, 182, 181, 210, 221, 126, 86, 71, 33, 88,
            57, 165, 48, 123, 99, 182, 138, 83, 84, 169, 170, 177, 237, 57, 159, 243, 49, 219, 119, 114, 58, 220, 32,
            207, 216, 103, 132, 193, 144, 109, 228, 162, 196, 28, 117});
    public final byte[] spareRequest = ByteDecoder.decode(new int[]{10, 50, 61, 56, 60, 182, 186, 22, 21, 40, 39, 81, 122, 55, 90, 128, 134, 91,
            50, 245, 205, 166, 197, 175, 106, 170, 103, 34, 154, 106, 94, 72, 249, 5, 71, 64, 169, 1, 130, 117, 118,
            250, 188, 192, 207, 30, 18, 169, 124, 217, 108});
    /**
     * Written after block 39 in both LIVE and ALL.
     */
    public final byte[] liveSlot39Request = ByteDecoder.decode(new int[]{72, 214, 155, 153, 157, 16, 28, 23, 21, 183, 185, 226, 224, 194, 120, 179,
            150, 89, 161, 79, 51, 224, 235, 147, 180, 161, 56, 8, 136, 156, 202, 117, 184, 191, 213, 50, 166, 182, 197,
            108, 237, 100, 225, 156, 178, 116, 36, 85, 141, 29, 135});
    /**
     * Written after block 5 in LIVE and ALL.
     */
    public final byte[] liveSlot5Request = ByteDecoder.decode(new int[]{11, 245, 251, 242, 246, 64, 76, 191, 189, 173, 163, 120, 127, 178, 6, 110,
            189, 22, 71, 119, 247, 174, 219, 239, 117, 22, 150, 146, 170, 251, 120, 111, 13, 233, 119, 49, 104, 135, 6,
            166, 67, 166, 4, 212, 128, 137, 248, 199, 217, 58, 54});
    public final byte[] liveSlot8Request = ByteDecoder.decode(new int[]{49, 155, 175, 71, 67, 97, 109, 138, 136, 240, 254, 132, 140, 31, 49, 58, 114,
            164, 61, 209, 13, 99, 236, 124, 205, 196, 86, 137, 40, 157, 37, 24, 63, 227, 166, 26, 130, 78, 96, 73, 75,
            110, 132, 244, 38, 5, 208, 126, 78, 210, 131});
    public final byte[] liveSlot11Request = ByteDecoder.decode(new int[]{210, 246, 33, 172, 168, 219, 215, 119, 117, 186, 180, 159, 146, 73, 229, 242,
            176, 143, 234, 56, 204, 30, 192, 190, 114, 67, 114, 117, 93, 66, 8, 112, 93, 145, 23, 184, 161, 50, 41, 131,
            242, 32, 82, 23, 252, 236, 151, 189, 84, 19, 133});
    /**
     * This and the following allSlot requests are written only in ALL, each after the block three
     * lower than the next one in the chain.
     */
    public final byte[] allSlot14Request = ByteDecoder.decode(new int[]{240, 134, 115, 230, 226, 18, 30, 193, 195, 189, 179, 255, 241, 158, 185, 72,
            148, 2, 147, 206, 224, 202, 208, 43, 18, 188, 74, 153, 162, 21, 34, 95, 110, 163, 1, 169, 73, 248, 96, 65,
            182, 206, 252, 58, 26, 240, 31, 153, 252, 88, 110});
    public final byte[] allSlot17Request = ByteDecoder.decode(new int[]{174, 68, 239, 247, 243, 80, 92, 182, 180, 21, 27, 152, 139, 232, 208, 249,
            79, 63, 249, 95, 251, 42, 213, 161, 97, 216, 215, 104, 14, 27, 254, 201, 197, 207, 132, 168, 129, 80, 138,
            192, 76, 10, 106, 113, 212, 100, 156, 51, 222, 43, 5});
    public final byte[] allSlot20Request = ByteDecoder.decode(new int[]{55, 8, 58, 200, 204, 33, 45, 108, 110, 111, 97, 209, 197, 63, 120, 241, 162,
            230, 130, 169, 104, 68, 241, 81, 95, 42, 51, 194, 111, 46, 252, 254, 200, 65, 178, 223, 108, 25, 7, 113, 0,
            233, 73, 186, 154, 3, 132, 195, 224, 20, 194});
    public final byte[] allSlot23Request = ByteDecoder.decode(new int[]{34, 229, 194, 79, 75, 154, 150, 131, 129, 190, 176, 70, 95, 162, 136, 58,
            178, 139, 162, 89, 52, 251, 125, 79, 146, 43, 36, 40, 221, 149, 51, 52, 208, 235, 137, 43, 34, 22, 73, 192,
            160, 62, 5, 210, 4, 128, 86, 185, 47, 185, 69});
    public final byte[] allSlot26Request = ByteDecoder.decode(new int[]{200, 104, 165, 149, 145, 202, 198, 168, 170, 102, 104, 80, 74, 107, 48, 124,
            15, 200, 181, 10, 135, 80, 121, 111, 129, 7, 65, 128, 125, 1, 46, 14, 132, 58, 108, 77, 109, 155, 104, 34,
            237, 18, 89, 105, 138, 192, 146, 4, 107, 72, 72});
    public final byte[] allSlot29Request = ByteDecoder.decode(new int[]{138, 131, 12, 187, 191, 183, 187, 116, 118, 110, 96, 135, 152, 46, 228, 230,
            153, 156, 174, 10, 36, 8, 130, 15, 69, 135, 102, 54, 95, 224, 230, 22, 1, 18, 99, 224, 139, 249, 67, 91,
            132, 202, 110, 24, 50, 117, 125, 133, 128, 125, 195});
    public final byte[] allSlot32Request = ByteDecoder.decode(new int[]{204, 220, 21, 239, 235, 95, 83, 61, 63, 147, 157, 96, 64, 203, 31, 185, 194,
            107, 88, 176, 50, 9, 232, 112, 57, 83, 113, 81, 230, 149, 170, 172, 255, 87, 217, 166, 255, 218, 238, 139,
            99, 176, 223, 71, 222, 21, 10, 220, 127, 210, 120});
    public final byte[] allSlot35Request = ByteDecoder.decode(new int[]{105, 32, 76, 5, 1, 9, 5, 215, 213, 85, 91, 230, 195, 98, 192, 220, 74, 154,
            55, 76, 38, 5, 130, 108, 15, 117, 211, 86, 29, 18, 125, 27, 29, 96, 193, 61, 79, 27, 53, 9, 120, 236, 61,
            70, 207, 24, 148, 227, 58, 94, 89});
    public final byte[] allSlot38Request = ByteDecoder.decode(new int[]{220, 148, 77, 42, 46, 102, 106, 169, 171, 61, 51, 237, 196, 41, 165, 167, 67,
            175, 176, 215, 92, 208, 238, 38, 80, 165, 222, 222, 93, 145, 66, 72, 83, 32, 96, 85, 12, 176, 248, 179, 146,
            252, 30, 40, 49, 176, 152, 48, 33, 187, 246});
    /**
     * Recognised first; its second byte carries the result of the wakeup.
     */
    public final byte[] wakeupResponse = ByteDecoder.decode(new int[]{9, 50, 58, 217, 19, 211, 28, 109, 68, 144, 218, 232, 157, 91, 27, 5, 14, 136,
            15, 85, 243, 240, 52, 155, 98, 62, 99, 171, 77, 129, 187, 11, 67, 235, 245, 157, 6, 115, 123, 11, 117, 92,
            62, 179, 93, 24, 75, 118, 116, 7, 248});
    /**
     * Answered only when the step is GOT_PATCH_INFO.
     */
    public final byte[] ackWakeupResponse = ByteDecoder.decode(new int[]{220, 150, 73, 164, 44, 130, 3, 45, 39, 240, 171, 105, 40, 20, 89, 40, 202,
            77, 84, 43, 67, 83, 56, 143, 117, 91, 9, 37, 77, 242, 153, 106, 111, 196, 247, 29, 54, 180, 130, 79, 54,
            146, 125, 55, 46, 8, 163, 235, 246, 80, 44});
    /**
     * Checked last among the patterns; the error byte is at offset 4.
     */
    public final byte[] errorResponse = ByteDecoder.decode(new int[]{10, 228, 234, 45, 34, 51, 34, 102, 126, 75, 73, 73, 204, 78, 48, 116, 84, 74,
            29, 250, 227, 193, 227, 106, 52, 21, 236, 6, 164, 57, 97, 208, 72, 122, 112, 199, 40, 43, 142, 126, 177, 92,
            218, 176, 126, 173, 152, 64, 197, 223, 185});
    /**
     * A matching packet must be at least 20 bytes long to be used.
     */
    public final byte[] patchInfoResponse = ByteDecoder.decode(new int[]{111, 3, 110, 137, 0, 85, 7, 209, 133, 45, 213, 143, 53, 23, 206, 105, 47, 54,
            17, 10, 81, 165, 175, 120, 162, 250, 45, 55, 128, 74, 63, 114, 170, 45, 90, 122, 87, 50, 85, 163, 167, 235,
            109, 134, 146, 14, 26, 152, 159, 54, 225});
    /**
     * Checked before multiBlockResponse in both places it is tested.
     */
    public final byte[] singleBlockResponse = ByteDecoder.decode(new int[]{84, 135, 209, 241, 120, 167, 242, 187, 101, 142, 190, 43, 197, 232, 129, 254,
            12, 42, 107, 191, 155, 170, 126, 153, 160, 180, 249, 123, 61, 39, 104, 208, 219, 243, 164, 17, 82, 228, 38,
            172, 216, 128, 9, 13, 193, 92, 220, 254, 162, 234, 197});
    public final byte[] multiBlockResponse = ByteDecoder.decode(new int[]{248, 191, 69, 95, 214, 138, 222, 79, 113, 65, 159, 61, 74, 60, 159, 46, 34,
            195, 86, 213, 134, 56, 246, 140, 247, 146, 149, 230, 234, 253, 40, 103, 12, 58, 128, 152, 135, 13, 89, 250,
            209, 91, 248, 63, 96, 108, 2, 77, 100, 245, 92});
}
