/*
 * Base receiver for the app's home-screen widgets: it keeps a repeating refresh alarm, works out
 * each widget's pixel size and can redraw every registered provider at once. Enabling or updating
 * a widget calls init, which starts application initialization, applies widget setup and schedules
 * an alarm. That alarm sends REFRESH_WIDGET_INTENT_ACTION back to the same subclass. onReceive
 * turns that broadcast into onUpdate for all of the subclass's widget ids, and onDisabled cancels
 * the alarm with an equal PendingIntent. refreshAll works from a static list filled by
 * addWidgetProvider and uses the refreshing flag so runs do not overlap.
 */
package it.ct.common.android.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import it.ct.common.android.ApplicationT;
import it.ct.common.java.AppLog;
import it.ct.common.java.Flags;
import it.ct.common.java.Maintain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AppState;
import unnamed.ListKeys;
import unnamed.StringFormatter;
import unnamed.WidgetSetup;
import unnamed.WidgetSize;

@Maintain
public abstract class WidgetProviderT extends AppWidgetProvider {
    
    public static final String REFRESH_WIDGET_INTENT_ACTION = "it.ct.common.android.widget.WidgetProviderT.REFRESH_WIDGET";
    
    /**
     * A fixed request code; because the intent names the concrete subclass, each subclass still
     * gets its own PendingIntent and alarm.
     */
    private static final int REQUEST_CODE = 2112090907;
    
    /**
     * 60,000 ms, used both as the delay before the first refresh and as the repeat interval.
     */
    public static final long REFRESH_TIME_MS = 1 * 60 * 1000; // 1 minute
    
    /**
     * Instances registered through addWidgetProvider; refreshAll calls onUpdate on them directly
     * rather than through a broadcast.
     */
    private static final List<AppWidgetProvider> appWidgetProviders = new ArrayList<>();
    /**
     * True while a refresh started by refreshAll is pending or running; it is volatile so that
     * later callers see the reset made after the work ends.
     */
    private static volatile boolean refreshing = false;
    
    public static void addWidgetProvider(final AppWidgetProvider widgetProvider) {
        appWidgetProviders.add(widgetProvider);
    }
    
