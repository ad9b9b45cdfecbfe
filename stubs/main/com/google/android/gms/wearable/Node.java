// Stand-in for Play services' com.google.android.gms.wearable.Node, because
// play-services-wearable is not served. StandInNode is the one implementation.
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();

    boolean isNearby();
}
