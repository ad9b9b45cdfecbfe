package it.ct.common.android;

import it.ct.common.java.Asserts;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.LogT;
import it.ct.common.java.PersistentTable;
import it.ct.common.java.TableTException;

/**
 * Persistent table of named counters, keyed by counter name.
 */
public class CounterStore extends PersistentTable {
	public static final CounterStore instance = new CounterStore();
	
	/**
	 * Private constructor for the singleton instance.
	 */
	
	private CounterStore() {
		super();
	}
	
	/**
	 * This method is used to read a counter from a CSV file.
	 * 
	 * @param reader The supplied CSV reader.
	 * @return The read counter.
	 */
	
	public Counter readCounter(CsvReader reader) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(reader);
		}
		return new Counter(reader);
	}
	
	/**
	 * This method is used to write a valid counter to a CSV file.
	 * 
	 * @param writer The supplied CSV writer.
	 * @param counter The reference counter.
	 */
	
	public void writeCounter(CsvWriter writer, Counter counter) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(writer);
			Asserts.assertNotNull(counter);
		}
		counter.write(writer);
	}

	/**
	 * Writes a record to the CSV writer.
	 * 
	 * @param writer The supplied CSV writer.
	 * @param obj The reference object.
	 */
	
	@Override
	public void writeRecord(CsvWriter writer, Comparable obj) {
		writeCounter(writer, (Counter) obj);
	}
	
	/**
	 * Reads a record from the CSV reader.
	 * 
	 * @param reader The supplied CSV reader.
	 */
	
	@Override
	public Comparable readRecord(CsvReader reader) {
		return readCounter(reader);
	}
	
	/**
	 * Easy view of the counter method.
	 * 
	 * @param object The object whose class is accumulated.
	 * @param span A time span in milliseconds.
	 */
	
	public void incrementFor(Object object, long span) {
		// Counts under the object's runtime class name.
		increment(object.getClass().getName(), span);
	}
	
	/**
	 * This method is used to increment an internal count associated with a specific name.
	 * 
	 * @param name The given name.
	 * @param span A time span in milliseconds.
	 */
	
	public synchronized void increment(String name, long span) {
		// synchronized makes the find-then-replace sequence atomic across threads for this store.
		try {
			// The probe is the thread-local scratch Counter; only its name matters for the lookup.
			Counter counter = (Counter) findExact(Counter.obtain(name));
			if (counter == null) {
				counter = new Counter(name);
			}
			// accumulate returns a new Counter, so the stored one is replaced rather than changed
			// in place.
			addOrReplace(counter.accumulate(span));
		} catch (TableTException ex) {
			LogT.logException(ex);
		}
	}
}
