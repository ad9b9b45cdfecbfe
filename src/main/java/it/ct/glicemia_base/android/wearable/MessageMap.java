/*
 * Pairs each value with a Flags set in a string-keyed HashMap that can be serialized as a whole
 * for transfer. Values go in through put, which skips nulls and wraps each one in an Entry. They
 * come out through getValue or getFlags, both of which throw on an absent key.
 */
package it.ct.glicemia_base.android.wearable;

import it.ct.common.java.AppLog;
import it.ct.common.java.Flags;
import it.ct.common.java.Maintain;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Map of serializable values with flags, used to send messages between
 * mobile and wearable devices.
 */
@Maintain
public class MessageMap extends HashMap<String, MessageMap.Entry> implements Serializable {
    private static final long serialVersionUID = 20210307153601L;

    // types definition -----------------------------------------------

    public final static class Entry implements Serializable {
        private static final long serialVersionUID = 20210307153600L;

        public final Object value;
        public final Flags flags;

        public Entry(Object value, Flags flags) {
            this.value = value;
            this.flags = flags;
        }
    }

    // methods --------------------------------------------------------

    public Flags getFlags(String key) {
        Entry entry = super.get(key);
        if (entry == null) {
            // An absent key throws with the key as the message instead of returning null.
            throw new NullPointerException(key);
        }
        return entry.flags;
    }

    /**
     * The cast is unchecked, so a wrong type parameter only shows up as a ClassCastException where
     * the caller uses the result.
     */
    public <T> T getValue(String key) {
        Entry entry = super.get(key);
        if (entry == null) {
            throw new NullPointerException(key);
        }
        //noinspection unchecked
        return (T) entry.value;
    }

    public Object put(String key, Object value) {
        return put(key, value, Flags.EMPTY);
    }

    public Object put(String key, Object value, Flags flags) {
        // A null value is not stored and null is returned, so this put never creates an entry
        // holding null. A non-serializable value is only logged and is still stored.
        if (value == null) { return null; }
        if (!(value instanceof Serializable)) {
            AppLog.e("%1$s '%2$s' is not serializable", value.getClass().getCanonicalName(), value.toString());
        }
        return super.put(key, new Entry(value, flags));
    }

    @Override
    public String toString() {
        String result = "";
        // For keys a and b this builds ", a, b" and then drops the first separator to give "a, b";
        // an empty map yields empty text.
        for (String key : keySet()) { result += ", " + key; }
        if (!result.isEmpty()) { result = result.substring(2); }
        return result;
    }
}
