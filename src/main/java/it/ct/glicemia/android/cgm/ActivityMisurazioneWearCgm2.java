/*
 * Runs the screen that waits for a CGM sensor read over NFC and then closes. onCreate finds the
 * views, sets up the NFC connector, wakes the screen at minimum brightness and schedules a
 * 15-second timeout. Between onResume and onPause, NFC is enabled and reported messages are copied
 * into AppSettings.lastMessage. An NFC intent from onNewIntent, or from onActivityResult with the
 * matching request code, goes to processNfc, which cancels the timeout and finishes. If the
 * timeout fires first, onWaitTimeout shows a message and finishes; the ambient callbacks redraw
 * the title through onRefresh.
 */
package it.ct.glicemia.android.cgm;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ct.common.android.ApplicationT;
import it.ct.common.java.AppLog;
import it.ct.common.java.Flags;
import it.ct.common.java.Maintain;
import it.ct.glicemia.R;
import it.ct.glicemia_base.android.controls.GlucoseView5;

import unnamed.AppSettings;
import unnamed.BaseActivity;
import unnamed.ErrorReporter2;
import unnamed.IdProvider;
import unnamed.NfcConnector2;
import unnamed.NfcFlags;
import unnamed.NfcHandlers;
import unnamed.NfcStatus;
import unnamed.Scheduler;
import unnamed.StringUtil;
import unnamed.WearInit;

@Maintain
public class ActivityMisurazioneWearCgm2 extends BaseActivity
{
  /**
   * Longest wait, in milliseconds, for a sensor read before onWaitTimeout closes the activity.
   */
  private static final long WAIT_TIME_MAX_MS = 15000L;
  private LinearLayout linearLayoutContainer;
  private TextView textViewTitle;
  private GlucoseView5 glucoseView;
  /**
   * Key for the onShow registration, so onPause removes exactly the listener that onResume added.
   */
  private final IdProvider id = new IdProvider();
  /**
   * Handle returned by Scheduler.postDelayed, kept so that processNfc can cancel the pending
   * timeout.
   */
  private Object postDelayed;
  private final NfcConnector2 nfcConnector = new NfcConnector2(this);
  /**
   * Stores the text of each reported message in AppSettings.lastMessage and ignores the flags; it
   * is active only while the activity is resumed.
   */
  private final ErrorReporter2.MessageListener onShow = new ErrorReporter2.MessageListener()
  {
    @Override
    public final void onMessage(String str, Flags flags)
    {
      AppSettings.lastMessage.setValue(str);
    }
  };

  @Override
  public void onRefresh()
  {
    try
    {
      // The ambient callbacks can call this before onCreate has found the views, so a missing view
      // makes it return without drawing.
      if (this.linearLayoutContainer == null)
        return;
      if (this.textViewTitle == null)
        return;
      if (this.glucoseView == null)
        return;
      String hint;
      // Status index 0 gives the "NFC missing" hint, index 1 gives the "NFC disabled" hint, and
      // any other value gives an empty hint.
      switch (NfcStatus.indexOf(this.nfcConnector.getStatus()))
      {
      default:
        hint = "";
        break;
      case 0:
        hint = getString(R.string.hint_nfc_missing);
        break;
      case 1:
        hint = getString(R.string.hint_nfc_disabled);
      }
      // The hint is the first argument in the output although it is the third parameter; with NFC
      // disabled the text is the hint, a newline, then the app name and version, and with an empty
      // hint the first line is blank.
      this.textViewTitle.setText(StringUtil.format("%3$s\n%1$s %2$s", new Object[] { ApplicationT.getAppName(), ApplicationT.getAppVersion(), hint }));
      return;
    }
    catch (Throwable e)
    {
      // Errors are logged and not rethrown, so a failed refresh cannot break the ambient or
      // lifecycle callbacks that call it.
      AppLog.error(e);
    }
  }

  @Override
  public void onEnterAmbient(Bundle bundle)
  {
    super.onEnterAmbient(bundle);
    onRefresh();
  }

  @Override
  public void onExitAmbient()
  {
    onRefresh();
    super.onExitAmbient();
  }

