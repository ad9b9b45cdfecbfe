/*
 * Runs the sync of each SyncTarget on a fixed-delay schedule, and also on its own thread whenever
 * an observed object notifies a change. runSync locks on the target, so a scheduled run and a
 * change-triggered run of the same target never overlap. runSync logs every error instead of
 * letting it escape, so a failing sync keeps being rescheduled. close stops the executor, and a
 * later schedule call builds a new one.
 */
package it.ct.common.android.cloud2;

import android.util.Log;

import it.ct.common.android.cloud2.filehosting.CloudStorage;
import it.ct.common.android.cloud2.filehosting.DropboxSync;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.LogT;
import it.ct.common.java.PersistentTable;
import it.ct.common.java.TableTException;

import java.io.Closeable;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class CloudSyncer implements Closeable {
	private ScheduledExecutorService executor;

	/**
	 * Catches Throwable because an exception escaping a periodic task would stop all its later
	 * executions.
	 */
	private void runSync(final SyncTarget target) {
		synchronized (target) {
			try {
				LogT.debug(LocalizedFormat.format("Starting sync of cloud '%1$s'...", target.getName()));
				target.sync();
				LogT.debug(LocalizedFormat.format("Completed sync of cloud '%1$s'", target.getName()));
			} catch (Throwable e) {
				LogT.error(LocalizedFormat.format("Error syncing cloud '%1$s': %2$s (%3$s)",
								target.getName(), LogT.messageOf(e), Log.getStackTraceString(e)));
			}
		}
	}

	/**
	 * The first run starts at once, and millis is the pause between the end of one run and the
	 * start of the next; the executor rejects a millis of zero or less with
	 * IllegalArgumentException.
	 */
	public synchronized void schedule(final SyncTarget target, final long millis) {
		if (executor == null) {
			executor = Executors.newScheduledThreadPool(10);
		}

		Runnable command = new Runnable() {
			@Override
			public void run() {
				runSync(target);
			}};

		executor.scheduleWithFixedDelay(command, 0, millis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Wraps the table in a file sync target that is synced both on the timer and whenever the
	 * table notifies observers.
	 */
	public synchronized void scheduleFileSync(final CloudStorage cloud, final PersistentTable table, final long millis) {
		DropboxSync sync = new DropboxSync(cloud, table);
		schedule(sync, millis);
		syncOnChange(table, sync);
	}

	public void syncOnChange(final Observable observable, final SyncTarget target) {
		observable.addObserver(new Observer() {
			@Override
			public void update(final Observable observable, final Object data) {
				/* Runs the sync on its own thread, outside the scheduled executor. */
				new Thread(new Runnable() {
					@Override
					public void run() {
						runSync(target);
					}
				}).start();
			}
		});
	}

	@Override
	public void close() {
		// shutdown cancels the periodic tasks and lets a running sync finish; observers added by
		// syncOnChange stay registered and still trigger syncs.
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}

	/**
	 * A named unit of work that runSync executes and reports by name in the log.
	 */
	public interface SyncTarget {
		public String getName();
		public void sync() throws TableTException, IOException, JSONException;
	}
}
