/*
 * Bluetooth LE error that passes an int error type to ExceptionT under the fixed key
 * BluetoothLe_exception.
 */
package it.ct.common.android.bluetooth;

import it.ct.common.java.ExceptionT;

public class BluetoothLeException extends ExceptionT {

	public BluetoothLeException(int errorType) {
		super("BluetoothLe_exception", errorType);
	}
}
