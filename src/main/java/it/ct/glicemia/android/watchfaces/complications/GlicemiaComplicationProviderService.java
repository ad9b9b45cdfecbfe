/*
 * Provides a Wear OS complication that shows the latest glucose reading as text. Activation
 * registers a listener on the session broadcaster under an id kept per complication, and
 * deactivation removes it by that id. When a reading arrives carrying UPDATE_FLAG, the listener
 * calls GlicemiaComplicationTapBroadcastReceiver.updateComplication, which asks the system for a
 * refresh that arrives here as onComplicationUpdate. The update builds text from the last reading
 * and its predecessor and attaches a tap intent that leads back to the receiver. Any data type
 * other than short text, and any failure while building, results in null being sent for that
 * complication.
 */
package it.ct.glicemia.android.watchfaces.complications;

import android.os.RemoteException;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationText;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import it.ct.common.android.ApplicationT;
import it.ct.common.java.AppLog;
import it.ct.common.java.Flags;
import it.ct.common.java.Maintain;
import it.ct.glicemia.R;
import it.ct.glicemia_base.android.controls.GlucoseView5;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.AppSession;

import unnamed.Callback;
import unnamed.ComplicationManagerWrapper;
import unnamed.ComplicationProviderBase;
import unnamed.IdProvider;
import unnamed.ServiceControl;
import unnamed.Settings;
import unnamed.StringUtil;

@Maintain
public class GlicemiaComplicationProviderService extends ComplicationProviderBase
{
    private final IdProvider id = new IdProvider();

    /**
     * Filled by onComplicationActivated and emptied by onComplicationDeactivated; both are keyed
     * by the complication id passed in by the system.
     */
    private final Map<Integer, IdProvider> listenerIds = new HashMap<>();

    @Override
    public void onComplicationActivated(
        final int complicationId,
        final int dataType,
        final ComplicationManagerWrapper complicationManager)
    {
        // Done first, before this method reads AppSession.session.
        ApplicationT.getApplication().initialize(Flags.build( ApplicationT.INIT_ALL, ApplicationT.INIT_ONCE ));

        AppLog.debug( StringUtil.decode("^a9P8pQpSxKA!NK,>pxc}dHAxNKAc[p'T0>Op>NKNpKid,p'W0>"), complicationId, dataType );

        // Every new reading that carries UPDATE_FLAG asks the system to refresh this complication.
        // The listener is registered under an id kept for this complication so that deactivation
        // can remove the same one.
        IdProvider listenerId = listenerIds.get( complicationId );
        // A complication activated again without deactivation in between reuses its stored id, so
        // addListener gets the same id as before.
        if ( listenerId == null )
        {
            listenerId = new IdProvider();
            listenerIds.put( complicationId, listenerId );
        }

        // The listener ignores newValue and oldValue; only the flags in info decide whether a
        // refresh is requested.
        AppSession.session.broadcaster.addListener( (Callback.Listener<Misurazione>) (newValue, oldValue, info) ->
        {
            if ( info.has( ServiceControl.UPDATE_FLAG ) )
            {
                AppLog.debug( StringUtil.decode("^Z7,\r)z)E3fi!iLK)yhIXML)!$38)fIJ4LWi^k$I\ni3XL)!3$)y3894iyIfi3X)u|U^"), complicationId );

                // No data is built here; this only requests a refresh, and the data is sent later
                // by onComplicationUpdate.
                GlicemiaComplicationTapBroadcastReceiver.updateComplication(complicationId);
            }
        }, listenerId.get() );
    }

    @Override
    public void onComplicationDeactivated(
        final int complicationId)
    {
        AppLog.debug( StringUtil.decode("^^J1caqad%uPzw]uz%QaPN-R.wPuzwN;ablmQ"), complicationId );

        // Removes the listener by the same id it was added under. There is one id per
        // complication, so the other complications keep their listeners.
        IdProvider listenerId = listenerIds.remove( complicationId );
        // Null when this complication was never activated on this instance or was already
        // deactivated; then nothing is removed.
        if ( listenerId != null )
            AppSession.session.broadcaster.removeListener( listenerId.get() );
    }

