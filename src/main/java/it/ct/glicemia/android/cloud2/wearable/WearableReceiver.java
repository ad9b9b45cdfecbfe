/*
 * Handles messages from a wearable node by dispatching on the message path. Patch records go into
 * the patch table, and single or bulk measurements newer than the latest stored sensor reading are
 * inserted and reported to a LibreHelper. Parameter requests are answered and log text is appended
 * to a per-node file. Events are tracked, and a CGM status updates settings and may raise a
 * notification. Each branch returns when done, and an unknown path is only logged. The loading
 * state is raised for the whole call and lowered in finally, even on early return or exception.
 */
package it.ct.glicemia.android.cloud2.wearable;

import it.ct.common.android.ApplicationT;
import it.ct.common.android.Key;
import it.ct.common.android.AppNotificationBuilder;
import it.ct.common.android.cloud2.wearable.WearableMessageReceiverService;
import it.ct.common.java.DateT;
import it.ct.common.java.LogT;
import it.ct.common.java.FlagSet;
import it.ct.common.java.LocalizedFormat;
import it.ct.freestylelibre.java.LibrePatch;
import it.ct.freestylelibre.java.LibrePatchTable;
import it.ct.glicemia.R;
import it.ct.glicemia.android.ActivityGlicemiaPreferences;
import it.ct.glicemia.android.AppPaths;
import it.ct.glicemia_base.android.AppSettings;
import it.ct.glicemia.android.Glicemia;
import it.ct.glicemia.android.TextToSpeechHelper;
import it.ct.glicemia_base.android.LibreHelper;
import it.ct.glicemia_base.android.cloud2.wearable.GlicemiaWearableMessageSender;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.TableMisurazioni;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

import lombok.SneakyThrows;

public class WearableReceiver implements WearableMessageReceiverService.MessageListener
{
	/**
	 * Shared by all receivers; its settings are applied again before each show.
	 */
	private static final AppNotificationBuilder notifier = new AppNotificationBuilder();
	
	/**
	 * Notified after each measurement message that passes the checks below.
	 */
	private final LibreHelper libreHelper = new TextToSpeechHelper();

