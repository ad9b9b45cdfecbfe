/*
 * Adapts an Android NfcV tag to NfcTransport by forwarding each call to it. getId returns the
 * identifier of the underlying Tag.
 */
package it.ct.common.android.transceive;

import android.nfc.tech.NfcV;

import java.io.IOException;

public class NfcVChannel implements NfcTransport
{
	private final NfcV tag;

	public NfcVChannel(NfcV t)
	{
		tag = t;
	}
 
	@Override
	public void connect() throws IOException
	{
		tag.connect();
	}

	@Override
	public byte[] transceive(byte[] request) throws IOException
	{
		return tag.transceive(request);
	}
	 
	@Override
	public void close() throws IOException
	{
		tag.close();
	}

	@Override
	public byte[] getId()
	{
		return tag.getTag().getId();
	}
}
