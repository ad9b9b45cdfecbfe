/*
 * Shows a glucose chart of stored measurements and reads glucose sensors over NFC, wiring menu
 * items and buttons to other screens and to chart navigation. onCreateControls looks up the views
 * and reads the launch intent for NFC data. onCreateActions binds resource ids to actions and
 * links chart selection to a stored date. onInitControls configures the table, edit screen and
 * chart. onSetControlValues arms NFC dispatch through a pending result that comes back in
 * onActivityResult and goes to processNfc. onResume adds table and device listeners under this
 * activity's id, and onPause removes them. Most handlers do nothing while chartGlucose is null.
 */
package it.ct.glicemia.android.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import it.ct.common.android.ApplicationT;
import it.ct.common.java.AppLog;
import it.ct.common.java.DateT;
import it.ct.common.java.Flags;
import it.ct.common.java.Maintain;
import it.ct.glicemia.R;
import it.ct.glicemia.android.preferences.ActivityGlicemiaPreferences;
import it.ct.glicemia_base.android.chart2.ChartBase;
import it.ct.glicemia_base.android.chart2.ChartGlucose;
import it.ct.glicemia_base.android.controls.GlucoseView5;
import it.ct.glicemia_base.android.controls.StatisticsView;
import it.ct.glicemia_base.java.Accessorio;
import it.ct.glicemia_base.java.AccessorioUsage;
import it.ct.glicemia_base.java.AccessorioUsages;
import it.ct.glicemia_base.java.AppSession;
import it.ct.glicemia_base.java.GlicemiaTables;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.SensorEvents;
import it.ct.glicemia_base.java.libre.LibrePatch;
import it.ct.glicemia_base.java.libre.LibrePatches;

import unnamed.ActionEvents;
import unnamed.ActionListener;
import unnamed.ActivityBase;
import unnamed.AbstractMeasurementActivity;
import unnamed.AlarmSettings;
import unnamed.AppState;
import unnamed.Assertions;
import unnamed.ChangeFlags;
import unnamed.ChangeListener;
import unnamed.ChartRefresher;
import unnamed.ChartView;
import unnamed.DatabaseException;
import unnamed.DatabaseSession;
import unnamed.DeviceRegistry;
import unnamed.ErrorReporter;
import unnamed.NfcConnector;
import unnamed.NfcFlags;
import unnamed.NfcReaderFactory;
import unnamed.NodeTarget;
import unnamed.RecordListener;
import unnamed.ReminderFlags;
import unnamed.ReminderScheduler;
import unnamed.StringFormatter;
import unnamed.TableCursor;
import unnamed.UniqueId;

