/*
 * A ListPreference whose selected value, a decimal string, is stored as an int and read back as
 * its decimal text.
 */
package it.ct.common.android.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class IntListPreference extends ListPreference {

    //region Constructors
    
    public IntListPreference(final Context context) {
        super (context);
    }
    
    public IntListPreference(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }
    
    //endregion

    //region Preference overridden methods
    
    @Override
    public final String getPersistedString(String defaultReturnValue) {
        // A missing key returns the caller's default, and a stored 7 comes back as "7".
        return (getSharedPreferences().contains(getKey()) ? String.valueOf(getPersistedInt(0)) : defaultReturnValue);
    }

    @Override
    public final boolean persistString(final String value) {
        // Null or empty text stores nothing and returns false. List values must be decimal int
        // strings.
        return (value == null ? false : value.isEmpty() ? false : persistInt(Integer.valueOf(value)));
    }
    
    //endregion
}
