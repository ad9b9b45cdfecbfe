/*
 * An EditTextPreference that stores its text as a long. Null or empty text is written as
 * Integer.MIN_VALUE widened to long, which getPersistedString maps back to an empty string. Any
 * other long is read back as its decimal text, so "9000000000" round-trips unchanged.
 */
package it.ct.common.android.preferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class LongEditTextPreference extends EditTextPreference {

    //region Constructors
    
    public LongEditTextPreference(final Context context) {
        super(context);
    }
    
    public LongEditTextPreference(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }
    
    public LongEditTextPreference(final Context context, final AttributeSet attributeSet, final int loadStartStopDelete) {
        super(context, attributeSet, loadStartStopDelete);
    }
    
    //endregion
    
    //region EditTextPreference overridden methods

    @Override
    public final String getPersistedString(String defaultReturnValue) {
        String result;
        
        // Without a stored key the caller's default is returned as is.
        if (getSharedPreferences().contains(getKey())) {
            long l= getPersistedLong(0);
            result= (l == Integer.MIN_VALUE ? "" : String.valueOf(l));
        } else {
            result= defaultReturnValue;
        }
        
        return result;
    }
    
    @Override
    public final boolean persistString(final String defaultReturnValue) {
        boolean result;
        
        if (defaultReturnValue == null) {
            result= persistLong(Integer.MIN_VALUE);
        } else if (defaultReturnValue.isEmpty()) {
            result= persistLong(Integer.MIN_VALUE);
        } else {
            // Non-numeric or out-of-range text is rejected and nothing is stored.
            try {
                // Long.valueOf accepts the full long range, unlike the int parsing in
                // IntEditTextPreference.
                result= persistLong(Long.valueOf(defaultReturnValue));
            } catch (NumberFormatException e) {
                result= false;
            }
        }
        
        return result;
    }
    
    //endregion
}
