/*
 * Represents one queued Nightscout request: an action, a target collection and a JSON payload. It
 * is ordered by creation time, with ties broken by a serial number. It is stored as CSV using
 * format version 2 and can still read version 1 rows, which have no collection.
 */
package it.ct.glicemia.android.cloud2.nightscout;

import it.ct.common.java.Asserts;
import it.ct.common.java.CsvException;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import lombok.SneakyThrows;

public class NightscoutVector implements Comparable
{
	public enum Action
	{
		UNDEFINED(0),
		INSERT(1),
		DELETE(2);
		
		public final int code;
		
		Action(int code) { this.code = code; }
		
		/**
		 * Unknown codes decode to UNDEFINED instead of throwing; uploadQueued then discards the
		 * vector.
		 */
		public static Action fromCode(int code)
		{
			for (Action a: Action.values())
				if (a.code == code) return a;
			return Action.UNDEFINED;
		}
	}
	
	public enum Collection
	{
		UNDEFINED(0, ""),
		ENTRIES(1, "entries"),
		TREATMENTS(2, "treatments");
		
		public final int code;
		private final String path;
		
		Collection(int code, String path) { this.code = code; this.path = path; }
		
		/**
		 * Unknown codes decode to UNDEFINED, whose empty path cannot form a valid endpoint.
		 */
		public static Collection fromCode(int code)
		{
			for (Collection c: Collection.values())
				if (c.code == code) return c;
			return Collection.UNDEFINED;
		}

		public String getPath() {
			return path;
		}
	}
	
	private long timestamp;
	/**
	 * Breaks ties between vectors with the same timestamp. It is taken from counter and is never
	 * written to CSV, so loaded vectors get fresh serials in read order.
	 */
	private long serial;
	private Collection collection;
	private Action action;
	private String json;

	/**
	 * Shared by both constructors; each new or loaded vector takes the next value, starting at 1.
	 */
	private static long counter = 0;
		
    @SneakyThrows
    public NightscoutVector(final CsvReader reader)
    {
    	if (Asserts.isEnabled()) Asserts.assertNotNull(reader);
    
    	int version = reader.readInt();
    
    	switch (version) {
    	case 1:
    		timestamp = reader.readLong();
    		serial = ++counter;
    		// Version 1 rows have no collection field and are treated as entries.
    		collection = Collection.ENTRIES;
    		action = Action.fromCode(reader.readInt());
    		json = reader.readString();
    		break;
    	case 2:
    		timestamp = reader.readLong();
    		serial = ++counter;
    		collection = Collection.fromCode(reader.readInt());
    		action = Action.fromCode(reader.readInt());
    		json = reader.readString();
    		break;
    	default:
    		// Any other version aborts the row with a CsvException that carries the version text.
    		throw new CsvException(1, reader, Integer.toString(version));
        }
    }
    
    public NightscoutVector(Action action, Collection collection, String json)
    {
        timestamp = System.currentTimeMillis();
        serial = ++counter;
    	this.collection = collection;
    	this.action = action;
        this.json = json;
    }
    
    /**
     * Orders by timestamp and then by serial. For example, two vectors created in the same
     * millisecond with serials 4 and 5 compare as -1.
     */
    public int compareWith(NightscoutVector other)
    {
        if (timestamp < other.timestamp)
        	return -1;
        else  if (timestamp > other.timestamp)
    		return 1;
        else  if (serial < other.serial)
    		return -1;
        else  if (serial > other.serial)
    		return 1;
    	return 0;
    }
    
    public long getTimestamp() { return timestamp; }
    
    public void writeTo(final CsvWriter writer)
    {
    	if (Asserts.isEnabled())
    	{
   			Asserts.assertNotNull(writer);
   			// writeTo stores ordinals while the reader decodes codes, so the round trip only works
   			// while each constant's ordinal equals its code, as declared now.
   			Asserts.assertTrue(action.ordinal() == action.code);
    	}
    	writer.writeInt(2);
    	writer.writeLong(timestamp);
    	writer.writeInt(collection.ordinal());
    	writer.writeInt(action.ordinal());
    	writer.writeString(json);
    }

	public Collection getCollection() {
		return collection;
	}

	public Action getAction() {
		return action;
	}

    @Override
	public int compareTo(Object rhs) {
    	return compareWith((NightscoutVector)rhs);
	}

	public String getJson() {
		return json;
	}

    /**
     * Equality uses compareWith, so only timestamp and serial are compared.
     */
    @Override
    public boolean equals(Object object) 
    {
        boolean retVal = false;

        if (object != null)
        { 
            if (!(object instanceof NightscoutVector))
                return false;

            NightscoutVector rhs = (NightscoutVector)object;

            retVal = compareWith(rhs) == 0;
        }
        return retVal;
    }

    @Override
    public int hashCode()
    {
        int result = 17;
        result = 31 * result + Long.valueOf(timestamp).hashCode();
        result = 31 * result + Long.valueOf(serial).hashCode();
        result = 31 * result + collection.hashCode();
        result = 31 * result + action.hashCode();
        result = 31 * result + json.hashCode();
        return result;
    }
    
    @Override
    public String toString()
    {
    	return json;
    }
}
