/*
 * Watch screen that shows the glucose chart. onCreate sets the chart's flags and its top and
 * bottom labels, and makes a swipe close the screen. onResume trims old data, refreshes,
 * subscribes to both session broadcasters under one id and centres the chart on the current time.
 * The screen closes on entering ambient mode or while the CGM alarm is active.
 */
package it.ct.glicemia.android.activities;

import android.os.Bundle;
import android.view.View;

import androidx.wear.widget.SwipeDismissFrameLayout;

import it.ct.common.android.ApplicationT;
import it.ct.common.java.DateT;
import it.ct.common.java.Flags;
import it.ct.common.java.Maintain;
import it.ct.glicemia.R;
import it.ct.glicemia.android.cgm.CgmAlarmReceiver;
import it.ct.glicemia_base.android.chart2.ChartBase;
import it.ct.glicemia_base.android.chart2.ChartGlucose;
import it.ct.glicemia_base.java.AppSession;
import it.ct.glicemia_base.java.libre.LibreSession;

import java.util.Objects;

import unnamed.AppBase;
import unnamed.AppSettings;
import unnamed.BaseActivity;
import unnamed.BaseChart;
import unnamed.IdProvider;
import unnamed.WearInit;

@Maintain
public class ActivityMisurazioneWearChart extends BaseActivity {

    //Const's
    public static final ChartBase.LabelKind[] LABELS_TOP = {ChartBase.LabelKind.NEW_LINE_IF_ROUND,
            ChartBase.LabelKind.GLICEMIA, ChartBase.LabelKind.DERIVATIVE, ChartBase.LabelKind.SERIAL_ID};
    /**
     * Label kinds shown below the chart, in this order.
     */
    public static final ChartBase.LabelKind[] LABELS_BOTTOM = {ChartBase.LabelKind.TIME_AND_DELTA,
            ChartBase.LabelKind.NEW_LINE};

    //Vars
    private final IdProvider idProvider = new IdProvider();

    //GUI's
    private SwipeDismissFrameLayout swipeDismissFrameLayout;
    private ChartGlucose chart;

    //onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        WearInit.initialize(this);
        super.onCreate(savedInstanceState);

        //Initialize
        ApplicationT.getApplication().initialize(
                Flags.build(
                        it.ct.common.android.ApplicationT.INIT_ALL,
                        it.ct.common.android.ApplicationT.INIT_ONCE));

        //Layout
        setContentView(R.layout.activity_misurazione_chart);
        setAmbientEnabled();

        //SwipeDismissFrameLayout
        swipeDismissFrameLayout = findViewById(R.id.id_swipe_dismiss_frame_layout);
        // On a swipe dismiss the screen is hidden, the layout set to GONE and the activity
        // finished.
        swipeDismissFrameLayout.mCallbacks.add(new SwipeDismissFrameLayout.Callback() {
            @Override
            public void a(SwipeDismissFrameLayout it) {
                setVisible(false);
                it.setVisibility(View.GONE);
                finish();
            }
        });

        //Chart
        chart = findViewById(R.id.id_chart);

        //ChartBase
        if (chart != null) {
            Flags flags = Flags.build(
                    BaseChart.FLAG_BASE,
                    BaseChart.FLAG_ZOOM,
                    ChartGlucose.FLAG_LABEL_MODE,
                    ChartGlucose.FLAG_Y_LABELS,
                    ChartGlucose.FLAG_AXIS,
                    ChartGlucose.FLAG_RAW,
                    ChartGlucose.FLAG_VALUE,
                    ChartGlucose.FLAG_SYSDATE_LINE,
                    ChartGlucose.FLAG_CARBS);
            // The chart is rebuilt only when the new flag set differs from its current one.
            boolean changed = !Objects.equals(chart.chartFlags, flags);
            chart.chartFlags = flags;
            if (changed) {
                chart.rebuild();
            }
            chart.labelsTop = LABELS_TOP;
            chart.labelsBottom = LABELS_BOTTOM;
        }
    }

    //onPause
    @Override
    public void onPause() {
        super.onPause();

        //Unsubscribe
        AppSession.INSTANCE.broadcaster.unsubscribe(idProvider.get());
        LibreSession.INSTANCE.broadcaster.unsubscribe(idProvider.get());
    }

    //onResume
    @Override
    public void onResume() {
        super.onResume();

        //Activated
        if (CgmAlarmReceiver.isActivated()) {
            finish();
            return;
        }

        //Misurazioni
        AppBase.trimBefore(DateT.getSysdate().sub(AppSettings.retention));

        //refresh
        onRefresh();

        //Subscribe
        AppSession.INSTANCE.broadcaster.subscribe(new Listener<>(), idProvider.get());
        LibreSession.INSTANCE.broadcaster.subscribe(new Listener<>(), idProvider.get());

        //re-centra
        if (chart != null) {
            //Center
            chart.moveTo(DateT.toFloat(DateT.getSysdate()), chart.viewport.y);
            //Zoom
            chart.zoomTo(chart.getCursor(), 1.0f, 0f, chart.getRange());
        }
    }

    //onEnterAmbient
    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        // Ambient mode closes the chart screen instead of redrawing it.
        finish();
    }

    //onExitAmbient
    @Override
    public void onExitAmbient() {
        // Refreshes before super.onExitAmbient, unlike the other callbacks, which call super
        // first.
        onRefresh();
        super.onExitAmbient();
    }

    //onRefresh
    @Override
    public void onRefresh() {
        // Does nothing when the layout has no chart view.
        if (chart != null) chart.refresh();
    }

    //onUpdateAmbient
    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();
        onRefresh();
    }
}
