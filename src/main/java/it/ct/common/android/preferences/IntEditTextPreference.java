/*
 * An EditTextPreference that stores its text as an int instead of a string. persistString parses
 * the text and writes it with persistInt, storing Integer.MIN_VALUE for null or empty text.
 * getPersistedString turns the stored int back into text and maps that value to an empty string.
 * For example "42" is stored as 42 and read back as "42".
 */
package it.ct.common.android.preferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class IntEditTextPreference extends EditTextPreference {

    //region Constructors
    
    public IntEditTextPreference(final Context context) {
        super(context);
    }

    public IntEditTextPreference(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }
    
    public IntEditTextPreference(final Context context, final AttributeSet attributeSet, final int loadStartStopDelete) {
        super(context, attributeSet, loadStartStopDelete);
    }
    
    //endregion

    //region Preference overridden methods
    
    @Override
    public final String getPersistedString(String defaultReturnValue) {
        String result;
        
        // With no stored key the caller's default is returned unchanged; otherwise the 0 passed to
        // getPersistedInt is never used.
        if (getSharedPreferences().contains(getKey())) {
            final int value= getPersistedInt(0);
            result= (value == Integer.MIN_VALUE ? "" : String.valueOf(value));
        } else {
            result= defaultReturnValue;
        }
        
        return result;
    }

    @Override
    public final boolean persistString(final String defaultReturnValue) {
        boolean result;
        
        if (defaultReturnValue == null) {
            result= persistInt(Integer.MIN_VALUE);
        } else if (defaultReturnValue.isEmpty()) {
            result= persistInt(Integer.MIN_VALUE);
        } else {
            // Non-numeric or out-of-range text is not stored.
            try {
                result= persistInt(Integer.parseInt(defaultReturnValue));
            } catch (NumberFormatException e) {
                result= false;
            }
        }
        
        return result;
    }
    
    //endregion
}
