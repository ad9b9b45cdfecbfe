// Stand-in for Play services' com.google.android.gms.wearable.WearableListenerService, because
// play-services-wearable is not served. StandInNode.sendToPhone calls onMessageReceived on it.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Play services returns a binder here.
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
