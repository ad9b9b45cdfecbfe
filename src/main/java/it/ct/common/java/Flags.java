/*
 * Named flags that combine into sets, each holding a set of ids and a bitmask. build(id, bitmask)
 * creates a flag and registers it in a static map, refusing duplicate ids, and get looks a flag up
 * by id. Combining and removing never change an existing instance. add, remove and build(Flags...)
 * return the same object when nothing changes; otherwise they copy it once and edit the copy.
 */
package it.ct.common.java;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import unnamed.LineJoiner;
import unnamed.StringFormatter;

@Maintain
public final class Flags implements Serializable {
    
    private static final long serialVersionUID = 20201217084000L;
    
    /**
     * Shared flag with no ids and a zero bitmask, returned when build gets no arguments.
     */
    public static final Flags EMPTY = new Flags();
    
    /**
     * Registry of flags made by build(id, ...); combined sets are never put here.
     */
    private final static Map<String, Flags> map = new HashMap<>();
    
    private final Set<String> ids;
    private long bitmask;
    
    @Override
    public String toString() {
        final LineJoiner lineJoiner = new LineJoiner();
        lineJoiner.separator = ", ";
        
        // Ids come out in HashSet order, so the order is not fixed.
        for (final String id : this.ids) {
            lineJoiner.append(id);
        }
        
        return lineJoiner.toString();
    }
    
    private Flags() {
        this.ids = new HashSet<>();
        this.bitmask = 0;
    }
    
    private Flags(final Flags flags) {
        this();
        this.ids.addAll(flags.ids);
        this.bitmask = flags.bitmask;
    }
    
    private Flags(final String id, final long bitmask) {
        this();
        this.ids.add(id);
        this.bitmask = bitmask;
    }
    
    public static Flags build(final String id) {
        return build(id, 0);
    }
    
    public static Flags build(final String id, final long bitmask) {
        final Flags flags = new Flags(id, bitmask);
        
        synchronized (map) {
            // A second build with the same id throws, so each registered id maps to one instance.
            if (map.containsKey(id)) {
                throw new RuntimeException(
                    StringFormatter.format(
                        StringFormatter.decode("^}vsO\tdC\tE7^{;E\tsv-Ustz\ttU=vs-Ut"),
                        id
                    )
                );
            }
            
            map.put(id, flags);
            
            return flags;
        }
    }
    
    /**
     * Example: build(A with bitmask 1, B with bitmask 2) skips A on the first pass and copies it
     * when B adds a new id. It returns ids A and B with bitmask 3 and leaves A unchanged.
     */
    public static Flags build(final Flags... flagsArray) {
        
        if (flagsArray.length == 0) {
            return Flags.EMPTY;
        }
        
        if (flagsArray.length == 1) {
            return flagsArray[0];
        }
        
        Flags flags = flagsArray[0];
        
        for (final Flags f : flagsArray) {
            if (flags.ids.containsAll(f.ids) == true) {
                continue;
            }
            
            // Copies only on the first change, so the caller's first flag is never modified.
            if (flags == flagsArray[0]) {
                flags = new Flags(flags);
            }
            
            flags.ids.addAll(f.ids);
            flags.bitmask |= f.bitmask;
        }
        
        return flags;
    }
    
    public static Flags get(final String id) {
        return map.get(id);
    }
    
    public Flags add(final Flags... flagsArray) {
        if (flagsArray.length == 0) {
            return this;
        }
        
        Flags flags = this;
        
        for (final Flags f : flagsArray) {
            if (flags.ids.containsAll(f.ids) == true) {
                continue;
            }
            
            if (flags == this) {
                flags = new Flags(flags);
            }
            
            flags.ids.addAll(f.ids);
            flags.bitmask |= f.bitmask;
        }
        
        return flags;
    }
    
    public Flags addIf(final boolean condition, final Flags... flagsArray) {
        return condition == true ? add(flagsArray) : this;
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        
        if (!(obj instanceof Flags)) {
            return false;
        }
        
        // Only the id sets are compared; the bitmask plays no part.
        return Objects.equals(ids, ((Flags) obj).ids);
    }
    
    public long getBitmask() {
        return this.bitmask;
    }
    
    /**
     * Arguments with no ids are skipped, so has() and has(EMPTY) both return true.
     */
    public boolean has(final Flags... flagsArray) {
        for (final Flags f : flagsArray) {
            if (f.ids.isEmpty() == true) {
                continue;
            }
            
            if (!this.ids.containsAll(f.ids)) {
                return false;
            }
        }
        
        return true;
    }
    
    public boolean hasAny(final Flags... flagsArray) {
        for (final Flags f : flagsArray) {
            if (f.ids.isEmpty()) {
                return false;
            }
            
            for (final String id : f.ids) {
                if (this.ids.contains(id)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    public boolean isEmpty() {
        return this.ids.isEmpty();
    }
    
    /**
     * An argument applies only if it shares an id with this one; its ids are removed and its bits
     * cleared. For example, ids A and B with bitmask 3, minus B with bitmask 2, give A with
     * bitmask 1.
     */
    public Flags remove(final Flags... flagsArray) {
        Flags flags = this;
        
        for (final Flags f : flagsArray) {
            boolean canRemove = false;
            
            for (final String id : f.ids) {
                if (this.ids.contains(id)) {
                    canRemove = true;
                    break;
                }
            }
            
            if (canRemove == false) {
                continue;
            }
            
            if (flags == this) {
                flags = new Flags(this);
            }
            
            flags.ids.removeAll(f.ids);
            flags.bitmask &= ~f.bitmask;
        }
        
        return flags;
    }
    
    public Flags removeIf(final boolean condition, final Flags... flagsArray) {
        return condition == true ? remove(flagsArray) : this;
    }
}
