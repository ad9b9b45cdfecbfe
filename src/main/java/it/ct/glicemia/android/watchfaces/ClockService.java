/*
 * Draws a Wear watch face from an inflated layout that holds a date view and a glucose view.
 * ensureLayout inflates the layout lazily, and onDraw sizes the container to the canvas and draws
 * it directly. While the face is visible, change listeners on AppSession and LibrePatchStore are
 * registered under the engine's token. EngineHandler message 0 redraws the face and queues itself
 * again for the next minute boundary, but only while the face is visible and not in ambient mode.
 * The static engine and visible fields expose the current engine and its visibility.
 */
package it.ct.glicemia.android.watchfaces;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.widget.LinearLayout;

import it.ct.common.android.ApplicationT;
import it.ct.common.java.AppLog;
import it.ct.glicemia.R;
import it.ct.glicemia.android.activities.ActivityMisurazioneWear;
import it.ct.glicemia.android.activities.ActivityMisurazioneWearChart;
import it.ct.glicemia.android.cgm.CgmAlarmReceiver;
import it.ct.glicemia_base.android.controls.DateView;
import it.ct.glicemia_base.android.controls.GlucoseView5;
import it.ct.glicemia_base.java.AppSession;
import it.ct.glicemia_base.java.libre.LibrePatchStore;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import unnamed.IdProvider;
import unnamed.ThemeUtil;
import unnamed.WatchFaceBase;
import unnamed.WatchFaceListener;
import unnamed.WatchFaceMisurazioneListener;
import unnamed.WearFeatures;

public class ClockService extends WatchFaceBase
{
  /**
   * One minute, 60000 ms, used to line redraws up with minute boundaries.
   */
  public static final long MINUTE_MS = TimeUnit.MINUTES.toMillis(1L);
  /**
   * Set in the engine's onCreate to the most recently created engine.
   */
  public static WatchFaceEngine engine = null;
  public static boolean visible = false;

  @Override
  public final WatchFaceBase.BaseEngine onCreateEngine()
  {
    return new WatchFaceEngine();
  }

  public final class WatchFaceEngine extends WatchFaceBase.BaseEngine
  {
    /**
     * Token used for both listener registrations, so hiding the face removes both of them.
     */
    public final IdProvider tokenProvider = new IdProvider();
    public final EngineHandler handler;
    public LinearLayout containerLayout = null;
    public DateView dateView = null;
    public GlucoseView5 glucoseView = null;
    public boolean ambient = false;
    /**
     * Anti-aliasing is switched on ambient changes only when this property is true.
     */
    public boolean lowBitAmbient = false;

    public WatchFaceEngine()
    {
      super();
      this.handler = new EngineHandler(this);
    }

    @Override
    public final void onPropertiesChanged(Bundle bundle)
    {
      // The key is missing from the bundle when the property is unknown, and the value then
      // defaults to false.
      this.lowBitAmbient = bundle.getBoolean("low_bit_ambient", false);
    }

    @Override
    public final void onTimeTick()
    {
      invalidate();
    }

    /**
     * Every redraw trigger goes through here, so a container that failed to inflate is retried
     * before each frame.
     */
    @Override
    public final void invalidate()
    {
      ensureLayout();
      super.invalidate();
    }

    @Override
    public final void onAmbientModeChanged(boolean ambientMode)
    {
      // The paints and the redraw are updated only on a real mode change; restarting the handler
      // below happens on every call.
      if (this.ambient != ambientMode)
      {
        this.ambient = ambientMode;
        if (this.lowBitAmbient)
        {
          if (this.dateView != null)
            this.dateView.textPaint.setAntiAlias(!ambientMode);
          if (this.glucoseView != null)
            this.glucoseView.getPaint().setAntiAlias(!ambientMode);
        }
        invalidate();
      }
      // Any pending tick is dropped and restarted only when the face is visible and interactive;
      // otherwise redraws come from onTimeTick.
      this.handler.removeMessages(0);
      if ((isVisible()) && (!inAmbientMode))
        this.handler.sendEmptyMessage(0);
    }

    @Override
    public final void onDestroy()
    {
      // Pending ticks are removed so that the handler does not redraw a destroyed engine.
      this.handler.removeMessages(0);
      super.onDestroy();
    }

