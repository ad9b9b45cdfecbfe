/*
 * Draws a Wear watch face by inflating a layout that holds a DateView and a GlucoseView5 and
 * drawing that view tree onto the engine's canvas. Static fields hold the last created engine and
 * its visibility, so other code can reach it through invalidateWatchFace and isWatchFaceVisible. A
 * visibility change first stores the flag, then adds or removes one shared observer on two
 * observables, then restarts ticks. The weakly bound EngineHandler turns each tick message into
 * scheduleUpdate, which posts the next tick aligned to the minute boundary for as long as
 * shouldTick holds. onCreate must run before drawing, because it creates the views.
 */
package it.ct.glicemia.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;

import it.ct.common.android.ApplicationT;
import it.ct.glicemia.R;
import it.ct.glicemia.android.cgm.CgmAlarmReceiver;
import it.ct.glicemia_base.android.DateView;
import it.ct.glicemia_base.android.GlucoseView5;
import it.ct.glicemia_base.java.TableMisurazioni;

import java.lang.ref.WeakReference;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import unnamed.ActivityHelper;
import unnamed.Compat;
import unnamed.DataChangeObserver;
import unnamed.GlucoseDataSource;

public class ServiceClock extends CanvasWatchFaceService {
	/**
	 * One minute is 60000 ms; it is both the tick period and the boundary that ticks align to.
	 */
	public static final long MINUTE_MILLIS = TimeUnit.MINUTES.toMillis(1);

	/**
	 * Holds the last engine that finished onCreate; it stays null until then, and
	 * invalidateWatchFace reads it.
	 */
	public static WatchFaceEngine engine = null;
	public static boolean watchFaceVisible = false;

	public static WatchFaceEngine setEngine(WatchFaceEngine engine) {
		ServiceClock.engine = engine;
		return engine;
	}

	public static long getUpdateInterval() {
		return MINUTE_MILLIS;
	}

	public static boolean isWatchFaceVisible() {
		return ServiceClock.watchFaceVisible;
	}

	/**
	 * Calls g() on the registered engine, and does nothing while no engine has been set.
	 */
	public static void invalidateWatchFace() {
		CanvasWatchFaceService.Engine engine = ServiceClock.engine;
		if (engine != null) {
			engine.g();
		}
	}

	public static boolean setWatchFaceVisible(boolean watchFaceVisible) {
		ServiceClock.watchFaceVisible = watchFaceVisible;
		return watchFaceVisible;
	}

	@Override
	public CanvasWatchFaceService.Engine onCreateEngine() {
		return new WatchFaceEngine();
	}

	/**
	 * Keeps only a weak reference to the engine, so delayed messages waiting in the queue do not
	 * hold the engine strongly.
	 */
	private static class EngineHandler extends Handler {
		public final WeakReference<WatchFaceEngine> engineRef;

		public EngineHandler(WatchFaceEngine engine) {
			engineRef = new WeakReference<>(engine);
		}

		public void dispatchTick() {
			WatchFaceEngine engine = engineRef.get();
			if (engine != null) {
				engine.scheduleUpdate();
			}
		}

		@Override
		public void handleMessage(Message msg) {
			// Code 0 is the tick that scheduleUpdate and resetTicks post; any other code is
			// ignored.
			switch (msg.what) {
			case 0:
				dispatchTick();
				break;
			}
		}
	}

	public class WatchFaceEngine extends CanvasWatchFaceService.Engine {
		public final Handler tickHandler = new EngineHandler(this);

		public View watchFaceView;
		public DateView dateView;
		public GlucoseView5 glucoseView;

		public boolean ambient = false;
		public boolean lowBitAmbient = false;
		public boolean observing = false;

		public final Observer dataObserver = new DataChangeObserver(this);

		@Override
		public void e() {
			super.e();
			g();
		}

		public Context getThemedContext() {
			ContextWrapper context = ApplicationT.getInstance();
			context.setTheme(R.style.WearTheme2_GlicemiaWear_Dark);
			return context;
		}

		public final void scheduleUpdate() {
			g();
			if (shouldTick()) {
				// next tick at the start of the following minute
				long timeMs = System.currentTimeMillis();
				// For example, at timeMs % 60000 = 45000 the delay is 15000; exactly on a minute
				// boundary it is a full 60000, never 0.
				long delayMs = ServiceClock.getUpdateInterval() - (timeMs % ServiceClock.getUpdateInterval());
				tickHandler.sendEmptyMessageDelayed(0, delayMs);
			}
		}

		public final void registerObservers() {
			// The observing flag keeps adds and deletes paired, so repeated visibility events
			// never register dataObserver twice or remove it when it is absent.
			if (!observing) {
				TableMisurazioni.observable.addObserver(dataObserver);
				GlucoseDataSource.observable.addObserver(dataObserver);
				observing = true;
			}
		}

		/**
		 * Ticks run only while the face is visible and d() returns false; scheduleUpdate stops
		 * rescheduling once this turns false.
		 */
		public final boolean shouldTick() {
			return isVisible() && !d();
		}

