/*
 * Models one pending Nightscout change: an insert or delete action on a collection with a string
 * payload, stamped with a creation time and a sequence number. Vectors are written in format
 * version 2 through writeTo and rebuilt by the reading constructor, which accepts versions 1 and
 * 2. The static lastSequence counter is shared by every construction, including reads, so sequence
 * numbers are handed out afresh in creation or read order. Sorting and equality both use timestamp
 * first, then sequence.
 */
package it.ct.glicemia_base.android.cloud2.nightscout;

import it.ct.common.java.CsvException;

import unnamed.TraceHelper;
import unnamed.VectorReader;
import unnamed.VectorWriter;

public class NightscoutVector implements Comparable<NightscoutVector>
{
	/**
	 * The constructors pre-increment this, so the first vector gets sequence 1; it is never
	 * written out.
	 */
	public static long lastSequence = 0;
	
	public enum Collection
	{
		UNDEFINED	(0, ""),
		ENTRIES		(1, "entries"),
		TREATMENTS	(2, "treatments");
		
		public final int code;
		public final String name;
	
		Collection(int code, String name)
		{
			this.code = code;
			this.name = name;
		}
	
		public String getName()
		{
			return name;
		}
	
		/**
		 * An unknown code maps to UNDEFINED rather than throwing, so unexpected codes read back
		 * silently as UNDEFINED.
		 */
		static public Collection fromCode(int code)
		{
			for (Collection i : values())
			{
				if (i.code == code)
					return i;
			}
			return UNDEFINED;
		}
	}

	public enum Action
	{
		UNDEFINED(0),
		INSERT(1),
		DELETE(2);
		
		public final int code;
		
		Action(int code)
		{
			this.code = code;
		}
		
		static public Action fromCode(int code)
		{
			for (Action i : values())
			{
				if (i.code == code)
					return i;
			}
			return UNDEFINED;
		}
	}
	
	/**
	 * Milliseconds since the epoch; it is the primary sort key and the only ordering field that is
	 * persisted.
	 */
	public long timestamp;
	/**
	 * Breaks ties in compareTo when two vectors share the same millisecond.
	 */
	public long sequence;
	public Collection collection; 
	public Action action;
	public String payload;
	
	public NightscoutVector(Action action, Collection collection, String payload)
	{
		this.timestamp = System.currentTimeMillis();
		this.sequence = ++ lastSequence;
		this.collection = collection;
		this.action = action;
		this.payload = payload;
	}
	
	/**
	 * The write order is version, timestamp, collection code, action code, payload; the version 2
	 * branch of the reading constructor must read in exactly this order.
	 */
	public void writeTo(VectorWriter writer)
	{
		if(TraceHelper.isEnabled())TraceHelper.trace(writer);
		// versione del formato
		writer.writeInt(2);
		writer.writeLong(timestamp);
		writer.writeInt(collection.code);
		writer.writeInt(action.code);
		writer.writeString(payload);
	}
		
	public Action getAction()
	{
		return action;
	}
	
	public Collection getCollection()
	{
		return collection;
	}
	
	public String getPayload()
	{
		return payload;
	}
	
	/**
	 * Equality is defined by compareTo, so only timestamp and sequence count; collection, action
	 * and payload are ignored.
	 */
	public boolean equals(Object other)
	{
        if (other == null) 
            return false;
        else if (other instanceof NightscoutVector == false) 
            return false;
		else
			return (this.compareTo((NightscoutVector) other) == 0);
	}
	
	// Restituisce il timestamp, che non identifica univocamente il record.
	public long getId()
	{
		return timestamp;
	}
	
	/**
	 * Since payload.hashCode() is called directly, a null payload makes this throw
	 * NullPointerException.
	 */
	public int hashCode()
	{
		final int prime = 31;
		int result = 17;
		result = prime * result + Long.valueOf(timestamp).hashCode();
		result = prime * result + Long.valueOf(sequence).hashCode();
		result = prime * result + collection.hashCode();
		result = prime * result + action.hashCode();
		result = prime * result + payload.hashCode();
		return result;
	}

	@Override
	public String toString() 
	{
		return payload;
	}

	/**
	 * Version 1 records carry no collection code, so they default to ENTRIES; any other version
	 * throws CsvException with the version as text.
	 */
	public NightscoutVector(VectorReader reader) throws CsvException
	{
		if(TraceHelper.isEnabled())TraceHelper.trace(reader);
		int version = reader.readInt();
		switch(version)
		{
		case 2 :
			// timestamp
			timestamp = reader.readLong();
			// sequence
			sequence = ++ lastSequence;
			collection = Collection.fromCode(reader.readInt());
			action = Action.fromCode(reader.readInt());
			payload = reader.readString();
			break;
		case 1 :
			// timestamp
			timestamp = reader.readLong();
			// sequence
			sequence = ++ lastSequence;
			collection = Collection.ENTRIES;
			action = Action.fromCode(reader.readInt());
			payload = reader.readString();
			break;
		default:
			throw new CsvException(1, reader, Integer.toString(version));
		}
	}

	/**
	 * For example, two vectors with timestamp 1000 and sequences 5 and 6 compare as -1.
	 */
	@Override
	public int compareTo(NightscoutVector another)
	{
		if (this.timestamp < another.timestamp)
			return -1;
		else if (this.timestamp > another.timestamp)
			return 1;
		else if (this.sequence < another.sequence)
			return -1;
		else if (this.sequence > another.sequence)
			return 1;
		else
			return 0;
	}

}