	@Override
	@SneakyThrows
	public void onMessage(String nodeId, String messagePath, Object messageData) throws FileNotFoundException
	{
		Glicemia.getInstance().setLoadingState(true);
		try
		{
			if (messagePath.equals(GlicemiaWearableMessageSender.PATCH_INSERT))
			{
				LibrePatch patch = (LibrePatch)messageData;
				if (patch == null)
					return;
				// Locks the table so that the contains check and the following add or lookup form
				// one step for other threads that lock it too.
				synchronized (LibrePatchTable.INSTANCE)
				{
					if (!LibrePatchTable.INSTANCE.contains(patch))
						LibrePatchTable.INSTANCE.add(patch);
					else
					{
						// For a known patch, the stored copy replaces the received one and is sent
						// back as an update with an empty node id. findExact may return null,
						// hence the check below.
						patch = (LibrePatch)LibrePatchTable.INSTANCE.findExact(patch);
						GlicemiaWearableMessageSender.sendPatchUpdate("", patch);
					}
					// The sensor id setting follows the patch that was just added or found.
					if (patch != null)
						AppSettings.sensorId.setValue(patch.getSerialId());
				}
				return;
			}

			if (messagePath.equals(GlicemiaWearableMessageSender.MEASUREMENT_INSERT))
			{
				// Takes the latest stored freestyle date; a measurement not strictly later is
				// dropped, so a resent measurement is not inserted twice.
				DateT dateLast = TableMisurazioni.INSTANCE.getLastFreestyleDate();
				Misurazione misurazione = (Misurazione)messageData;
				if (misurazione == null)
					return;
				if ((misurazione.getDate().compareDate(dateLast)) <= 0)
					return;
				LogT.debug(LocalizedFormat.format("Received misurazione %1$s %2$s",
						AppSettings.dateFormat.format(misurazione.getDate()),
						AppSettings.glicemiaFormats[0].formatDouble(misurazione.valoreIn(Misurazione.UnitaDiMisura.MG_DL))));
				TableMisurazioni.INSTANCE.insertMeasurement(misurazione);
				// Called with the patch code, the last date before this insert, the current time
				// and the measurement, with no flags.
				libreHelper.onReadCompleted(misurazione.getCodicePatch(), dateLast, DateT.now(), misurazione, FlagSet.EMPTY);
				return;
			}

			if (messagePath.equals(GlicemiaWearableMessageSender.MEASUREMENT_INSERT_MASSIVE))
			{
				// One threshold for the whole batch, read before any insert, so each element is
				// compared with the date stored before this message.
				DateT dateLast = TableMisurazioni.INSTANCE.getLastFreestyleDate();
				@SuppressWarnings("unchecked")
				ArrayList<Misurazione> misurazioni = (ArrayList<Misurazione>)messageData;
				if (misurazioni == null)
					return;
				// An empty list returns here, which also keeps get(0) below from throwing.
				if (misurazioni.size() == 0)
					return;
				for (Misurazione misurazione : misurazioni)
				{
					LogT.debug(LocalizedFormat.format("Received (massive) misurazione %1$s %2$s",
							AppSettings.dateFormat.format(misurazione.getDate()),
							AppSettings.glicemiaFormats[0].formatDouble(misurazione.valoreIn(Misurazione.UnitaDiMisura.MG_DL))));
					// Only measurements newer than dateLast are inserted; older ones are still
					// logged above.
					if ((misurazione.getDate().compareDate(dateLast)) > 0)
						TableMisurazioni.INSTANCE.insertMeasurement(misurazione);
				}
				// The helper is called once, with the first element, whether or not any element
				// was inserted.
				Misurazione misurazione = misurazioni.get(0);
				libreHelper.onReadCompleted(misurazione.getCodicePatch(), dateLast, DateT.now(), misurazione, FlagSet.EMPTY);
				return;
			}

			if (messagePath.equals(GlicemiaWearableMessageSender.PARAMETERS_REQUEST))
			{
				LogT.debug("Parameters requested, sending parameters");
				// The reply goes to the node that asked.
				GlicemiaWearableMessageSender.sendParameters(nodeId);
				return;
			}
			
			if (messagePath.equals(GlicemiaWearableMessageSender.WEAR_LOG_INSERT))
			{
				String lines = (String)messageData;
				if (lines == null)
					return;
				new File(AppPaths.glicemiaDirectory).mkdirs();
				// The name combines the date from formatWithDate with the sender's node id, so
				// each node gets its own log.
				String fileName = LogT.formatWithDate("Glicemia %2$s (%1$s).log", nodeId);
				File logFile = new File(AppPaths.glicemiaDirectory, fileName);
				PrintStream s = null;
				FileOutputStream output = null;
				try
				{
					// Append mode, so successive messages add to the same file. If the file cannot
					// be opened, FileNotFoundException leaves onMessage after the finally blocks
					// run.
					output = new FileOutputStream(logFile, true);
					s = new PrintStream(output);
					s.print(lines);
				}
				finally
				{
					if (s != null)
						s.close();
					// Closing the PrintStream already closes output; an IOException from this
					// second close is ignored.
					if (output != null)
						try { output.close(); } catch (IOException ignored) {}
				}
				return;
			}

			if (messagePath.equals(GlicemiaWearableMessageSender.EVENT_INSERT))
			{
				GlicemiaWearableMessageSender.Event event = (GlicemiaWearableMessageSender.Event)messageData;
				if (event == null)
					return;
				// Forwards the event fields unchanged.
				ApplicationT.getInstance().trackEvent(event.type, event.description, event.source, event.timestamp);
				return;
			}
			
			if (messagePath.equals(GlicemiaWearableMessageSender.CGM_STATUS))
			{
				GlicemiaWearableMessageSender.CgmStatus cgmStatus = (GlicemiaWearableMessageSender.CgmStatus)messageData;
				// A status from any node other than the configured CGM node is ignored; this check
				// runs before the null check.
				if (!nodeId.equals(AppSettings.cgmWearNodeId.readString()))
					return;
				
				if (cgmStatus != null)
				{
					// Batching groups the five setting writes and is switched off in finally even
					// if a write throws.
					Key.setBatching(true);
					try
					{
						// Fields are stored in this order: activated from running, running from
						// connected, battery from sensorState, last run from lastUpdate.
						AppSettings.cgmWearActivated.setValue(cgmStatus.running);
						AppSettings.cgmWearRunning.setValue(cgmStatus.connected);
						AppSettings.cgmWearBattery.setValue(cgmStatus.sensorState);
						AppSettings.cgmWearLastRun.setValue(cgmStatus.lastUpdate);
						AppSettings.cgmWearMessage.setValue(cgmStatus.message);
					}
					finally
					{
						Key.setBatching(false);
					}
				
					// Notifies only when sensorState is 10 or less and notifications are enabled;
					// for example, 8 notifies and 11 does not.
					if (cgmStatus.sensorState <= 10)
					{
						if (AppSettings.notification.readBoolean())
						{
							notifier.setTargetActivity(ActivityGlicemiaPreferences.class);
							// Repeats of notification id 2 are held at least 300000 ms, five
							// minutes, apart.
							notifier.setMinInterval(300000L);
							notifier.setId(2);
							notifier.setSmallIcon(R.drawable.ic_application);
							notifier.setSound(AppSettings.notificationSound.readUri(), AppSettings.notificationRepeat.readBoolean());
							notifier.setTitle(LocalizedFormat.formatId(R.string.notification_cgm_wear_battery, cgmStatus.sensorState));
							notifier.show();
						}
					}
				}
				return;
			}
						
			// Unknown paths are only logged.
			LogT.error(LocalizedFormat.format("Received unexpected message '%1$s' from '%2$s'", messagePath, nodeId));
		}
		finally
		{
			Glicemia.getInstance().setLoadingState(false);
		}
	}
}