		public final void unregisterObservers() {
			if (observing) {
				TableMisurazioni.observable.deleteObserver(dataObserver);
				GlucoseDataSource.observable.deleteObserver(dataObserver);
				observing = false;
			}
		}

		/**
		 * Removing every queued tick before posting an immediate one leaves at most one
		 * self-rescheduling chain running.
		 */
		public final void resetTicks() {
			tickHandler.removeMessages(0);
			if (shouldTick()) {
				tickHandler.sendEmptyMessage(0);
			}
		}

		@Override
		public void onCreate(SurfaceHolder holder) {
			super.onCreate(holder);
			// The activity is started from a service context, which is why FLAG_ACTIVITY_NEW_TASK
			// is added.
			if (!Compat.isConfigured()) {
				Intent intent = new Intent(ApplicationT.getInstance(), ActivityMisurazioneWear.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			WatchFaceStyle.Builder builder = new WatchFaceStyle.Builder(ServiceClock.this);
			builder.a(true);
			builder.a(1);
			builder.b(0);
			builder.c(1);
			builder.d(17);
			builder.b(false);
			builder.e(53);
			builder.f(1);
			a(builder.a());
			// Inflated once with no parent; the child views are looked up here and cached for
			// every later draw.
			watchFaceView = LayoutInflater.from(getThemedContext()).inflate(R.layout.activity_misurazione_watchface,
					null, false);
			dateView = (DateView) watchFaceView.findViewById(R.id.date_view);
			glucoseView = (GlucoseView5) watchFaceView.findViewById(R.id.glucose_view);
			// Registering happens only after the views exist, so static callers never reach an
			// engine whose views are unset.
			setEngine(this);
		}

		@Override
		public void onDestroy() {
			// Queued ticks are dropped first so that no tick reaches the engine after it is
			// destroyed.
			tickHandler.removeMessages(0);
			super.onDestroy();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			// Order matters: resetTicks below calls shouldTick, which reads isVisible, so it has
			// to run after the observer work.
			setWatchFaceVisible(visible);
			if (visible) {
				g();
				registerObservers();
			} else {
				unregisterObservers();
			}
			resetTicks();
		}

		@Override
		public void a(boolean ambientEnter) {
			super.a(ambientEnter);
			// Anti-aliasing changes only when the flag actually flips and low-bit mode is set; it
			// is turned off while ambientEnter is true. resetTicks still runs either way.
			if (ambient != ambientEnter) {
				ambient = ambientEnter;
				if (lowBitAmbient) {
					if (dateView != null) {
						dateView.getPaint().setAntiAlias(!ambientEnter);
					}
					if (glucoseView != null) {
						glucoseView.getPaint().setAntiAlias(!ambientEnter);
					}
				}
				g();
			}
			resetTicks();
		}

		@Override
		public void g(Bundle properties) {
			super.g(properties);
			// Read from the properties bundle and defaulting to false; the ambient handler above
			// consults it.
			lowBitAmbient = properties.getBoolean("low_bit_ambient", false);
		}

		@Override
		public void a(int tapType, int x, int y, long eventTime) {
			// Tap types 0 and 1 do nothing; only type 2 can launch an activity, and g() follows
			// every tap.
			switch (tapType) {
			case 0:
			case 1:
				break;
			case 2:
				// a tap opens the chart unless an alarm is active
				if (!CgmAlarmReceiver.isAlarmActive()) {
					Intent intent = new Intent(getThemedContext(), ActivityMisurazioneWearChart.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				break;
			}
			g();
		}

		@Override
		public void a(Canvas canvas, Rect bounds) {
			if (canvas == null) {
				return;
			}
			// The colour resource for each text is chosen by d().
			int textColorDate = ActivityHelper.getColor(getThemedContext(),
					(d() ? 87 : 86));
			int textColorGlucose = ActivityHelper.getColor(getThemedContext(), (d() ? 87
					: 90));
			if (dateView != null) {
				dateView.setTextColor(textColorDate);
			}
			if (glucoseView != null) {
				glucoseView.setTextColor(textColorGlucose);
			}
			if (watchFaceView != null) {
				// For example, a 320×320 canvas with 10 px padding on each side and a date view 60
				// px tall gives the glucose view 300×240. Before the date view's first layout its
				// height is 0.
				int measuredWidth = canvas.getWidth() - watchFaceView.getPaddingLeft()
						- watchFaceView.getPaddingRight();
				int measuredHeight = canvas.getHeight() - watchFaceView.getPaddingTop()
						- watchFaceView.getPaddingBottom() - dateView.getHeight();
				glucoseView.setForceWidth(measuredWidth);
				glucoseView.setForceHeight(measuredHeight);
				// The tree is measured and laid out to the full canvas before drawing, so the
				// forced glucose size takes effect on this draw.
				watchFaceView.measure(canvas.getWidth(), canvas.getHeight());
				watchFaceView.layout(0, 0, canvas.getWidth(), canvas.getHeight());
				watchFaceView.requestLayout();
				watchFaceView.draw(canvas);
			}
		}
	}
}
