// Stand-in for Play services' com.google.android.gms.wearable.Wearable, because
// play-services-wearable is not served. The node network is in memory: see StandInNode.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.util.ArrayList;
import java.util.List;

public class Wearable {
    public static final Api<WearableOptions> API = new Api<WearableOptions>();

    public static final NodeApi NodeApi = client -> {
        final List<Node> nodes = new ArrayList<Node>(StandInNode.CONNECTED);
        return ready((NodeApi.GetConnectedNodesResult) () -> nodes);
    };

    public static final MessageApi MessageApi = (client, nodeId, path, data) -> {
        for (StandInNode node : StandInNode.CONNECTED) {
            if (node.getId().equals(nodeId)) {
                node.receive(path, data);
            }
        }
        // Every send gets this empty result, even to an unconnected node id, where the library's
        // result has a status showing the failure.
        return ready(new MessageApi.SendMessageResult() {
        });
    };

    private static <R extends Result> PendingResult<R> ready(final R result) {
        return new PendingResult<R>() {
            @Override
            public R await() {
                return result;
            }
        };
    }

    public static final class WearableOptions {
    }
}
