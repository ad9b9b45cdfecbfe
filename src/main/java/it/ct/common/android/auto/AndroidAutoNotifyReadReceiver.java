/*
 * Handles the broadcast sent when an Android Auto conversation is marked read: it logs the intent
 * and, when the intent carries a conversation id, cancels the notification posted under that id.
 */
package it.ct.common.android.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.ct.common.java.AppLog;
import it.ct.common.java.Maintain;

import unnamed.NotificationHelper;

/**
 * Android Auto notification read broadcast receiver
 */
@Maintain
public class AndroidAutoNotifyReadReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        AppLog.debug("Received broadcast \'%1$s\'", intent.toString());

        // Integer.MIN_VALUE marks a missing extra, and the cancel below uses a null tag with this
        // id.
        int convId = intent.getIntExtra("conversation_id", Integer.MIN_VALUE);
        if (convId != Integer.MIN_VALUE)
        {
            NotificationHelper notificationHelper = new NotificationHelper(context);
            notificationHelper.notificationManager.cancel(null, convId);
        }
    }
}
