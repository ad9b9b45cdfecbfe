/*
 * Shows the latest glucose measurement from AppSession.measurements through a glucose view, a
 * status line and a chart, and starts an NFC reader thread when a tag intent arrives. The launch
 * intent and activity results both go through processNfc, which interrupts any reader held in the
 * thread field before starting another. The chart selection is kept in
 * ActivityMisurazioneChart.KEY_CHART_SELECTION, restored on init and updated when the user taps
 * the chart. The NFC connector is enabled in onResume and disabled in onPause, after the reader
 * has been stopped.
 */
package it.ct.glicemia.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import it.ct.common.java.AppLog;
import it.ct.common.java.DateT;
import it.ct.common.java.Flags;
import it.ct.common.java.Maintain;
import it.ct.common.android.GlucoseStatus;
import it.ct.glicemia.R;
import it.ct.glicemia_base.android.chart2.ChartGlucose;
import it.ct.glicemia_base.android.controls.GlucoseView5;
import it.ct.glicemia_base.java.AppSession;
import it.ct.glicemia_base.java.Misurazione;

import unnamed.AbstractMeasurementActivity;
import unnamed.AlarmSettings;
import unnamed.ChartView;
import unnamed.ErrorReporter;
import unnamed.GlucoseStatusFormatter;
import unnamed.NfcConnector;
import unnamed.NfcReaderFactory;
import unnamed.StringFormatter;

@Maintain
public class ActivityMisurazioneCgm extends AbstractMeasurementActivity<Misurazione> {

    private GlucoseView5 glucoseView;
    private TextView textViewStatus;
    private ChartGlucose chartGlucose;

    /**
     * Holds the running reader or null. It is volatile so the unlocked check in stopThread sees
     * assignments made by other calls.
     */
    private volatile Thread thread;
    /**
     * Re-entry guard for setSelectedDate, tested and set while holding the lock on this.
     */
    private boolean updating = false;
    private final NfcConnector nfcConnector = new NfcConnector(this);

    private void processNfc(Intent intent) {
        stopThread();
        final Flags flags = NfcReaderFactory.flags;
        final boolean isTag = NfcConnector.isTag(intent);
        // Intents that are not tags start nothing, so no reader runs after stopThread.
        if (isTag) {
            try {
                // If reader is null, this throws before create is reached, and the catch below
                // reports the failure with the flags.
                NfcReaderFactory.reader.getClass();
                thread = NfcReaderFactory.create(flags).start(this, intent, flags);
            }
            catch (Throwable ex) {
                // On any failure the field stays null, because stopThread cleared it and the
                // assignment never happened.
                ErrorReporter.report(ex, flags);
            }
        }
    }

    @Override
    public void onCreateActions() {
        super.onCreateActions();
        if (chartGlucose != null) {
            // A tap at chart position x becomes a date, is stored in the shared key read by
            // ActivityMisurazioneChart, and triggers a refresh. onCleared leaves the stored
            // selection unchanged.
            chartGlucose.listener = new ChartView.Listener() {
                @Override
                public void onCleared() {
                }

                @Override
                public void onSelected(float x) {
                    final DateT newDate = DateT.fromFloat(x);
                    ActivityMisurazioneChart.KEY_CHART_SELECTION.set(newDate);
                    refresh();
                }
            };
        }
        AppLog.log(StringFormatter.plain("^Cx;$<$Ut;Pq#%q$|#))q1"));
        processNfc(getIntent());
    }

