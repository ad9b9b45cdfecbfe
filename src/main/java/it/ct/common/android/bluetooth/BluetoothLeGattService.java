/*
 * Bound Android service that keeps known BLE devices in a map keyed by address and runs GATT
 * operations one at a time through a command queue. Callers get the service through LocalBinder,
 * register devices with addDevice, connect them, and enqueue operations with pushCommand.
 * processQueue then drains the queue until one read or write actually starts, leaving later
 * commands for a later processQueue call. The GattEventHandler built in the constructor receives
 * this service. pushCommand, processQueue and disconnectAll synchronise on the service instance,
 * and disconnectAll, run on destroy, closes every device and empties both the map and the queue.
 */
package it.ct.common.android.bluetooth;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import it.ct.common.android.ApplicationT;
import it.ct.common.java.LogT;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import unnamed.GattDevice;
import unnamed.GattEventHandler;
import unnamed.Keys;
import unnamed.StringFormatUtil;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLeGattService extends Service {

	//---------------------------------------------------------------
	// Fields
	//---------------------------------------------------------------

	public final LocalBinder binder;
	public final BluetoothGattCallback gattCallback;

	/**
	 * Keyed by device address; an address holds at most one GattDevice, because addDevice replaces
	 * and closes any earlier entry.
	 */
	public final Map<String, GattDevice> devices = new HashMap<>();
	/**
	 * Commands leave in push order, and only through processQueue or disconnectAll's clear.
	 */
	public final Queue<QueuedCommand> commandQueue = new ConcurrentLinkedQueue<>();
	/**
	 * Static, so sequence numbers are shared by all service instances; they start at 0 and only
	 * label log lines.
	 */
	public static long sequenceCounter = 0;

	//---------------------------------------------------------------
	// Getters
	//---------------------------------------------------------------

	public static BluetoothGattCallback getGattCallback(BluetoothLeGattService service) { return service.gattCallback; }

	/**
	 * Returns the live map rather than a copy, so changes made through it change the service's
	 * devices.
	 */
	public static Map getDevices(BluetoothLeGattService service) { return service.devices; }

	//---------------------------------------------------------------
	// Wrapping private methods and checks
	//---------------------------------------------------------------

	public GattDevice getDevice(String address) throws BluetoothLeException {
		// Error type 9 means an unknown address; execute reuses it when a device has no GATT
		// connection.
		GattDevice device = devices.get(address);
		if (device == null) {
			throw new BluetoothLeException(9);
		}
		return device;
	}

	//---------------------------------------------------------------
	// Class setup
	//---------------------------------------------------------------

	public BluetoothLeGattService() {
		LogT.info("BluetoothGattService created");

		// The application singleton may be null here, in which case no state is set.
		ApplicationT app = ApplicationT.getInstance();
		if (app != null) {
			app.setState(Keys.join(ApplicationT.KEY, ApplicationT.KEY_SIDE));
		}

		// The callback is built with this service, so GATT events can be routed back to it.
		gattCallback = new GattEventHandler(this);
		binder = new LocalBinder();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		// Closes every connection and drops queued commands before the service is torn down.
		disconnectAll();
		super.onDestroy();
	}

	public class LocalBinder extends Binder {
		/**
		 * Lets a caller bound in the same process reach the service instance directly.
		 */
		public BluetoothLeGattService getService() {
			return BluetoothLeGattService.this;
		}
	}

	//---------------------------------------------------------------
	// Protocol handling
	//---------------------------------------------------------------

	public void addDevice(BluetoothLeDriver profile, BluetoothDevice gattDevice) {
		String address = gattDevice.getAddress();
		GattDevice gDev = new GattDevice(profile, gattDevice);
		LogT.info(StringFormatUtil.format("Adding %1$s with driver '%2$s'", gDev.getDescription(), profile.getName()));
		// An existing entry for this address is replaced, and its connection is disconnected and closed.
		GattDevice previous = devices.put(address, gDev);
		if (previous != null) {
			previous.disconnectAndClose();
		}
	}

	//---------------------------------------------------------------
	// Comms queue thread
	//---------------------------------------------------------------

	private class QueuedCommand {
		public final long sequence;
		public final String address;
		public final BluetoothLeManager.Command command;
		public final UUID serviceUuid;
		public final UUID characteristicUuid;
		public final UUID descriptorUuid;
		public final byte[] value;

		/**
		 * One pending GATT operation; descriptorUuid may be null, and value is used only by the
		 * two write commands.
		 */
		public QueuedCommand(long sequence, String address, BluetoothLeManager.Command command, UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid, byte[] value) {
			this.sequence = sequence;
			this.address = address;
			this.command = command;
			this.serviceUuid = serviceUuid;
			this.characteristicUuid = characteristicUuid;
			this.descriptorUuid = descriptorUuid;
			this.value = value;
		}

		/** Execute command and return true if a read or write was started. */
		public boolean execute() throws BluetoothLeException {
			// Lookups go device, GATT, service, characteristic; a missing step throws error type
			// 9, 9, 6 or 7, so nothing is sent.
			BluetoothGatt gatt = getDevice(address).getGatt();
			if (gatt == null) {
				throw new BluetoothLeException(9);
			}
			BluetoothGattService service = gatt.getService(serviceUuid);
			if (service == null) {
				throw new BluetoothLeException(6);
			}
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
			if (characteristic == null) {
				throw new BluetoothLeException(7);
			}
			// A descriptor UUID not found on the characteristic also leaves this null, and only
			// the descriptor commands reject that, with error type 8.
			BluetoothGattDescriptor descriptor = null;
			if (descriptorUuid != null) {
				descriptor = characteristic.getDescriptor(descriptorUuid);
			}

			LogT.info(StringFormatUtil.format(
				"Send (%1$d) %2$s: add='%3$s', ser='%4$s', cha='%5$s', des='%6$s', val=[%7$s]",
				sequence,
				command.label,
				address,
				serviceUuid.toString(),
				characteristicUuid.toString(),
				(descriptorUuid == null) ? "" : descriptorUuid.toString(),
				"***"
				)
			);

			// Sends command
			boolean okCommand = false;
			boolean executionResult = false;
			// Reads and writes set executionResult, which makes processQueue stop and wait;
			// notification toggles leave it false, so the queue moves on to the next command.
			switch (command) {
				case WRITE_CHARACTERISTIC:
					characteristic.setValue(value);
					okCommand = gatt.writeCharacteristic(characteristic);
					executionResult = true;
					break;
				case READ_CHARACTERISTIC:
					okCommand = gatt.readCharacteristic(characteristic);
					executionResult = true;
					break;
				case WRITE_DESCRIPTOR:
					if (descriptor == null) {
						throw new BluetoothLeException(8);
					}
					descriptor.setValue(value);
					okCommand = gatt.writeDescriptor(descriptor);
					executionResult = true;
					break;
				case READ_DESCRIPTOR:
					if (descriptor == null) {
						throw new BluetoothLeException(8);
					}
					okCommand = gatt.readDescriptor(descriptor);
					executionResult = true;
					break;
				case CHAR_NOTIFICATION_ON:
					okCommand = gatt.setCharacteristicNotification(characteristic, true);
					break;
				case CHAR_NOTIFICATION_OFF:
					okCommand = gatt.setCharacteristicNotification(characteristic, false);
					break;
			}

			if (!okCommand) {
				LogT.error(StringFormatUtil.format(
					"Send (%1$d) %2$s [FAILED]: add='%3$s', ser='%4$s', cha='%5$s', des='%6$s', val=[%7$s]",
					sequence,
					command.label,
					address,
					serviceUuid.toString(),
					characteristicUuid.toString(),
					(descriptorUuid == null) ? "" : descriptorUuid.toString(),
					"***"
					)
				);
			}

			// Example: a started READ_CHARACTERISTIC returns true, a successful
			// CHAR_NOTIFICATION_ON returns false, and a write the GATT layer refuses returns
			// false.
			return (okCommand && executionResult);
		}
	}

	public synchronized void processQueue() {
		QueuedCommand qc;
		while (true) {
			try {
				// poll returns null on an empty queue, which ends the loop.
				qc = commandQueue.poll();
				if (qc == null) {
					break;
				}

				LogT.debug(StringFormatUtil.format(
					"Pop queue %1$d: add='%2$s', com='%3$s', ser='%4$s', cha='%5$s', des='%6$s', val=[%7$s]",
					qc.sequence,
					qc.address,
					qc.command.label,
					qc.serviceUuid,
					qc.characteristicUuid,
					qc.descriptorUuid == null ? "" : qc.descriptorUuid,
					"***"
					)
				);

				// Execute until a command is sent
				if (qc.execute()) {
					// Stops after the first read or write that starts, leaving the rest of the
					// queue in place.
					break;
				}

				// Command not sent, anyway wait before retrying with the next one
				try {
					// Also reached after a successful notification toggle, so each toggle delays
					// the next command by 300 ms while this instance's lock is held.
					Thread.sleep(300);
				} catch (InterruptedException e) {
					LogT.exception(e);
				}
			} catch (BluetoothLeException e) {
				// A command that throws has already been polled, so it is dropped and the loop
				// goes on to the next command without the pause.
				LogT.exception(e);
			}
		}
	}

	//---------------------------------------------------------------
	// Utilities
	//---------------------------------------------------------------

	public void connectDevice(String address) throws BluetoothLeException {
		GattDevice device = getDevice(address);
		BluetoothDevice dev = device.getBluetoothDevice();
		LogT.info(StringFormatUtil.format("Connecting %1$s with '%2$s'", device.getDescription(), dev.getName()));
		// Every device connects with the same gattCallback, so all their events reach one handler.
		device.connect(getBaseContext(), gattCallback);
	}

	public GattDevice findDevice(BluetoothGatt gatt) throws BluetoothLeException {
		// Maps a GATT object back to its entry by device address, throwing error type 9 if that
		// address was never added or has been cleared.
		String device = gatt.getDevice().getAddress();
		return getDevice(device);
	}

	public String findAddressByName(String deviceName) {
		for (Map.Entry<String, GattDevice> entry : devices.entrySet()) {
			BluetoothDevice device = entry.getValue().getBluetoothDevice();
			String name = device.getName();
			// Returns the first match in HashMap iteration order, which is unspecified; devices
			// with a null name are skipped.
			if (name != null && name.equals(deviceName)) {
				return entry.getKey();
			}
		}
		// An empty string, not null, means no device has that name.
		return "";
	}

	public void disconnectAll() {
		synchronized (this) {
			LogT.info("Disconnect and close all BLE devices");
			for (Map.Entry<String, GattDevice> entry : devices.entrySet()) {
				entry.getValue().disconnectAndClose();
			}
			devices.clear();
			// Queued commands are dropped as well, since their addresses no longer resolve to
			// devices.
			commandQueue.clear();
		}
	}

	public synchronized void pushCommand(String address, BluetoothLeManager.Command cmd, UUID cservice, UUID ccharacteristic, UUID cdescriptor, byte[] data) {
		// The counter is incremented under this instance's lock.
		QueuedCommand qc = new QueuedCommand(sequenceCounter++, address, cmd, cservice, ccharacteristic, cdescriptor, data);

		LogT.debug(StringFormatUtil.format(
			"Push queue %1$d: add='%2$s', com='%3$s', ser='%4$s', cha='%5$s', des='%6$s', val=[%7$s]",
			qc.sequence,
			qc.address,
			qc.command.label,
			qc.serviceUuid,
			qc.characteristicUuid,
			qc.descriptorUuid == null ? "" : qc.descriptorUuid,
			"***"
			)
		);

		// Only queues the command; nothing is sent until processQueue runs.
		commandQueue.add(qc);
	}

}
