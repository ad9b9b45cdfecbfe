/*
 * Contract for a per-device Bluetooth LE driver: naming, matching a device by name and address,
 * connecting, handling manager events and GATT objects, and choosing a Reconnect action from a
 * status code.
 */
package it.ct.common.android.bluetooth;

import android.bluetooth.BluetoothGatt;

public interface BluetoothLeDriver {

	public enum Reconnect { NONE, DISCONNECT, RECONNECT, RECONNECT_DELAYED, REINITIALIZE_DELAYED }

	String getName();

	boolean isConnected();

	boolean matchesDevice(String name, String address);

	void connect(String address) throws BluetoothLeException;

	void handleEvent(BluetoothLeManager.Event event, String address, String serviceUuid, String characteristicUuid, byte[] data);

	boolean handleGatt(BluetoothGatt gatt);

	Reconnect resolveReconnect(int status);

}
