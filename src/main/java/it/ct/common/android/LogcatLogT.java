/*
 * Sends log messages to Android logcat, using the calling class, method and line as the tag. ERR
 * maps to error, LOG to info, DBG to debug, and any other level to verbose.
 */
package it.ct.common.android;

import android.util.Log;

import it.ct.common.java.Asserts;
import it.ct.common.java.DateT;
import it.ct.common.java.LogT;

public class LogcatLogT extends LogT {
	private static StringBuffer buffer = null;

	@Override
	protected synchronized void write(Level level, String message, DateT date, StackTraceElement elem) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(level);
			Asserts.assertNotNull(message);
			Asserts.assertNotNull(date);
			Asserts.assertNotNull(elem);
		}
		if (null == buffer) {
			buffer = new StringBuffer(128);
		}
		// The single static buffer is reused, so it is emptied first. A resulting tag looks like
		// "a.b.Foo.bar (42)".
		buffer.setLength(0);
		buffer.append(elem.getClassName());
		buffer.append(".");
		buffer.append(elem.getMethodName());
		buffer.append(" (");
		buffer.append(elem.getLineNumber());
		buffer.append(")");
		switch (level) {
			case ERR:
				Log.println(Log.ERROR, buffer.toString(), message);
				break;
			case LOG:
				Log.println(Log.INFO, buffer.toString(), message);
				break;
			case DBG:
				Log.println(Log.DEBUG, buffer.toString(), message);
				break;
			default:
				Log.println(Log.VERBOSE, buffer.toString(), message);
				break;
		}
	}
}
