/*
 * Minimal tag I/O contract: connect, exchange raw byte frames, close, and read the tag identifier.
 */
package it.ct.common.android.transceive;

import java.io.IOException;

public interface NfcTransport
{
	void connect() throws IOException;
	byte[] transceive(byte[] request) throws IOException;
	void close() throws IOException;
	
	byte[] getId();
}
