/*
 * List preference whose string entry values are persisted as ints and turned back into strings
 * when read.
 */
package it.ct.common.android;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/** Converts an int to and from the string-typed persistence layer. */
public class IntListPreference extends ListPreference {

	public IntListPreference(Context context) {
		super(context);
	}

	public IntListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		String ret = "";
		if (getSharedPreferences().contains(getKey())) {
			ret = String.valueOf(getPersistedInt(0));
		} else {
			ret = defaultReturnValue;
		}
		return ret;
	}

	@Override
	protected boolean persistString(String value) {
		// Null or empty values are refused and nothing is written.
		if (value == null)
			return false;
		if (value.equals(""))
			return false;
		// Text that is not a number makes Integer.valueOf throw NumberFormatException to the
		// caller.
		return persistInt(Integer.valueOf(value));
	}
}