    @Override
    public void onInitControls() {
        super.onInitControls();
        setTable(AppSession.measurements);

        if (AlarmSettings.dimScreen.isEnabled()) {
            final WindowManager.LayoutParams layout = getWindow().getAttributes();
            // A screenBrightness of 0 asks the window for its lowest brightness while dim-screen
            // is enabled.
            layout.screenBrightness = 0f;
            getWindow().setAttributes(layout);
        }
        if (chartGlucose != null) {
            // The saved selection is restored, and the label markers and flags are copied from
            // ActivityMisurazioneChart so both charts are set up the same way.
            chartGlucose.setSelectedDate(ActivityMisurazioneChart.KEY_CHART_SELECTION.get());
            chartGlucose.xLabelMarkers = ActivityMisurazioneChart.LABELS_TOP;
            chartGlucose.yLabelMarkers = ActivityMisurazioneChart.LABELS_BOTTOM;
            chartGlucose.setFlags(ActivityMisurazioneChart.GLUCOSE_CHART_FLAGS);
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        if (glucoseView != null) {
            glucoseView.invalidate();
        }
        if (chartGlucose != null) {
            chartGlucose.redraw();
        }
        final Misurazione misurazione = AppSession.measurements.lastMeasurement(null, null);
        if (textViewStatus != null) {
            // The status line stays empty when there is no measurement or no status maps to its
            // value.
            String text = "";
            if (misurazione != null) {
                GlucoseStatus status = GlucoseStatusFormatter.statusFor(misurazione.getGlicemiaMgDl(), Integer.MIN_VALUE);
                if (status != null) {
                    text = status.text;
                }
            }
            textViewStatus.setText(text);
        }
    }

    private void stopThread() {
        // The cheap unlocked check skips the lock when nothing runs. The check inside the lock
        // covers a concurrent call that has already cleared the field.
        if (thread != null) {
            synchronized (this) {
                if (thread != null) {
                    AppLog.log(StringFormatter.plain("^hnI,cR.Nnzdn.AcR.N!ncJCCzC>Un$zAAzC>nHANnI,cR.N"));
                    thread.interrupt();
                    thread = null;
                }
            }
        }
    }

    @Override
    public int getContextMenuId(View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        return Integer.MIN_VALUE;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_glicemia_misurazione_cgm;
    }

    @Override
    public int getOptionsMenuId() {
        return Integer.MIN_VALUE;
    }

    @Override
    public int getTableOffset(Object freshSource, int index) {
        // Without a chart this returns Integer.MIN_VALUE, and it returns -1 when the chart finds
        // no manual measurement. Otherwise it returns that measurement's index in the table.
        if (chartGlucose == null) {
            return Integer.MIN_VALUE;
        }
        final Misurazione targetMeasurement = chartGlucose.findMeasurement(Misurazione.TipoMisurazione.MANUALE);
        if (targetMeasurement == null) {
            return -1;
        }
        return AppSession.measurements.indexOf(targetMeasurement);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.log(StringFormatter.plain("^yC]\nZ\nDvzs-ONO->M=.;%-\ns(%%=)"));
        // Results re-enter the same NFC path as the launch intent, replacing any reader still
        // running.
        processNfc(data);
    }

    @Override
    public void onCreateControls() {
        super.onCreateControls();
        glucoseView = getViewById(R.id.id_glucose_view);
        textViewStatus = getViewById(R.id.text_view_status);
        chartGlucose = getViewById(R.id.id_chart);

    }

    @Override
    public void onPause() {
        // The reader is interrupted before the connector is disabled and before the base pause
        // runs.
        stopThread();
        nfcConnector.setEnabled(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        nfcConnector.setEnabled(true);
        refresh();
    }

    @Override
    public void onSetControlValues(SharedPreferences prefs) {
        super.onSetControlValues(prefs);
        // Each time values are set, the selection moves to the current time. Back is disabled and
        // the up button acts as back.
        setSelectedDate(DateT.getSysdate());
        setBackEnabled(false);
        setUpWorksAsBack(true);
    }

    public void setSelectedDate(DateT selectedDate) {
        if (chartGlucose == null) {
            return;
        }
        synchronized (this) {
            // Only the check and set are locked. A nested call, for example from onRefresh,
            // returns at once without changing the date.
            if (updating) {
                return;
            }
            else {
                updating = true;
            }
        }
        chartGlucose.setSelectedDate(selectedDate);
        onRefresh();
        // The flag is cleared only after the refresh has finished, so later calls are accepted
        // again.
        updating = false;
    }

}
