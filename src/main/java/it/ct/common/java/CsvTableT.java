/*
 * Keeps a table's records in up to four registered CSV files, loading from the first usable one
 * and rewriting every file marked as modified. Each file is opened read-write through a channel
 * and locked, either waiting for the lock or failing at once with error 6. A constructor-installed
 * observer calls save() on every notification, and setChanged marks all files modified, while a
 * successful load clears all marks. Subclasses supply how one record is read from or written to a
 * CSV row; the save order decides whether records are written first-to-last or last-to-first.
 */
package it.ct.common.java;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Observable;
import java.util.Observer;

public abstract class CsvTableT<E extends Comparable> extends TableT<E>{

    /**
     * Number of file slots, so valid indexes for setFile and getFile are 0 to 3.
     */
    private static final int FILE_LIMIT = 4;

    private final File[] files;
    /**
     * Parallel to files: true means that slot must be rewritten by the next save.
     */
    private final boolean[] modified;
    private SaveOrder saveOrder;
    /**
     * When false, a lock held by another program makes loading or saving fail with error 6 instead
     * of waiting.
     */
    private boolean blocking = false;

    public CsvTableT() {
        super();
        files = new File[FILE_LIMIT];
        modified = new boolean[FILE_LIMIT];
        if(Asserts.isEnabled())
            Asserts.assertNotNull(files);
        for(int i = 0; i < FILE_LIMIT; i++){
            files[i] = null;
            modified[i] = false;
        }
        saveOrder = SaveOrder.ASCENDING;
        // Every notification saves all modified files; errors are only logged because update
        // cannot throw checked exceptions.
        addObserver(new Observer(){

            @Override
            public void update(Observable o, Object obj){
                try{
                    save();
                }
                catch(Exception e){
                    LogT.error(
                             LocalizedFormat.format
                            (
                               "Error while saving table %1$s: %2$s",
                               CsvTableT.this.getClass().getName(),
                               e.getLocalizedMessage()
                            )
                          );
                }
            }

        });
    }

    /**
     * Reads every row of one file into the table, skipping rows that fail, and clears all modified
     * flags afterwards because the table now matches disk.
     */
    private synchronized void loadFile(File file) throws IOException, ExceptionT{
        if(Asserts.isEnabled()){
            Asserts.assertNotNull(file);
            Asserts.assertTrue(!file.exists() || file.canRead());
        }
        int records = 0;
        FileChannel fc = null;
        RandomAccessFile raf = null;
        FileLock fl = null;
        CsvReader reader = null;
        try{
            // Opened in read-write mode even for reading, because the exclusive lock below needs a
            // channel open for writing; this also creates a missing file.
            raf = new RandomAccessFile(file, "rw");
            fc = raf.getChannel();
            // tryLock returns null when another program holds the lock, which becomes error 6;
            // lock() instead waits.
            fl = blocking ? fc.lock() : fc.tryLock();
            if(fl == null)
                throw new TableTException(6, toString(), file.getAbsolutePath());
            reader = new CsvReader(new BufferedReader(new DecodingReader(Channels.newInputStream(fc))));
            LogT.debug
            (
                LocalizedFormat.format
                (
                    "Reading table data from file '%1$s'...",
                    file.getAbsolutePath()
                )
            );
            while(!reader.isAtEnd()){
                E record = null;
                try{
                    record = readRecord(reader);
                    insert(record, true);
                    records++;
                }
                catch(ExceptionT exc){
                    // A bad row is logged with its line and column and skipped, so one broken
                    // record does not stop the load.
                    LogT.error
                    (
                        LocalizedFormat.format
                        (
                            "File '%1$s', row %2$d, field %3$d generated error '%4$s' on record '%5$s'",
                            file.getAbsolutePath(),
                            reader.getLineNumber(),
                            reader.getColumnIndex(),
                            exc.getLocalizedMessage(),
                            record == null ? "(null)" : record.toString()
                        )
                    );
                }
                reader.reset();
            }
            // Flags for all slots are cleared, not just this file's, so other registered files are
            // not rewritten until the table changes.
            for(int i = 0; i < FILE_LIMIT; i++)
                modified[i] = false;
            LogT.debug
            (
                LocalizedFormat.format
                (
                    "Table data read from file '%1$s', %2$d records loaded, physical disk access: %3$d msecs",
                    file.getAbsolutePath(),
                    records,
                    reader.getElapsedMillis()
                )
            );
        }
        finally{
            // Resources are closed in reverse order of opening, each in its own try, so a failure
            // on one still lets the rest close; the lock must go before the channel closes.
            if(reader != null){
                try{
                    reader.close();
                }
                catch(Exception ioe){
                    LogT.error
                    (
                        LocalizedFormat.format
                        (
                            "IOException error closing cr on file '%1$s', %2$d records written",
                            file.getAbsolutePath(),
                            records
                        )
                    );
                }
            }
            if(fl != null){
                try{
                    fl.release();
                }
                catch(IOException ioex){
                    LogT.error
                    (
                        LocalizedFormat.format
                        (
                            "IOException error closing fl on file '%1$s', %2$d records written",
                            file.getAbsolutePath(),
                            records
                        )
                    );
                }
            }
            if(fc != null){
                try{
                    fc.close();
                }
                catch(IOException ioex){
                    LogT.error
                    (
                        LocalizedFormat.format
                        (
                            "IOException error closing fc on file '%1$s', %2$d records written",
                            file.getAbsolutePath(),
                            records
                        )
                    );
                }
            }
            if(raf != null){
                try{
                    raf.close();
                }
                catch(IOException ioex){
                    LogT.error
                    (
                        LocalizedFormat.format
                        (
                            "IOException error closing raf on file '%1$s', %2$d records written",
                            file.getAbsolutePath(),
                            records
                        )
                    );
                }
            }
        }
    }

