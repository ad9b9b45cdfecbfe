package it.ct.common.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class DecodingReader extends Reader {

	public static final Charset CHARSET = Utf16Writer.CHARSET;

	private final InputStream input;
	private final CharsetDecoder decoder;
	private ByteBuffer byteBuffer;
	
	public DecodingReader(InputStream input) {
		this.input = input;
		this.decoder = CHARSET.newDecoder();
		this.byteBuffer = null;
	}
	
	@Override
	public void close() throws IOException {
		input.close();
	}

	/**
	 * Reads up to 2*count bytes for count chars. The decoder is reset on every call, so a
	 * multi-byte sequence split across calls is not carried over. Returns -1 only when no byte was
	 * read.
	 */
	@Override
	public synchronized int read(char[] cbuf, int offset, int count) throws IOException {
		// la capacità del buffer di byte deve essere almeno doppia rispetto a quello di char
		if (byteBuffer == null || byteBuffer.capacity() < 2*count)
			byteBuffer = ByteBuffer.allocate(2*count);

		// wrap con CharBuffer per comodità
		CharBuffer charBuffer = CharBuffer.wrap(cbuf, offset, count);
		
		// legge dallo stream nel buffer di byte
		int nread = 0;
		while(nread < 2*count) {
			int nreadOnce = input.read(byteBuffer.array(), nread, 2*count-nread);
			if (nreadOnce <= 0) break;
			nread += nreadOnce;
		}

		if (nread == 0)
			return -1; // fine del file
		
		// traduce da bytes a chars
		((Buffer) charBuffer).position(offset);
		((Buffer) byteBuffer).limit(nread);
		((Buffer) byteBuffer).position(0);
		decoder.reset();
		decoder.decode(byteBuffer, charBuffer, false);
		((Buffer) charBuffer).limit(charBuffer.position());
		((Buffer) charBuffer).position(offset);

		return charBuffer.limit() - offset;
	}

	@Override
	public boolean ready() throws IOException {
		return input.available() != 0;
	}

}
