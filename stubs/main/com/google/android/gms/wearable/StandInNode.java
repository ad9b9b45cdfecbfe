// Not a Play services class: the in-memory watch behind the Wearable stand-in, because
// play-services-wearable is not served. A test adds nodes to CONNECTED, reads what the app sent
// a node from its received list, and sends messages back to the app's listener service.
package com.google.android.gms.wearable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInNode implements Node {
    /** The phone's own node id, the source of messages the app sends. */
    public static final String LOCAL_NODE_ID = "local";
    /** The nodes Wearable.NodeApi.getConnectedNodes reports. */
    public static final List<StandInNode> CONNECTED = new CopyOnWriteArrayList<StandInNode>();

    /** What the app sent this node, oldest first. */
    public final List<MessageEvent> received = new CopyOnWriteArrayList<MessageEvent>();
    /** Where this node's messages to the phone are delivered. */
    public volatile WearableListenerService service;
    public volatile boolean nearby = true;
    private final String id;
    private final String displayName;

    public StandInNode(String id, String displayName, WearableListenerService service) {
        this.id = id;
        this.displayName = displayName;
        this.service = service;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean isNearby() {
        return nearby;
    }

    void receive(String path, byte[] data) {
        received.add(event(LOCAL_NODE_ID, path, data));
    }

    /** Sends a message from this node to the app, on the caller's thread. */
    public void sendToPhone(String path, byte[] data) {
        if (service == null) {
            throw new IllegalStateException("node " + id + " has no listener service");
        }
        // Delivered on the caller's thread; Play services calls onMessageReceived on a background
        // thread.
        service.onMessageReceived(event(id, path, data));
    }

    private static MessageEvent event(final String source, final String path, byte[] data) {
        final byte[] copy = data == null ? new byte[0] : data.clone();
        return new MessageEvent() {
            public String getPath() {
                return path;
            }

            public String getSourceNodeId() {
                return source;
            }

            public byte[] getData() {
                return copy;
            }

            @Override
            public String toString() {
                return source + ":" + path + " (" + copy.length + " bytes)";
            }
        };
    }
}
