/*
 * Handles a broadcast by logging it and, when the intent carries an int extra named
 * conversation_id, cancelling the notification with that id.
 */
package it.ct.common.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import it.ct.common.java.LogT;

import it.ct.common.java.LocalizedFormat;

public class AndroidAutoNotifyReadReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		LogT.info(LocalizedFormat.format("Received broadcast '%1$s'", intent.toString()));
		// Integer.MIN_VALUE is the default, so an intent without the extra cancels nothing.
		int nId = intent.getIntExtra("conversation_id", Integer.MIN_VALUE);
		if (nId != Integer.MIN_VALUE) {
			NotificationManagerCompat.from(context).cancel(nId);
		}
	}
}