    @Override
    public void onComplicationUpdate(
        final int complicationId,
        final int dataType,
        final ComplicationManagerWrapper complicationManager )
    {
        try
        {
            // Only TYPE_SHORT_TEXT is built; for any other requested type null is sent and the
            // method returns.
            if ( dataType != ComplicationData.TYPE_SHORT_TEXT )
            {
                try
                {
                    complicationManager.service.updateComplicationData(
                        complicationId,
                        null );
                }
                catch ( RemoteException e )
                {
                    Log.w( "ComplicationManager", "Failed to send complication data.", e );
                }

                return;
            }

            AppSession session = AppSession.session;

            // May be null; both labels are still computed, and only the threshold markers below
            // are skipped.
            Misurazione misurazione = session.getLastMisurazione();

            String l1 = GlucoseView5.getLabel11( misurazione );
            // The second label also takes the previous reading and the delay_max_mins resource
            // value.
            String l2 = GlucoseView5.getLabel21( misurazione, session.getPrevious(misurazione),
                getResources().getInteger( R.integer.delay_max_mins ) );

            if ( misurazione != null )
            {
                // A reading outside either threshold gets an asterisk; for example, with
                // LOW_THRESHOLD at 70 a reading of 65 turns l2 into l2 followed by "*".
                if ( misurazione.getGlicemiaMgDl() < Settings.LOW_THRESHOLD.getDouble() )
                    l2 += "*";

                if ( misurazione.getGlicemiaMgDl() > Settings.HIGH_THRESHOLD.getDouble() )
                    l2 += "*";
            }

            ComplicationData.Builder b = new ComplicationData.Builder( dataType );

            // The pending intent uses complicationId as its request code, so each complication's
            // tap carries its own id.
            b.b(
                GlicemiaComplicationTapBroadcastReceiver.buildTapActionPendingIntent(
                    ApplicationT.getApplication(),
                    complicationId ),

                "TAP_ACTION" );

            ComplicationText shortText;
            ComplicationText longText;

            // With an empty second label no short text object is created and only l1 goes into the
            // builder.
            if ( l2.isEmpty() )
            {
                AppLog.debug( StringUtil.decode("^'VB{t]tZ$!ygS9itL 3$XSLygS 9tPqO!zt!ygytg\\$MtP+O!ztkj _S9itP&OktP/Ok"), complicationId, dataType, l1, l2 );
            }
            else
            {
                AppLog.debug( StringUtil.decode("^'VB{t]tZ$!ygS9itL 3$XSLygS 9tPqO!zt!ygytg\\$MtP+O!ztkj _S9itP&OktP/Ok"), complicationId, dataType, l1, l2 );

                shortText = new ComplicationText(l2);
                b.b(shortText, "SHORT_TITLE");
            }

            longText = new ComplicationText( l1 );

            b.c(longText);

            ComplicationData data1 = b.build();

            // the complication manager does not accept these data types
            int type = data1.b;

            // This exception is caught by the outer catch below, which sends null just as for an
            // unsupported type.
            if ( type == ComplicationData.TYPE_NOT_CONFIGURED || type == ComplicationData.TYPE_EMPTY )
                throw new IllegalArgumentException( "Cannot send data of TYPE_NOT_CONFIGURED or TYPE_EMPTY. Use TYPE_NO_DATA instead." );

            try
            {
                complicationManager.service.updateComplicationData(
                    complicationId,
                    data1 );
            }
            catch ( RemoteException e )
            {
                Log.w( "ComplicationManager", "Failed to send complication data.", e );
            }
        }
        catch ( Throwable e )
        {
            // Any failure while building or sending is logged, then null is sent so the update
            // still gets an answer.
            AppLog.error(e);

            try
            {
                try
                {
                    complicationManager.service.updateComplicationData(
                        complicationId,
                        null );
                }
                catch ( RemoteException e1 )
                {
                    Log.w( "ComplicationManager", "Failed to send complication data.", e1 );
                }
            }
            catch ( Throwable e1 )
            {
                AppLog.error( e1 );
            }
        }
    }
}
