/*
 * Renders each widget instance into a bitmap and sends it to the home screen through RemoteViews.
 * onUpdate first runs the base update, then the inflateViews and loadData hooks once per batch.
 * For each widget id it takes the pixel size from getSize, lets the subclass paint a fresh bitmap
 * through draw, and adds the subclass's click intent when getIntent returns one. Subclasses must
 * supply draw and getIntent; the two hooks are empty by default.
 */
package it.ct.common.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.RemoteViews;

import it.ct.common.java.AppLog;
import it.ct.common.java.Maintain;
import it.ct.common.java.R;

import unnamed.StringFormatter;
import unnamed.WidgetSize;

@Maintain
public abstract class ImageWidgetProvider extends WidgetProviderT {
    
    private static final boolean DEBUG_DRAW_WIDGET_ID = false;
    
    
    /**
     * Paints into a canvas over a bitmap exactly size wide and high; if it throws, the error is
     * logged and the partly drawn bitmap is still shown.
     */
    public abstract void draw(final Context context, final Canvas c, final WidgetSize size);
    
    /**
     * Returning null leaves the widget with no click action.
     */
    public abstract Intent getIntent(final Context context);
    
    public void inflateViews(final Context context) {
    }
    
    public void loadData(final Context context) {
    }
    
    /**
     * Synchronized so overlapping updates on the same instance, such as a timer refresh and a
     * resize, render one after another.
     */
    @Override
    public synchronized void onUpdate(
        final Context context,
        final AppWidgetManager appWidgetManager,
        final int[] appWidgetIds
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        
        inflateViews(context);
        loadData(context);
        
        // Each id has its own try block, so a failure on one widget does not stop the rest from
        // updating.
        for (final int appWidgetId : appWidgetIds) {
            
            try {
                final WidgetSize size = this.getSize(context, appWidgetId);
                
                log(
                    StringFormatter.decode("^2#,|FW&G"),
                    StringFormatter.format(
                        StringFormatter.decode("^&vvjUr=s6Hra\t3\\rol5Uxsa\t9\\5"),
                        appWidgetId,
                        size.toString()
                    )
                );
                
                // ARGB_8888 takes four bytes per pixel, so a 495 by 330 pixel widget needs 653,400
                // bytes.
                final Bitmap bitmap = Bitmap.createBitmap(
                    size.getWidth(),
                    size.getHeight(),
                    Bitmap.Config.ARGB_8888
                );
                
                try {
                    
                    final Canvas canvas = new Canvas(bitmap);
                    
                    try {
                        this.draw(context, canvas, size);
                    } catch (final Throwable t) {
                        AppLog.exception(t);
                    }
                    
                    final RemoteViews remoteViews = new RemoteViews(
                        context.getPackageName(),
                        R.layout.widget_image_view
                    );
                    
                    remoteViews.setImageViewBitmap(
                        R.id.id_image_view,
                        bitmap
                    );
                    
                    Intent intent = null;
                    
                    try {
                        intent = this.getIntent(context);
                    } catch (final Throwable t) {
                        AppLog.exception(t);
                    }
                    
                    // FLAG_IMMUTABLE is one of the mutability flags that recent Android versions
                    // require for every PendingIntent.
                    if (intent != null) {
                        final PendingIntent pendingIntent = PendingIntent
                            .getActivity(
                                context,
                                0,
                                intent,
                                PendingIntent.FLAG_IMMUTABLE
                            )
                        ;
                        
                        remoteViews.setOnClickPendingIntent(
                            R.id.id_image_view,
                            pendingIntent
                        );
                    }
                    
                    appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                    
                } finally {
                    // Frees the pixel memory in finally, after updateAppWidget has returned, so
                    // failed updates do not keep large bitmaps alive either.
                    bitmap.recycle();
                }
            } catch (final Throwable t) {
                AppLog.exception(t);
            }
        }
    }
}
