/*
 * Base wearable activity that reports each lifecycle step to the ApplicationT singleton as an
 * ActivityStatus and passes a key from getBaseKey() to an ActivityHelper on create and resume.
 * onCreate requests permissions through Compat, and both the permission-result callback and the
 * request-code validator set the application's exit-asap state while permissions are still
 * missing. finish, onDestroy and finalize each call close(), which is empty here so subclasses can
 * release resources; an exception from close is logged rather than propagated.
 */
package it.ct.common.android;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.wearable.activity.WearableActivity;

import it.ct.common.java.LogT;

import java.io.Closeable;

import unnamed.ActivityHelper;
import unnamed.Compat;
import unnamed.Config;
import unnamed.Keys;

public abstract class WearableActivityT extends WearableActivity implements Closeable, ActivityCompat.OnRequestPermissionsResultCallback, ActivityCompat.RequestPermissionsRequestCodeValidator {

	public final ActivityHelper activityHelper = new ActivityHelper(this);

	//---------------------------------------------------------------
	// Windows setup
	//---------------------------------------------------------------

	public boolean swipeToDismiss = true;
	/**
	 * Only the flag changes here; getBaseKey reads it, and onCreate and onResume pass that key to
	 * activityHelper.
	 */
	public void setSwipeToDismiss(boolean swipeToDismiss) {
		if (this.swipeToDismiss != swipeToDismiss) {
			this.swipeToDismiss = swipeToDismiss;
		}
	}

	//---------------------------------------------------------------
	// Application
	//---------------------------------------------------------------

	public ApplicationT getApplicationT() { return ApplicationT.getInstance(); }

	//---------------------------------------------------------------
	// Helpers
	//---------------------------------------------------------------

	public final String getBaseKey() {
		Config config = Config.instance;
		String baseKey = config.getKey();
		// Example: with a config key of X and swipe-to-dismiss turned off, the key becomes
		// X_NoSwipeToDismiss.
		if (!swipeToDismiss) {
			baseKey += "_NoSwipeToDismiss";
		}
		return baseKey;
	}

	//---------------------------------------------------------------
	// Activity status handling
	//---------------------------------------------------------------

	@Override
	public void finalize() throws Throwable {
		try {
			close();
		} catch (Exception e) {
			LogT.exception(e);
		}
		super.finalize();
	}

	@Override
	public void finish() {
		// The status is set before close() and super.finish(), so FINISHED is recorded even when
		// close throws, since that exception is only logged.
		getApplicationT().setActivityStatus(this, ApplicationT.ActivityStatus.FINISHED);
		try {
			close();
		} catch (Exception e) {
			LogT.exception(e);
		}
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The helper is called with the base key before super.onCreate runs.
		activityHelper.onCreate(getBaseKey());
		super.onCreate(savedInstanceState);
		getApplicationT().setActivityStatus(this, ApplicationT.ActivityStatus.CREATED);
		// Neither permission callback below examines the request code passed here.
		Compat.requestPermissions(this, 1804061018);
	}

	@Override
	public void onDestroy() {
		getApplicationT().setActivityStatus(this, ApplicationT.ActivityStatus.DESTROYED);
		try {
			close();
		} catch (Exception e) {
			LogT.exception(e);
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		getApplicationT().setActivityStatus(this, ApplicationT.ActivityStatus.PAUSED);
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// grantResults are not inspected; the outcome depends only on
		// Compat.hasMissingPermissions().
		if (Compat.hasMissingPermissions()) {
			ApplicationT.getInstance().setState(Keys.join(ApplicationT.KEY, ApplicationT.KEY_EXIT_ASAP));
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		getApplicationT().setActivityStatus(this, ApplicationT.ActivityStatus.RESTARTED);
	}

	@Override
	public void onResume() {
		try {
			// Every Throwable in this block is logged and not rethrown, so a failure in
			// super.onResume or the helper does not escape the lifecycle call.
			getApplicationT().setState(getClass().getName());
			getApplicationT().setActivityStatus(this, ApplicationT.ActivityStatus.RESUMED);
			super.onResume();
			activityHelper.onResume(getBaseKey());
		} catch (Throwable t) {
			LogT.exception(t);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		getApplicationT().setActivityStatus(this, ApplicationT.ActivityStatus.STARTED);
	}

	@Override
	public void onStop() {
		getApplicationT().setActivityStatus(this, ApplicationT.ActivityStatus.STOPPED);
		super.onStop();
	}

	//---------------------------------------------------------------
	// AutoCloseable methods
	//---------------------------------------------------------------

	@Override
	public void close() {
	}

	//---------------------------------------------------------------
	// ActivityCompat.RequestPermissionsRequestCodeValidator methods
	//---------------------------------------------------------------

	@Override
	public void validateRequestPermissionsRequestCode (int requestCode) {
		// requestCode is not examined; this repeats the missing-permission check made in
		// onRequestPermissionsResult.
		if (Compat.hasMissingPermissions()) {
			ApplicationT.getInstance().setState(Keys.join(ApplicationT.KEY, ApplicationT.KEY_EXIT_ASAP));
		}
	}
}
