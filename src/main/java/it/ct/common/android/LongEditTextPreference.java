package it.ct.common.android;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * This class represents a preference that stores a long as a preference's value.
 * An empty value is stored as Integer.MIN_VALUE.
 */
public class LongEditTextPreference extends EditTextPreference {

    public LongEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LongEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public String getPersistedString(String defaultReturnValue) {
        // Return the stored long as a string; the Integer.MIN_VALUE marker becomes an empty string
        String result;
        // Without a stored entry, the caller's default is returned, not the empty marker.
        boolean hasPreference = getSharedPreferences().contains(getKey());
        if ( hasPreference ) {
            // Integer.MIN_VALUE is widened to -2147483648L, so the marker comparison matches what
            // persistString stores.
            long reset = getPersistedLong(0);
            if (reset == Integer.MIN_VALUE)
                result = "";
            else
                result = String.valueOf(reset);
        }
        else
            result = defaultReturnValue;
        return result;
    }

    @Override
    public boolean persistString(String value) {
        // Store the long value of the preference
        boolean result;
        // Both null and empty input store the same marker, so both read back as "".
        if (value == null) {
            // No value: store the Integer.MIN_VALUE marker
            result = persistLong(Integer.MIN_VALUE);
        }
        else if (value.equals("")){
            result = persistLong(Integer.MIN_VALUE);
        }
        else {
            // Input that is not a valid long is not persisted.
            try {
                result = persistLong(Long.valueOf(value));
            } catch (NumberFormatException e) {
                result = false;
            }
        }
        return result;
    }
}
