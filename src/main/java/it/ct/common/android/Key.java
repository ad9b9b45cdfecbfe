/*
 * Typed handle to one SharedPreferences entry that pairs a key name with a default value and a
 * type tag. Construction writes the default if the key is missing. Read methods check the tag and
 * fall back to the default. setValue writes through a shared static editor. setBatching keeps a
 * nesting count, so writes made between matching true and false calls are applied together once
 * the count returns to zero.
 */
package it.ct.common.android;

import android.content.SharedPreferences;
import android.net.Uri;

import it.ct.common.java.Asserts;
import it.ct.common.java.DateT;
import it.ct.common.java.TimeT;

public final class Key {
	/**
	 * The editor is open only while batchCount is above zero, and every Key instance shares it.
	 */
	private static SharedPreferences.Editor editor = null;
	private static int batchCount = 0;
	private final String key;
	private final Object value;
	private final Type type;

	private enum Type {
		BOOLEAN, DATE_T, FLOAT, INT, LONG, STRING, TIME_T, URI
	}

	public Key(int key, boolean value) {
		this(getResourceString(key), value);
	}

	public Key(int key, DateT value) {
		this(getResourceString(key), value);
	}

	public Key(int key, float value) {
		this(getResourceString(key), value);
	}

	public Key(int key, int value) {
		this(getResourceString(key), value);
	}

	public Key(int key, Uri value) {
		this(getResourceString(key), value);
	}

	public Key(int key, String value) {
		this(getResourceString(key), value);
	}

	public Key(String key, boolean value) {
		this(key, Boolean.valueOf(value), Type.BOOLEAN);
	}

	/**
	 * A date is kept as its millisecond value in a long entry.
	 */
	public Key(String key, DateT value) {
		this(key, Long.valueOf(value.getMillis()), Type.DATE_T);
	}

	public Key(String key, float value) {
		this(key, Float.valueOf(value), Type.FLOAT);
	}

	public Key(String key, int value) {
		this(key, Integer.valueOf(value), Type.INT);
	}

	public Key(String key, long value) {
		this(key, Long.valueOf(value), Type.LONG);
	}

	/**
	 * The Uri is kept in its string form and parsed again by readUri.
	 */
	public Key(String key, Uri value) {
		this(key, value.toString(), Type.URI);
	}

	public Key(String key, String value) {
		this(key, value, Type.STRING);
	}

	private Key(String key, Object value, Type type) {
		this.key = key;
		this.value = value;
		this.type = type;
		putDefaultIfAbsent();
	}

	private static String getResourceString(int resId) {
		return ApplicationT.getInstance().getString(resId);
	}

	/**
	 * Reading with a type other than the one given at construction throws ClassCastException.
	 */
	private void checkType(Type t) {
		if (type != t) {
			throw new ClassCastException();
		}
	}

	/**
	 * Example: calling true twice gives a count of 2 and one editor. Each setValue then goes to 3
	 * and back to 2 without applying. Calling false twice reaches 0, applies every pending write
	 * at once and drops the editor.
	 */
	public static synchronized void setBatching(boolean value) {
		if (value) {
			batchCount += 1;
		} else {
			batchCount -= 1;
		}
		if (Asserts.isEnabled()) {
			Asserts.assertTrue(batchCount >= 0);
		}
		// An unmatched false leaves the count at 0 rather than negative.
		if (batchCount <= 0) {
			batchCount = 0;
		}
		if (batchCount > 0) {
			if (null == editor) {
				editor = getPreferences().edit();
			}
		} else {
			if (null != editor) {
				editor.apply();
			}
			editor = null;
		}
	}

	private boolean getBooleanValue() {
		return (Boolean) value;
	}

	private float getFloatValue() {
		return (Float) value;
	}

	private int getIntValue() {
		return ((Integer) value);
	}

	private long getLongValue() {
		return (Long) value;
	}

	private String getStringValue() {
		return (String) value;
	}

	private static SharedPreferences getPreferences() {
		return ApplicationT.getInstance().getPreferences();
	}

	/**
	 * This uses its own editor, so the default is applied at once even while a batch is open.
	 */
	private void putDefaultIfAbsent() {
		SharedPreferences preferences = getPreferences();
		if (!preferences.contains(key)) {
			SharedPreferences.Editor editor = preferences.edit();
			switch (type) {
			case BOOLEAN:
				editor.putBoolean(key, getBooleanValue());
				break;
			case DATE_T:
				editor.putLong(key, getLongValue());
				break;
			case FLOAT:
				editor.putFloat(key, getFloatValue());
				break;
			case INT:
				editor.putInt(key, getIntValue());
				break;
			case LONG:
				editor.putLong(key, getLongValue());
				break;
			case STRING:
				editor.putString(key, getStringValue());
				break;
			case TIME_T:
				editor.putLong(key, getLongValue());
				break;
			case URI:
				editor.putString(key, getStringValue());
				break;
			}
			editor.apply();
		}
	}

	public String getName() {
		return key;
	}

	public void setValue(Object newValue) {
		// Wrapping the write in its own batch level means a call outside any batch is applied
		// right away, while a call inside an open batch waits for the outermost false.
		setBatching(true);
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(editor);
		}
		try {
			if (null != editor) {
				switch (type) {
				case BOOLEAN:
					editor.putBoolean(key, (Boolean) newValue);
					break;
				case DATE_T:
					editor.putLong(key, ((DateT) newValue).getMillis());
					break;
				case FLOAT:
					editor.putFloat(key, (Float) newValue);
					break;
				case INT:
					editor.putInt(key, (Integer) newValue);
					break;
				case LONG:
					editor.putLong(key, (Long) newValue);
					break;
				case STRING:
					editor.putString(key, (String) newValue);
					break;
				case TIME_T:
					editor.putLong(key, ((TimeT) newValue).getMillis());
					break;
				case URI:
					editor.putString(key, (String) newValue);
					break;
				}
			}
		} finally {
			setBatching(false);
		}
	}

	public boolean readBoolean() {
		checkType(Type.BOOLEAN);
		return getPreferences().getBoolean(key, getBooleanValue());
	}

	public float readFloat() {
		checkType(Type.FLOAT);
		return getPreferences().getFloat(key, getFloatValue());
	}

	public int readInt() {
		checkType(Type.INT);
		return getPreferences().getInt(key, getIntValue());
	}

	public long readLong() {
		checkType(Type.LONG);
		return getPreferences().getLong(key, getLongValue());
	}

	public String readString() {
		checkType(Type.STRING);
		return getPreferences().getString(key, getStringValue());
	}

	public DateT readDate() {
		checkType(Type.DATE_T);
		return new DateT(getPreferences().getLong(key, getLongValue()));
	}

	public Uri readUri() {
		checkType(Type.URI);
		return Uri.parse(getPreferences().getString(key, getStringValue()));
	}
}
