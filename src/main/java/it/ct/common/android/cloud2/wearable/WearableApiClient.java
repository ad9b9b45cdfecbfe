/*
 * Keeps an outgoing queue of wearable messages in a CSV-backed persistent table and sends them to
 * connected nodes through the Wearable API. Senders call sendPayload or sendBytes. For each
 * matching node, sendMessage stores a per-node copy when the path needs an ack, then sends the
 * path tagged with that copy's id. The receiver service removes the stored copy when the matching
 * ack arrives. Each CloudSyncer pass on readableEntries calls resendPending, which resends copies
 * still waiting for an ack.
 */
package it.ct.common.android.cloud2.wearable;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import it.ct.common.android.ApplicationT;
import it.ct.common.android.cloud2.CloudSyncer;
import it.ct.common.java.Asserts;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.DateT;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.LogT;
import it.ct.common.java.PersistentTable;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class WearableApiClient extends PersistentTable implements GoogleApiClient.ConnectionCallbacks {
	
	/**
	 * Single shared queue: the constructor is private, and both the send path and the receiver
	 * service work on this instance.
	 */
	public static final WearableApiClient INSTANCE = new WearableApiClient();
	
	
	private GoogleApiClient client;
	
	private final CloudSyncer.SyncTarget connectionCallback = new CloudSyncer.SyncTarget() {
		
		@Override
		public String getName() {
			return "GoogleApiClient";
		}

		@Override
		public void sync() {
			resendPending();
		}
	};

	private WearableApiClient() {
		final DateT now = DateT.now();
        try {
            // Drop stale messages from the persisted queue
            for (TableRecord i = cursorAtStart(); !isLast(i); ) {
                // next(i) both returns a record and moves the cursor, so the for header has no
                // update step.
                final WearableMessage m = (WearableMessage) next(i);
                // 0.001388888888888889 of a day is two minutes (× 1440), so queued messages whose
                // daysBetween(now, created) exceeds that are dropped at startup instead of being
                // resent.
                if ((DateT.daysBetween(now, m.getCreated()) > 0.001388888888888889))
                    removeAt(i);
            }
        } catch (TableTException e) {
            if (Asserts.isEnabled())
                Asserts.failWithMessage(false, e.getLocalizedMessage());
        }
	}
	
	/**
	 * Precondition: m is never an ack, because acks are sent directly by the receiver service.
	 */
	private void sendMessage(final WearableMessage m) {
		
		if (Asserts.isEnabled())
			Asserts.assertTrue(!m.getPath().equals(WearableMessageReceiverService.ackPath));
		
		// The node lookup completes in a result callback, so the loop below runs later, not before
		// sendMessage returns.
		Wearable.NodeApi.getConnectedNodes(getClient()).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
			@Override
			public void onResult(NodeApi.GetConnectedNodesResult result) {
			
				for (Node node: result.getNodes()) {
					// An empty target sends to every connected node; otherwise only the node with
					// that id receives the message.
					if ((m.getTarget().equals("")) || (m.getTarget().equals(node.getId()))) {
						// The copy kept for this node is the one sent, so the node's ack removes it
						final WearableMessage sent = m.withTarget(node.getId());
						if (!m.getPath().equals(WearableMessageReceiverService.ackPath) && WearableMessage.needsAck(m.getPath())) {
							// A fresh per-node copy has no lastSent, so it is stamped and stored
							// for the ack to remove. When withTarget returned m itself, which
							// resendPending already stamped, it is only restamped.
							if (sent.getLastSent() == null) {
								sent.setLastSent(DateT.now());
                                try {
                                    INSTANCE.addOrReplace(sent);
                                } catch (TableTException e) {
                                    if (Asserts.isEnabled())
                                        Asserts.failWithMessage(false, e.getLocalizedMessage());
                                }
							} else {
								sent.setLastSent(DateT.now());
							}
						}
						// The receiver splits at the first '|' and echoes the id in its ack, so
						// path "x!" with id 7 goes out as "x!|7" and its ack removes the copy with
						// id 7.
						String path = LocalizedFormat.format("%1$s|%2$d", m.getPath(), sent.getId());
						
						LogT.verbose(LocalizedFormat.format("Sending message '%1$s' to '%2$s' (%3$s)...", path, node.getId(), node.getDisplayName()));
						Wearable.MessageApi.sendMessage(getClient(), node.getId(), path, m.getData());
					}
				}
			}
		});
	}
	
	private void resendPending() {
		final DateT start = DateT.now();
		// Batching is switched off in the finally block so it is reset even when the table throws.
		setBatching(true);
		try {
            for (TableRecord i = INSTANCE.cursorAtStart(); !INSTANCE.isLast(i); ) {
                final WearableMessage m = (WearableMessage) INSTANCE.next(i);
                // Acks and paths without '!' are never waited on, so any such stored records are
                // simply dropped.
                if (m.getPath().equals(WearableMessageReceiverService.ackPath)) {
                    INSTANCE.removeAt(i);
                    continue;
                }
                if (!WearableMessage.needsAck(m.getPath())) {
                    INSTANCE.removeAt(i);
                    continue;
                }
                // Only copies never sent, or last sent at least 30000 ms before this pass began,
                // go out again; measuring from start keeps one cutoff for the whole pass.
                if (m.getLastSent() == null || DateT.millisBetween(start, m.getLastSent()) >= 30000) {
                    m.setLastSent(DateT.now());
                    sendMessage(m);
                }
            }
		} catch (TableTException e) {
			if (Asserts.isEnabled())
				Asserts.failWithMessage(false, e.getLocalizedMessage());
		} finally {
			setBatching(false);
		}
	}
	
	public CloudSyncer.SyncTarget readableEntries() {
		return connectionCallback;
	}
	
	@Override
	public Comparable readRecord(CsvReader r) {
		return createMessage(r);
	}
	
	public WearableMessage createMessage(CsvReader r) {
		if (Asserts.isEnabled())
			Asserts.assertNotNull(r);
		return new WearableMessage(r);
	}

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    public void requestConnectedNodes(ResultCallback<NodeApi.GetConnectedNodesResult> callback) {
        Wearable.NodeApi.getConnectedNodes(getClient()).setResultCallback(callback);
    }

	public void writeMessage(CsvWriter w, WearableMessage e) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(w);
			Asserts.assertNotNull(e);
		}
		e.writeTo(w);
	}
	
	@Override
	public void writeRecord(CsvWriter w, Comparable e) {
		writeMessage(w, (WearableMessage)e);
	}

	/**
	 * A null payload is sent as the zero-length EMPTY array, which the receiver passes on as null.
	 * On IOException nothing is sent, and the error shows only through Asserts.
	 */
	public void sendPayload(String target, String path, Serializable payload) {
		try {
			if (payload == null) {
				sendBytes(target, path, WearableMessage.EMPTY);
			} else {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				final ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(payload);
				oos.close();
				sendBytes(target, path, baos.toByteArray());
			}
		} catch (IOException e) {
			if (Asserts.isEnabled())
				Asserts.failWithMessage(false, e.getLocalizedMessage());
		}
	}

	public void sendBytes(String target, String path, byte[] data) {
		sendMessage(new WearableMessage(target, path, data));
	}

	/**
	 * Built and connected on first use. Synchronized so that concurrent first calls share one
	 * client.
	 */
	public synchronized GoogleApiClient getClient() {
		if (client == null) {
			LogT.debug("Initializing Google API client...");
			client = new GoogleApiClient.Builder(ApplicationT.getInstance().getBaseContext()).addApi(Wearable.API).addConnectionCallbacks(this).build();
			client.connect();
		}
		return client;
	}

}