    /**
     * Truncates the file and rewrites every record under an exclusive lock, one line per record.
     */
    private synchronized void saveFile(File file) throws IOException, ExceptionT{
        if(Asserts.isEnabled()){
            Asserts.assertNotNull(file);
            Asserts.assertTrue(!file.exists() || file.canWrite());
        }
        int records = 0;
        FileChannel fc = null;
        RandomAccessFile raf = null;
        FileLock fl = null;
        CsvWriter writer = null;
        try{
            raf = new RandomAccessFile(file, "rw");
            fc = raf.getChannel();
            fl = blocking ? fc.lock() : fc.tryLock();
            if(fl == null)
                throw new TableTException(6, toString(), file.getAbsolutePath());
            writer = new CsvWriter(new BufferedWriter(new Utf16Writer(Channels.newOutputStream(fc))));
            LogT.debug
            (
                LocalizedFormat.format
                (
                    "Writing table data on file '%1$s'...",
                    file.getAbsolutePath()
                )
            );
            //Before writing, empty the file
            raf.setLength(0L);
            //Get data writing order
            boolean asc = (saveOrder == SaveOrder.ASCENDING);
            // Ascending starts at the start cursor and steps with next until isLast; descending
            // starts at the end and steps with previous until isFirst; the record written is the
            // one each step returns.
            TableRecord i = asc ? cursorAtStart() : cursorAtEnd();
            while(!(asc ? isLast(i) : isFirst(i))){
                writeRecord(writer, asc ? next(i) : previous(i));
                writer.newLine();
                records++;
            }
            LogT.debug
            (
                LocalizedFormat.format
                (
                    "Table data written on file '%1$s', %2$d records written, physical disk access: %3$d msecs",
                    file.getAbsolutePath(),
                    records,
                    writer.getCharsWritten()
                )
            );
            // Closed here while the lock is still held; nulling it stops the finally block from
            // closing it a second time.
            writer.close();
            writer = null;
        }
        finally{
            if(writer != null){
                try{
                    writer.close();
                }
                catch(Exception ioe){
                    LogT.error
                    (
                        LocalizedFormat.format
                        (
                            "IOException error closing cw on file '%1$s', %2$d records written",
                            file.getAbsolutePath(),
                            records
                        )
                    );
                }
            }
            if(fl != null){
                try{
                    fl.release();
                }
                catch(IOException ioex){
                    LogT.error
                    (
                        LocalizedFormat.format
                        (
                            "IOException error closing fl on file '%1$s', %2$d records written",
                            file.getAbsolutePath(),
                            records
                        )
                    );
                }
            }
            if(fc != null){
                try{
                    fc.close();
                }
                catch(IOException ioex){
                    LogT.error
                    (
                        LocalizedFormat.format
                        (
                            "IOException error closing fc on file '%1$s', %2$d records written",
                            file.getAbsolutePath(),
                            records
                        )
                    );
                }
            }
            if(raf != null){
                try{
                    raf.close();
                }
                catch(IOException ioex){
                    LogT.error
                    (
                        LocalizedFormat.format
                        (
                            "IOException error closing raf on file '%1$s', %2$d records written",
                            file.getAbsolutePath(),
                            records
                        )
                    );
                }
            }
        }
    }

    /**
     * A file already registered at any slot is ignored; otherwise the slot is replaced and marked
     * modified, so the next save writes the current records into it.
     */
    public void setFile(int index, File file){
        if(Asserts.isEnabled()){
            Asserts.assertTrue(index >= 0);
            Asserts.assertTrue(index < FILE_LIMIT);
            Asserts.assertNotNull(file);
            Asserts.assertTrue(!file.exists() || file.canRead());
            Asserts.assertTrue(!file.exists() || file.canWrite());
        }
        //A file already registered at any index is ignored
        for(int i = 0; i < FILE_LIMIT; i++)
            if(files[i] != null && files[i].equals(file))
                return;
        files[index] = file;
        modified[index] = true;
    }

