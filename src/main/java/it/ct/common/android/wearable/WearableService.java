/*
 * Connects to the Wearable data layer through one lazily created GoogleApiClient and handles
 * traffic in both directions. sendObject serializes an object to bytes and hands them, with a
 * package and a key, to a NodeSendCallback that runs once the connected nodes are known.
 * reportInfo feeds device, placeholder and connected-node entries to a DeviceInfoSink, as selected
 * by flags. onMessageReceived, called by the platform for each incoming message, strips
 * messagePrefix from the path and passes the data to the registered messageReceiver. The client
 * and the other static fields are shared by every caller in the process.
 */
package it.ct.common.android.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import it.ct.common.android.ApplicationT;
import it.ct.common.java.AppLog;
import it.ct.common.java.Flags;
import it.ct.glicemia_base.android.wearable.WearableMessageHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import unnamed.NodeSendCallback;
import unnamed.StringFormatter;
import unnamed.TimedWakeLock;

public class WearableService extends WearableListenerService {
    public static final Flags placeholderFlag= Flags.build("Fcawws01");
    public static final Flags nodesFlag= Flags.build("Fcawws02");
    public static final Flags deviceInfoFlag= Flags.build("Fcawws03");
    /**
     * Combines the three flags that reportInfo tests.
     */
    public static final Flags allFlags= Flags.build(placeholderFlag, nodesFlag, deviceInfoFlag);

    /**
     * Read from resources when the class is initialised, so ApplicationT.getApplication() must
     * already be usable at that point.
     */
    public static final String messagePrefix= ApplicationT.getApplication().getString(it.ct.common.java.R.string.msg_prefix);
    public static GoogleApiClient apiClient= null;

    /**
     * Assigned from outside. While it is null, incoming messages are logged and then dropped.
     */
    public static MessageReceiver messageReceiver= null;

    /**
     * synchronized, so concurrent first calls build only one client. connect() returns before the
     * connection completes, so a caller may get a client that is still connecting.
     */
    public static synchronized GoogleApiClient getClient() {
        if (apiClient == null) {
            AppLog.debug(StringFormatter.decode("^j^I}XaL;wzwu.wHw;vayNNv.%a}4LaP.w%;z"));

            final GoogleApiClient.Builder apiClientBuilder= new GoogleApiClient.Builder(ApplicationT.getApplication().getBaseContext());
            apiClientBuilder.addApi(Wearable.API);
            apiClient= apiClientBuilder.build();
            apiClient.connect();
        }

        return apiClient;
    }

    /**
     * Java serialization needs the whole object graph to be Serializable. Any failure, in
     * serializing or in querying nodes, is logged and the object is not sent.
     */
    public static void sendObject(final String appPackage, final String key, final Serializable serializable) {
        try (
            ByteArrayOutputStream baos= new ByteArrayOutputStream();
            ObjectOutputStream oos= new ObjectOutputStream(baos)
        ) {
            oos.writeObject(serializable);
            AppLog.flush(oos, baos);
            final byte[] bytes= baos.toByteArray();
            
            // The actual send happens later, in NodeSendCallback, once the list of connected nodes
            // is available.
            Wearable.NodeApi.getConnectedNodes(getClient()).setResultCallback(new NodeSendCallback(appPackage, key, bytes));
        } catch (Throwable t) {
            AppLog.exception(StringFormatter.decode("^w>Us-"), t);
        }
    }

    public static void reportInfo(final DeviceInfoSink deviceInfoSink, final Flags flags) {
        try {
            // Each source adds its entry inside its own try, so a failing sink call for one source
            // does not stop the others.
            if (flags.has(deviceInfoFlag)) {
                try {
                    deviceInfoSink.addEntry("", ApplicationT.getAppInfo(ApplicationT.INFO_DEVICE));
                } catch (Throwable t) {
                    AppLog.exception(StringFormatter.decode("^w>Us-"), t);
                }
            }
            if (flags.has(placeholderFlag)) {
                try {
                    deviceInfoSink.addEntry("<none>", "-");
                } catch (Throwable t) {
                    AppLog.exception(StringFormatter.decode("^w>Us-"), t);
                }
            }
            // Node entries are delivered asynchronously from the result callback, after reportInfo
            // has returned. A failure for one node is logged and the remaining nodes are still
            // added.
            if (flags.has(nodesFlag)) Wearable.NodeApi.getConnectedNodes(getClient()).setResultCallback(
                (Result result) -> {
                    for (Node node : ((NodeApi.GetConnectedNodesResult) result).getNodes()) {
                        try {
                            deviceInfoSink.addEntry(node.getId(), node.getDisplayName());
                        } catch (Throwable t) {
                            AppLog.exception(StringFormatter.decode("^w>Us-"), t);
                        }
                    }
                }
            );
        } catch (Throwable t) {
            AppLog.exception(StringFormatter.decode("^w>Us-"), t);
        }
    }

    @Override
    public final void onMessageReceived(final MessageEvent messageEvent) {
        // The wake lock is held while the message is handled and is released by try-with-resources
        // when the block ends.
        try (TimedWakeLock wakeLock= TimedWakeLock.acquire(1000L)) {
            // Initialisation runs before any handling, so the handler finds the application set
            // up.
            ApplicationT.getApplication().initialize(Flags.build(ApplicationT.INIT_ALL, ApplicationT.INIT_ONCE));

            AppLog.info(StringFormatter.decode("^3l!J^T^5D5;}5wT>5@@?.5T0F\r<@0T6Az>T0F\"<@0"), messageEvent.getPath(), messageEvent.getSourceNodeId());
            if (messageReceiver != null) try (ByteArrayInputStream bais= new ByteArrayInputStream(messageEvent.getData())) {
                // The path is expected to start with messagePrefix, and that many characters are
                // cut off: with a prefix "abc", the path "abc/data" reaches the handler as
                // "/data". The receiver must be a WearableMessageHandler; otherwise the cast
                // throws and the inner catch logs it.
                String path= messageEvent.getPath().substring(messagePrefix.length());
                ((WearableMessageHandler) messageReceiver).handleMessage(messageEvent.getSourceNodeId(), path, bais);
                AppLog.debug(StringFormatter.decode("^9_MyfW$@Bw6CC65W,6CCv-6W'G\"FC'W.@B,W'G{FC'"), messageEvent.getPath(), messageEvent.getSourceNodeId());
            } catch (Throwable t) {
                AppLog.exception(StringFormatter.decode("^w>Us-"), t);
            }
        } catch (Throwable t) {
            // Failures outside the handler, such as in the wake lock or in initialisation, are
            // logged with the source node and the path.
            AppLog.error(StringFormatter.format(StringFormatter.decode("^_V94\rYzyydyYIyd>zKK@c]Y[K]Y(#E'K(YByd[Y(#W'K(vY#E'K"),
                messageEvent.getSourceNodeId(), messageEvent.getPath(), t.getLocalizedMessage()
            ));
        }
    }

    //region Nested declarations

    public interface DeviceInfoSink {
        /**
         * In WearableNodePreference, deviceId becomes the stored value and deviceDisplayName the
         * text shown for it.
         */
        void addEntry(final String deviceId, final String deviceDisplayName);
    }
    
    /**
     * Marker type only: onMessageReceived casts it to WearableMessageHandler to deliver messages.
     */
    public interface MessageReceiver {
    }
    
    //endregion
}
