/*
 * Handles incoming Wearable API messages. An ack removes the acknowledged message from
 * WearableApiClient's queue. Any other message has its payload deserialized and handed to the
 * static listener, and for paths containing '!' an ack with the same id is sent back. A wake lock
 * is held while each message is handled and is released when handling ends.
 */
package it.ct.common.android.cloud2.wearable;

import android.os.PowerManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import it.ct.common.R;
import it.ct.common.android.ApplicationT;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.LogT;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.StringTokenizer;

public class WearableMessageReceiverService extends WearableListenerService {


    /**
     * Shared by all service instances and set through setListener; while it is null, incoming
     * payloads are not read.
     */
    private static MessageListener listener;
    public static final String messagePrefix = ApplicationT.getInstance().getString(R.string.msg_prefix);
    public static final String ackPath = messagePrefix + "/message/ack";
    /**
     * Taken when the service object is created. Once the first message releases it, later messages
     * acquire a new one.
     */
    private PowerManager.WakeLock wakeLock = ApplicationT.acquireWakeLock("it.ct.common.android.cloud2.wearable.WearableCommunicationService");



    public static void setListener(MessageListener l) {
        listener = l;
    }

    @Override
    public final void onMessageReceived(final MessageEvent event) {
        if (wakeLock == null) {
            wakeLock  = ApplicationT.acquireWakeLock("it.ct.common.android.cloud2.wearable.WearableMessageReceiverService");
        }
        try {
            ApplicationT.getInstance().initialize();
            GoogleApiClient googleApiClient = WearableApiClient.INSTANCE.getClient();

            // Incoming paths have the form "<path>|<message id>"
            StringTokenizer path = new StringTokenizer(event.getPath(), "|");
            String ePath = path.nextToken();
            // A path without '|' or with a non-numeric id throws here. The outer catch only logs
            // it, so the message is dropped with no ack.
            long id = Long.valueOf(path.nextToken());

            if (ePath.equals(ackPath)) {
                // obtain gives a key with only the id set, and message equality compares ids, so
                // this removes the stored copy sent with that id.
                WearableApiClient.INSTANCE.remove(WearableMessage.obtain(id));
            } else if (googleApiClient != null) {
                LogT.verbose(LocalizedFormat.format("Received message '%1$s' from '%2$s'", event.getPath(), event.getSourceNodeId()));

                try {
                    Object object = null;
                    if (listener != null) {
                        // A zero-length body, as sent for a null payload, reaches the listener as
                        // null.
                        if (event.getData().length > 0) {
                            ByteArrayInputStream bais = new ByteArrayInputStream(event.getData());
                            ObjectInputStream ois = new ObjectInputStream(bais);
                            object = ois.readObject();
                        }
                        listener.onMessage(event.getSourceNodeId(), ePath, object);
                    }
                } catch (Throwable e) {
                    LogT.logException(e);
                }
                if (WearableMessage.needsAck(ePath))
                    Wearable.MessageApi.sendMessage(googleApiClient, event.getSourceNodeId(), LocalizedFormat.format("%1$s|%2$d", ackPath, id), WearableMessage.EMPTY);
                LogT.verbose(LocalizedFormat.format("Processed message '%1$s' from '%2$s' (ACK sent)", event.getPath(), event.getSourceNodeId()));
            }
        } catch (Throwable e) {
            LogT.logException(e);
        } finally {
            // Released on every path, including failures; nulling it makes the next message on
            // this instance acquire a fresh lock.
            wakeLock.release();
            wakeLock = null;
        }
    }



    public interface MessageListener {
        void onMessage(String source, String path, Object payload) throws FileNotFoundException;
    }

}
