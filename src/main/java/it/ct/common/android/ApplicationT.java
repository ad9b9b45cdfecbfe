/*
 * Application base that serves as a process-wide singleton: the constructor registers the instance
 * and installs hooks into LocalizedFormat and ExceptionT. The first activity reporting CREATED
 * triggers a one-time initialize, which runs initializeApp, loadData and startCloud in that order,
 * calling overridable on* hooks. Each phase catches Throwable and reports it, so a failure in one
 * does not stop the later phases. The class also offers shared helpers: reflective resource
 * lookup, wake locks, toasts posted to the main thread, optional analytics tracking, preferences,
 * and network and permission checks.
 */
package it.ct.common.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.ct.common.R;
import it.ct.common.java.AppConstants;
import it.ct.common.java.Asserts;
import it.ct.common.java.ExceptionT;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.LogT;

import java.util.Locale;

public abstract class ApplicationT extends Application {
	/**
	 * Lifecycle statuses passed to onActivityStatusChanged. The label is what appears in the debug
	 * log.
	 */
	enum ActivityStatus {
		CREATED("Created"),
		RESTARTED("Restarted"),
		STARTED("Started"),
		RESUMED("Resumed"),
		PAUSED("Paused"),
		STOPPED("Stopped"),
		DESTROYED("Destroyed"),
		FINISHED("Finished");
		
		private final String label;
		
		private ActivityStatus(String value) {
			this.label = value;
		}
		
		@Override
		public String toString() {
			return label;
		}
	}
	
	/**
	 * Set by the constructor. Static helpers such as acquireWakeLock rely on it, so they work only
	 * once the Application object exists.
	 */
	private static ApplicationT instance = null;
	
	private boolean initialized = false;
	private Tracker tracker = null;
	
	/**
	 * Acquires a partial wake lock with no timeout. The returned lock is held until the caller
	 * releases it.
	 */
	public static PowerManager.WakeLock acquireWakeLock(String tag) {
		PowerManager powerManager = (PowerManager) instance.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
		
		wakeLock.acquire();
		
		return wakeLock;
	}
	
	public static ApplicationT getInstance() {
		if (Asserts.isEnabled()) Asserts.assertNotNull(instance);
		
		return instance;
	}
	
	private Activity currentActivity = null;
	private String inputMethod = null;
	private SharedPreferences preferences = null;
	
	/**
	 * Only one instance is expected per process. The error handler shows the failure and returns
	 * the raw pattern, so a bad format falls back to its unformatted text instead of throwing.
	 */
	public ApplicationT() {
		if (Asserts.isEnabled()) Asserts.assertTrue(instance == null);
		instance = this;
		
		LocalizedFormat.setLocale(Locale.US);
		
		LocalizedFormat.setErrorHandler(new LocalizedFormat.ErrorHandler() {
			@Override
			public String handle(RuntimeException e, Locale locale, String pattern) {
				showToast(String.format("'%1$s': %2$s", pattern, e.getLocalizedMessage()));
				
				return pattern;
			}
		});
		
		LocalizedFormat.setIntFormatter(new LocalizedFormat.IntFormatter() {
			@Override
			public String format(int id) {
				return getInstance().getString(id);
			}
		});
		
		// Looks up a string resource named by the exception's key. When none exists (id 0), it
		// returns exception_t_unexpected formatted with the key and code.
		ExceptionT.setDescriber(new ExceptionT.Describer() {
			@Override
			public String describe(ExceptionT e) {
				if (Asserts.isEnabled()) Asserts.assertNotNull(e);
				
				String key = e.buildKey();
				int resId = getResourceId("string", key);
				
				return resId == 0
						? LocalizedFormat.format(
								getString(R.string.exception_t_unexpected),
								new Object[] { e.getKey(), Integer.valueOf(e.getCode()) })
						: getString(resId);
			}
		});
	}
	
	/**
	 * Reads the static int field resourceName from the nested class R$classId of the app's
	 * package, e.g. ("string", "title") reads R$string.title. Any failure, such as a missing class
	 * or field, is swallowed and yields 0, which callers treat as "no such resource".
	 */
	public int getResourceId(String classId, String resourceName) {
		int id = 0;
		
		if (Asserts.isEnabled()) Asserts.assertNotNull(getApplicationContext());
		
		try {
			Class<?> id_class = Class.forName(getApplicationContext().getPackageName() + ".R$" + classId);
			id = id_class.getField(resourceName).getInt(id_class);
		} catch (Exception e) {
		}
		
		return id;
	}
	
	/**
	 * Synchronized and guarded by the flag, so concurrent callers run the phases once. Each phase
	 * catches its own errors, so the flag is set even when a phase fails.
	 */
	public synchronized final void initialize() {
		if (!initialized) {
			initializeApp();
			loadData();
			startCloud();
			
			initialized = true;
		}
	}
	
	public void showToastResource(int resourceId) {
		String message = getResources().getString(resourceId);
		
		if (Asserts.isEnabled()) Asserts.assertNotNull(message);
		
		showToast(message);
	}
	
	protected void onInitCloud() {		
	}
	
	protected void onInitTables() {		
	}
	
	/**
	 * The default only requests garbage collection. Overrides replace this.
	 */
	protected void onLoadData() {
		System.gc();
	}
	
	protected void initLogs() {
	}
	
