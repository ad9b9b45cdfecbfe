/*
 * Routes NFC tags of the NfcV type to one activity through foreground dispatch. setMode picks how
 * the tag intent comes back. Mode 1 relaunches this same activity as the top instance. Mode 2
 * delivers the intent as an activity result under requestCode. setMode also fetches the default
 * adapter and builds the filter and tech list the first time it is needed. setListening then turns
 * dispatch on or off, so it does nothing useful until a non-disabled mode has been set. getStatus
 * reports MISSING until setMode has fetched an adapter.
 */
package it.ct.freestylelibre.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcV;

import it.ct.common.java.Asserts;
import it.ct.common.java.LogT;
import it.ct.common.java.LocalizedFormat;

public class NfcConnector {

  public enum NfcStatus {
    MISSING, DISABLED, ENABLED
  }

  public enum NfcMode {
    DISABLED(0), NFC_MODE_1(1), NFC_MODE_2(2);

    /**
     * For these three constants the code equals the ordinal, which is what the log in setMode
     * prints.
     */
    public final int code;

    NfcMode(final int code) {
      this.code = code;
    }
  }

  private final Activity activity;

  private NfcMode mode;

  private NfcAdapter adapter;

  private PendingIntent pendingIntent;

  private IntentFilter intentFilters[];

  private String techLists[][];

  public NfcConnector(final Activity activity) {
    this.mode = NfcMode.DISABLED;
    this.adapter = null;
    this.pendingIntent = null;
    this.intentFilters = null;
    this.techLists = null;
    this.activity = activity;
  }

  public NfcStatus getStatus() {
    if (this.adapter == null) {
      return (NfcStatus.MISSING);
    }

    if (!this.adapter.isEnabled()) {
      return (NfcStatus.DISABLED);
    }

    return (NfcStatus.ENABLED);
  }

  /**
   * Asking for the current mode again is a no-op, even with a different requestCode. A change
   * first cancels the old pending intent, so asking for DISABLED only tears the old one down.
   */
  public synchronized void setMode(final NfcMode newNfcMode, final int requestCode) {
    if (Asserts.isEnabled()) {
      Asserts.assertNotNull(newNfcMode);
      Asserts.assertNotNull(this.activity);
    }


    if (newNfcMode != this.mode) {
      if (this.pendingIntent != null) {
        this.pendingIntent.cancel();
        this.pendingIntent = null;
        this.mode = NfcMode.DISABLED;
      }

      if (newNfcMode != NfcMode.DISABLED) {
        if (this.adapter == null) {
          this.adapter = NfcAdapter.getDefaultAdapter(this.activity);
        }

        // Built once and reused across later mode changes.
        if (this.intentFilters == null) {
          this.techLists = new String[][] { { NfcV.class.getName() } };
          this.intentFilters = new IntentFilter[] { new IntentFilter() };

          this.intentFilters[0].addAction("android.nfc.action.TECH_DISCOVERED");
          this.intentFilters[0].addCategory("android.intent.category.DEFAULT");
        }

        switch (newNfcMode) {

        case NFC_MODE_1:
          // CLEAR_TOP with SINGLE_TOP hands the tag to the running instance of this activity,
          // through onNewIntent, rather than stacking a new one. FLAG_MUTABLE lets the system add
          // the tag extras.
          final Intent intent = new Intent(
              this.activity, this.activity.getClass());
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
              Intent.FLAG_ACTIVITY_SINGLE_TOP);
          this.pendingIntent = PendingIntent.getActivity(
              this.activity, requestCode, intent, PendingIntent.FLAG_MUTABLE);
          break;

        case NFC_MODE_2:
          // The tag intent arrives in the activity's onActivityResult under requestCode.
          this.pendingIntent = this.activity.createPendingResult(
              requestCode, new Intent(), 0);
          break;

        default:
          break;
        }

        this.mode = newNfcMode;
        LogT.info(LocalizedFormat.format("Changed NfcMode to %1$d", Integer.valueOf(this.mode.ordinal())));
      }
    }
  }

  /**
   * Enabling silently does nothing without an adapter, without a pending intent, or while NFC is
   * switched off. When disabling, any exception from the adapter is ignored.
   */
  public void setListening(final boolean newListening) {
    if (newListening) {
      LogT.info("setNfcListening(true)");
      if ((this.adapter != null) && (this.pendingIntent != null)) {
        if (this.adapter.isEnabled()) {
          this.adapter.enableForegroundDispatch(this.activity,
              this.pendingIntent, this.intentFilters, this.techLists);
        }
      }
    } else {
      LogT.info("setNfcListening(false)");
      if (this.adapter != null) {
        try {
          this.adapter.disableForegroundDispatch(this.activity);
        } catch (final Exception _x) {}
      }
    }
  }

}
