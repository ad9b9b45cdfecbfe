/*
 * Edit-text preference that stores its value as an int while the editor keeps working with text,
 * using Integer.MIN_VALUE to mark an empty field.
 */
package it.ct.common.android;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/** Converts an int to and from the string-typed persistence layer. */
public class IntEditTextPreference extends EditTextPreference {

	public IntEditTextPreference(Context context) {
		super(context);
	}

	public IntEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IntEditTextPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		String ret = "";
		if (getSharedPreferences().contains(getKey())) {
			int v = getPersistedInt(0);
			// MIN_VALUE is the value written for empty or null input, so it reads back as empty
			// text instead of a number.
			if (v == Integer.MIN_VALUE) {
				ret = "";
			} else {
				ret = String.valueOf(v);
			}
		} else {
			ret = defaultReturnValue;
		}

		return ret;

	}

	@Override
	protected boolean persistString(String value) {
		if (value == null)
			return persistInt(Integer.MIN_VALUE);
		if (value.equals(""))
			return persistInt(Integer.MIN_VALUE);
		// Text that is not a valid int is not persisted.
		try {
			// For example, "42" is stored as the int 42 and later read back as "42".
			return persistInt(Integer.valueOf(value));
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
