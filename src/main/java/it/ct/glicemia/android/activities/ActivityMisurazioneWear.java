/*
 * Main watch screen that reads an NFC sensor tag and shows a title with any NFC problem, the app
 * name and the version. An NFC intent can arrive three ways: as the launch intent in onCreate,
 * through onNewIntent, or through onActivityResult with one fixed request code. Each way ends in
 * processNfc. onResume turns on NFC listening and subscribes listeners to both session
 * broadcasters under one id; onPause undoes both and trims old data. The screen closes at once
 * while the CGM alarm is active, and permission callbacks restart ClockService when WearFeatures
 * reports support.
 */
package it.ct.glicemia.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ct.common.android.ApplicationT;
import it.ct.common.java.AppLog;
import it.ct.common.java.DateT;
import it.ct.common.java.Flags;
import it.ct.common.java.Maintain;
import it.ct.glicemia.R;
import it.ct.glicemia.android.cgm.CgmAlarmReceiver;
import it.ct.glicemia.android.watchfaces.ClockService;
import it.ct.glicemia_base.android.controls.GlucoseView5;
import it.ct.glicemia_base.java.AppSession;
import it.ct.glicemia_base.java.libre.LibreSession;

import unnamed.AppBase;
import unnamed.AppSettings;
import unnamed.BaseActivity;
import unnamed.ErrorReporter2;
import unnamed.IdProvider;
import unnamed.NfcConnector2;
import unnamed.NfcFlags;
import unnamed.NfcHandlers;
import unnamed.NfcStatus;
import unnamed.StringUtil;
import unnamed.WearFeatures;
import unnamed.WearInit;

@Maintain
public class ActivityMisurazioneWear extends BaseActivity {

    //Vars
    private final IdProvider idProvider = new IdProvider();
    private final NfcConnector2 nfcConnector = new NfcConnector2(this);

    //GUI's
    private LinearLayout linearLayoutContainer;
    private TextView textViewTitle;
    private GlucoseView5 glucoseView;

    //processNfc
    private void processNfc(Intent intent) {
        // The flags are the base NFC flags plus DEFAULT. They pick the handler, are passed to it,
        // and go with any error report.
        Flags nfcFlags = NfcHandlers.baseFlags.add(NfcFlags.DEFAULT);
        // Intents that are not NFC intents are ignored.
        if (NfcConnector2.isNfcIntent(intent)) {
            try {
                NfcHandlers.handlerFor(nfcFlags).handle(this, intent, nfcFlags);
            } catch (Throwable tr) {
                ErrorReporter2.report(tr, nfcFlags);
            }
        }
    }

    //onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        WearInit.initialize(this);
        super.onCreate(savedInstanceState);

        //Initialize
        ApplicationT.getApplication().initialize(
                Flags.build(
                        it.ct.common.android.ApplicationT.INIT_ALL,
                        it.ct.common.android.ApplicationT.INIT_ASYNC,
                        it.ct.common.android.ApplicationT.INIT_ONCE)
        );

        //Wearable
        setContentView(R.layout.activity_misurazione);
        setAmbientEnabled();

        //GUI's
        linearLayoutContainer = (LinearLayout) findViewById(R.id.linear_layout_container);
        textViewTitle = (TextView) findViewById(R.id.text_view_title);
        glucoseView = (GlucoseView5) findViewById(R.id.glucose_view);

        //NFC
        nfcConnector.reset();

        //Check (NFC)
        Intent intent = getIntent();
        if (NfcConnector2.isNfcIntent(intent)) {
            AppLog.info(StringUtil.reveal("^v?B5)/.)_5)r)u;)s_J@B_u?.)?."));
            processNfc(intent);
            // After a launch by NFC tag, the screen closes again when ClockService.visible is set,
            // so only the processing is done.
            if (ClockService.visible) finish();
        }
    }

    //onPause
    @Override
    public void onPause() {
        try {
            // Errors while stopping or unsubscribing are logged and do not prevent the trim and
            // super.onPause below.
            nfcConnector.setListening(false);
            AppSession.INSTANCE.broadcaster.unsubscribe(idProvider.get());
            LibreSession.INSTANCE.broadcaster.unsubscribe(idProvider.get());
        } catch (Throwable tr) {
            ErrorReporter2.log(tr);
        }
        // Drops data older than the current time minus the retention setting on every pause.
        AppBase.trimBefore(DateT.getSysdate().sub(AppSettings.retention));
        super.onPause();
    }

    //onResume
    @Override
    public void onResume() {
        super.onResume();

        //Activated
        if (CgmAlarmReceiver.isActivated()) {
            AppLog.info("CGM is enabled");
            finish();
            return;
        }

        //GUI's
        onRefresh();
        try {

            //NFC
            nfcConnector.setListening(true);

            //Subscribe
            AppSession.INSTANCE.broadcaster.subscribe(new Listener<>(), idProvider.get());
            LibreSession.INSTANCE.broadcaster.subscribe(new Listener<>(), idProvider.get());
        } catch (Throwable tr) {
            AppLog.error(tr);
        }
    }

    //onActivityResult - MODE_2 (NFC)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        AppLog.verbose("NFC - 'onActivityResult' called (MODE_2)");
        // Only results with this request code go to processNfc; others are handled by super alone.
        if (requestCode == 1804061016) processNfc(intent);
    }

    //onEnterAmbient
    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        onRefresh();
    }

    //onExitAmbient
    @Override
    public void onExitAmbient() {
        super.onExitAmbient();
        onRefresh();
    }

    //onNewIntent - MODE_1 (NFC)
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLog.verbose("NFC - 'onNewIntent' called (MODE_1)");
        processNfc(intent);
    }

    //onRefresh
    @Override
    public void onRefresh() {
        try {

            //Validations
            if (linearLayoutContainer == null) return;
            if (textViewTitle == null) return;
            if (glucoseView == null) return;

            //Title
            String text = "";
            // Status code 0 shows the NFC-missing hint and 1 the NFC-disabled hint; any other code
            // leaves the hint empty.
            switch (NfcStatus.code(nfcConnector.state())) {
                case 0:
                    text = getString(R.string.hint_nfc_missing);
                    break;
                case 1:
                    text = getString(R.string.hint_nfc_disabled);
                    break;
            }
            // Argument 3 is printed first: hint H gives "H", a newline, then "name version". With
            // no hint the first line is blank.
            textViewTitle.setText(StringUtil.format("%3$s\n%1$s %2$s", ApplicationT.getAppName(), ApplicationT.getAppVersion(), text));
        } catch (Throwable tr) {
            AppLog.error(tr);
        }
    }

    //onRequestPermissionsResult
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (WearFeatures.isSupported()) {
            //noinspection DuplicatedCode
            {
                //Stop
                Intent intent = new Intent(this, ClockService.class);
                // Stopping and then starting restarts ClockService after the permission result;
                // without WearFeatures support nothing happens.
                stopService(intent);

                //Start
                startService(intent);
            }
        }
    }

    //onUpdateAmbient
    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();
        onRefresh();
    }

    //validateRequestPermissionsRequestCode
    @Override
    public void validateRequestPermissionsRequestCode(int requestCode) {
        super.validateRequestPermissionsRequestCode(requestCode);
        if (WearFeatures.isSupported()) {
            //noinspection DuplicatedCode
            {
                //Stop
                Intent intent = new Intent(this, ClockService.class);
                // Same restart as in onRequestPermissionsResult, done after the request code check
                // in super.
                stopService(intent);

                //Start
                startService(intent);
            }
        }
    }
}
