/*
 * Encodes characters as UTF-16LE, without a byte-order mark, and writes the bytes straight to the
 * wrapped stream; Writer's other write methods reach the stream through write(char[], int, int).
 * One byte buffer is reused across calls and replaced only when a call needs more room. The
 * encoder is reset before each call, so calls share no encoder state. flush and close pass
 * straight through to the stream.
 */
package it.ct.common.java;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class Utf16Writer extends Writer {
    public static final Charset CHARSET = Charset.forName("UTF-16LE");

    private final OutputStream out;
    private final CharsetEncoder encoder;
    private ByteBuffer buffer;

    public Utf16Writer(OutputStream stream) {
        super();
        out = stream;
        encoder = CHARSET.newEncoder();
        buffer = null;
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public synchronized void write(char[] data, int off, int len) throws IOException {
        if(len == 0)
            return;
        // Ogni carattere occupa due byte in UTF-16LE
        if(buffer != null && buffer.capacity() < 2 * len)
            buffer = null;
        if(buffer == null)
            buffer = ByteBuffer.allocate(2 * len);
        // Ripristina posizione e limite lasciati dalla scrittura precedente
        ((Buffer) buffer).clear();
        CharBuffer input = CharBuffer.wrap(data, off, len);
        encoder.reset();
        // A non-empty range that encodes to no bytes leaves position at 0 and throws IOException.
        encoder.encode(input, buffer, false);
        if(buffer.position() <= 0)
            throw new IOException();
        ((Buffer) buffer).limit(buffer.position());
        ((Buffer) buffer).position(0);
        // Writes exactly the encoded bytes, because limit was set to the end position: 3
        // characters give 6 bytes even when the reused buffer holds 20.
        out.write(buffer.array(), 0, buffer.limit());
    }
}
