/*
 * Receives a broadcast and only logs the intent's string form; it takes no other action.
 */
package it.ct.common.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.ct.common.java.LogT;

import it.ct.common.java.LocalizedFormat;

public class AndroidAutoNotifyReplyReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		LogT.info(LocalizedFormat.format("Received broadcast '%1$s'", intent.toString()));
	}
}
