package it.ct.common.android;

import it.ct.common.java.Asserts;
import it.ct.common.java.CsvException;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.DateT;

/**
 * Identity, order, equality and hashCode depend only on name.
 */
public class Counter implements Comparable {
	/**
	 * One reusable probe per thread; obtain() renames it, so a returned probe must not be kept or
	 * stored.
	 */
	private static final ThreadLocal<Counter> pool = new ThreadLocal<Counter>() {
		protected Counter create() {
			return new Counter("");
		}
		
		@Override
		protected Counter initialValue() {
			return create();
		}
	};
	
	private String name;
	private DateT firstSeen;
	private DateT lastSeen;
	private long total;
	private long count;
	
	/**
	 * Constructor for CSV data entries.
	 * 
	 * @param reader The CSV reader.
	 * @throws CsvException In case of file format error.
	 */
	
	public Counter(CsvReader reader) {
		try {
			if (Asserts.isEnabled()) {
				Asserts.assertNotNull(reader);
			}
			// Only layout version 1 is known; any other version raises CsvException.
			int version = reader.readInt();
			switch (version) {
			case 1:
				name = reader.readString();
				firstSeen = reader.readDate();
				lastSeen = reader.readDate();
				total = reader.readLong();
				count = reader.readLong();
				break;
			default:
				throw new CsvException(1, reader, Integer.toString(version));
			}
		} catch (Throwable ex) {
			// Passes checked exceptions through undeclared.
			throw sneakyThrow(ex);
		}
	}
	
	/**
	 * Constructor for new counters.
	 * 
	 * @param name The name to be associated with the counter.
	 */
	
	public Counter(String name) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(name);
		}
		// firstSeen and lastSeen start at the same DateT instance.
		firstSeen = lastSeen = DateT.now();
		total = count = 0l;
		this.name = name;
	}
	
	/**
	 * Factory for temporary counters.
	 * 
	 * @param name The name to be associated with the counter.
	 * @return A temporary counter.
	 */
	
	public static Counter obtain(String name) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(name);
		}
		Counter res = pool.get();
		// Only name changes. The probe's dates and totals stay at their initial values.
		res.name = name;
		return res;
	}
	
	/**
	 * Comparison method based on the counter name.
	 * 
	 * @param obj Reference object used for comparison.
	 * @return The result of comparing the two names.
	 */
	
	public int compareByName(Counter obj) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(obj);
		}
		return name.compareTo(obj.name);
	}
	
	/**
	 * Formatter for CSV writing operations.
	 * 
	 * @param writer The CSV writer.
	 */
	
	public void write(CsvWriter writer) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(writer);
		}
		writer.writeInt(1);
		writer.writeString(name);
		writer.writeDate(firstSeen);
		writer.writeDate(lastSeen);
		writer.writeLong(total);
		writer.writeLong(count);
	}
	
	/** 
	 * Implementation of the <code>Comparable</code> interface.
	 * 
	 * @param object Reference <code>Counter</code> instance.
	 * @return Value of difference.
	 */
	
	@Override
	public int compareTo(Object object) {
		return compareByName((Counter) object);
	}
	
	/**
	 * Counter equality test.
	 * 
	 * @return <code>true</code> if the two counters have the same name, <code>false</code> otherwise.
	 */
	
	@Override
	public boolean equals(Object object) {
		boolean res = false;
		if (object != null) {
			if (!(object instanceof Counter)) {
				return false;
			}
			res = compareByName((Counter) object) == 0;
		}
		return res;
	}
	
	/**
	 * Accumulates a time span and increments the count.
	 * 
	 * @param span A time span in milliseconds.
	 * @return A new, brand-new, counter.
	 */
	
	public Counter accumulate(long span) {
		// Returns a copy that keeps firstSeen, so the receiver is left unchanged. For example,
		// total 100 and count 2 with span 50 give total 150 and count 3.
		Counter res = new Counter(name);
		res.firstSeen = firstSeen;
		res.lastSeen = DateT.now();
		res.total = total + span;
		res.count = count + 1l;
		return res;
	}
	
	/**
	 * Hashing function.
	 * 
	 * @return The integer-based hash code.
	 */
	
	@Override
	public int hashCode() {
		int res = 17;
		res = 31 * res + name.hashCode();
		return res;
	}
	
	/**
	 * Rethrows any exception without declaring it.
	 */
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
