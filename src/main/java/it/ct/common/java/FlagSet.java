/*
 * Combinable flags held as sets of integer ids: newFlag hands out a fresh id from a synchronized
 * static counter, union builds a new set, and with/without copy the receiver only when a change is
 * needed, otherwise returning it unchanged. No public operation alters an existing set, so shared
 * constants such as EMPTY stay as they are.
 */
package it.ct.common.java;

import java.util.HashSet;

public final class FlagSet {

	public static final FlagSet EMPTY = new FlagSet();
	
	private final HashSet<Integer> ids;

	private static int lastId = 0;

	private FlagSet() { // empty set
		ids = new HashSet<Integer>();
	}

	private FlagSet(int id) {
		ids = new HashSet<Integer>();
		ids.add(id);
	}

	@SuppressWarnings("unchecked")
	private FlagSet(FlagSet flagSet) {
		ids = (HashSet<Integer>)flagSet.ids.clone();
	}

	public static synchronized FlagSet newFlag() {
		return new FlagSet(++lastId);
	}

	public static FlagSet union(FlagSet... flags) {
		FlagSet result = new FlagSet();
		for (FlagSet flag : flags)
			for (int id : flag.ids)
				result.ids.add(id);
		return result;
	}
	
	/**
	 * Example: {1}.with({1}) returns the same instance, while {1}.with({2}) returns a new {1, 2}.
	 */
	public FlagSet with(FlagSet... flags) {
		FlagSet result = this;
    	for (FlagSet flag : flags)
    		for (int id : flag.ids)
    			if (!ids.contains(id)) {
    				if (result == this) result = new FlagSet(this); // create a copy FlagSet if a not already present flag is added
    				result.ids.add(id);
    			}
    	return result;
    }

    public FlagSet without(FlagSet... flags) {
    	FlagSet result = this;
    	for (FlagSet flag : flags)
    		for (int id : flag.ids)
    			if (ids.contains(id)) {
    				if (result == this) result = new FlagSet(this); // create a copy FlagSet if a present flag is removed
    				result.ids.remove(id);
    			}
    	return result;
    }
    
    /**
     * With no arguments or only empty sets this returns true, while containsAny returns false.
     */
    public boolean containsAll(FlagSet... flags) {
    	for (FlagSet flag : flags)
    		for (int id : flag.ids)
    			if (!ids.contains(id)) return false;
    	return true;
    }
    
    public boolean containsAny(FlagSet... flags) {
    	for (FlagSet flag : flags)
    		for (int id : flag.ids)
    			if (ids.contains(id)) return true;
    	return false;
    }
	
}
