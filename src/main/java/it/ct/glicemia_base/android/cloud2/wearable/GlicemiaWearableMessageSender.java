/*
 * Builds and sends glucose-app messages to a wearable node through the shared WearableApiClient.
 * Each message pairs a path, made of messagePrefix plus a topic and action, with a Serializable
 * payload. The payload is a list of recent measurements, a snapshot of settings, a CGM start
 * request, a patch, or null for plain commands. The nested Serializable classes are the payload
 * shapes, so the receiving side must deserialize them with matching fields and serialVersionUID.
 */
package it.ct.glicemia_base.android.cloud2.wearable;

import static it.ct.common.android.cloud2.wearable.WearableMessageReceiverService.messagePrefix;

import it.ct.common.android.cloud2.wearable.WearableApiClient;
import it.ct.common.java.Asserts;
import it.ct.common.java.DateT;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.LogT;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;
import it.ct.freestylelibre.java.LibrePatch;
import it.ct.glicemia_base.android.AppSettings;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.TableMisurazioni;

import java.io.Serializable;
import java.util.ArrayList;

public class GlicemiaWearableMessageSender {

	/**
	 * Each path is messagePrefix followed by a topic and an action, and is passed as the message
	 * path to sendPayload.
	 */
	public static final String MEASUREMENT_INSERT = messagePrefix + "/misurazione/insert";
	public static final String MEASUREMENT_INSERT_MASSIVE = messagePrefix + "/misurazione/insert_massive";
	public static final String WEAR_LOG_INSERT = messagePrefix + "/wear_log/insert";
	public static final String EVENT_INSERT = messagePrefix + "/event/insert";
	public static final String PATCH_INSERT = messagePrefix + "/freestylelibre_patch/insert";
	public static final String PATCH_UPDATE = messagePrefix + "/freestylelibre_patch/update";
	public static final String PARAMETERS_REQUEST = messagePrefix + "/parameters/request";
	public static final String PARAMETERS_INSERT = messagePrefix + "/parameters/insert";
	public static final String CGM_REQUEST_STATUS = messagePrefix + "/cgm/request_status";
	public static final String CGM_STATUS = messagePrefix + "/cgm/status";
	public static final String CGM_START = messagePrefix + "/cgm/start";
	public static final String CGM_STOP = messagePrefix + "/cgm/stop";
	public static final String CGM_EXECUTE = messagePrefix + "/cgm/execute";

	/**
	 * Collects recent FreeStyle Libre readings, newest first, and sends them together in one
	 * MEASUREMENT_INSERT_MASSIVE message.
	 */
	public static void sendMassiveMeasurements(String nodeId) {
		// The cutoff is 10/30 (about 0.33) of a day before now, and the first reading older than
		// it ends the scan.
		DateT dt = DateT.now().minusDays(10.0 / 30.0);
		ArrayList<Misurazione> mlist = new ArrayList<Misurazione>(64);
		try {
			// Holds the table's lock for the whole backward walk, so code that synchronizes on the
			// same instance cannot move records under the cursor.
			synchronized (TableMisurazioni.INSTANCE) {
				TableRecord cr = TableMisurazioni.INSTANCE.cursorAtEnd();
				while (!TableMisurazioni.INSTANCE.isFirst(cr)) {
					Misurazione m = (Misurazione) TableMisurazioni.INSTANCE.previous(cr);
					// The loop stops at the first reading older than the cutoff instead of
					// skipping it, which relies on the records being stored in date order. A
					// reading dated exactly at the cutoff is still kept.
					if (m.getDate().compareDate(dt) < 0)
						break;

					if (m.getTipo() != Misurazione.TipoMisurazione.FREESTYLE_LIBRE)
						continue;

					// Integer.MIN_VALUE marks a reading with no corrected mg/dL value, and such
					// readings are left out.
					if (m.valoreCorrettoIn(Misurazione.UnitaDiMisura.MG_DL) == Integer.MIN_VALUE)
						continue;

					LogT.debug(LocalizedFormat.format("Sending (massive) misurazione %1$s %2$s",
							AppSettings.dateFormat.format(m.getDate()),
							AppSettings.glicemiaFormats[0].formatDouble(m.valoreIn(Misurazione.UnitaDiMisura.MG_DL))));
					mlist.add(m);
				}
			}
		} catch (TableTException t) {
			// This should never happen.
			if (Asserts.isEnabled()) Asserts.assertTrue(false);
		}

		// An empty list is not sent, so no message goes out when no reading qualifies.
		if (mlist.size() > 0)
			WearableApiClient.INSTANCE.sendPayload(nodeId, MEASUREMENT_INSERT_MASSIVE, mlist);
	}

	/**
	 * The field initializers read the current settings, so each new Parameters is a snapshot taken
	 * when sendParameters builds it. The thresholds are read as floats and widened to double.
	 */
	public static class Parameters implements Serializable {
		static final long serialVersionUID = 20161224221500L;

		public final int unitsSetting = AppSettings.glicemiaUnitOfMeasure.readInt();
		public final double highThreshold = AppSettings.glicemiaMaxMgdl.readFloat();
		public final double lowThreshold = AppSettings.glicemiaMinMgdl.readFloat();
		public final boolean alarmsEnabled = AppSettings.notification.readBoolean();
		public final int alarmDelay = AppSettings.logLevel.readInt();
	}

	public static class Event implements Serializable {
		static final long serialVersionUID = 20161224221500L;

		public String type;
		public String description;
		public String source;
		public long timestamp;
	}

	public static class CgmStatus implements Serializable {
		static final long serialVersionUID = 20161224221500L;

		public boolean running;
		public boolean connected;
		public String message;
		public int sensorState;
		public DateT lastUpdate;
	}

	public static class CgmStart implements Serializable {
		static final long serialVersionUID = 20161224221500L;

		public CgmStart(int minutes, boolean autostart) {
			this.minutes = minutes;
			this.autostart = autostart;
		}
		public final int minutes;
		public final boolean autostart;
	}

	public static void sendCgmStart(String nodeId, int minutes, boolean autostart) {
		WearableApiClient.INSTANCE.sendPayload(nodeId, CGM_START, new CgmStart(minutes, autostart));
	}

	/**
	 * A null patch is skipped rather than sent.
	 */
	public static void sendPatchUpdate(String nodeId, LibrePatch patch) {
		if (patch != null)
			WearableApiClient.INSTANCE.sendPayload(nodeId, PATCH_UPDATE, patch);
	}

	public static void sendParameters(String nodeId) {
		WearableApiClient.INSTANCE.sendPayload(nodeId, PARAMETERS_INSERT, new Parameters());
	}

	public static void requestCgmStatus(String nodeId) {
		// The request carries no data, and the path alone tells the receiver what is asked.
		WearableApiClient.INSTANCE.sendPayload(nodeId, CGM_REQUEST_STATUS, (Serializable) null);
	}

	public static void sendCgmStop(String nodeId) {
		WearableApiClient.INSTANCE.sendPayload(nodeId, CGM_STOP, (Serializable) null);
	}

	public static void sendCgmExecute(String nodeId) {
		WearableApiClient.INSTANCE.sendPayload(nodeId, CGM_EXECUTE, (Serializable) null);
	}
}
