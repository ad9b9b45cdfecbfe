/*
 * Persists a TableT's records in one or more CSV files, each a FileEntry whose flags choose gzip
 * compression, access, locking and reverse record order. Subclasses map one record to one CSV line
 * through readRecord and writeRecord. load tries readable files newest first and keeps the first
 * that reads without error; save rewrites each writable entry marked modified. setChanged marks
 * every entry modified, and an observer added in the constructor calls save on each notification.
 */
package it.ct.common.java;

import it.ct.common.android.ApplicationT;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public abstract class PersistentTable<E extends Comparable> extends TableT<E> {

	public static final FlagSet COMPRESSED = FlagSet.newFlag(); // gzip compressed file
	public static final FlagSet WRITABLE = FlagSet.newFlag(); // we must be able to write to this entry
	public static final FlagSet READABLE = FlagSet.newFlag(); // we must be able to read from this entry
	public static final FlagSet HEADER = FlagSet.newFlag();
	public static final FlagSet AUTO_SAVE = FlagSet.newFlag();
	public static final FlagSet LOCKED = FlagSet.newFlag(); // no other process must read/write table values
	public static final FlagSet INDEXED = FlagSet.newFlag(); // records are written in reverse order

    public static class FileEntry {

		public final File file;
		public final FlagSet flags;
		/**
		 * Set for every entry by setChanged, cleared after this entry is written or after any
		 * entry is read.
		 */
		public boolean modified;
		
		private FileEntry(File file, FlagSet flags) {
        	this.file = file;
        	this.flags = flags;
			this.modified = false;
        }
		
		/**
		 * Missing, unreadable and zero-length files are excluded, so an empty file is never chosen
		 * by load even when it is the newest.
		 */
		public boolean isReadable() {
			return
				flags.containsAll(READABLE) && file.exists() && file.canRead() &&
				file.length() != 0;
		}

		/**
		 * A file that does not exist yet counts as writable, because openChannel's "rw" mode
		 * creates it.
		 */
		public boolean isWritable() {
			return
				flags.containsAll(WRITABLE) && (!file.exists() || file.canWrite());
		}
		
		public long lastModified() {
			return file.exists() ? file.lastModified() : 0;
		}

        /**
         * Opens in "rw" mode even for loading, which creates a missing file. With LOCKED, tryLock
         * returns null when another process holds a lock, and error 6 is raised.
         */
        public FileChannel openChannel() throws IOException, TableTException {
            // open a file channel for the file
            RandomAccessFile raFile = new RandomAccessFile(file, "rw");
            FileChannel fileChannel = raFile.getChannel();

            if (flags.containsAll(LOCKED) && fileChannel.tryLock() == null)
            	throw new TableTException(6, toString(), file.getAbsolutePath());

            return fileChannel;
        }

        /**
         * Layers are optional gunzip, then DecodingReader from bytes to chars, then buffering;
         * openWriter builds the matching stack for output.
         */
        public CsvReader openReader(InputStream stream) throws IOException {
			if (flags.containsAll(COMPRESSED))
				stream = new GZIPInputStream(stream, 32768);
			return new CsvReader(new BufferedReader(new DecodingReader(stream), 16384));
		}
       
        public CsvWriter openWriter(OutputStream stream) throws IOException {
			if (flags.containsAll(COMPRESSED))
				stream = new GZIPOutputStream(stream, 32768);
			return new CsvWriter(new BufferedWriter(new Utf16Writer(stream), 16384));
		}

    }

	/**
	 * Kept in insertion order; save walks them in this order, load in order of last modification.
	 */
	private final List<FileEntry> entries;
	
	public PersistentTable() {
		super();
		entries = new ArrayList<FileEntry>();
		
		// add an observer to save the table when it changes
		addObserver(new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				try {
					// Errors are only logged, so a failing save never disturbs the code that
					// notified the observers.
					save();
				} catch (Exception e) {
					LogT.error(LocalizedFormat.format("Error while saving table %1$s: %2$s", PersistentTable.this.getClass().getName(), e.getLocalizedMessage()));
				}
			}
		});
	}

	private List<FileEntry> readableEntries() {
		List<FileEntry> entries = new ArrayList<FileEntry>();
		for(FileEntry entry : this.entries)
			if (entry.isReadable())
				entries.add(entry);

		// ordina i file in base alla data di ultima modifica
		Collections.sort(entries, new Comparator<FileEntry>() {
			@Override
			public int compare(FileEntry lhs, FileEntry rhs) {
				// Newest first; a missing file counts as time 0 and sorts last, and equal times
				// keep insertion order because Collections.sort is stable.
				return lhs.lastModified() > rhs.lastModified() ? -1 : lhs.lastModified() < rhs.lastModified() ? 1 : 0;
			}
		});
		
		return entries;
	}
	
    /**
     * Replaces the whole table content with the file's records inside one batch. A row whose
     * readRecord or insert throws is logged, reported as an event and skipped, so one bad line
     * doesn't abort the load; any other exception empties the table again before being rethrown,
     * leaving no partial data.
     */
    public synchronized void readEntry(CsvReader input, FileEntry entry) throws IOException, ExceptionT {
    	if (Asserts.isEnabled())
    		Asserts.assertNotNull(input);

    	long start = System.currentTimeMillis();

    	setBatching(true);
    	try {
	        LogT.debug(LocalizedFormat.format("Reading table data from file '%1$s'...", entry.file.getAbsolutePath()));
	
    		// rimuovi tutte le righe della tabella
			removeMatchingInternal(matchAll);
	
			// carica i dati
	        int count = 0;
	        while (!input.isAtEnd()) {
	        	E obj = null;
	            try {
	            	obj = readRecord(input);
	            	insert(obj, true);
	                ++count;
	            } catch (Throwable t) {
	            	String message = LocalizedFormat.format("File '%1$s', row %2$d, field %3$d generated error '%4$s' on record '%5$s'", entry.file.getAbsolutePath(), input.getLineNumber(), input.getColumnIndex(), t.getLocalizedMessage(), obj == null ? "(null)" : obj.toString());
	            	LogT.error(message);
	            	ApplicationT.getInstance().trackEvent("V2", "CSV parse error", message, 1L);
	            }
	            input.reset();
	        }
	
	        // il file non contiene dati non salvati
	        for(FileEntry fileEntry : entries)
	        	fileEntry.modified = false;
	
	        LogT.debug(LocalizedFormat.format("Table data read from file '%1$s', %2$d records loaded, read time: %3$d msecs, total time: %4$d msecs", entry.file.getAbsolutePath(), count, input.getElapsedMillis(), System.currentTimeMillis() - start));
    	} catch (Exception e) {
	    	removeMatchingInternal(matchAll);
    		throw e;
    	} finally {
        	setBatching(false);
    	}
    }

    public abstract E readRecord(CsvReader input);

    /**
     * Writes one record per line ending in CR LF. Without INDEXED the cursor moves forward from
     * the start; with INDEXED it moves backward from the end, so the last record is written first.
     */
    public synchronized void writeEntry(CsvWriter output, FileEntry entry) {
    	if (Asserts.isEnabled())
    		Asserts.assertNotNull(output);

    	long start = System.currentTimeMillis();

    	// write all records
    	int count = 0;
        LogT.debug(LocalizedFormat.format("Writing table data on file '%1$s'...", entry.file.getAbsolutePath()));
       	if (entry.flags.containsAll(INDEXED)) { // walk the table in reverse order
	    	TableRecord cursor = cursorAtEnd();
	    	while(!isFirst(cursor)) {
	    		writeRecord(output, previous(cursor));
	    		output.newLine();
	    		++count;
	    	}
       	} else {
	    	TableRecord cursor = cursorAtStart();
	    	while(!isLast(cursor)) {
	    		writeRecord(output, next(cursor));
	    		output.newLine();
	    		++count;
	    	}
        }
        LogT.debug(LocalizedFormat.format("Table data written on file '%1$s', %2$d records written, write time: %3$d msecs, total time: %4$d msecs", entry.file.getAbsolutePath(), count, output.getCharsWritten(), System.currentTimeMillis() - start));
    }

    public abstract void writeRecord(CsvWriter output, E obj);

   	/**
   	 * Files are compared with File.equals, so a second call for the same path keeps the first
   	 * entry's flags.
   	 */
   	public synchronized void addEntry(File file, FlagSet flags) {
        if (Asserts.isEnabled())
        	Asserts.assertNotNull(file);

        // ignores if already present
        for(FileEntry entry : entries)
        	if (entry.file.equals(file))
        		return;

		// aggiunge l'entry
		FileEntry entry = new FileEntry(file, flags);
		entries.add(entry);
	}
    
    public void clearEntries() {
		entries.clear();
	}
    
    /**
     * Returns the live list, so changes made through it affect later load and save calls.
     */
    public List<FileEntry> getEntries() {
		return entries;
	}

    /**
     * Precondition: the table is empty. Entries are tried newest first and the loop stops at the
     * first one read without exception; if every attempt fails, the stored error is rethrown, and
     * if both kinds are set IOException wins. With no readable entry the table simply stays empty.
     */
    public synchronized void load() throws IOException, ExceptionT {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(entries);
			Asserts.assertTrue(size() == 0);
		}

		LogT.debug(LocalizedFormat.format("Loading table '%1$s'...", getClass().getName()));
		IOException ioException = null;
		ExceptionT exception = null;
		
		setBatching(true);
		try {
			for (FileEntry entry : readableEntries()) {
				// carica il file
				CsvReader reader = null;
				try {
					reader = entry.openReader(Channels.newInputStream(entry.openChannel()));
					// Cleared before each read so that a later successful attempt is not reported
					// as failing because of an earlier one.
					ioException = null;
					exception = null;
					readEntry(reader, entry);
					// stop at the first file loaded successfully
					break;
				} catch (IOException e) {
					ioException = e;
				} catch (ExceptionT e) {
					exception = e;
				} finally {
					if (reader != null)
						try {
							reader.close();
						} catch (Exception e) {
						}
				}
			}
		} finally {
			clearChanged(); // freshly loaded data is unchanged
	    	setBatching(false);
		}

		if (ioException != null)
			throw ioException;

		if (exception != null)
			throw exception;
		
		if (Asserts.isEnabled())
			Asserts.assertTrue(!hasChanged());
	}

	/**
	 * Unwritable entries are skipped and writable but unmodified ones count as already saved. An
	 * error is thrown only when no entry counted: with two writable entries, one failing and one
	 * unmodified, writtenFiles is 1 and the failure is only logged.
	 */
	public synchronized void save() throws IOException, TableTException {
		if (Asserts.isEnabled())
			Asserts.assertNotNull(entries);

		IOException ioException = null;
		TableTException tableException = null;
		int writtenFiles = 0;

		for(FileEntry entry : entries) {
			if (!entry.isWritable())
				continue;
			if (!entry.modified) {
				++writtenFiles;
				continue;
			}

			// apri il file
			CsvWriter writer = null;
			try {
				FileChannel channel = entry.openChannel();
				// Truncating first keeps shorter new content from leaving old records at the end
				// of the file.
				channel.truncate(0);
				writer = entry.openWriter(Channels.newOutputStream(channel));
				
		        LogT.info(LocalizedFormat.format("Saving modified table %1$s into file '%2$s'...", getClass().getName(), entry.file.getPath()));
		        writeEntry(writer, entry);
		        writer.close();
		        // Nulled after a successful close so the finally block doesn't close it again;
		        // modified is cleared only once close, which flushes the buffers, has succeeded.
		        writer = null;
		        entry.modified = false;

				++writtenFiles;
			} catch (IOException e) {
				ioException = e;
		        LogT.error(LocalizedFormat.format("Error saving table %1$s into file '%2$s': %3$s", getClass().getName(), entry.file.getPath(), ioException.getLocalizedMessage()));
			} catch (TableTException e) {
				tableException = e;
		        LogT.error(LocalizedFormat.format("Error saving table %1$s into file '%2$s': %3$s", getClass().getName(), entry.file.getPath(), tableException.getLocalizedMessage()));
			} finally {
				if (writer != null)
					try {
						writer.close();
					} catch (Exception e) {
					}
			}
		}

		// se abbiamo fallito il salvataggio di tutti i file, lanciamo l'eccezione
		if (ioException != null && writtenFiles == 0)
			throw ioException;
		if (tableException != null && writtenFiles == 0)
			throw tableException;
	}
    
	@Override
	public synchronized void setChanged() {
        // Every entry is flagged, so the next save rewrites all writable files.
        super.setChanged();

        // all files are modified
        for(FileEntry entry : entries)
        	entry.modified = true;
    }
    
}
