/*
 * Holds one queued wearable message: creation time, numeric id, target node (empty meaning every
 * node), path, raw bytes, and an unpersisted lastSent time. Ids come from a static counter that
 * loaded records push forward, so new messages get ids above any stored one. Ordering and equality
 * go by id alone. That lets the queue find a message from the id echoed in an ack, using the
 * per-thread key from obtain.
 */
package it.ct.common.android.cloud2.wearable;

import it.ct.common.java.Asserts;
import it.ct.common.java.CsvException;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.DateT;

import java.util.Arrays;

public class WearableMessage implements Comparable {

	public static final byte[] EMPTY = new byte[0];
	
	/**
	 * Highest id seen. New messages pre-increment it, so with nothing loaded the first new message
	 * gets 1.
	 */
	private static long lastId = 0;
	
	/**
	 * One reusable message per thread, used only by obtain.
	 */
	private static final ThreadLocal<WearableMessage> pool = new ThreadLocal() {
		protected WearableMessage create() {
			return new WearableMessage(0);
		}
		
		@Override
		protected Object initialValue() {
			return create();
		}
	};
	
	private DateT created;
	private long id;
	private String target;
	private String path;
	private byte[] data;
	private DateT lastSent;
	
	private WearableMessage(long id) {
		created = DateT.now();
		this.id = id;
		target = "";
		path = "";
		data = EMPTY;
		lastSent = null;
	}
	
	public WearableMessage(CsvReader r) {
		try {
			if (Asserts.isEnabled())
				Asserts.assertNotNull(r);

			// Version 1 lacks the creation date and target, and version 2 lacks the target;
			// missing fields default to now and "". lastSent is never stored, so it always starts
			// null.
			int version = r.readInt();
			switch (version) {
				case 1:
					created = DateT.now();
					id = r.readLong();
					target = "";
					path = r.readString();
					data = r.readBytes();
					lastSent = null;
					break;

				case 2:
					created = r.readDate();
					id = r.readLong();
					target = "";
					path = r.readString();
					data = r.readBytes();
					lastSent = null;
					break;

				case 3:
					created = r.readDate();
					id = r.readLong();
					target = r.readString();
					path = r.readString();
					data = r.readBytes();
					lastSent = null;
					break;

				default:
					throw new CsvException(1, r, Integer.toString(version));
			}
			
			// Raises the counter to the largest id loaded: loading ids 5 and 9 leaves lastId at 9,
			// so the next new message gets 10.
			if (id >= lastId)
				lastId = id;
		} catch (Throwable e) {
			// rethrow never returns, and the throw only satisfies the compiler. A CsvException or
			// read error escapes unchecked.
			throw rethrow(e);
		}
	}
	
	public WearableMessage(String target, String path, byte[] data) {
		created = DateT.now();
		id = ++lastId;
		this.target = target;
		this.path = path;
		this.data = data;
		lastSent = null;
	}
	
	/**
	 * Returns the same per-thread instance each time with only its id changed. The result is valid
	 * until the next obtain on that thread and must not be kept.
	 */
	public static WearableMessage obtain(long id) {
		final WearableMessage m = pool.get();
		m.id = id;
		return m;
	}
	
	// Paths containing '!' require an acknowledgement from the receiver
	public static boolean needsAck(String path) {
		return path.contains("!");
	}

    public int compareById(WearableMessage other) {
        // Uses comparisons instead of subtracting, since a long difference cast to int could flip
        // sign.
        return (this.id < other.id) ? -1 : (this.id > other.id) ? 1 : 0;
    }
	
	/**
	 * A different target yields a new message with a fresh id and null lastSent that shares the
	 * same data array. The same target returns this, so changes made through the result reach the
	 * original.
	 */
	public WearableMessage withTarget(String newTarget) {
		if (!newTarget.equals(target)) {
			return new WearableMessage(newTarget, path, data);
		} else {
			return this;
		}
	}
	
	public DateT getCreated() {
		return created;
	}
	
	public void setLastSent(DateT v) {
		lastSent = v;
	}
	
	public void writeTo(CsvWriter w) {
		if (Asserts.isEnabled())
			Asserts.assertNotNull(w);
		// Always writes version 3, the layout that carries every persisted field.
		w.writeInt(1 + 2);
		w.writeDate(created);
		w.writeLong(id);
		w.writeString(target);
		w.writeString(path);
		w.writeBytes(data);
	}
	
	public long getId() {
		return id;
	}

	public String getTarget() {
		return target;
	}

	@Override
	public int compareTo(Object another) {
		return compareById((WearableMessage)another);
	}

	public String getPath() {
		return path;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public boolean equals(Object o) {
        boolean result = false;
        //noinspection RedundantIfStatement
        if (o != null) {
			if (!(o instanceof WearableMessage))
				return false;
			if (compareById((WearableMessage)o) == 0)
				result = true;
		}
		return result;
	}
	
	public DateT getLastSent() {
		return lastSent;
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + created.hashCode();
		result = 31 * result + Long.valueOf(id).hashCode();
		result = 31 * result + target.hashCode();
		result = 31 * result + path.hashCode();
		result = 31 * result + Arrays.hashCode(data);
		result = 31 * result + ((lastSent != null) ? lastSent.hashCode() : 0);
		return result;
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
