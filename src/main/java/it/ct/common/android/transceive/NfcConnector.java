/*
 * Sets up Android NFC foreground dispatch so that tags offering NfcV are delivered to one activity
 * while it listens. setMode looks up the default adapter lazily, builds the tech list and intent
 * filter once, and creates a pending intent whose target depends on the chosen mode.
 * setNfcListening then turns dispatch on or off using that state. setMode must run before
 * setNfcListening(true), which otherwise does nothing because the adapter or pending intent is
 * still null.
 */
package it.ct.common.android.transceive;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcV;

import it.ct.common.java.Asserts;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.LogT;

public class NfcConnector {

	private final Activity activity;
	private NfcMode mode = NfcMode.DISABLED;
	private NfcAdapter adapter = null;
	private PendingIntent pendingIntent = null;
	private IntentFilter[] intentFilters = null;
	private String[][] techLists = null;

	public enum NfcMode {
		DISABLED(0),
		NFC_MODE_1(1),
		NFC_MODE_2(2);

		public final int value;

		private NfcMode(int code) {
			value = code;
		}
	}

	public enum NfcStatus {
		MISSING,
		DISABLED,
		ENABLED
	}

	public NfcConnector(Activity a) {
		activity = a;
	}

	public NfcStatus getStatus() {
		// A null adapter means either no NFC hardware was found or setMode has not yet asked for
		// one.
		return adapter == null ? NfcStatus.MISSING : !adapter.isEnabled() ? NfcStatus.DISABLED : NfcStatus.ENABLED;
	}

	public synchronized void setMode(NfcMode value, int requestCode) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(value);
			Asserts.assertNotNull(activity);
		}

		// Requesting the current mode again keeps the existing pending intent. Switching to
		// DISABLED only cancels the old intent and registers nothing new.
		if (value != mode) {
			//cancel any existing pending intent
			if (pendingIntent != null) {
				pendingIntent.cancel();
				pendingIntent = null;
				mode = NfcMode.DISABLED;
			}

			//if requested, register for NFC handling
			if (value != NfcMode.DISABLED) {

				//get the default NFC adapter, if any
				if (adapter == null) {
					adapter = NfcAdapter.getDefaultAdapter(activity);
				}

				//setup nfc intent filters for NfcV reader
				if (intentFilters == null) {
					// Built once and kept across mode changes, so foreground dispatch matches only
					// tags that offer the NfcV technology.
					techLists = new String[][] { new String[] { NfcV.class.getName() } };
					intentFilters = new IntentFilter[] { new IntentFilter() };
					intentFilters[0].addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
					intentFilters[0].addCategory(Intent.CATEGORY_DEFAULT);
				}

				//initialize a pending intent based on requested mode
				switch (value) {
					case NFC_MODE_1:
						Intent intent = new Intent(activity, activity.getClass());
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// The intent is mutable so the system can add the tag extras when it
						// fires.
						pendingIntent = PendingIntent.getActivity(activity, requestCode, intent, PendingIntent.FLAG_MUTABLE);
						break;

					case NFC_MODE_2:
						pendingIntent = activity.createPendingResult(requestCode, new Intent(), 0);
						break;
				}

				mode = value;
				LogT.debug(LocalizedFormat.format("Changed NfcMode to %1$d", new Object[] { mode.ordinal() }));
			}
		}
	}

	public void setNfcListening(boolean value) {

		if (value) {
			LogT.debug("setNfcListening(true)");
			// Dispatch is enabled only when NFC is switched on. Otherwise the call is skipped
			// without any error.
			if (adapter != null && pendingIntent != null && adapter.isEnabled()) {
				adapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, techLists);
			}
			
		} else {
			LogT.debug("setNfcListening(false)");
			if (adapter != null) {
				// Any exception from disabling is ignored, so disabling without a prior enable
				// does not propagate an error.
				try {
					adapter.disableForegroundDispatch(activity);
				} catch (Exception ex) {}
			}
		}
	}
}