    @Override
    public final void onTapCommand(int tapType)
    {
      // The chart activity opens only for tap type 2 and only while CGM is not active; isActivated
      // may also restart a lost CGM alarm. Every tap ends in a redraw.
      if ((tapType == 2) && (!CgmAlarmReceiver.isActivated()))
      {
        ApplicationT application = ApplicationT.getApplication();
        ThemeUtil.applyTheme(application, "WearTheme2_GlicemiaWear_Dark");
        Intent intent = new Intent(application, ActivityMisurazioneWearChart.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ClockService.this.startActivity(intent);
      }
      invalidate();
    }

    @Override
    public final void onVisibilityChanged(boolean visible)
    {
      super.onVisibilityChanged(visible);
      ClockService.visible = visible;
      if (visible)
      {
        invalidate();
        // Listeners are registered each time the face becomes visible and removed, using the same
        // token, when it is hidden.
        AppSession.instance.changeListeners.register(new WatchFaceMisurazioneListener(this), this.tokenProvider.getId());
        LibrePatchStore.instance.changeListeners.register(new WatchFaceListener(0, this), this.tokenProvider.getId());
      }
      else
      {
        AppSession.instance.changeListeners.unregister(this.tokenProvider.getId());
        LibrePatchStore.instance.changeListeners.unregister(this.tokenProvider.getId());
      }
      this.handler.removeMessages(0);
      if ((isVisible()) && (!inAmbientMode))
        this.handler.sendEmptyMessage(0);
    }

    @Override
    public final void onDraw(Canvas canvas)
    {
      ApplicationT application = ApplicationT.getApplication();
      ThemeUtil.applyTheme(application, "WearTheme2_GlicemiaWear_Dark");
      // The theme colour index depends on ambient mode: the date and glucose colours differ when
      // interactive and share index 92 in ambient.
      int dateColor = ThemeUtil.getColor(application, this.inAmbientMode ? 92 : 91);
      ApplicationT application2 = ApplicationT.getApplication();
      ThemeUtil.applyTheme(application2, "WearTheme2_GlicemiaWear_Dark");
      int glucoseColor = ThemeUtil.getColor(application2, !this.inAmbientMode ? 95 : 92);
      if (this.containerLayout != null)
      {
        if (this.dateView != null)
          this.dateView.textPaint.setColor(dateColor);
        if (this.glucoseView != null)
          this.glucoseView.setTextColor(glucoseColor);
        // The inflated container has no window, so it is measured and laid out to the canvas size
        // on every frame and then drawn directly onto the canvas.
        this.containerLayout.setMinimumWidth(canvas.getWidth());
        this.containerLayout.setMinimumHeight(canvas.getHeight());
        this.containerLayout.measure(canvas.getWidth(), canvas.getHeight());
        this.containerLayout.layout(0, 0, canvas.getWidth(), canvas.getHeight());
        this.containerLayout.requestLayout();
        this.containerLayout.draw(canvas);
      }
    }

    public final void ensureLayout()
    {
      // Inflation happens only while the container is null; if it throws, the container stays
      // null, onDraw draws nothing, and the next invalidate tries again.
      if (this.containerLayout == null)
      {
        try
        {
          ApplicationT application = ApplicationT.getApplication();
          ThemeUtil.applyTheme(application, "WearTheme2_GlicemiaWear_Dark");
          this.containerLayout = ((LinearLayout)LayoutInflater.from(application).inflate(R.layout.activity_misurazione_watchface, null, false));
          this.dateView = ((DateView)this.containerLayout.findViewById(R.id.date_view));
          this.glucoseView = ((GlucoseView5)this.containerLayout.findViewById(R.id.glucose_view));
        }
        catch (Throwable e)
        {
          AppLog.error(e);
        }
      }
    }

    @Override
    public final void onCreate(SurfaceHolder holder)
    {
      super.onCreate(holder);
      boolean configured = WearFeatures.isConfigured();
      Context context = ClockService.this;
      // An unconfigured watch opens ActivityMisurazioneWear in a new task, and the engine is still
      // set up.
      if (!configured)
      {
        Intent intent = new Intent(ApplicationT.getApplication(), ActivityMisurazioneWear.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
      }
      ComponentName componentName = new ComponentName(context, context.getClass());
      setWatchFaceStyle(new WatchFaceStyle(componentName, 1, 0, false, 1, 1, 53, 17, -1, true));
      ensureLayout();
      // The engine is published statically only after its layout has been attempted.
      ClockService.engine = this;
    }
  }

  public static final class EngineHandler extends Handler
  {
    /**
     * A weak reference, so queued messages do not keep a discarded engine alive.
     */
    public final WeakReference<ClockService.WatchFaceEngine> engineRef;

    @Override
    public final void handleMessage(Message message)
    {
      // Only message code 0, the redraw tick, is handled; any other code is ignored.
      if (message.what == 0)
      {
        ClockService.WatchFaceEngine watchFaceEngine = this.engineRef.get();
        if (watchFaceEngine != null)
        {
          watchFaceEngine.ensureLayout();
          watchFaceEngine.invalidate();
          if ((watchFaceEngine.isVisible()) && (!watchFaceEngine.inAmbientMode))
          {
            // Redraw again at the start of the next minute
            long now = System.currentTimeMillis();
            // At now % 60000 = 45000 the delay is 15000 ms, which lands on the next minute;
            // exactly on a boundary the delay is a full 60000 ms.
            watchFaceEngine.handler.sendEmptyMessageDelayed(0, ClockService.MINUTE_MS - now % ClockService.MINUTE_MS);
          }
        }
      }
    }

    public EngineHandler(ClockService.WatchFaceEngine watchFaceEngine)
    {
      this.engineRef = new WeakReference<>(watchFaceEngine);
    }
  }
}
