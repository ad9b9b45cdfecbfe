/*
 * Tab activity that reports each lifecycle step to ApplicationT and calls close when it finishes,
 * is destroyed or is finalized.
 */
package it.ct.common.android;

import android.app.TabActivity;
import android.os.Bundle;

import java.io.Closeable;

public class TabActivityT extends TabActivity implements Closeable {
	/**
	 * close is empty here. finish, onDestroy and finalize can each call it on the same instance,
	 * so an override has to tolerate repeated calls.
	 */
	@Override
	public void close() {
		// Do nothing.
	}

	@Override
	protected void finalize() throws Throwable {
		// close also runs on garbage collection, which covers instances that were never finished
		// or destroyed.
		close();
		super.finalize();
	}

	@Override
	public void finish() {
		ApplicationT.getInstance().onActivityStatusChanged(this, ApplicationT.ActivityStatus.FINISHED);
		close();
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Entering steps (create, start, restart, resume) are reported after the superclass call.
		// Leaving steps (pause, stop, destroy, finish) are reported before it.
		ApplicationT.getInstance().onActivityStatusChanged(this, ApplicationT.ActivityStatus.CREATED);
	}

	@Override
	protected void onDestroy() {
		ApplicationT.getInstance().onActivityStatusChanged(this, ApplicationT.ActivityStatus.DESTROYED);
		close();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		ApplicationT.getInstance().onActivityStatusChanged(this, ApplicationT.ActivityStatus.PAUSED);
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		ApplicationT.getInstance().onActivityStatusChanged(this, ApplicationT.ActivityStatus.RESTARTED);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ApplicationT.getInstance().onActivityStatusChanged(this, ApplicationT.ActivityStatus.RESUMED);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ApplicationT.getInstance().onActivityStatusChanged(this, ApplicationT.ActivityStatus.STARTED);
	}

	@Override
	protected void onStop() {
		ApplicationT.getInstance().onActivityStatusChanged(this, ApplicationT.ActivityStatus.STOPPED);
		super.onStop();
	}
}
