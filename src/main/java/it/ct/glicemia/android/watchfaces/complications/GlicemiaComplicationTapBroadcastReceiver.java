/*
 * Handles taps on the glucose complication and forced refreshes of it. The provider service
 * attaches the pending intent from buildTapActionPendingIntent to each update; a tap delivers it
 * to onReceive, which requests a refresh of that complication and then opens the chart activity.
 * updateComplication is also called by the provider's listener when a flagged reading arrives, and
 * it works by broadcasting a refresh request for the provider component to the wearable app.
 */
package it.ct.glicemia.android.watchfaces.complications;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import it.ct.common.android.ApplicationT;
import it.ct.common.java.AppLog;
import it.ct.common.java.Maintain;
import it.ct.glicemia.android.activities.ActivityMisurazioneWearChart;

@Maintain
public class GlicemiaComplicationTapBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Extra key that carries the complication id from the pending intent to onReceive.
     */
    public static final String COMPLICATION_ID = "COMPLICATION_ID";

    public static void updateComplication(
        final int complicationId )
    {
        AppLog.debug( "WF.C - Forcing update %1$d", complicationId );

        // Names the provider service as the component whose complications are to be refreshed.
        ComponentName provider = new ComponentName(
            ApplicationT.getApplication(),
            GlicemiaComplicationProviderService.class );

        Context application = ApplicationT.getApplication();

        if ( application == null )
            throw new IllegalArgumentException( "Context cannot be null" );

        // A single-element array, since the request extra takes a list of ids.
        int[] complicationIds = { complicationId };

        // asks the wearable app to request new data for the given complications
        Intent intent = new Intent( "android.support.wearable.complications.ACTION_REQUEST_UPDATE" );

        // The request is addressed only to the wearable app package, which owns the complication
        // data requests.
        intent.setPackage( "com.google.android.wearable.app" );
        intent.putExtra( "android.support.wearable.complications.EXTRA_PROVIDER_COMPONENT", provider );
        intent.putExtra( "android.support.wearable.complications.EXTRA_COMPLICATION_IDS", complicationIds );
        intent.putExtra(
            "android.support.wearable.complications.EXTRA_PENDING_INTENT",
            PendingIntent.getActivity( application, 0, new Intent( "" ), PendingIntent.FLAG_IMMUTABLE ) );

        application.sendBroadcast( intent );
    }

    public static PendingIntent buildTapActionPendingIntent(
        final Context context,
        final int complicationId )
    {
        Intent intent = new Intent(
            context,
            GlicemiaComplicationTapBroadcastReceiver.class )
            .putExtra(
                COMPLICATION_ID,
                complicationId );

        // complicationId serves as the request code, so each complication gets its own
        // PendingIntent; FLAG_UPDATE_CURRENT makes a rebuild for the same id replace the extras.
        // For example, ids 3 and 7 give two separate intents, while rebuilding id 3 refreshes the
        // extra in the existing one.
        return PendingIntent.getBroadcast(
            context,
            complicationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
    }

    @Override
    public void onReceive(
        final Context context,
        final Intent intent )
    {
        try
        {
            // Defaults to 0 when the extra is absent.
            int complicationId = intent.getIntExtra(
                COMPLICATION_ID,
                0 );

            AppLog.debug( "WF.C - Called onReceive %1$d", complicationId );

            updateComplication(complicationId);

            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
            // non-activity context.
            Intent chart = new Intent(
                context,
                ActivityMisurazioneWearChart.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ApplicationT.getApplication().startActivity(chart);
        }
        catch ( Throwable e )
        {
            // Errors are logged and not rethrown, so a failed tap never crashes the receiver.
            AppLog.error( e );
        }
    }
}
