// Stand-in for Play services' com.google.android.gms.wearable.MessageEvent, because
// play-services-wearable is not served.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    String getSourceNodeId();

    byte[] getData();
}