    /**
     * No bounds check: an index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    public File getFile(int index){
        return files[index];
    }

    /**
     * A blocking table waits for another process's file lock instead of failing with code 6.
     */
    public void setBlocking(boolean value){
        blocking = value;
    }

    /**
     * Only affects saving; loading inserts rows in file order.
     */
    public void setSaveOrder(SaveOrder o){
        saveOrder = o;
    }

    /**
     * Writes one record's fields; saveFile adds the line break after it.
     */
    public abstract void writeRecord(CsvWriter writer, E record);

    /**
     * Reads one row; an ExceptionT thrown here makes loadFile log and skip that row.
     */
    public abstract E readRecord(CsvReader reader);

    /**
     * Tries slots 0 to 3 in turn, skipping null, missing or empty files, and stops at the first
     * file that loads. Expects an empty table. An error is thrown only when no file succeeded; for
     * example, if file 0 throws an IOException and file 1 an ExceptionT, the ExceptionT is thrown.
     */
    public void load() throws IOException, ExceptionT{
        LogT.debug
        (
            LocalizedFormat.format
            (
                "Loading table '%1$s'...",
                getClass().getName()
            )
        );
        IOException ioex = null;
        ExceptionT exc = null;
        setBatching(true);
        try{
            if(Asserts.isEnabled()){
                Asserts.assertNotNull(files);
                Asserts.assertTrue(size() == 0);
            }
            for(int i = 0; i < FILE_LIMIT; i++){
                if(files[i] == null || !files[i].exists() || files[i].length() == 0L)
                    continue;
                if(Asserts.isEnabled()){
                    Asserts.assertTrue(files[i].exists());
                    Asserts.assertTrue(files[i].canRead());
                }
                try{
                    //Try to load a file
                    loadFile(files[i]);
                    exc = null;
                    ioex = null;
                    // Clearing both errors means a failure on an earlier file is not thrown once a
                    // later file loads.
                    break;
                }
                catch(IOException ioe){
                    // Discards records already inserted from the partly read file before the next
                    // file is tried.
                    removeMatchingInternal(matchAll);
                    ioex = ioe;
                    exc = null;
                }
                catch(ExceptionT e){
                    removeMatchingInternal(matchAll);
                    exc = e;
                    ioex = null;
                }
            }
        }
        finally{
            // Runs even on failure, so a load never leaves the table marked as changed.
            clearChanged();
            setBatching(false);
        }
        if(ioex != null)
            throw ioex;
        if(exc != null)
            throw exc;
        if(Asserts.isEnabled())
            //If all went OK this table must have not changed
            Asserts.assertTrue(!hasChanged());
    }

    /**
     * Writes each registered file whose flag is set and counts unmodified files as already saved.
     * Errors are logged, and the last one is thrown only if no file counted; with two files where
     * the first fails and the second is written, nothing is thrown. ExceptionT kinds other than
     * TableTException pass straight out of the loop.
     */
    public void save() throws IOException, ExceptionT{
        TableTException exc = null;
        IOException ioex = null;
        if(Asserts.isEnabled()){
            Asserts.assertNotNull(files);
            Asserts.assertNotNull(modified);
        }
        int count = 0;
        for(int i = 0; i < files.length; i++){
            if(files[i] != null){
                if(modified[i]){
                    if(Asserts.isEnabled())
                        Asserts.assertTrue(!files[i].exists() || files[i].canWrite());
                    try{
                        LogT.info
                        (
                            LocalizedFormat.format
                            (
                               "Saving modified table %1$s into file '%2$s'...",
                               getClass().getName(),
                               files[i].getPath()
                            )
                        );
                        saveFile(files[i]);
                        // Cleared only after a successful write, so a failed file is retried by
                        // the next save.
                        modified[i] = false;
                        count++;
                    }
                    catch(IOException e){
                        ioex = e;
                        LogT.error
                        (
                            LocalizedFormat.format
                            (
                               "Error saving table %1$s into file '%2$s': %3$s",
                               getClass().getName(),
                               files[i].getPath(),
                               ioex.getLocalizedMessage()
                            )
                        );
                    }
                    catch(TableTException e){
                        exc = e;
                        LogT.error
                        (
                            LocalizedFormat.format
                            (
                               "Error saving table %1$s into file '%2$s': %3$s",
                               getClass().getName(),
                               files[i].getPath(),
                               exc.getLocalizedMessage()
                            )
                        );
                    }
                }
                else
                    count++;
            }
        }
        if(ioex != null && count == 0)
            throw ioex;
        if(exc != null && count == 0)
            throw exc;
        if(Asserts.isEnabled())
            Asserts.assertTrue(!hasChanged());
    }
    
    /**
     *  Mark all files as modified
     */
    @Override
    public void setChanged(){
        // Marks every slot, so the next save rewrites all registered files, not just the one the
        // table was loaded from.
        super.setChanged();
        for(int i = 0; i < FILE_LIMIT; i++)
            modified[i] = true;
    }
    
    public enum SaveOrder{
        ASCENDING,
        DESCENDING
    }

}