  @Override
  public void onUpdateAmbient()
  {
    super.onUpdateAmbient();
    onRefresh();
  }

  @Override
  public void onCreate(Bundle bundle)
  {
    WearInit.apply(this);
    super.onCreate(bundle);
    ApplicationT.getApplication().initialize(Flags.build(ApplicationT.INIT_ALL, ApplicationT.INIT_ONCE));
    setContentView(R.layout.activity_misurazione);
    setAmbientEnabled();
    this.linearLayoutContainer = ((LinearLayout)findViewById(R.id.linear_layout_container));
    this.textViewTitle = ((TextView)findViewById(R.id.text_view_title));
    this.glucoseView = ((GlucoseView5)findViewById(R.id.glucose_view));
    NfcConnector2 connector = this.nfcConnector;
    NfcConnector2.Mode mode = NfcConnector2.Mode.DISABLED;
    // The connector is only initialized here; it is switched on in onResume and off in onPause.
    connector.initialize();
    // Wake the screen, keep it on and show above the lock screen
    getWindow().setFlags(6816768, 6816768);
    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
    // With the screen kept on, brightness 0.0 asks the window for its dimmest setting.
    layoutParams.screenBrightness = 0.0F;
    getWindow().setAttributes(layoutParams);
    // Scheduled last, after the views and NFC exist; if no NFC intent is processed within 15000
    // ms, onTimeout calls onWaitTimeout.
    this.postDelayed = Scheduler.postDelayed(WAIT_TIME_MAX_MS, () -> onTimeout(this));
  }

  // Runs when no sensor was read within the waiting time
  private void onWaitTimeout()
  {
    // Showing the message and finishing sit in separate try blocks, so the activity still closes
    // if the message fails.
    try
    {
      ErrorReporter2.showMessage(R.string.msg_cgm_timeout, ErrorReporter2.MESSAGE_FLAGS);
    }
    catch (Throwable e)
    {
      AppLog.error(e);
    }
    try
    {
      finish();
    }
    catch (Throwable e)
    {
      AppLog.error(e);
    }
  }

  private void processNfc(Intent intent)
  {
    // The same flags choose the handler and go with any error report.
    Flags flags = NfcHandlers.READ_FLAGS.add(NfcFlags.CGM);
    // An intent that is not NFC is ignored completely, so the timeout stays pending and the
    // activity stays open.
    if (NfcConnector2.isNfcIntent(intent))
      try
      {
        NfcHandlers.get(flags).handleIntent(this, intent, flags);
      }
      catch (Throwable e)
      {
        ErrorReporter2.report(e, flags);
      }
      finally
      {
        // This runs whether handling succeeds or throws, so the timeout message cannot appear
        // after a read and the activity always closes.
        Scheduler.cancel(this.postDelayed);
        this.postDelayed = null;
        finish();
      }
  }

  @Override
  public void onPause()
  {
    ErrorReporter2.messageListeners.unregister(this.id.getId());
    // NFC is turned off before super.onPause, the reverse of onResume, which turns it on after
    // super.onResume.
    this.nfcConnector.setEnabled(false);
    super.onPause();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    this.nfcConnector.setEnabled(true);
    ErrorReporter2.messageListeners.register(this.onShow, this.id.getId());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    super.onActivityResult(requestCode, resultCode, intent);
    AppLog.debug(StringUtil.decode("^X!yb(bZ,>Iv@-H-@c$wACR@Zbv%RRwDbn83KL)\ro"));
    // Only results carrying this request code are treated as NFC reads.
    if (requestCode == 1804061016)
      processNfc(intent);
  }

  @Override
  public void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    AppLog.debug(StringUtil.decode("^iI[717n;-iQ]K-,Q-,n7OU66QP7Whjcd&eE"));
    processNfc(intent);
  }

  /**
   * Static entry point used by the scheduled lambda; it forwards to the private onWaitTimeout.
   */
  public static void onTimeout(ActivityMisurazioneWearCgm2 activity)
  {
    activity.onWaitTimeout();
  }
}