@Maintain
public class ActivityMisurazioneChart extends AbstractMeasurementActivity<Misurazione> {
    /**
     * Stored chart selection date: onSelected writes it and onInitControls reads it back, so the
     * chart reopens at the last chosen point; the sysdate default is computed once, when the class
     * is initialized.
     */
    public static final NodeTarget KEY_CHART_SELECTION = NodeTarget.create(NodeTarget.fromResource(R.string.key_chart_selection), DateT.getSysdate());
    /**
     * Flag set passed to chartGlucose.setFlags in onInitControls to choose which axes, series and
     * markers are drawn.
     */
    public static final Flags GLUCOSE_CHART_FLAGS = Flags.build(
            ChartView.FLAG_AXIS_X, ChartView.FLAG_AXIS_Y,
            ChartGlucose.FLAG_LABEL_MODE, ChartGlucose.FLAG_RAW, ChartGlucose.FLAG_VALUE, ChartGlucose.FLAG_LABELS,
            ChartGlucose.FLAG_P05, ChartGlucose.FLAG_P95, ChartGlucose.FLAG_CALORIES, ChartGlucose.FLAG_CARBS, ChartGlucose.FLAG_SYSDATE_LINE,
            ChartGlucose.FLAG_LIBRE_EXPIRY, ChartGlucose.FLAG_INSULIN, ChartGlucose.FLAG_UNITS, ChartGlucose.FLAG_SUPPLIES,
            ChartGlucose.FLAG_WEIGHT, ChartGlucose.FLAG_NOTES, ChartGlucose.FLAG_PLACE, ChartGlucose.FLAG_DERIVATIVE,
            ChartGlucose.FLAG_SERIAL_ID
    );
    /**
     * Intent extra holding a serialized DateT; onSetControlValues casts it and, when it is
     * non-null, moves the chart selection there.
     */
    public static final String EXTRA_SELECTED_DATE = "SELECTED_DATE";
    /**
     * Assigned to chartGlucose.xLabelMarkers; the BREAK_LINE and NEW_LINE entries split the label
     * types into groups.
     */
    public static final ChartBase.LabelType[] LABELS_TOP = {
        ChartBase.LabelType.NEW_LINE, ChartBase.LabelType.LUOGO, ChartBase.LabelType.BREAK_LINE,
        ChartBase.LabelType.GLICEMIA, ChartBase.LabelType.DERIVATIVE, ChartBase.LabelType.SERIAL_ID,
        ChartBase.LabelType.BREAK_LINE,
        ChartBase.LabelType.UNITA, ChartBase.LabelType.CALORIE, ChartBase.LabelType.SCORTE,
        ChartBase.LabelType.PESO, ChartBase.LabelType.NOTE
    };
    /**
     * Assigned to chartGlucose.yLabelMarkers in onInitControls.
     */
    public static final ChartBase.LabelType[] LABELS_BOTTOM = new ChartBase.LabelType[] {ChartBase.LabelType.TIME_AND_DELTA, ChartBase.LabelType.NEW_LINE};
    /**
     * Reminder kinds handed to ReminderScheduler.schedule whenever measurements, accessories,
     * usages, devices or sensor collection change.
     */
    private static final Flags REMINDERS = Flags.build(ReminderFlags.MEASUREMENT, ReminderFlags.ACCESSORY, ReminderFlags.STOCK);
    /**
     * Single key used both to add every listener in onResume and to remove it in onPause, so each
     * pause removes exactly what the matching resume added.
     */
    private final UniqueId id = new UniqueId();
    /**
     * Enabled in onResume, disabled in onPause, and set to MODE_2 dispatch in onSetControlValues.
     */
    private final NfcConnector nfcConnector = new NfcConnector(this);
    private GlucoseView5 glucoseView;
    private StatisticsView statisticsView;
    private ChartGlucose chartGlucose;
    public final ActionEvents.EventAction EVENT_SHORTCUTS = new ActionEvents.EventAction() {
        @Override
        public void onAction(final Object control, final AdapterView adapterView, final int resID) {
            startActivity(ActivityGlicemiaShortcuts.class, Intent.ACTION_VIEW);
        }

        public String getName() {
            return "EVENT_SHORTCUTS";
        }
    };
    public final ActionEvents.EventAction EVENT_HELP = new ActionEvents.EventAction() {
        @Override
        public void onAction(final Object control, final AdapterView adapterView, final int resID) {
            String stringHelp = getResources().getString(R.string.link_help);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(stringHelp)));
        }

        public String getName() {
            return "EVENT_HELP";
        }
    };
    public final ActionEvents.EventAction EVENT_WEBSITE = new ActionEvents.EventAction() {
        @Override
        public void onAction(final Object control, final AdapterView adapterView, final int resID) {
            String stringHelp = getResources().getString(R.string.link_website);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(stringHelp)));
        }

        public String getName() {
            return "EVENT_WEBSITE";
        }
    };
    /**
     * Moves the selection back one whole day from the chart cursor, keeping the time of day: a
     * cursor at 14:00 becomes 14:00 on the previous day.
     */
    public final ActionEvents.EventAction EVENT_DAY_PREVIOUS = new ActionEvents.EventAction() {
        @Override
        public void onAction(final Object control, final AdapterView adapterView, final int resID) {
            if (chartGlucose == null) return;

            final DateT date = getSelectedDate();
            chartGlucose.setSelectedDate(date.subDays(1.0));
        }

        public String getName() {
            return "EVENT_DAY_PREVIOUS";
        }
    };
    /**
     * Same as EVENT_DAY_PREVIOUS but one day forward.
     */
    public final ActionEvents.EventAction EVENT_DAY_NEXT = new ActionEvents.EventAction() {
        @Override
        public void onAction(final Object control, final AdapterView adapterView, final int resID) {
            if (chartGlucose == null) return;

            final DateT date = getSelectedDate();
            chartGlucose.setSelectedDate(date.addDays(1.0));
        }

        public String getName() {
            return "EVENT_DAY_NEXT";
        }
    };
    public final ActionEvents.EventAction EVENT_NOW = new ActionEvents.EventAction() {
        @Override
        public void onAction(final Object control, final AdapterView adapterView, final int resID) {
            if (chartGlucose == null) return;

            // The jump to the current time happens only when the first zoom value is exactly 1;
            // when zoomed, the view is just reset around the existing selection, and invalidate
            // redraws it either way.
            if (chartGlucose.zoom.getValue(0).floatValue() == 1.0F) {
                chartGlucose.setSelectedDate(DateT.getSysdate());
            }
            chartGlucose.resetView();
            chartGlucose.invalidate();
        }

        public String getName() {
            return "EVENT_NOW";
        }
    };
    /**
     * Moves the selection to the nearest earlier MANUALE measurement; because tipo is a constant,
     * the null branch of the test never applies.
     */
    public final ActionEvents.EventAction EVENT_PREVIOUS = new ActionEvents.EventAction() {
        @Override
        public void onAction(final Object control, final AdapterView adapterView, final int resID) {
            if (chartGlucose == null) return;

            final DateT dateT = getSelectedDate();
            final Misurazione.TipoMisurazione tipo = Misurazione.TipoMisurazione.MANUALE;
            Misurazione m = null;
            try {
                // walk backwards from the selected date to the first earlier measurement at least 30 s away
                TableCursor cursor = AppSession.TABLE.openBackward(Misurazione.getTempObject(dateT));
                // The first record that passes stops the scan, so the closest qualifying one wins;
                // if the cursor reaches the beginning first, m stays null and the selection is
                // left unchanged.
                while (!AppSession.TABLE.isBof(cursor)) {
                    Misurazione record = (Misurazione) AppSession.TABLE.previous(cursor);
                    // Records at the same instant or later are skipped, as are manual records
                    // whose getMsBetween against the selected date is above -30000.
                    if (record.getDate().compareTo(dateT) < 0 && (tipo == null
                            || record.getTipoMisurazione() == tipo)
                            && DateT.getMsBetween(record.getDate(), dateT) <= -30000L) {
                        m = record;
                        break;
                    }
                }
            } catch (DatabaseException e) {
                // With assertions on, the error goes to Assertions.fail, and throw null raises a
                // NullPointerException if fail returns; with assertions off, the error is dropped
                // and nothing moves.
                if (Assertions.ENABLED) {
                    Assertions.fail(e);
                    throw null;
                }
            }
            if (m != null) {
                chartGlucose.setSelectedDate(m.getDate());
            }
        }

        public String getName() {
            return "EVENT_PREVIOUS";
        }
    };
    /**
     * Forward counterpart of EVENT_PREVIOUS: it scans later records and logs database errors
     * instead of asserting.
     */
    public final ActionEvents.EventAction EVENT_NEXT = new ActionEvents.EventAction() {
        @Override
        public void onAction(final Object control, final AdapterView adapterView, final int resID) {
            if (chartGlucose == null) return;

            final DateT dateT = getSelectedDate();
            final Misurazione.TipoMisurazione tipo = Misurazione.TipoMisurazione.MANUALE;
            if (Assertions.ENABLED) {
                Assertions.notNull(dateT);
            }
            Misurazione m = null;
            try {
                // walk forwards from the selected date to the first later measurement at least 30 s away
                TableCursor cursor = AppSession.TABLE.openForward(Misurazione.getTempObject(dateT));
                while (!AppSession.TABLE.isEof(cursor)) {
                    Misurazione record = (Misurazione) AppSession.TABLE.next(cursor);
                    if (record.getDate().compareTo(dateT) > 0 && (tipo == null
                            || record.getTipoMisurazione() == tipo)
                            && DateT.getMsBetween(record.getDate(), dateT) >= 30000L) {
                        m = record;
                        break;
                    }
                }
            } catch (DatabaseException e) {
                AppLog.error(e);
            }
            if (m != null) {
                chartGlucose.setSelectedDate(m.getDate());
            }
        }

        public String getName() {
            return "EVENT_NEXT";
        }
    };

    {
        // The views stay null until onCreateControls assigns them, and every handler that checks
        // chartGlucose returns early until then.
        statisticsView = null;
        glucoseView = null;
        chartGlucose = null;
    }

    public int getLayoutId() {
        return R.layout.activity_glicemia_misurazione_chart;
    }

    public int getOptionsMenuId() {
        return R.menu.menu_glicemia_misurazione_chart;
    }

    /**
     * Falls back to the current time when there is no chart; otherwise converts the chart cursor's
     * float position to a DateT.
     */
    public DateT getSelectedDate() {
        if (chartGlucose == null) return DateT.getSysdate();
        return DateT.fromFloat(chartGlucose.cursor.position);
    }

    public int getContextMenuId(final View customView, final ContextMenu.ContextMenuInfo menuInfo) {
        return Integer.MIN_VALUE;
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug(StringFormatter.decode("^X!yb(bZ,>Iv@-H-@c$wACR@Zbv%RRwDbn83KL)\ro"));
        // Same request code that onSetControlValues uses for the NFC pending result, so tag
        // intents arriving as activity results go to processNfc.
        if (requestCode == 1804061016) {
            processNfc(data);
        }
    }

    public void onCreateActions() {
        super.onCreateActions();
        getActions().register(R.id.menu_item_accessori, new ActivityBase.StartActivityAction(ActivityAccessorio.class));
        getActions().register(R.id.menu_item_calorie, new ActivityBase.StartActivityAction(ActivityCalorie.class));
        getActions().register(R.id.menu_item_insuline, new ActivityBase.StartActivityAction(ActivityInsulina.class));
        getActions().register(R.id.menu_item_punture, new ActivityBase.StartActivityAction(ActivityPuntura.class));
        getActions().register(R.id.menu_item_reminders, new ActivityBase.StartActivityAction(ActivityReminders.class));
        getActions().register(R.id.menu_item_nutrienti, new ActivityBase.StartActivityAction(ActivityNutrienti.class));
        getActions().register(R.id.menu_item_statistics_per_day, new ActivityBase.StartActivityAction(ActivityStatisticsPerDay.class));
        getActions().register(R.id.menu_item_search, new ActivityBase.StartActivityAction(ActivityMisurazioneSearch.class));
        getActions().register(R.id.menu_item_travels, new ActivityBase.StartActivityAction(ActivityTravels.class));
        getActions().register(R.id.menu_item_cgm, new ActivityBase.StartActivityAction(ActivityMisurazioneCgm.class));
        getActions().register(R.id.menu_item_help, EVENT_HELP);
        getActions().register(R.id.menu_item_website, EVENT_WEBSITE);
        getActions().register(R.id.id_shortcuts, EVENT_SHORTCUTS);
        getActions().register(R.id.id_day_previous, EVENT_DAY_PREVIOUS);
        getActions().register(R.id.id_day_next, EVENT_DAY_NEXT);
        getActions().register(R.id.id_now, EVENT_NOW);
        getActions().register(R.id.id_previous, EVENT_PREVIOUS);
        getActions().register(R.id.id_next, EVENT_NEXT);
        // The selection listener is installed only if chartGlucose is already assigned, which
        // requires onCreateControls to have run before this method.
        if (chartGlucose != null) {
            chartGlucose.selectionListener = new ChartView.SelectionListener() {
                @Override
                public void onSelected(final float value) {
                    // Storing the date before refresh means a later reload or recreation restores
                    // this selection; onCleared keeps the last stored value.
                    KEY_CHART_SELECTION.set(DateT.fromFloat(value));
                    refresh();
                }

                @Override
                public void onCleared() {}
            };
        }

        AppLog.debug(StringFormatter.decode("^Cx;$<$Ut;Pq#%q$|#))q1"));
    }

    public void onCreateControls() {
        super.onCreateControls();
        this.statisticsView = (StatisticsView)findViewById(R.id.id_statistics_view);
        this.glucoseView = (GlucoseView5)findViewById(R.id.id_glucose_view);
        // The chart is fetched with getViewById while the other two views use findViewById.
        this.chartGlucose = (ChartGlucose)getViewById(R.id.id_chart);
        // Reads the launch intent so that opening the app by scanning a sensor processes the tag
        // at once.
        processNfc(getIntent());
    }

    /**
     * startChange and endChange bracket the base delete, and finally makes sure endChange runs
     * even when the delete throws DatabaseException.
     */
    public void onDelete(final Object control, final int resID) throws DatabaseException {
        if (chartGlucose == null) return;

        ApplicationT.startChange();
        try {
            super.onDelete(control, resID);
        } finally {
            ApplicationT.endChange();
        }
    }

    public void onInitControls() {
        super.onInitControls();
        // Binds the base list logic to the measurement table, with ActivityMisurazioneEdit for
        // both insert and update.
        setTable(AppSession.TABLE);
        setInsert(ActivityMisurazioneEdit.class);
        setUpdate(ActivityMisurazioneEdit.class);
        setPreferences(ActivityGlicemiaPreferences.class);
        if (chartGlucose != null) {
            // Restores the stored selection before applying the label markers and flags.
            chartGlucose.setSelectedDate(KEY_CHART_SELECTION.get());
            chartGlucose.xLabelMarkers = LABELS_TOP;
            chartGlucose.yLabelMarkers = LABELS_BOTTOM;
            chartGlucose.setFlags(GLUCOSE_CHART_FLAGS);
        }

        ApplicationT.fixDropbox(this);
    }

    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        AppLog.debug(StringFormatter.decode("^iI[717n;-iQ]K-,Q-,n7OU66QP7Whjcd&eE"));
        // Handles NFC tag intents delivered while the activity is already running.
        processNfc(intent);
    }

    @Override
    public void onPause() {
        // NFC dispatch is turned off and all six listeners are removed by id before the base pause
        // runs.
        nfcConnector.setEnabled(false);
        LibrePatches.TABLE.listeners.remove(this.id.get());
        AppSession.TABLE.listeners.remove(this.id.get());
        GlicemiaTables.TABLE.listeners.remove(this.id.get());
        AccessorioUsages.TABLE.listeners.remove(this.id.get());
        DeviceRegistry.INSTANCE.listeners.remove(this.id.get());
        SensorEvents.INSTANCE.listeners.remove(this.id.get());

        super.onPause();
    }

    @Override
    public void onRefresh() {
        // After the base refresh, the chart reloads its data and invalidateOptionsMenu makes
        // onPrepareOptionsMenu recheck the update and delete items.
        super.onRefresh();

        if (this.chartGlucose != null) {
            AppLog.debug(StringFormatter.decode("^i6]],@xG->6[dt[NR[Nc>0'GC@GpV:;Gx]I-CcNGJ6]INc"), AppSession.TABLE.getCount());
            chartGlucose.reload();
        }

        invalidateOptionsMenu();

        // 1 shows the glucose view, 2 shows the statistics view
        final int displayMode = AlarmSettings.DISPLAY_MODE.getInt();

        if (glucoseView != null) {
            // Any display mode other than 1 or 2 hides both views.
            glucoseView.setVisibility(displayMode == 1 ? View.VISIBLE : View.GONE);

            if (displayMode == 1) {
                glucoseView.invalidate();
            }
        }

        if (statisticsView != null) {
            statisticsView.setVisibility(displayMode == 2 ? View.VISIBLE : View.GONE);

            if (displayMode == 2) {
                // The statistics follow the day under the chart cursor, the same position
                // getSelectedDate reads.
                statisticsView.setDate(DateT.fromFloat(chartGlucose.cursor.position));
                statisticsView.update();
                statisticsView.invalidate();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        nfcConnector.setEnabled(true);

        LibrePatches.TABLE.listeners.add(new ChangeListener(this, 0), this.id.get());
        AppSession.TABLE.listeners.add(new RecordListener(this, 0), this.id.get());
        GlicemiaTables.TABLE.listeners.add(new ChangeListener(this, 1), this.id.get());
        AccessorioUsages.TABLE.listeners.add(new RecordListener(this, 1), this.id.get());
        // Device changes reschedule reminders only for the DEVICE_CHANGED flag; other flags are
        // ignored.
        DeviceRegistry.INSTANCE.listeners.add((flags, device) -> {
            if (flags == DeviceRegistry.DEVICE_CHANGED) {
                ReminderScheduler.schedule(this, REMINDERS);
            }
        }, this.id.get());
        SensorEvents.INSTANCE.listeners.add(new ChartRefresher(this, 1), this.id.get());

        // Portrait uses full scale 1.0; landscape uses 0.5.
        if (ApplicationT.getApplication().isPortrait()) {
            this.chartGlucose.setScale(1.0F);
        } else {
            this.chartGlucose.setScale(0.5F);
        }

        // Refresh runs last, after NFC and every listener are in place.
        refresh();
    }

    public void onSetControlValues(final SharedPreferences preferences) {
        super.onSetControlValues(preferences);
        final NfcConnector nfcConnector = this.nfcConnector;
        final NfcConnector.Mode mode = NfcConnector.Mode.MODE_2;
        // Locks the connector so its mode, adapter, filters and pending intent change together; if
        // the mode is already MODE_2, nothing in the block runs.
        synchronized (nfcConnector) {
            if (Assertions.ENABLED) {
                Assertions.notNull(nfcConnector.activity);
            }
            if (mode != nfcConnector.mode) {
                // An earlier pending intent is cancelled and the mode is set to DISABLED before
                // setup starts again.
                PendingIntent pendingIntent = nfcConnector.pendingIntent;
                if (pendingIntent != null) {
                    pendingIntent.cancel();
                    nfcConnector.pendingIntent = null;
                    nfcConnector.mode = NfcConnector.Mode.DISABLED;
                }
                nfcConnector.prepare();
                if (nfcConnector.adapter == null) {
                    nfcConnector.adapter = NfcAdapter.getDefaultAdapter(nfcConnector.activity);
                }
                NfcAdapter adapter = nfcConnector.adapter;
                // Without an adapter, only a warning is logged and the mode stays as it was; a
                // disabled adapter also gets a warning, but setup goes on.
                if (adapter == null) {
                    AppLog.warning(StringFormatter.decode("^yC]\nO.\n?O..OvU\nDv\n-uO.\n)=NOs="));
                } else {
                    if (!adapter.isEnabled()) {
                        AppLog.warning(StringFormatter.decode("^,6D4|=4Z|=:p+0Z"));
                    }
                    nfcConnector.prepare();
                    // Filters and tech lists are built only once: a single TECH_DISCOVERED filter
                    // in the DEFAULT category, plus a tech list holding only NfcV.
                    if (nfcConnector.filters == null) {
                        nfcConnector.techLists = new String[][]{{NfcV.class.getName()}};
                        IntentFilter[] filters = new IntentFilter[1];
                        IntentFilter filter = filters[0] = new IntentFilter();
                        nfcConnector.filters = filters;
                        filter.addAction("android.nfc.action.TECH_DISCOVERED");
                        nfcConnector.filters[0].addCategory("android.intent.category.DEFAULT");
                    }
                    // Creates a pending result with request code 1804061016 and flags 0, which
                    // returns tag intents through onActivityResult.
                    nfcConnector.pendingIntent = nfcConnector.activity.createPendingResult(1804061016, new Intent(), 0);
                    nfcConnector.mode = mode;
                    AppLog.debug(StringFormatter.decode("^Rr|u(&+f}/qHO+&fvOflSe+"), nfcConnector.mode.label);
                }
            }
        }

        final Bundle extras = getIntent().getExtras();
        // An EXTRA_SELECTED_DATE in the launch intent overrides the current chart selection when
        // the chart exists.
        if (extras != null && chartGlucose != null) {
            final DateT dateT = (DateT) extras.getSerializable(EXTRA_SELECTED_DATE);
            if (dateT != null) {
                chartGlucose.setSelectedDate(dateT);
            }
        }
    }

    /**
     * Static entry points that take the activity as an argument and forward to the matching
     * private handler.
     */
    public static void onLibrePatchChanged(final ActivityMisurazioneChart obj, final LibrePatch record, final LibrePatch copy, final Flags flags) {
        obj.handleLibrePatchChanged(record, copy, flags);
    }

    public static void onMisurazioneChanged(final ActivityMisurazioneChart obj, final Misurazione record, final Misurazione copy, final Flags flags) {
        obj.handleMisurazioneChanged(record, copy, flags);
    }

    public static void onChartItemChanged(final ActivityMisurazioneChart obj, final Accessorio record, final Accessorio copy, final Flags flags) {
        obj.handleChartItemChanged(record, copy, flags);
    }

    public static void onRecordsChanged(final ActivityMisurazioneChart obj, final AccessorioUsage record, final AccessorioUsage copy, final Flags flags) {
        obj.handleRecordsChanged(record, copy, flags);
    }

    public static void onCollected(final ActivityMisurazioneChart obj, final SensorEvents.Status status) {
        obj.handleCollected(status);
    }

    private void processNfc(final Intent intent) {
        // The reader is created and run with the default flags plus NfcFlags.INTENT.
        Flags readerFlags = NfcReaderFactory.DEFAULT_FLAGS.add(NfcFlags.INTENT);

        // Intents that are not NFC intents are ignored.
        if (NfcConnector.isNfcIntent(intent)) {
            try {
                NfcReaderFactory.create(readerFlags).read(this, intent, readerFlags);

                if (chartGlucose != null) {
                    // After a successful read, the chart jumps to the current time so the new
                    // readings are in view.
                    chartGlucose.setSelectedDate(DateT.getSysdate());
                }
            } catch (Throwable t) {
                // Every Throwable from creating or running the reader is reported and not
                // rethrown, so a bad scan does not stop the activity.
                ErrorReporter.report(t, readerFlags);
            }
        }
    }

    private void handleLibrePatchChanged(final LibrePatch recordNew, final LibrePatch recordOld, final Flags flags) {
        // Only data changes or reloads post an ActionListener to AppState; other flags are
        // ignored.
        if (flags.hasAny(ChangeFlags.DATA_CHANGED, DatabaseSession.RELOADED)) {
            AppState.post(new ActionListener(6, this));
        }
    }

    private void handleMisurazioneChanged(final Misurazione recordNew, final Misurazione recordOld, final Flags flags) {
        // Measurement data changes or reloads reschedule reminders.
        if (flags.hasAny(ChangeFlags.DATA_CHANGED, DatabaseSession.RELOADED)) {
            ReminderScheduler.schedule(this, ActivityMisurazioneChart.REMINDERS);
        }
    }

    private void handleChartItemChanged(final Accessorio recordNew, final Accessorio recordOld, final Flags flags) {
        if (flags.hasAny(ChangeFlags.DATA_CHANGED, DatabaseSession.RELOADED)) {
            ReminderScheduler.schedule(this, ActivityMisurazioneChart.REMINDERS);
        }
    }

    private void handleRecordsChanged(final AccessorioUsage recordNew, final AccessorioUsage recordOld, final Flags flags) {
        if (flags.hasAny(ChangeFlags.DATA_CHANGED, DatabaseSession.RELOADED)) {
            ReminderScheduler.schedule(this, ActivityMisurazioneChart.REMINDERS);
        }
    }

    private void handleCollected(final SensorEvents.Status status) {
        // Only the COLLECTED status reschedules; other statuses do nothing.
        if (status == SensorEvents.Status.COLLECTED) {
            ReminderScheduler.schedule(this, REMINDERS);
        }
    }

    /**
     * Ignores its parameters and returns the table index of the selected manual measurement, or -1
     * when there is no chart or no such selection.
     */
    public int getTableOffset(final Object o, final int selectedIndex) {
        if (chartGlucose == null) return -1;

        final Misurazione misurazione = chartGlucose.getSelectedMisurazione(Misurazione.TipoMisurazione.MANUALE);
        if (misurazione == null) return -1;

        return AppSession.TABLE.indexOf(misurazione);
    }

    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Update and delete are shown only while a manual measurement is selected; when there is
        // no chart, the items keep their state, and the method returns true either way.
        if (chartGlucose != null) {
            Misurazione m = chartGlucose.getSelectedMisurazione(Misurazione.TipoMisurazione.MANUALE);

            MenuItem item = menu.findItem(R.id.id_update);
            MenuItem item2 = menu.findItem(R.id.id_delete);
            if (item != null) {
                item.setVisible(m != null);
            }
            if (item2 != null) {
                item2.setVisible(m != null);
            }
        }

        return true;
    }
}
