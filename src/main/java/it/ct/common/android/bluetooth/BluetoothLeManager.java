package it.ct.common.android.bluetooth;

/**
 * Holds no state; it only names the GATT event kinds.
 */
public class BluetoothLeManager {

	/**
	 * GATT events passed on to BluetoothLeDriver.handleEvent.
	 */
	public enum Event { CHARACTERISTIC_READ, CHARACTERISTIC_CHANGED, DISCONNECTED }

}