	protected void onSaveData() {
	}
	
	/**
	 * The first activity created initializes the app. RESUMED records the current activity,
	 * STARTED and STOPPED report to Google Analytics, and the other statuses are only logged.
	 */
	public void onActivityStatusChanged(Activity activity, ActivityStatus status) {
		if (Asserts.isEnabled()) Asserts.assertNotNull(activity);
		
		switch (status) {
			case CREATED:
				initialize();
			break;
			
			case STARTED:
				GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
			break;
			
			case RESUMED:
				currentActivity = activity;
			break;
			
			case STOPPED:
				GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
			break;
		}
		
		LogT.debug(LocalizedFormat.format("Activity [%s] changed status to [%s]",
				new Object[] { activity.getClass().getName(), status.toString() }));
	}
	
	/**
	 * Fetched lazily once and then reused.
	 */
	public SharedPreferences getPreferences() {
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
		}
		
		if (Asserts.isEnabled()) Asserts.assertNotNull(preferences);
		return preferences;
	}
	
	public int getDataVersion() {
		return 0;
	}
	
	/**
	 * Read once and cached, so later keyboard changes are not seen during this process.
	 */
	public String getKeyboard() {
		if (inputMethod == null) {
			inputMethod = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.DEFAULT_INPUT_METHOD);
		}
		
		return inputMethod;
	}
	
	/**
	 * Does nothing when no tracker was created (no tracker_config resource) or the
	 * googleAnalyticsKey setting is false.
	 */
	public void trackScreen(String name) {
		if (tracker != null && AppConstants.googleAnalyticsKey.readBoolean()) {
			tracker.setScreenName(name);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}
	
	/**
	 * Empty strings and Integer.MIN_VALUE mean "not set", e.g. value MIN_VALUE sends the event
	 * without a value. The strings must be non-null because equals is called on them.
	 */
	public void trackEvent(String category, String action, String label, long value) {
		if (tracker != null && AppConstants.googleAnalyticsKey.readBoolean()) {
			HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
			
			if (!category.equals("")) builder.setCategory(category);
			if (!action.equals("")) builder.setAction(action);		
			if (!label.equals("")) builder.setLabel(label);
			if (value != Integer.MIN_VALUE) builder.setValue(value);
			
			tracker.send(builder.build());
		}
	}
	
	/**
	 * A null message becomes empty. The message is logged as an error, then posted to the main
	 * looper, so this can be called from any thread.
	 */
	public void showToast(final String message) {
		final String finalMessage = message == null ? "" : message;
		
		LogT.error(finalMessage);
		
		Handler handler = new Handler(Looper.getMainLooper());
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ApplicationT.this, finalMessage, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	public void logError(Throwable e) {
		LogT.logException(e);
		showToast(LogT.messageOf(e));
	}
	
	public void setLoadingState(boolean loading) {
	}
	
	/**
	 * Order matters: logs come first so the later steps can log. A tracker is created only if an
	 * xml resource named tracker_config exists. Any Throwable skips the remaining steps and is
	 * toasted and logged.
	 */
	protected final void initializeApp() {
		LogT.info("Initializing app...");
		
		try {
			initLogs();
			LogT.info("Logs initialized");
			
			LogT.info(LocalizedFormat.format("Detected keyboard '%1$s'", new Object[] { getKeyboard() }));
			
			int configId = getResourceId("xml", "tracker_config");
			
			if (configId != 0) {
				tracker = GoogleAnalytics.getInstance(this).newTracker(configId);
			}
			
			LogT.info("Tracking initialized");
			
			onInitTables();
			LogT.info("Tables initialized");
		} catch (Throwable e) {
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			LogT.logException(e);
		}
	}
	
	/**
	 * The loading state is cleared in finally, so it is reset even when onLoadData throws.
	 */
	protected void loadData() {
		setLoadingState(true);
		
		try {
			LogT.info("Loading application data...");
			onLoadData();
		} catch (Throwable e) {
			logError(e);
		} finally {
			setLoadingState(false);
		}
	}
	
	protected void startCloud() {
		try {
			onInitCloud();
			LogT.info("Cloud initialized");
		} catch (Throwable e) {
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			LogT.logException(e);
		}
	}
	
	/**
	 * Reruns only initializeApp and then saveData. loadData and startCloud are not repeated, and
	 * the initialized flag is untouched.
	 */
	public void reinitialize() {
		initializeApp();
		saveData();
	}
	
	public boolean isNetworkConnected() {
		ConnectivityManager manager =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Reports false when there is no active network.
		NetworkInfo network = manager.getActiveNetworkInfo();
		
		return network != null && network.isConnected();
	}
	
	public void saveData() {
		try {
			LogT.debug("Saving application data...");
			onSaveData();
		} catch (Throwable e) {
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			LogT.logException(e);
		}
	}
	
	/**
	 * Returns defaultValue when no string resource with this name exists, since getResourceId
	 * yields 0 then.
	 */
	public String getStringOr(String key, String defaultValue) {
		int resId = getResourceId("string", key);
		
		return resId != 0 ? super.getString(resId) : defaultValue;
	}
	
	public boolean hasPermission(String permissionId) {
		return getApplicationContext().checkCallingOrSelfPermission(permissionId) == PackageManager.PERMISSION_GRANTED;
	}
}
