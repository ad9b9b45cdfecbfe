/*
 * Level-filtered logging that fans each message out to a singly linked chain of registered LogT
 * targets, newest first. The static helpers error, info, debug and verbose all funnel into log.
 * log drops messages above the global level, stamps the rest with the current time and the calling
 * frame, and hands them to each target's write. A per-thread guard stops a target that itself logs
 * from re-entering the chain. The level starts at NONE, so nothing is written until setLevel
 * raises it.
 */
package it.ct.common.java;

import android.os.Build;

public abstract class LogT
{
	private static final DateT.DateFormatter dateFormat = new DateT.DateFormatter("yyyy-MM-dd");
	private static Level level = Level.NONE;
	private static LogT head = null;
	private LogT next;
	//each thread has its own flag, so that logging from inside a logger is not re-entered
	private static final ThreadLocal<ReentryGuard> reentrant = new ThreadLocal<ReentryGuard>()
	{
		protected ReentryGuard newGuard()
		{
			return new ReentryGuard(false);
		}
		
		@Override
	    protected ReentryGuard initialValue()
		{
	        return newGuard();
	    }
	};

	static class ReentryGuard
	{
		boolean active;

		ReentryGuard(boolean a)
		{
			active = a;
		}
	}

	public enum Level
	{
		NONE(0, "NONE"),
		ERR(1, "ERR"),
		LOG(2, "LOG"),
		DBG(3, "DBG"),
		VERBOSE(4, "VRB");
		
		public final String label;
		private final int priority;

		private Level(int prio, String str)
		{
			label = str;
			priority = prio;
		}

		/**
		 * Searches by declaration order, which here matches the priority values. An unknown
		 * ordinal falls back to NONE.
		 */
		public static Level ofOrdinal(int id)
		{
			for (Level e : values())
			{			
				if (e.ordinal() == id)
					return e;
			}

			return NONE;
		}
	}

	public static Level getLevel()
	{
		return level;
	}
	
	public static void setLevel(Level l)
	{
		if (Asserts.isEnabled())
			Asserts.assertNotNull(l);

		level = l;
	}

	public static String formatWithDate(String format, String str)
	{
		return LocalizedFormat.format(format, new Object[] { str, dateFormat.format(DateT.now()) });
	}

	public static String messageOf(Throwable ex)
	{
		String r = "";
		if (ex != null)
		{
			r = ex.getLocalizedMessage();
			if (r == null)
				r = ex.getClass().getName();

			// Falls back to the class name when the message is null or empty, so an exception
			// without text is still identified.
			if (r.equals(""))
				r = ex.getClass().getName();
		}
		
		return r;
	}

	private static void log(Level priority, String value)
	{
		if (Asserts.isEnabled())
			Asserts.assertNotNull(priority);
		
		// Higher numbers are more detailed. With level DBG (3), ERR, LOG and DBG messages pass and
		// VERBOSE (4) is dropped.
		if (getLevel().priority >= priority.priority && value != null)
		{
			ReentryGuard state = reentrant.get();
			if (!state.active)
			{
				state.active = true;
				try
				{
					DateT dateT = DateT.now();
					// The frame index assumes exactly one helper between the caller and log.
					// logException adds a second one, so its reported frame is logException
					// itself.
					StackTraceElement[] stack = new Throwable().getStackTrace();

					if (Asserts.isEnabled())
					{
						Asserts.assertNotNull(dateT);
						Asserts.assertNotNull(stack);
						Asserts.assertNotNull(stack[2]);
					}

					LogT log = head;
					while (log != null)
					{
						//stack[2] is the caller of the public logging method
						log.write(priority, value, dateT, stack[2]);
						log = log.next;
					}

				}
				finally
				{
					// Reset in finally so that a target which throws does not leave logging
					// disabled for this thread.
					state.active = false;
				}
			}
		}
	}

	public static void register(LogT logger)
	{
		if (Asserts.isEnabled())
		{
			Asserts.assertNotNull(logger);
			Asserts.assertTrue(logger.next == null);
		}

		if (logger != null)
		{
			// Pushes onto the head, so the most recently registered target writes first.
			logger.next = head;
			head = logger;
		}
	}

	public static void error(String value)
	{	log(Level.ERR, value); }

	public static void info(String value)
	{	log(Level.LOG, value); }

	public static void logException(Throwable x)
	{	
		error(messageOf(x));
	}

	/**
	 * Each target is closed before the chain is dropped, so targets must not be used after this
	 * call.
	 */
	public static void clearTargets()
	{
		LogT log = head;
		while (log != null)
		{
			log.close();
			log = log.next;
		}

		head = null;
	}

	public static void debug(String value)
	{	log(Level.DBG, value); }

	protected abstract void write(Level level, String text, DateT timestamp, StackTraceElement caller);

	protected void close() {}

	public static void verbose(String value)
	{	log(Level.VERBOSE, value); }

	public static String withDeviceModel(String str)
	{
		return formatWithDate(str, Build.MODEL);
	}
}
