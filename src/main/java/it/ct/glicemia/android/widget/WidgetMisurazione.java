/*
 * Draws the latest glucose reading into home-screen widgets. It lays out a GlucoseView5
 * off-screen, renders it to a bitmap and sends that bitmap to every widget instance. Each subclass
 * supplies text sizes and a WidgetUpdater, which observes the measurement table and broadcasts an
 * update intent back to its provider class on each notification. onEnabled and onUpdate switch the
 * updater on, registering the observer and arming a one-shot alarm two minutes ahead; onDisabled
 * switches it off.
 */
package it.ct.glicemia.android.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;

import it.ct.common.android.ApplicationT;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.LogT;
import it.ct.glicemia.R;
import it.ct.glicemia.android.ActivityMisurazioneChart;
import it.ct.glicemia_base.android.GlucoseView5;
import it.ct.glicemia_base.java.TableMisurazioni;

import java.util.Observable;
import java.util.Observer;

public abstract class WidgetMisurazione extends AppWidgetProvider {

    /**
     * Bound to one provider class. Widget ids are looked up again on every call, so instances
     * added or removed since the last update are included.
     */
    public static class WidgetUpdater implements Observer {

        public final Class<?> widgetClass;

        public WidgetUpdater(Class<?> widgetClass) {
            this.widgetClass = widgetClass;
        }

        /**
         * An explicit target class plus ACTION_APPWIDGET_UPDATE makes AppWidgetProvider dispatch
         * the broadcast to that subclass's onUpdate with the listed ids.
         */
        public final Intent buildUpdateIntent(Context context) {
            int[] ids = getWidgetIds(context);

            Intent intent = new Intent(context, widgetClass);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

            return intent;
        }

        public final int[] getWidgetIds(Context context) {
            ComponentName component = new ComponentName(context, widgetClass);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            return appWidgetManager.getAppWidgetIds(component);
        }

        @Override
        public void update(Observable o, Object arg) {
            Intent intent = buildUpdateIntent(ApplicationT.getInstance());

            ApplicationT.getInstance().sendBroadcast(intent);
        }

        public void scheduleUpdates(boolean enable) {
            Context context = ApplicationT.getInstance().getBaseContext();
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // Both updaters use the same request code, but their intents name different classes,
            // so they get separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the id extras of
            // an existing one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1803211020, buildUpdateIntent(context), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if (alarmManager == null) {
                LogT.debug("Can't find AlarmManager!");
            }

            // Enabling with no placed widgets falls through to the disable branch.
            if (enable && getWidgetIds(context).length > 0) {
                LogT.debug(LocalizedFormat.format("%1$s.Manager enabled", widgetClass.getSimpleName()));

                // Arms a one-shot alarm 2 * 60 * 1000 = 120000 ms ahead. set replaces any alarm
                // pending on the same PendingIntent, and the onUpdate it triggers calls back here,
                // so the alarm recurs about every two minutes.
                if (alarmManager != null) {
                    // forza un aggiornamento tra 2 minuti
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2 * 60 * 1000, pendingIntent);
                }

                // Observable ignores an observer it already holds, so repeated enabling does not
                // double the notifications.
                TableMisurazioni.INSTANCE.addObserver(this);
            } else if (pendingIntent != null) {
                LogT.debug(LocalizedFormat.format("%1$s.Manager disabled", widgetClass.getSimpleName()));

                if (alarmManager != null) {
                    alarmManager.cancel(pendingIntent);
                }

                pendingIntent.cancel();

                TableMisurazioni.INSTANCE.deleteObserver(this);
            }
        }

    }

    public final float textSize1;
    public final float textSize2;

    /**
     * Resources.getDimension returns pixels. Subclass constructors call this, so the application
     * instance must exist before a provider is created.
     */
    public static float getDimensionSize(int resourceId) {
        return ApplicationT.getInstance().getResources().getDimension(resourceId);
    }

    public WidgetMisurazione(float textSize1, float textSize2) {
        this.textSize1 = textSize1;
        this.textSize2 = textSize2;
    }

    public abstract WidgetUpdater getUpdater();

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        // Called when the last instance of this provider is removed; stops both the alarm and the
        // table observer.
        getUpdater().scheduleUpdates(false);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        initServices(context);

        // ripristina l'immagine del widget
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName component = new ComponentName(context, WidgetMisurazione.class);
        int[] ids = manager.getAppWidgetIds(component);

        RemoteViews imageView = new RemoteViews(context.getPackageName(), R.layout.widget_misurazione_image_view);

        manager.updateAppWidget(component, imageView);
        manager.notifyAppWidgetViewDataChanged(ids, R.id.id_image_view);

        // programma il prossimo aggiornamento
        getUpdater().scheduleUpdates(true);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Any failure, Throwable included, is logged and ends this update.
        try {
            initServices(context);

            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent, so it never joins a window and must be measured, laid out
            // and drawn by hand below.
            View view = inflater.inflate(R.layout.widget_misurazione_glucose_view, null, false);

            GlucoseView5 glucoseView = (GlucoseView5)view.findViewById(R.id.id_glucose_view);
            glucoseView.setTextSize1(textSize1);
            glucoseView.setTextSize2(textSize2);
            glucoseView.measure(10, 10);

            // The view is measured once, so every id receives an identical bitmap. A measured
            // width or height of zero makes createBitmap throw, which the catch logs.
            int n = appWidgetIds.length;
            for (int i = 0; i < n; i++) {
                int appWidgetId = appWidgetIds[i];

                // imposta la dimensione del glucose view alle dimensioni misurate
                int width = glucoseView.getMeasuredWidth();
                int height = glucoseView.getMeasuredHeight();
                view.layout(0, 0, width, height);
                view.requestLayout();

                // crea una pixmap dalle dimensioni precedentemente impostate
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas bitmapCanvas = new Canvas(bitmap);

                // disegna nella pixmap
                view.draw(bitmapCanvas);

                // aggiorna il widget con l'immagine della pixmap
                RemoteViews imageView = new RemoteViews(context.getPackageName(), R.layout.widget_misurazione_image_view);
                imageView.setImageViewBitmap(R.id.id_image_view, bitmap);

                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, ActivityMisurazioneChart.class), PendingIntent.FLAG_IMMUTABLE);
                imageView.setOnClickPendingIntent(R.id.id_image_view, pendingIntent);

                appWidgetManager.updateAppWidget(appWidgetId, imageView);
            }

            // Runs after the loop, so an exception while drawing skips rescheduling and the alarm
            // chain stops until another update broadcast arrives.
            getUpdater().scheduleUpdates(true);

        } catch (Throwable e) {
            LogT.logException(e);
        }
    }

    /**
     * The context argument is unused; initialization goes through the application singleton.
     */
    public final void initServices(Context context) {
        // carica preferenze e dati e avvia i servizi usati dall'applicazione
        ApplicationT.getInstance().initialize();
    }

}
