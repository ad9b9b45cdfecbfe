/*
 * Writes log entries to a file for LogT. The stream is opened lazily in append mode on the first
 * write, either after construction or after close, and is wrapped in a 4096-byte buffer. Each
 * entry uses a short or a verbose layout, chosen at construction. close nulls the stream, so a
 * later write reopens the file. All methods that touch the stream are synchronized on the
 * instance, so open, write and close never interleave.
 */
package it.ct.common.java;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class FileLog extends LogT {
    /**
     * Null means closed; write checks it to decide whether to call open first.
     */
    private PrintStream out;
    private File file;
    private boolean verbose;
    private int lineCount;

    private static final it.ct.common.java.DateT.DateFormatter TIMESTAMP_FORMAT = new it.ct.common.java.DateT.DateFormatter("yyyy-MM-dd HH:mm:ss.SSS");

    @Override
    protected synchronized void close() {
        if(out != null) {
            out.close();
            out = null;
        }
    }

    /**
     * Only records the file and the layout; nothing is opened until the first write.
     */
    public FileLog(File aFile, boolean detailed) {
        out = null;
        lineCount = 0;
        if(Asserts.isEnabled())
            Asserts.assertNotNull(aFile);
        file = aFile;
        verbose = detailed;
    }

    // Apre il file in append; in caso di errore lo stream resta chiuso
    private synchronized void open() {
        if(file != null) {
            if(Asserts.isEnabled())
                Asserts.assertTrue(!file.exists() || file.canWrite());
            if(Asserts.isEnabled())
                Asserts.assertTrue(out == null);
            try {
                FileOutputStream fostream = new FileOutputStream(file, true);
                BufferedOutputStream bstream = new BufferedOutputStream(fostream, 0x1000);
                out = new PrintStream(bstream);
                if(Asserts.isEnabled()) {
                    Asserts.assertNotNull(fostream);
                    Asserts.assertNotNull(bstream);
                    Asserts.assertNotNull(out);
                }
            }
            catch(IOException ex) {
                // Leaves out null, so the current write drops its message and the next write tries
                // to open the file again.
                close();
            }
        }
    }

    @Override
    protected synchronized void write(Level level, String message, DateT time, StackTraceElement location) {
        if(Asserts.isEnabled()) {
            Asserts.assertNotNull(level);
            Asserts.assertNotNull(message);
            Asserts.assertNotNull(time);
            Asserts.assertNotNull(location);
        }
        if(out == null)
            open();
        if(out != null) {
            if(verbose) {
                // Verbose layout: level label cut to 3 characters, thread id in 6 columns,
                // class.method padded or cut to 40, line number cut to 3 characters (1234 prints
                // as 123), file name to 20 characters; every line ends in CRLF.
                out.printf("%1$s %2$3.3s %3$6d %4$-40.40s%5$3.3s %6$-20.20s %7$s\r\n", new Object[] {
                    TIMESTAMP_FORMAT.format(time), level.label, Long.valueOf(Thread.currentThread().getId()), location.getClassName() + "." + location.getMethodName(), Integer.valueOf(location.getLineNumber()), location.getFileName(), message
                });
            } else
            {
                out.printf("%1$s %2$3.3s %3$s\r\n", new Object[] {
                    TIMESTAMP_FORMAT.format(time), level.label, message
                });
            }
            // Svuota il buffer ogni 50 righe
            lineCount++;
            // The counter is incremented before the test, so the flush happens on the 51st line
            // since the last flush; lines in between stay buffered until then or until close.
            if(lineCount > 50) {
                out.flush();
                lineCount = 0;
            }
        }
    }
}