    private static void updateAllWidgets(final Context context) {
        try {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            
            // Ids are looked up by each provider's runtime class, so a provider with no placed
            // widgets gets an empty array.
            for (final AppWidgetProvider widgetProvider : appWidgetProviders) {
                final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, widgetProvider.getClass())
                );
                
                staticLog(
                    StringFormatter.decode("^=/pn)YH#p0Y)s"),
                    StringFormatter.format(
                        StringFormatter.decode("^(ww4O)U=-L6DNO)=6]%(..*T\" \r.T"),
                        widgetProvider.getClass().getSimpleName()
                    )
                );
                
                widgetProvider.onUpdate(context, appWidgetManager, appWidgetIds);
            }
        } finally {
            // Cleared in finally so that a provider that throws does not block every later
            // refreshAll call.
            refreshing = false;
        }
    }
    
    public static void refreshAll(final Context context) {
        
        // The check and the set happen under one lock, so of two concurrent callers only one
        // schedules work; a call made during a refresh is dropped, not queued.
        synchronized (WidgetProviderT.class) {
            if (refreshing == true) {
                return;
            }
            
            refreshing = true;
        }
        
        AppState.execute(() -> updateAllWidgets(context));
    }
    
    public static void staticLog(final String title, final String message) {
        AppLog.log(StringFormatter.decode("^9i8\"FVkaRF\"VgaR\"b9?uQOxiN.,?uON8T"), title, message);
    }
    
    /**
     * init and onDisabled both build this intent with the same component, action and request code,
     * so the two PendingIntents are equal and cancel can remove the alarm that setRepeating set.
     */
    public final PendingIntent buildPendingIntent(final Context context) {
        final Intent intent = new Intent(context, getClass());
        
        intent.setAction(REFRESH_WIDGET_INTENT_ACTION);
        
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
    
    /**
     * Returns the widget size in pixels. Provider info sizes are already in pixels and are used as
     * given. Option sizes are in dp and are scaled by the system density: for example, a min width
     * of 180 dp at density 2.75 gives 495 pixels.
     */
    public WidgetSize getSize(final Context context, final int appWidgetId) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        
        final float d = Resources.getSystem().getDisplayMetrics().density;
        
        final boolean isPortrait = ApplicationT.getApplication().isPortrait();
        
        final AppWidgetProviderInfo appWidgetProviderInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        
        float w = appWidgetProviderInfo.minWidth;
        float h = appWidgetProviderInfo.minHeight;
        
        final Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        
        // A zero or missing min width means the host has reported no size, so the provider info
        // defaults stay.
        if (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) > 0) {
            // Follows the host convention that portrait shows the widget at min width by max
            // height, and landscape at max width by min height.
            if (isPortrait == true) {
                w = d * options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                h = d * options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            } else {
                w = d * options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                h = d * options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            }
        }
        
        log(
            StringFormatter.decode("^nF+R:)F"),
            StringFormatter.format(
                "[" +
                "width=%1$8.3f, height=%2$8.3f], " +
                "appWidgetId=%3$3d, " +
                "density=%4$1.3f, " +
                "isPortrait=%5$b, " +
                "providerInfo=[%6$s], " +
                "%7$s" +
                "",
                w,
                h,
                appWidgetId,
                d,
                isPortrait,
                getSizesLog(appWidgetProviderInfo),
                options.toString()
            )
        );
        
        return new WidgetSize(w, h);
    }
    
    public String getSizesLog(final AppWidgetProviderInfo appWidgetProviderInfo) {
        String s;
        
        s  = StringFormatter.format(
            "minWidth=%1$4d, " +
            "minHeight=%2$4d, " +
            "minResizeWidth=%3$4d, " +
            "minResizeHeight=%4$4d, " +
            "updatePeriodMillis=%5$d, " +
            "resizeMode=%6$d, " +
            "widgetCategory=%7$d" +
            "",
            appWidgetProviderInfo.minWidth,
            appWidgetProviderInfo.minHeight,
            appWidgetProviderInfo.minResizeWidth,
            appWidgetProviderInfo.minResizeHeight,
            appWidgetProviderInfo.updatePeriodMillis,
            appWidgetProviderInfo.resizeMode,
            appWidgetProviderInfo.widgetCategory
        );
        
        // The max resize, target cell and feature fields exist only from Android S on, so they are
        // logged only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            s += StringFormatter.format(
                ", " +
                "maxResizeWidth=%1$d, " +
                "maxResizeHeight=%2$d, " +
                "targetCellWidth=%3$d, " +
                "targetCellHeight=%4$d, " +
                "widgetFeatures=%5$d" +
                "",
                appWidgetProviderInfo.maxResizeWidth,
                appWidgetProviderInfo.maxResizeHeight,
                appWidgetProviderInfo.targetCellWidth,
                appWidgetProviderInfo.targetCellHeight,
                appWidgetProviderInfo.widgetFeatures
            );
        }
        
        return s;
    }
    
    public long getUpdatePeriodMillis() {
        return 0;
    }
    
    /**
     * Runs on every enable and update. The PendingIntent is always equal, so setRepeating replaces
     * any earlier alarm for this subclass, and the next refresh is counted from the latest call.
     */
    public void init(final Context context) {
        log(StringFormatter.decode("^GYG|"), "");
        
        // Asks for full, asynchronous, one-time initialization by merging the three flags into one
        // Flags value.
        ApplicationT.getApplication().initialize(
            Flags.build(
                ApplicationT.INIT_ALL,
                ApplicationT.INIT_ASYNC,
                ApplicationT.INIT_ONCE
            )
        );
        
        WidgetSetup.apply(context, ListKeys.INSTANCE.get());
        
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        // ELAPSED_REALTIME does not wake the device, so refreshes wait until it is awake. The
        // first refresh fires REFRESH_TIME_MS after init and then every REFRESH_TIME_MS.
        alarmManager.setRepeating(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + REFRESH_TIME_MS,
            REFRESH_TIME_MS,
            buildPendingIntent(context)
        );
    }
    
    public void log(final String title, final String message) {
        AppLog.log(StringFormatter.decode("^L[J^{eSg%{^e4g%^\nejg%\\"), getClass().getSimpleName(), title, message);
    }
    
    /**
     * Final so that every subclass redraws a widget as soon as its size changes. Only the resized
     * id is updated, and errors are logged instead of leaving the receiver.
     */
    @Override
    public final void onAppWidgetOptionsChanged(
        final Context context,
        final AppWidgetManager appWidgetManager,
        final int appWidgetId,
        final Bundle newOptions
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        
        log(
            StringFormatter.decode("^QPR%%h=/s(wd%w=QPD>)qPs(/"),
            StringFormatter.format(
                StringFormatter.decode("^2OOLrq/+?Bq\tejgqE^eSg%"),
                appWidgetId,
                newOptions.toString()
            )
        );
        
        try {
            this.onUpdate(context, appWidgetManager, new int[] {appWidgetId});
        } catch (final Throwable t) {
            AppLog.exception(t);
        }
    }
    
    @Override
    public void onDisabled(final Context context) {
        super.onDisabled(context);
        
        log(StringFormatter.decode("^1|QZ/<F#on"), "");
        
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        // Runs when the provider's last widget is removed; cancelling with an equal PendingIntent
        // stops the refresh alarm.
        alarmManager.cancel(buildPendingIntent(context));
    }
    
    @Override
    public void onEnabled(final Context context) {
        super.onEnabled(context);
        
        log(StringFormatter.decode("^|2Q2E<'nG"), "");
        
        try {
            init(context);
        } catch (final Throwable t) {
            AppLog.exception(t);
        }
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // super dispatches the standard widget broadcasts (update, enable, disable, options) to
        // their callbacks before the custom action is checked.
        super.onReceive(context, intent);
        
        log(
            StringFormatter.decode("^|2xnFnYrn"),
            StringFormatter.format(StringFormatter.decode("^#+)Y+)^gXI8sg"), intent.toString())
        );
        
        final String action = intent.getAction();
        
        if (REFRESH_WIDGET_INTENT_ACTION.equals(action)) {
            final String packageName = context.getPackageName();
            // getClass() is the concrete subclass, so only the widgets of the provider that
            // received the alarm are redrawn.
            final ComponentName componentName = new ComponentName(packageName, getClass().getName());
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            
            onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(componentName));
        }
    }
    
    @Override
    public void onUpdate(
        final Context context,
        final AppWidgetManager appWidgetManager,
        final int[] appWidgetIds
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        
        log(
            StringFormatter.decode("^2#,|FW&G"),
            StringFormatter.format(
                StringFormatter.decode("^Y))dq'|#uR'Ue$L U"),
                Arrays.toString(appWidgetIds)
            )
        );
        
        // Errors from init are logged so that a subclass's drawing after super.onUpdate still
        // runs.
        try {
            init(context);
        } catch (final Throwable t) {
            AppLog.exception(t);
        }
        
    }
}
