/*
 * Receives the Android Auto reply broadcast and only logs the intent; no reply text is read and
 * nothing else is done.
 */
package it.ct.common.android.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.ct.common.java.AppLog;
import it.ct.common.java.Maintain;

/**
 * Android Auto notification reply broadcast receiver
 */
@Maintain
public class AndroidAutoNotifyReplyReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        AppLog.debug("Received broadcast \'%1$s\'", intent.toString());
    }
}
