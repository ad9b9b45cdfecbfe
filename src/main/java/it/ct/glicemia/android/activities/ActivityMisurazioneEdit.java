/*
 * Drives the screen that creates or edits one glucose measurement together with its food readings
 * and its stock movements, and shows a live estimate of the insulin dose. The base RecordActivity
 * calls the lifecycle hooks in order: onCreateControls binds views, onInitControls fills lists and
 * adapters, onCreateActions wires events, and onSetControlValues loads stock rows and defaults.
 * Edits in any control run the onUpdate methods, which recompute labels and call
 * onUpdateStimaUnita for the dose estimate. The initializing flag is shared by every hook and
 * stops calorie refreshes from adding a blank row while rows are being rebuilt. insertRecord and
 * updateRecord write the measurement, its readings, its doses and the place inside one
 * startChange/endChange bracket.
 */
package it.ct.glicemia.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import it.ct.common.android.ApplicationT;
import it.ct.common.android.GlucoseStatus;
import it.ct.common.android.controls.DatePickerButton;
import it.ct.common.android.controls.TimePickerButton;
import it.ct.common.java.AppLog;
import it.ct.common.java.DateT;
import it.ct.common.java.Flags;
import it.ct.common.java.Maintain;
import it.ct.common.java.TimeT;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.Accessorio;
import it.ct.glicemia_base.java.AccessorioTable;
import it.ct.glicemia_base.java.AccessorioUsage;
import it.ct.glicemia_base.java.AccessorioUsages;
import it.ct.glicemia_base.java.AppSession;
import it.ct.glicemia_base.java.Calorie;
import it.ct.glicemia_base.java.DataEvents;
import it.ct.glicemia_base.java.Dose;
import it.ct.glicemia_base.java.DoseLog;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.Reading;
import it.ct.glicemia_base.java.Zona;
import it.ct.glicemia_base.java.ZoneTable;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Random;

import lombok.SneakyThrows;

import unnamed.ActionEvents;
import unnamed.AlarmSettings;
import unnamed.AppState;
import unnamed.Assertions;
import unnamed.ChangeType;
import unnamed.ChoPerUnit;
import unnamed.ConnectionState;
import unnamed.DataTable;
import unnamed.DatabaseException;
import unnamed.DuplicateException;
import unnamed.EmptyRecordException;
import unnamed.ErrorReporter;
import unnamed.ExpirySettings;
import unnamed.FormatterFactory;
import unnamed.GlicemiaTables;
import unnamed.GlucoseKeys;
import unnamed.GlucoseStatusFormatter;
import unnamed.HistoryEntry;
import unnamed.LuogoTable;
import unnamed.MeasurementQuery;
import unnamed.NightscoutConfig;
import unnamed.ObjectCache;
import unnamed.RecordActivity;
import unnamed.RefreshZonaIniezione;
import unnamed.RefreshZonaMisurazione;
import unnamed.ReverseIterable;
import unnamed.SortZonaIniezione;
import unnamed.SortZonaMisurazione;
import unnamed.SpinnerUtil;
import unnamed.StringFormatter;
import unnamed.ToggleScorteListener;
import unnamed.UdmClickListener;
import unnamed.ValueFormatter;

/**
 * Works on Misurazione records held in AppSession.misurazioni, which onSetControlValues passes to
 * setTable. The inner CalorieRow and ScortaRow classes call back into the activity's update
 * methods whenever their text changes.
 */
@Maintain
public class ActivityMisurazioneEdit extends RecordActivity<Misurazione> {

	/**
	 * Used both to show the carbohydrate-per-unit ratio and to parse the user's edits to it back
	 * into the selected ChoPerUnit.
	 */
	public static final ValueFormatter FORMAT_CHOPERUNIT = new ValueFormatter("#,##0.###", "");
	private static final Flags FORMAT_CHOPERUNIT_FLAGS = ValueFormatter.FLAGS_DISPLAY;
	/**
	 * With GLUCOSE_ESTIMATION_DELAY_TO this sets the window that onUpdateStimaUnita searches for a
	 * recent glucose value when the form has none: from 10 minutes to 10 seconds before the form
	 * time.
	 */
	private static final TimeT GLUCOSE_ESTIMATION_DELAY_FROM = TimeT.minutes(10);
	private static final TimeT GLUCOSE_ESTIMATION_DELAY_TO = TimeT.seconds(10);
	/**
	 * The longer of the two "delay plus duration" spans, so the dose estimate counts food and
	 * insulin whose effect can still fall after the form time.
	 */
	private static final TimeT DELAY_MAX = TimeT.max(Calorie.MAX_DELAY.add(Calorie.MAX_DURATION), AccessorioUsage.MAX_DELAY.add(AccessorioUsage.MAX_DURATION));
	/**
	 * Half-width of a dead band around the target glucose; values inside target ± 20 mg/dL add no
	 * correction to the estimate.
	 */
	private static final double GLICEMIA_SPAN_MGDL = 20;

	/**
	 * Half-width of the window, on both sides of the form time, that getLuogo searches for a
	 * recent place.
	 */
	private static final TimeT LUOGO_MAX_DELAY = new TimeT(0L, 12L, 0L, 0L);
	private static final Flags LUOGO_USE_GPS = Flags.build("Fgaaame01");
	private static final Flags LUOGO_USE_RECENT = Flags.build("Fgaaame02");

	private static final TimeT TIME_1_HOUR = TimeT.hours(1);

	/**
	 * INSULIN_MIN_DELAY_MINS and INSULIN_MAX_DELAY_MINS bound the search in
	 * getMostRecentInsulinAtTime; 10080 minutes is seven days.
	 */
	private static final double INSULIN_MIN_DELAY_MINS = 60;
	private static final double INSULIN_MAX_DELAY_MINS = 10080;
	private static final double LUOGO_DISTANCE_MAX = 150;
	/**
	 * A food is offered by the calorie button only when it was counted at least this many times.
	 */
	private static final int RIPETIZIONI_MIN = 7;

	// UI Elements
	private DatePickerButton dpbDate;
	private TimePickerButton tpbTime;
	private AutoCompleteTextView actvLuogo;
	private EditText editTextGlicemia;
	private TextView labelGlicemiaUdm;
	private TextView labelZonaMisurazione;
	private Spinner spinnerZonaMisurazione;
	private EditText editTextChoPerUnit;
	private Spinner spinnerChoPerUnit;
	private LinearLayout linearLayoutChoPerUnit;
	private TableLayout tableLayoutChoPerUnit;
	private TextView textViewChoPerUnitGlicemiaValue;
	private TextView textViewChoPerUnitGlicemiaBolus;
	private TextView textViewChoPerUnitUnitaBolus;
	private TextView textViewChoPerUnitChoValue;
	private TextView textViewChoPerUnitChoBolus;
	private TextView textViewChoPerUnitBolus;
	private TextView labelUnita;
	private EditText editTextUnita;
	private Spinner spinnerInsulina;
	private TextView labelZonaIniezione;
	private Spinner spinnerZonaIniezione;
	private TextView labelIpoglicemia;
	private TextView labelInsulinaNuovaFiala;
	private TextView labelInsulinaInEffetto;
	private TextView labelInsulinaScaduta;
	private CheckBox checkBoxSanguinato;
	private EditText editTextAttesa;
	private EditText editTextPeso;
	private AutoCompleteTextView actvNote;
	private Button buttonCalorie;
	private LinearLayout linearLayoutCalorie;
	private Button buttonScorte;
	private LinearLayout linearLayoutScorte;


	@Override
	public int getLayoutId() { return R.layout.activity_glicemia_misurazione_edit; }

	@Override
	public int getOptionsMenuId() { return R.menu.menu_glicemia_misurazione_edit; }

	// Adapter
	private ArrayAdapter<Zona> arrayAdapterZonaMisurazione;
	private ArrayAdapter<Zona> arrayAdapterZonaIniezione;
	private ArrayAdapter<ChoPerUnit> arrayAdapterChoPerUnit;
	private ArrayAdapter<AccessorioUsage> arrayAdapterInsulina;
	private ArrayAdapter<Calorie> arrayAdapterCalorie;

	// Events
	public final ActionEvents.Event EVENT_UPDATE_DATE = new ActionEvents.Event() {
		@Override
		public final void execute(Object source, AdapterView view, int position) {
			// Moving the form to the current time can change the dose estimate, so it is
			// recomputed right after.
			onUpdateDate();
			onUpdateStimaUnita();
		}

		@Override
		public final String getName() {
			return StringFormatter.decode("^.c.B}E[A6D}.E6D}.");
		}
	};

	/**
	 * Fired by both the glucose text and the measurement-zone spinner, so the status label and the
	 * zone age label stay current.
	 */
	public final ActionEvents.Event EVENT_UPDATE_GLICEMIA = new ActionEvents.Event() {
		@Override
		public final void execute(Object source, AdapterView view, int position) {
			onUpdateGlicemia();
			onUpdateStimaUnita();
		}

		@Override
		public final String getName() {
			return StringFormatter.decode("^RyRCInJ}N.IRn>Az;R@z.");
		}
	};

	public final ActionEvents.Event EVENT_UPDATE_CHOPERUNIT_VALUE = new ActionEvents.Event() {
		@Override
		public final void execute(Object source, AdapterView view, int position) {
			try {
				ChoPerUnit selected = (ChoPerUnit) spinnerChoPerUnit.getSelectedItem();
				String s = editTextChoPerUnit.getText().toString();
				// An empty field stores -2.147483648E09, which equals Integer.MIN_VALUE, the value
				// the rest of the class treats as "not set".
				double value = s.isEmpty() ? -2.147483648E09 : FORMAT_CHOPERUNIT.parse(s, ValueFormatter.FLAGS_PLAIN);
				// The selected ChoPerUnit comes from the shared ChoPerUnit.VALUES array, so the
				// edit changes that shared entry in place; the lock and the equality check keep it
				// from being written when the value has not changed.
				synchronized (selected) {
					if (value != selected.value.getDouble()) selected.value.setDouble(value);
				}
			} catch (Throwable e) {
				ErrorReporter.report(e);
			}
			onUpdateStimaUnita();
		}

		@Override
		public final String getName() {
			return StringFormatter.decode("^@S@yi#jLAzi@#]}KL@Mjy[i#SzIj@");
		}
	};

	/**
	 * Runs when another time band is picked and copies that band's stored ratio into the text
	 * field, which then fires EVENT_UPDATE_CHOPERUNIT_VALUE through its own registration.
	 */
	public final ActionEvents.Event EVENT_UPDATE_CHOPERUNIT_TIMEFRAME = new ActionEvents.Event() {
		@Override
		public final void execute(Object source, AdapterView view, int position) {
			try {
				ChoPerUnit selected = (ChoPerUnit) spinnerChoPerUnit.getSelectedItem();
				editTextChoPerUnit.setText(FORMAT_CHOPERUNIT.format(selected.value.getDouble(), ValueFormatter.FLAGS_PLAIN));
			} catch (Throwable e) {
				ErrorReporter.report(e);
			}
		}

		@Override
		public final String getName() {
			return StringFormatter.decode("^[3[M8qXi}@8[qHIhi[SXMJ8q8J![cS@![");
		}
	};

	/**
	 * Registered on the date and time pickers and on every insulin control, because the in-effect,
	 * expiry and vial labels depend on all of them.
	 */
	public final ActionEvents.Event EVENT_UPDATE_INSULINE = new ActionEvents.Event() {
		@Override
		public final void execute(Object source, AdapterView view, int position) {
			onUpdateInsuline();
			onUpdateStimaUnita();
		}

		@Override
		public final String getName() {
			return StringFormatter.decode("^RyRCInJ}N.IRnzCdJAzCR");
		}
	};

	public final ActionEvents.Event EVENT_UPDATE_ATTESA = new ActionEvents.Event() {
		@Override
		public final void execute(Object source, AdapterView view, int position) {
			// Fills the wait field with the time elapsed since the form time; for example a form
			// time 25 minutes ago gives a wait of 25 minutes.
			setAttesa(DateT.getSysdate().sub(getDate(DateT.Precision.SECOND)));
		}

		@Override
		public final String getName() {
			return StringFormatter.decode("^;I;AcFdC-5c;F5cc;[5");
		}
	};

	/**
	 * True while a lifecycle hook or the calorie rebuild is running; each hook asserts it was
	 * false, sets it, and clears it at the end, so the hooks must not nest.
	 */
	private boolean initializing = false;
	/**
	 * Mode of the calorie button: when true the next press also counts past readings; each press
	 * flips it.
	 */
	private boolean insertCalorie = true;

	/**
	 * Each list is the backing list of an adapter or of a view container; for listCalorie and
	 * listScorte the index of each row equals its child index in the matching LinearLayout.
	 */
	private final AbstractList<Zona> listZonaMisurazione;
	private final AbstractList<Zona> listZonaIniezione;
	private final AbstractList<CalorieRow> listCalorie;
	private final AbstractList<ScortaRow> listScorte;

	/**
	 * Appends an empty food row to both listCalorie and linearLayoutCalorie so their indices stay
	 * equal. refresh runs onUpdateCalorie, which adds another blank row unless initializing is set
	 * or an empty row already exists; the new row is empty, so no second row is added here.
	 */
	private CalorieRow addCalorieMisurazione() {
		CalorieRow row = new CalorieRow(listCalorie.size());
		listCalorie.add(row);
		if (Assertions.ENABLED) Assertions.check(row.position == listCalorie.size() - 1);

		linearLayoutCalorie.addView(row.view);
		if (Assertions.ENABLED) Assertions.check(row.position == linearLayoutCalorie.getChildCount() - 1);

		row.refresh();

		if (Assertions.ENABLED) {
			Assertions.check(row.isEmpty());
			Assertions.check(listCalorie.size() > 0);
		}
		return row;
	}

	/**
	 * Walks measurements backwards from the given time and returns the first one with units set,
	 * the same insulin name, a date strictly before from, and not equal to the record being
	 * edited; null when none is found or the database fails.
	 */
	private Misurazione getUltimaInsulina(DateT from, String insulina) {
		if (Assertions.ENABLED) Assertions.check(!insulina.isEmpty());

		try {
			// Excluding the record being edited stops an edit from reporting its own earlier dose
			// as still in effect.
			Misurazione original = getOld();
			MeasurementQuery iterator = AppSession.misurazioni.seekReverse(
					Misurazione.getTempObject(from));
			while (true) {
				if (AppSession.misurazioni.isReverseEnd(iterator)) return null;
				Misurazione it_i = (Misurazione) AppSession.misurazioni.previous(iterator);
				if (it_i.getUnita() != Integer.MIN_VALUE && Objects.equals(it_i.getInsulina(),
						insulina) && it_i.getDate().compareTo(from) < 0 && it_i.equals(original) == false)
					return it_i;
			}
		} catch (DatabaseException e) {
			AppLog.error(e);
		}
		return null;
	}

	/**
	 * Creates one stock row for an accessory or insulin and, when the dose log holds a dose
	 * matching the form minute, source and name, pre-fills that dose's package count. Must run
	 * after linearLayoutScorte is bound and listScorte is allocated.
	 */
	private void insertScorta(Dose.Source sorgente, String accessorio) {
		ScortaRow row = new ScortaRow(listScorte.size());
		row.textViewScorta.setText(accessorio);
		row.source = sorgente;
		DataTable<Dose> doseSet = DoseLog.table;
		DateT date = getDate(DateT.Precision.MINUTE);
		if (Assertions.ENABLED) Assertions.notNull(date);
		// Dose.TEMP supplies a reusable key object whose fields are overwritten before the lookup.
		Dose key = (Dose) Dose.TEMP.get();
		key.date = date;
		key.source = sorgente;
		key.accessorio = accessorio;
		Dose last = (Dose) doseSet.find(key);
		if (last != null) {
			row.editTextConfezioni.setText(Accessorio.FORMAT_PACKAGES.format(last.confezioni, ValueFormatter.FLAGS_DEFAULT));
		}

		listScorte.add(row);
		if (Assertions.ENABLED) Assertions.check(row.position == listScorte.size() - 1);

		linearLayoutScorte.addView(row.view);
		if (Assertions.ENABLED) Assertions.check(row.position == linearLayoutScorte.getChildCount() - 1);

	}

	/*
		return the date from UI in the given precision
	*/
	public DateT getDate(DateT.Precision precision) {
		if (Assertions.ENABLED) {
			Assertions.notNull(dpbDate);
			Assertions.notNull(tpbTime);
		}
		return new DateT(dpbDate.getDate(), tpbTime.getTime()).trunc(precision);
	}

	/**
	 * Builds a new Misurazione from the current contents of the form; unselected spinners give
	 * empty names. The glucose is parsed with the glucose formatter and stored with the MG_DL
	 * unit.
	 */
	@Override
	public Misurazione getItem() {
		AccessorioUsage objectInsulina = (AccessorioUsage) spinnerInsulina.getSelectedItem();
		Zona objectZonaMisurazione = (Zona) spinnerZonaMisurazione.getSelectedItem();
		Zona objectZonaIniezione = (Zona) spinnerZonaIniezione.getSelectedItem();

		return new Misurazione(
				getDate(DateT.Precision.MINUTE),
				StringFormatter.normalize(actvLuogo.getText().toString(), StringFormatter.NORMALIZE_FLAGS),
				Misurazione.PESO.parse(editTextPeso.getText().toString(), ValueFormatter.FLAGS_DEFAULT),
				StringFormatter.normalize(actvNote.getText().toString(), StringFormatter.NORMALIZE_FLAGS),
				FormatterFactory.getGlucoseFormatter().parse(editTextGlicemia.getText().toString(), ValueFormatter.FLAGS_DEFAULT),
				Misurazione.MG_DL,
				objectZonaMisurazione == null ? "" : objectZonaMisurazione.name,
				Misurazione.UNITA.parse(editTextUnita.getText().toString(), ValueFormatter.FLAGS_DEFAULT),
				objectInsulina == null ? "" : objectInsulina.name,
				checkBoxSanguinato.isChecked(),
				objectZonaIniezione == null ? "" : objectZonaIniezione.name
		);
	}

	/**
	 * With LUOGO_USE_RECENT, walks measurements backwards from form time plus LUOGO_MAX_DELAY and
	 * returns the first non-empty place whose date is not below form time minus the same delay. It
	 * gives an empty string when nothing qualifies or the database fails.
	 */
	public String getLuogo(Flags flags) {
		if (flags.has(LUOGO_USE_GPS)) {
			// the GPS position is not looked up
		}
		if (flags.has(LUOGO_USE_RECENT)) {
			try {
				DateT now = getDate(DateT.Precision.SECOND);
				if (Assertions.ENABLED) Assertions.notNull(now);
				DateT min = now.sub(LUOGO_MAX_DELAY);
				DateT max = now.add(LUOGO_MAX_DELAY);
				MeasurementQuery it = AppSession.misurazioni.seekReverse(Misurazione.getTempObject(max));
				while (true) {
					if (AppSession.misurazioni.isReverseEnd(it)) return "";
					Misurazione i = (Misurazione) AppSession.misurazioni.previous(it);
					// Measurements come newest first, so the first one older than min ends the
					// search.
					if (i.getDate().compareTo(min) < 0) return "";
					if (i.getDate().compareTo(max) > 0) continue;
					if (i.getLuogo().isEmpty()) continue;
					return i.getLuogo();
				}
			} catch (DatabaseException e) {
				ErrorReporter.report(e);
			}
		}
		return "";
	}

	/**
	 * Turns the food rows into Reading objects for the form minute and the current wait. A row is
	 * kept only when its quantity is set and not zero and its normalized name is a known Calorie;
	 * blank or unknown rows are skipped without error.
	 */
	public ArrayList<Reading> getMisurazioniCalorie() throws DuplicateException {
		if (Assertions.ENABLED) Assertions.notNull(listCalorie);

		ArrayList<Reading> listReading = new ArrayList<Reading>(listCalorie.size());
		for (int i = 0; i < listCalorie.size(); i++) {
			CalorieRow riga = listCalorie.get(i);
			DateT data = this.getDate(DateT.Precision.MINUTE);
			String origine = StringFormatter.normalize(riga.actvOrigine.getText().toString(), StringFormatter.NORMALIZE_FLAGS);
			double valore = riga.getQuantita();
			TimeT attesa = this.getAttesa();

			Reading misura = null;
			if (valore != Integer.MIN_VALUE && valore != 0 && !origine.isEmpty()) {
				Calorie key = (Calorie) Calorie.TEMP.get();
				key.name = origine;
				if (GlicemiaTables.calorie.contains(key)) misura = new Reading(data, origine, valore, attesa);
			}

			if (misura != null) {
				// Two rows that give equal readings make the whole save fail with a
				// DuplicateException before anything is written.
				if (listReading.contains(misura)) throw new DuplicateException(2010, 2);
				listReading.add(misura);
			}
		}

		return listReading;
	}

	/**
	 * Turns the stock rows into Dose movements at the form minute. A row whose count is zero gives
	 * no dose; getConfezioni already turns a parse failure or the unset value into zero.
	 */
	public ArrayList<Dose> getMisurazioniScorte() throws DuplicateException {
		if (Assertions.ENABLED) Assertions.notNull(listScorte);

		ArrayList<Dose> listReading = new ArrayList<Dose>(listScorte.size());
		for (int i = 0; i < listScorte.size(); i++) {
			ScortaRow riga = listScorte.get(i);
			DateT data = this.getDate(DateT.Precision.MINUTE);
			String accesorio = riga.textViewScorta.getText().toString();
			int confezioni = riga.getConfezioni();
			// A positive count is recorded as a purchase; a negative count, such as -1, is
			// recorded as an opening of that many packages.
			Dose.Movement movimento = confezioni > 0 ? Dose.Movement.ACQUISTO : Dose.Movement.APERTURA;

			if (Assertions.ENABLED) Assertions.check(accesorio.length() > 0);

			Dose misura = accesorio.isEmpty() ? null :
					confezioni == Integer.MIN_VALUE || confezioni == 0 ? null : (new Dose(data, riga.source, accesorio, confezioni, movimento));
			if (misura != null) {
				// The same equality rule as the food rows: a repeated dose aborts the save.
				if (listReading.contains(misura)) throw new DuplicateException(2007, 3);
				listReading.add(misura);
			}
		}

		return listReading;
	}

	/**
	 * Walks every measurement newest first and returns the insulin of the first one within
	 * INSULIN_MIN_DELAY_MINS of dateTime that has units and an insulin set. Long-acting insulin
	 * counts only with the NIGHT flag, others only with BOLUS. The walk stops with null once the
	 * gap reaches INSULIN_MAX_DELAY_MINS.
	 */
	public AccessorioUsage getMostRecentInsulinAtTime(DateT dateTime, Flags flags) {
		ReverseIterable reverse = ReverseIterable.of(AppSession.misurazioni);
		ListIterator it = reverse.iterator;
		while (it.hasPrevious()) {
			Misurazione add = (Misurazione) it.previous();
			double interval = DateT.getMinutesBetween(
					add.getDate(),
					dateTime);
			// Readings are newest first, so once one is a week away every later one is further,
			// which bounds the scan.
			if (interval >= INSULIN_MAX_DELAY_MINS) return null;
			if (interval <= INSULIN_MIN_DELAY_MINS) {
				if (add.getUnita() != Integer.MIN_VALUE && add.getObjectInsulina() != null) {
					AccessorioUsage objectInsulina = add.getObjectInsulina();
					if (objectInsulina.isLongActing() && flags.has(Misurazione.NIGHT) == false) continue;
					if (objectInsulina.isLongActing() == false && flags.has(Misurazione.BOLUS) == false) continue;
					return objectInsulina;
				}
			}
		}
		return null;
	}

	/**
	 * Both child lists are built first, so a duplicate or a wholly empty form throws before any
	 * table changes.
	 */
	@Override
	@SneakyThrows
	public void insertRecord(Misurazione record) {
		if (Assertions.ENABLED) Assertions.notNull(record);

		ArrayList<Reading> listaCalorie = getMisurazioniCalorie();
		ArrayList<Dose> listaScorte = getMisurazioniScorte();

		// A form with no measurement data, no food and no stock movement is refused rather than
		// saved as an empty record.
		if (record.isEmpty() && listaCalorie.isEmpty() && listaScorte.isEmpty())
			throw new EmptyRecordException(5015, 3);


		// startChange and endChange bracket every write below; the finally ensures endChange runs
		// even when an insert throws.
		ApplicationT.startChange();
		try {
			// Record
			AppLog.info(StringFormatter.format("Inserting glucose at %1$s to %2$.0fmg/dL", DateT.DATE_TIME.format(record.getDate()), record.getGlicemiaRawMgDl()));
			super.insertRecord(record);

			// Calorie
			DataTable<Reading> calorieTable = DataEvents.table;
			if (Assertions.ENABLED) Assertions.notNull(listaCalorie);
			for (Reading reading : listaCalorie) calorieTable.insert(reading);
			DoseLog.table.insertAll(listaScorte);
			// Only a non-empty place is stored, keyed by the record date, so getLuogo-style
			// lookups and autocompletion are not fed blank places.
			if (record.getLuogo().isEmpty() == false)	LuogoTable.table.put(record.getDate(), record.getLuogo());

			NightscoutConfig.INSTANCE.notifyChange(ChangeType.Action.INSERT, record);
			ConnectionState.history.add(record);

		} finally {
			ApplicationT.endChange();
		}
	}

	/**
	 * Request code for the food picker; the reply names a Calorie by id and the index of the row
	 * that asked for it.
	 */
	private static final int REQUESTCODE_SELECT_ORIGINE = 1;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent dataReceived) {
		super.onActivityResult(requestCode, resultCode, dataReceived);
		if (resultCode == RESULT_OK) {
			if (Assertions.ENABLED) Assertions.notNull(dataReceived);
			switch (requestCode) {
				case REQUESTCODE_SELECT_ORIGINE:
					int rowId = dataReceived.getIntExtra(StringFormatter.decode("^rY)=r+7&ZZsY)"), -1);
					// A missing extra comes back as the default -1 and the reply is ignored.
					if (rowId == -1) break;
					int righeCalorieIndex = dataReceived.getIntExtra(StringFormatter.decode("^20(r\"qpp(:r"), -1);
					if (righeCalorieIndex == -1) break;
					try {
						Calorie calorie = (Calorie) GlicemiaTables.calorie.getById(rowId);
						if (Assertions.ENABLED) Assertions.notNull(calorie);
						// The row index comes back from the picker, so the rows must not have been
						// rebuilt since the picker was opened or the index may point to another
						// food.
						CalorieRow riga = this.listCalorie.get(righeCalorieIndex);
						riga.actvOrigine.setText(calorie.name);
						riga.refresh();
						riga.editTextQuantita.requestFocus();
					} catch (DatabaseException e) {
						AppLog.error(e);
					}
					break;
			}
		}
	}

	@Override
	public void onCreateActions() {
		AppLog.trace(StringFormatter.decode("^M-d,J,dL^,cI[6!,C@NS;,dtC@i[N6dNM-d,C@cG-6]]N;"));
		if (Assertions.ENABLED) Assertions.check(initializing == false);
		// The base class's onCreateActions runs with initializing set, so events fired while
		// registering do not append calorie rows.
		initializing = true;
		super.onCreateActions();

		// The date and time pickers fire EVENT_UPDATE_INSULINE rather than EVENT_UPDATE_DATE; the
		// latter is bound to the separate update-date control and sets the pickers to the current
		// time.
		getActions().register(R.id.dpb_date, EVENT_UPDATE_INSULINE);
		getActions().register(R.id.tpb_time, EVENT_UPDATE_INSULINE);

		getActions().register(R.id.id_update_date, EVENT_UPDATE_DATE);
		getActions().register(R.id.edit_text_glicemia, EVENT_UPDATE_GLICEMIA);
		getActions().register(R.id.spinner_zona_misurazione, EVENT_UPDATE_GLICEMIA);
		getActions().register(R.id.edit_text_choperunit, EVENT_UPDATE_CHOPERUNIT_VALUE);
		getActions().register(R.id.spinner_choperunit, EVENT_UPDATE_CHOPERUNIT_TIMEFRAME);
		getActions().register(R.id.edit_text_unita, EVENT_UPDATE_INSULINE);
		getActions().register(R.id.spinner_insulina, EVENT_UPDATE_INSULINE);
		getActions().register(R.id.spinner_zona_iniezione, EVENT_UPDATE_INSULINE);
		getActions().register(R.id.button_attesa, EVENT_UPDATE_ATTESA);

		// Rebuilds the food rows. Rows already on screen are always kept. When insertCalorie is
		// set, past readings at the same place in nearby time bands are counted too, and foods
		// seen at least RIPETIZIONI_MIN times are added.
		buttonCalorie.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Orders and compares by name, ignoring case, so cal.indexOf finds a food whatever
				// the letter case in the stored reading.
				class FoodTotal implements Comparable {
					public String name;
					public int count;
					public final double quantity;

					@Override
					public int compareTo(Object o) {
						FoodTotal r = (FoodTotal) o;
						return this.name.compareToIgnoreCase(r.name);
					}

					@Override
					public boolean equals(Object obj) {
						if (!(obj instanceof FoodTotal)) return false;
						int res = compareTo(obj);
						return res == 0;
					}

					public FoodTotal(String name, int count, double quantity) {
						this.name = name;
						this.count = count;
						this.quantity = quantity;
					}
				}

				DateT now = ActivityMisurazioneEdit.this.getDate(DateT.Precision.SECOND);
				String luogo = actvLuogo.getText().toString();
				// Bitwise OR of the interval bits of one hour before, the form time and one hour
				// after; a reading matches when its own interval shares any of these bits.
				int flagIntervallo = Misurazione.intervallo(now.sub(TIME_1_HOUR)) | Misurazione.intervallo(now) | Misurazione.intervallo(now.add(TIME_1_HOUR));
				ArrayList<FoodTotal> cal = new ArrayList<FoodTotal>();
				// A single probe object reused for every indexOf lookup; only its name is changed.
				FoodTotal reading = new FoodTotal("", 0, -2.147483648E09);

				for (int i = 0; i < listCalorie.size(); i++) {
					CalorieRow riga = listCalorie.get(i);
					if (riga.actvOrigine.getText().toString().isEmpty() || riga.getQuantita() == Integer.MIN_VALUE) continue;
					// A count of 8 is above RIPETIZIONI_MIN (7), so the foods already entered
					// always pass the filter below, keeping their quantity.
					cal.add(new FoodTotal(riga.actvOrigine.getText().toString(), 8, riga.getQuantita()));
				}

				if (insertCalorie) {
					Iterator<Reading> it = DataEvents.table.iterator();
					while (it.hasNext()) {
						Reading t = it.next();
						// Foods from past readings get the unset quantity, so the rebuilt row
						// shows a name with an empty amount for the user to fill.
						if ((Misurazione.intervallo(t.date) & flagIntervallo) == 0) continue;
						if (Assertions.ENABLED) Assertions.check(t.date != null);
						// The owning measurement is looked up lazily and cached on the reading, so
						// repeated presses do not search again.
						if (t.misurazione == null) {
							t.misurazione = new ObjectCache<Misurazione>(
									AppSession.misurazioni,
									Misurazione.getTempObject(t.date)
							);
						}
						Misurazione misurazione = t.misurazione.get();
						if (misurazione == null) continue;
						// Only readings whose measurement had the same place text as the form are
						// counted.
						if (Objects.equals(misurazione.getLuogo(), luogo)) {
							reading.name = t.origine;
							int pos_o = cal.indexOf(reading);
							if (pos_o == -1) cal.add(new FoodTotal(t.origine, 1, -2.147483648E09));else cal.get(pos_o).count = cal.get(pos_o).count + 1;
						}
					}
				}

				Collections.sort(cal);

				// With initializing set, each new row's refresh and text listeners do not append
				// extra blank rows during the rebuild.
				if (Assertions.ENABLED) Assertions.check(initializing == false);
				initializing = true;
				listCalorie.clear();
				linearLayoutCalorie.removeAllViews();
				for (int i = 0; i < cal.size(); i++) {
					if (cal.get(i).count < RIPETIZIONI_MIN) continue;
					FoodTotal r = cal.get(i);
					CalorieRow riga = ActivityMisurazioneEdit.this.addCalorieMisurazione();
					String s = r.name;
					riga.actvOrigine.setText(s);
					s = Misurazione.CALORIE_QUANTITA.format(r.quantity, ValueFormatter.FLAGS_DEFAULT);
					riga.editTextQuantita.setText(s);
				}
				if (Assertions.ENABLED) Assertions.check(initializing == true);
				initializing = false;

				// onRefresh recomputes totals and, now that initializing is clear, appends the
				// single trailing blank row.
				onRefresh();

				insertCalorie = !insertCalorie; // toggle button mode
			}
		});

		// The stock button shows or hides the stock rows through invokeToggleScorte.
		buttonScorte.setOnClickListener(new ToggleScorteListener(0, this));

		final Intent intent = getIntent();
		// Only new records get a place prefilled from a recent measurement; editing keeps the
		// stored place.
		if (Intent.ACTION_INSERT.equals(intent.getAction())) {
			final Flags lastListener = Flags.build(LUOGO_USE_GPS, LUOGO_USE_RECENT);
			String l = this.getLuogo(lastListener);
			actvLuogo.setText(l);
		}

		if (Assertions.ENABLED) Assertions.check(initializing == true);
		initializing = false;
	}

	@Override
	public void onCreateControls() {
		AppLog.trace(StringFormatter.decode("^h;IzyzI!fzdJc.MzHCR4NzIUHCjcR.IRjHCIcHAdn;.AARN"));
		if (Assertions.ENABLED) Assertions.check(initializing == false);
		// Binds every view by id; all later hooks rely on these fields being non-null.
		initializing = true;
		super.onCreateControls();

		dpbDate = (DatePickerButton) getViewById(R.id.dpb_date);
		tpbTime = (TimePickerButton) getViewById(R.id.tpb_time);
		actvLuogo = (AutoCompleteTextView) getViewById(R.id.actv_luogo);
		editTextGlicemia = (EditText) getViewById(R.id.edit_text_glicemia);
		labelGlicemiaUdm = (TextView) getViewById(R.id.label_glicemia_udm);
		labelZonaMisurazione = (TextView) getViewById(R.id.label_zona_misurazione);
		spinnerZonaMisurazione = (Spinner) getViewById(R.id.spinner_zona_misurazione);
		editTextChoPerUnit = (EditText) getViewById(R.id.edit_text_choperunit);
		spinnerChoPerUnit = (Spinner) getViewById(R.id.spinner_choperunit);
		linearLayoutChoPerUnit = (LinearLayout) getViewById(R.id.linearlayout_choperunit);
		tableLayoutChoPerUnit = (TableLayout) getViewById(R.id.tablelayout_choperunit);
		textViewChoPerUnitGlicemiaValue = (TextView) getViewById(R.id.text_view_choperunit_stima_glicemia_value);
		textViewChoPerUnitGlicemiaBolus = (TextView) getViewById(R.id.text_view_choperunit_stima_glicemia_bolus);
		textViewChoPerUnitUnitaBolus = (TextView) getViewById(R.id.text_view_choperunit_stima_unita_bolus);
		textViewChoPerUnitChoValue = (TextView) getViewById(R.id.text_view_choperunit_stima_cho_value);
		textViewChoPerUnitChoBolus = (TextView) getViewById(R.id.text_view_choperunit_stima_cho_bolus);
		textViewChoPerUnitBolus = (TextView) getViewById(R.id.text_view_choperunit_stima_bolus);
		labelUnita = (TextView) getViewById(R.id.label_unita);
		editTextUnita = (EditText) getViewById(R.id.edit_text_unita);
		spinnerInsulina = (Spinner) getViewById(R.id.spinner_insulina);
		labelZonaIniezione = (TextView) getViewById(R.id.label_zona_iniezione);
		spinnerZonaIniezione = (Spinner) getViewById(R.id.spinner_zona_iniezione);
		labelIpoglicemia = (TextView) getViewById(R.id.label_ipoglicemia);
		labelInsulinaNuovaFiala = (TextView) getViewById(R.id.label_insulina_nuova_fiala);
		labelInsulinaInEffetto = (TextView) getViewById(R.id.label_insulina_in_effetto);
		labelInsulinaScaduta = (TextView) getViewById(R.id.label_insulina_scaduta);
		checkBoxSanguinato = (CheckBox) getViewById(R.id.check_box_sanguinato);
		editTextAttesa = (EditText) getViewById(R.id.edit_text_attesa);
		editTextPeso = (EditText) getViewById(R.id.edit_text_peso);
		actvNote = (AutoCompleteTextView) getViewById(R.id.actv_note);
		buttonCalorie = (Button) getViewById(R.id.button_calorie);
		linearLayoutCalorie = (LinearLayout) getViewById(R.id.calorie);
		buttonScorte = (Button) getViewById(R.id.button_scorte);
		linearLayoutScorte = (LinearLayout) getViewById(R.id.linearlayout_scorte);

		if (Assertions.ENABLED) Assertions.check(initializing == true);
		initializing = false;
	}

	/**
	 * The public static invoke methods are entry points that let code outside this class reach the
	 * private spinner and toggle methods.
	 */
	public static void invokeSetZonaMisurazione(ActivityMisurazioneEdit p1) { p1.initZonaMisurazioneSpinner(); }

	/**
	 * Puts the zone adapter on the spinner and, when editing, reselects the zone stored in the
	 * record being edited.
	 */
	private void initZonaMisurazioneSpinner() {
		setAdapter(spinnerZonaMisurazione, arrayAdapterZonaMisurazione);
		Misurazione record = (Misurazione) getOld();
		if(record != null) SpinnerUtil.setSpinnerSelection(spinnerZonaMisurazione, record.getObjectZonaMisurazione());
	}

	public static void invokeSortZonaMisurazione(ActivityMisurazioneEdit p1, Comparator compare) { p1.sortZonaMisurazione(compare); }

	/**
	 * Sorts the adapter's list in place, then posts a RefreshZonaMisurazione for this activity.
	 */
	private void sortZonaMisurazione(Comparator compare) {
		this.arrayAdapterZonaMisurazione.sort(compare);
		AppState.post(new RefreshZonaMisurazione(7, this));
	}

	public static void invokeSetZonaIniezione(ActivityMisurazioneEdit p1) { p1.initZonaIniezioneSpinner(); }

	private void initZonaIniezioneSpinner() {
		setAdapter(spinnerZonaIniezione, arrayAdapterZonaIniezione);
		Misurazione record = (Misurazione) getOld();
		if(record != null) SpinnerUtil.setSpinnerSelection(spinnerZonaIniezione, record.getObjectZonaIniezione());
	}

	public static void invokeSortZonaIniezione(ActivityMisurazioneEdit p1, Comparator compare) { p1.sortZonaIniezione(compare); }

	private void sortZonaIniezione(Comparator compare) {
		this.arrayAdapterZonaIniezione.sort(compare);
		AppState.post(new RefreshZonaIniezione(7, this));
	}

	/**
	 * Splits zones by kind, sets date and time modes, and builds every adapter.
	 * arrayAdapterCalorie is created last, and every CalorieRow constructor uses it, so food rows
	 * must only be created after this hook.
	 */
	@Override
	public void onInitControls() {
		AppLog.trace(StringFormatter.decode("^!.c>I>cK$>[d}5L>@A;j->c=@AXA>ch@Ac}@B[F.5BB;-"));
		if (Assertions.ENABLED) Assertions.check(initializing == false);
		initializing = true;
		super.onInitControls();

		DataTable<Zona> tableZone = ZoneTable.table;

		// Zones of any other kind go into neither list.
		for (Zona z : tableZone) {
			switch (z.tipo) {
				case MISURAZIONE:
					this.listZonaMisurazione.add(z);
					break;
				case INIEZIONE:
					this.listZonaIniezione.add(z);
					break;
			}
		}

		dpbDate.setDateMode(DateT.DATE);

		tpbTime.setTimeMode(TimeT.TIME);

		// Luogo
		setAdapter(actvLuogo, new ArrayAdapter<String>(
				ActivityMisurazioneEdit.this,
				android.R.layout.simple_dropdown_item_1line,
				AppSession.getAutoCompleteLuogo().toList())
		);

		// Note
		setAdapter(actvNote, new ArrayAdapter<String>(
				ActivityMisurazioneEdit.this,
				android.R.layout.simple_dropdown_item_1line,
				AppSession.getAutoCompleteNote().toList())
		);

		// Zona Misurazione
		Comparator<Zona> compare = new Comparator<Zona>() {
			// Drawn once per comparator, so the tie-break order stays the same for every
			// comparison made by one sort.
			final int seed = new Random().nextInt();

			@Override public int compare(Zona z1, Zona z2) {
				if (Assertions.ENABLED) {
					Assertions.notNull(z1);
					Assertions.notNull(z2);
				}
				// Preferred zones come first.
				if (z1.preferred && z2.preferred == false) return -1;
				if (z1.preferred == false && z2.preferred) return 1;

				int ret;

				DateT data1 = z1.getLastUse();
				DateT data2 = z2.getLastUse();

				// A zone never used sorts before any used one, and among used zones the one with
				// the older last use comes first.
				if (data1 == null && data2 == null) ret = 0;
				else if (data1 == null) ret = -1;
				else if (data2 == null) ret = 1;
				else ret = data1.compareTo(data2);

				if (ret != 0) return ret;

				// A second key, getUseDate(3), is compared with the same null-first rule when the
				// last uses are equal.
				data1 = z1.getUseDate(3);
				data2 = z2.getUseDate(3);

				if (data1 == null && data2 == null) ret = 0;
				else if (data1 == null) ret = -1;
				else if (data2 == null) ret = 1;
				else ret = data1.compareTo(data2);

				if (ret != 0) return ret;

				// Ties are broken by a random order drawn once for this comparator, so each pair
				// always compares the same way.
				return Integer.compare(z1.hashCode() ^ seed, z2.hashCode() ^ seed);
			}
		};

		this.arrayAdapterZonaMisurazione = new ArrayAdapter<Zona>(
				this,
				android.R.layout.simple_spinner_item,
				this.listZonaMisurazione);
		this.arrayAdapterZonaMisurazione.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Both zone lists are sorted by scheduled tasks using the shared comparator, so their
		// order is applied after this hook returns.
		AppState.schedule(0L, true, new SortZonaMisurazione(2, this, compare));

		// Zona Iniezione
		this.arrayAdapterZonaIniezione = new ArrayAdapter<Zona>(
				this,
				android.R.layout.simple_spinner_item,
				this.listZonaIniezione);
		this.arrayAdapterZonaIniezione.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		AppState.schedule(0L, true, new SortZonaIniezione(4, this, compare));

		// ChoPerUnit
		this.arrayAdapterChoPerUnit = new ArrayAdapter<ChoPerUnit>(
				getBaseContext(),
				android.R.layout.simple_spinner_item,
				Arrays.asList(ChoPerUnit.VALUES));
		this.arrayAdapterChoPerUnit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		setAdapter(spinnerChoPerUnit, arrayAdapterChoPerUnit);

		// Insulina
		this.arrayAdapterInsulina = new ArrayAdapter<AccessorioUsage>(
				getBaseContext(),
				android.R.layout.simple_spinner_item,
				AccessorioUsages.table.toList());
		this.arrayAdapterInsulina.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		setAdapter(spinnerInsulina, arrayAdapterInsulina);

		// Calorie
		this.arrayAdapterCalorie = new ArrayAdapter<Calorie>(
				this,
				android.R.layout.simple_dropdown_item_1line,
				GlicemiaTables.calorie.toList());

		if (Assertions.ENABLED) Assertions.check(initializing == true);
		initializing = false;
	}

	/**
	 * Flips the stock rows between visible and gone.
	 */
	private void toggleScorte(View v) {
		linearLayoutScorte.setVisibility(linearLayoutScorte.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	/**
	 * Replaces the food rows with those saved by onSaveInstanceState; it runs only when a table
	 * has been set, and initializing keeps row refreshes from appending blank rows meanwhile.
	 */
	@Override
	public void onRestoreInstanceState(Bundle bundle) {
		if (Assertions.ENABLED) Assertions.check(initializing == false);
		initializing = true;
		super.onRestoreInstanceState(bundle);
		if (getTable() != null) {
			if (Assertions.ENABLED) {
				Assertions.notNull(bundle);
				Assertions.notNull(listCalorie);
				Assertions.notNull(linearLayoutCalorie);
			}
			listCalorie.clear();
			linearLayoutCalorie.removeAllViews();
			if (Assertions.ENABLED) {
				Assertions.check(listCalorie.size() == 0);
				Assertions.check(linearLayoutCalorie.getChildCount() == 0);
			}
			// The row count and the per-row keys must match the ones written in
			// onSaveInstanceState; the per-row keys are built by formatting the row index into the
			// same decoded patterns.
			int righe = bundle.getInt(StringFormatter.decode("^&1tUwp&r=1'*t1?'"), 0);
			for (int i = 0; i < righe; i++) {
				String s;
				CalorieRow riga = addCalorieMisurazione();
				s = bundle.getString(StringFormatter.format(StringFormatter.decode("^u=Dw>quQv=(b\n8_/TnQv=s=P("), i));
				riga.actvOrigine.setText(s);
				// A missing quantity returns the unset value, which the quantity formatter
				// receives as is.
				double d = bundle.getDouble(StringFormatter.format(StringFormatter.decode("^Otw5,+O%DtrT\\X\n(Wov6+Q5t5+"), i), -2.147483648E09);
				s = Misurazione.CALORIE_QUANTITA.format(d, ValueFormatter.FLAGS_DEFAULT);
				riga.editTextQuantita.setText(s);
			}
		}
		if (Assertions.ENABLED) Assertions.check(initializing == true);
		initializing = false;
	}

	/**
	 * Saves each food row's name and quantity under index-based keys so onRestoreInstanceState can
	 * rebuild them in the same order.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (Assertions.ENABLED) Assertions.notNull(bundle);
		bundle.putInt(StringFormatter.decode("^&1tUwp&r=1'*t1?'"), listCalorie.size());
		for (int i = 0; i < listCalorie.size(); i++) {
			CalorieRow riga = listCalorie.get(i);
			bundle.putString(StringFormatter.format(StringFormatter.decode("^u=Dw>quQv=(b\n8_/TnQv=s=P("), i), riga.actvOrigine.getText().toString());
			bundle.putDouble(StringFormatter.format(StringFormatter.decode("^Otw5,+O%DtrT\\X\n(Wov6+Q5t5+"), i), riga.getQuantita());
		}
	}

	@Override
	public void onSetControlValues(SharedPreferences preferences) {
		AppLog.trace(StringFormatter.decode("^jRy]L]yhg]JKI;i][}>Xx]yO[}\t>y4[}yI[C{;CK>J:R;CC>x"));
		if (Assertions.ENABLED) Assertions.check(initializing == false);
		initializing = true;
		super.onSetControlValues(preferences);

		// Disables the back action and makes the up button act as back.
		setBackEnabled(false);
		setUpWorksAsBack(true);

		labelGlicemiaUdm.setText(FormatterFactory.getGlucoseFormatter().unit);

		// The table must be set before any lookup through getOld or the base update logic.
		setTable(AppSession.misurazioni);

		// One stock row per accessory and then one per insulin usage, in table order, so
		// listScorte indices follow that order.
		Iterator<Accessorio> ita = AccessorioTable.table.iterator();
		while (ita.hasNext()) {
			Accessorio accessorio = ita.next();
			insertScorta(Dose.Source.ACCESSORIO, accessorio.name);
		}

		Iterator<AccessorioUsage> itu = AccessorioUsages.table.iterator();
		while (itu.hasNext()) {
			AccessorioUsage accessorio = itu.next();
			insertScorta(Dose.Source.INSULINA, accessorio.name);
		}

		// The ChoPerUnit band for the form minute sets both the ratio text and the spinner
		// selection.
		DateT now = getDate(DateT.Precision.MINUTE);
		ChoPerUnit valore = ChoPerUnit.forDate(now);
		editTextChoPerUnit.setText(FORMAT_CHOPERUNIT.format(valore.value.getDouble(), ValueFormatter.FLAGS_PLAIN));
		SpinnerUtil.setSpinnerSelection(spinnerChoPerUnit, valore);

		// The default insulin is the bolus insulin used within the last hour before the form time,
		// if any.
		SpinnerUtil.setSpinnerSelection(spinnerInsulina, this
				.getMostRecentInsulinAtTime(getDate(DateT.Precision.MINUTE), Misurazione.BOLUS));

		if (Assertions.ENABLED) Assertions.check(initializing == true);
		initializing = false;
	}

	/**
	 * Order matters: glucose and insulin labels first, then calorie totals, then the dose estimate
	 * that uses all of them.
	 */
	@Override
	public void onRefresh() {
		super.onRefresh();
		onUpdateGlicemia();
		onUpdateInsuline();
		onUpdateCalorie();
		onUpdateStimaUnita();
	}

	/**
	 * Sums the four nutrient measures over all food rows, skipping rows where a measure is unset,
	 * and shows the rounded sums on the calorie button.
	 */
	public void onUpdateCalorie() {
		AppLog.trace(StringFormatter.decode("^}s0pU1(28Zp&r=1'"));
		boolean hasNull = false;
		double calorie = 0;
		double carboidrati = 0;
		double grassi = 0;
		double proteine = 0;

		for (int i = 0; i < listCalorie.size(); i++) {
			CalorieRow riga = listCalorie.get(i);
			// A row with both name and quantity empty counts as the trailing blank row.
			if (riga.isEmpty()) hasNull = true;
			double value_i = riga.getMeasure(Calorie.Measure.CALORIE);
			if (value_i != Integer.MIN_VALUE) calorie += value_i;
			value_i = riga.getMeasure(Calorie.Measure.CARBOIDRATI);
			if (value_i != Integer.MIN_VALUE) carboidrati += value_i;
			value_i = riga.getMeasure(Calorie.Measure.GRASSI);
			if (value_i != Integer.MIN_VALUE) grassi += value_i;
			value_i = riga.getMeasure(Calorie.Measure.PROTEINE);
			if (value_i != Integer.MIN_VALUE) proteine += value_i;
		}

		buttonCalorie.setText(StringFormatter.format(getString(R.string.misurazione_msg_calorie_sum),
				Calorie.Measure.CALORIE.format.format(Math.round(calorie), ValueFormatter.FLAGS_DEFAULT),
				Calorie.Measure.CARBOIDRATI.format.format(Math.round(carboidrati), ValueFormatter.FLAGS_DEFAULT),
				Calorie.Measure.GRASSI.format.format(Math.round(grassi), ValueFormatter.FLAGS_DEFAULT),
				Calorie.Measure.PROTEINE.format.format(Math.round(proteine), ValueFormatter.FLAGS_DEFAULT)
		));

		// Keeps exactly one blank row at the end: a new one is added only when none is empty and
		// no rebuild is running.
		if (hasNull == false && initializing == false) addCalorieMisurazione();
	}

	/**
	 * Estimates the insulin still needed: a glucose correction, plus carbohydrates divided by the
	 * ratio, minus bolus insulin already given in the effect window. Any failure is logged and the
	 * previous labels stay.
	 */
	public void onUpdateStimaUnita() {
		try {
			double cho_per_unit = ((ChoPerUnit) spinnerChoPerUnit.getSelectedItem()).value.getDouble();
			// A ratio of zero or below becomes unset, which keeps the division below from dividing
			// by zero.
			if (cho_per_unit <= 0) cho_per_unit = -2.147483648E09;

			Misurazione record = getItem();
			Misurazione old = getOld();
			DateT date = record.getDate();
			// Food and insulin from the form time up to DELAY_MAX later are counted.
			DateT dateMax = date.add(DELAY_MAX);

			double glucose = record.getGlicemiaMgDl();
			// When the form has no glucose, the value from a measurement 10 minutes to 10 seconds
			// earlier is used instead.
			if (glucose != Integer.MIN_VALUE) {
				textViewChoPerUnitGlicemiaValue.setText(FormatterFactory
						.getGlucoseFormatter().formatGlucose(record, FORMAT_CHOPERUNIT_FLAGS));
			} else {
				record = AppSession.misurazioni.findBetween(
						date.sub(GLUCOSE_ESTIMATION_DELAY_FROM),
						date.sub(GLUCOSE_ESTIMATION_DELAY_TO));
				if (record == null) {
					textViewChoPerUnitGlicemiaValue.setText("");
				} else {
					glucose = record.getGlicemiaMgDl();
					textViewChoPerUnitGlicemiaValue.setText(FormatterFactory
							.getGlucoseFormatter().formatGlucose(record, FORMAT_CHOPERUNIT_FLAGS));
				}
			}

			// Bolus units already stored in the window; the record being edited is part of that
			// sum, so its old units are removed and the result is floored at zero.
			double insuline = AppSession.misurazioni.sumUnita(date, dateMax, Misurazione.BOLUS);
			if (insuline != Integer.MIN_VALUE) {
				if (old != null && old.getUnita() != Integer.MIN_VALUE)
					insuline -= old.getUnita();
				if (insuline < 0) insuline = 0;
			}

			// Stored carbohydrates in the window, plus those from the food rows on the form, minus
			// those stored for the record being edited, so an edit does not count its food twice.
			double cho = DataEvents.table.sumBetween(date, dateMax, Calorie.Measure.CARBOIDRATI);
			if (cho != Integer.MIN_VALUE) {
				// Aggiungi i Dati in memoria di Calorie
				ArrayList<Reading> misurazioni = getMisurazioniCalorie();
				for (Reading m : misurazioni) {
					double cho_m = m.getValueBetween(date, dateMax, Calorie.Measure.CARBOIDRATI);
					if (cho_m != Integer.MIN_VALUE) cho += cho_m;
				}
				// Togli i Dati vecchi di Calorie
				if (old != null) {
					misurazioni = (ArrayList<Reading>) DataEvents.table.getByDate(old.getDate());
					for (Reading m : misurazioni) {
						double cho_m = m.getValueBetween(date, dateMax, Calorie.Measure.CARBOIDRATI);
						if (cho_m != Integer.MIN_VALUE) cho -= cho_m;
					}
				}
				// Controlla Valori
				if (cho != Integer.MIN_VALUE && cho < 0) cho = 0;
			}

			// The carbohydrate total is shown even when the estimate panel is hidden.
			textViewChoPerUnitChoValue.setText(Calorie.FORMAT_CHO.format(cho, FORMAT_CHOPERUNIT_FLAGS));

			double addGlucose = -2.147483648E09;

			// Example: target 100, sensitivity 40 and glucose 180 give (180 - 120) / 40 = 1.5 U;
			// glucose 70 gives (70 - 80) / 40 = -0.25 U; any value from 80 to 120 gives 0.
			double glicemiaInObiettivoMgDl = GlucoseKeys.target.getValue();
			double insulinaSensibilitaMgDlPerUnita = AlarmSettings.sensitivity.getValue();

			if (glicemiaInObiettivoMgDl != Integer.MIN_VALUE
					&& glucose != Integer.MIN_VALUE
					&& insulinaSensibilitaMgDlPerUnita != Integer.MIN_VALUE) {
				if (glucose < glicemiaInObiettivoMgDl - GLICEMIA_SPAN_MGDL) {
					addGlucose = ((glucose - (glicemiaInObiettivoMgDl - GLICEMIA_SPAN_MGDL)))
							/ insulinaSensibilitaMgDlPerUnita;
				} else if (glucose > glicemiaInObiettivoMgDl + GLICEMIA_SPAN_MGDL) {
					addGlucose = ((glucose - (glicemiaInObiettivoMgDl + GLICEMIA_SPAN_MGDL)))
							/ insulinaSensibilitaMgDlPerUnita;
				} else {
					addGlucose = 0;
				}
			}

			double addCho = -2.147483648E09;

			// Example: 60 g of carbohydrate at a ratio of 10 gives 6 U.
			if (cho != Integer.MIN_VALUE && cho_per_unit != Integer.MIN_VALUE) {
				addCho = cho / cho_per_unit;
			}

			// An unset component is not 0.0, so a missing glucose or carbohydrate value still
			// shows the panel.
			boolean visible = (addGlucose != 0.0) || (addCho != 0.0);

			// Accessorio a Rilascio Prolungato --> ignora Stima
			AccessorioUsage objectInsulina = (AccessorioUsage)
					spinnerInsulina.getSelectedItem();
			// The estimate is hidden for long-acting insulin.
			if (objectInsulina != null && objectInsulina.isLongActing()) visible = false;
			linearLayoutChoPerUnit.setVisibility(visible ?
					View.VISIBLE : View.GONE);
			tableLayoutChoPerUnit.setVisibility(visible ?
					View.VISIBLE : View.GONE);

			// Unset parts count as zero. Example: 1.5 U correction, 2 U already given and 6 U for
			// food give 1.5 - 2 + 6 = 5.5 U; a negative total is shown as 0.
			double addInsuline = addGlucose != Integer.MIN_VALUE ? addGlucose : 0;
			addInsuline -= insuline != Integer.MIN_VALUE ? insuline : 0;
			addInsuline += addCho != Integer.MIN_VALUE ? addCho : 0;
			addInsuline = Math.max(addInsuline, 0.0);

			// The label shows the suggested units only when the panel is visible and there is
			// something to add.
			labelUnita.setText(StringFormatter.format(getString(visible && addInsuline > 0 ?
					R.string.misurazione_msg_unita :
					R.string.misurazione_unita,
					addInsuline)));

			if (visible) {
				textViewChoPerUnitGlicemiaBolus.setText(addGlucose == Integer.MIN_VALUE ? "" : StringFormatter.format("%1$.2fU", addGlucose));
				textViewChoPerUnitUnitaBolus.setText(insuline == Integer.MIN_VALUE ? "" : StringFormatter.format("%1$.2fU", -insuline));
				textViewChoPerUnitChoBolus.setText(addCho == Integer.MIN_VALUE ? "" : StringFormatter.format("%1$.2fU", addCho));
				textViewChoPerUnitBolus.setText(addInsuline == Integer.MIN_VALUE ? "" : StringFormatter.format("%1$.2fU", addInsuline));
			}

		} catch (Throwable e) {
			AppLog.error(e);
		}
	}

	/**
	 * Returns Integer.MIN_VALUE as the menu id for every view.
	 */
	@Override
	public int getContextMenuId(View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
		return Integer.MIN_VALUE;
	}

	/**
	 * Maps the numeric control ids 1 to 10 to the matching views; any other id gives null.
	 */
	@Override
	public View getControl(int id) {
		switch (id) {
			case 1: return dpbDate;
			case 2: return actvLuogo;
			case 3: return editTextPeso;
			case 4: return actvNote;
			case 5: return editTextGlicemia;
			case 6: return spinnerZonaMisurazione;
			case 7: return editTextUnita;
			case 8: return spinnerInsulina;
			case 9: return spinnerZonaIniezione;
			case 10: return editTextAttesa;
			default: return null;
		}
	}

	public void onUpdateGlicemia() {
		AppLog.trace(StringFormatter.decode("^[)'Yuqr|X|/q0#(q#"));

		String textoIpoglicemia = "";
		try {
			double glicemia_rawMgDl = FormatterFactory.getGlucoseFormatter().parse(
					editTextGlicemia.getText().toString(), ValueFormatter.FLAGS_DEFAULT);
			// A status message from GlucoseStatusFormatter is shown under the glucose field; a
			// parse failure leaves it empty and hidden, and trips an assertion only when
			// assertions are enabled.
			GlucoseStatus status = GlucoseStatusFormatter.getStatus(glicemia_rawMgDl, -2.147483648E09);
			if (status != null) textoIpoglicemia = status.message;
		} catch (Throwable e) {
			if (Assertions.ENABLED) Assertions.fail(e);
		}
		labelIpoglicemia.setText(textoIpoglicemia);
		labelIpoglicemia.setVisibility(textoIpoglicemia.isEmpty() ? View.GONE : View.VISIBLE);

		Zona zona = (Zona) spinnerZonaMisurazione.getSelectedItem();
		// With a zone selected that has a use date, the label shows the days between now and
		// getUseDate(0); otherwise the plain zone caption.
		DateT zonaScadenza = zona == null ? null : zona.getUseDate(0);

		if (zonaScadenza == null) {
			labelZonaMisurazione.setText(getString(R.string.misurazione_zona_misurazione));
		} else {
			double days = DateT.getDaysBetween(
					DateT.getSysdate(),
					zonaScadenza);
			labelZonaMisurazione.setText(StringFormatter.format(
					getString(R.string.misurazione_msg_zona_misurazione),
					days));
		}
	}

	/**
	 * Sets the pickers to the current time, refreshes the place only when a non-empty one is
	 * found, and selects the ChoPerUnit band for the new minute.
	 */
	public void onUpdateDate() {
		DateT date = DateT.getSysdate();
		this.dpbDate.setDate(date.getDate());
		this.tpbTime.setTime(date.getTime());

		String luogo = this.getLuogo(LUOGO_USE_GPS);
		if (luogo.isEmpty() == false) actvLuogo.setText(luogo);

		DateT now = getDate(DateT.Precision.MINUTE);
		SpinnerUtil.setSpinnerSelection(spinnerChoPerUnit, ChoPerUnit.forDate(now));
	}

	/**
	 * Updates the insulin warnings. With units entered it shows whether the same insulin is still
	 * in effect, whether its expiry has passed the tolerance, and whether a stock row opens a new
	 * vial of it; without units all three are hidden. The injection-zone label is updated either
	 * way.
	 */
	public void onUpdateInsuline() {
		AppLog.trace(StringFormatter.decode("^[)'Yuqr|XqrUO/qr#"));

		try {
			DateT now = getDate(DateT.Precision.SECOND);
			double insulina_unita = Misurazione.UNITA.parse(editTextUnita.getText().toString(), ValueFormatter.FLAGS_DEFAULT);
			AccessorioUsage objectInsulina = (AccessorioUsage) spinnerInsulina.getSelectedItem();
			// Inside this branch objectInsulina is used without a null check, so units entered
			// with no insulin selected end in the catch below.
			if (insulina_unita != Integer.MIN_VALUE) {
				if (Assertions.ENABLED) {
					Assertions.notNull(objectInsulina.profile);
					Assertions.notNull(objectInsulina.effectDuration);
				}
				Misurazione record = getUltimaInsulina(now, objectInsulina.name);
				if (record != null) {
					// A previous dose is in effect while now is before its date plus the insulin's
					// effect duration; the label shows whole hours elapsed, for example 3.7 hours
					// shows 3.
					DateT delayed = record.getDate().add(objectInsulina.effectDuration);
					if (now.compareTo(delayed) < 0) {
						TimeT dt = now.sub(record.getDate());
						String s = StringFormatter.format(getString(R.string.misurazione_msg_insulina_in_effetto), objectInsulina.name,
								(double) Math.floor((double) dt.getTotalHours()));
						labelInsulinaInEffetto.setText(s);
						labelInsulinaInEffetto.setVisibility(View.VISIBLE);
					} else labelInsulinaInEffetto.setVisibility(View.GONE);
				} else labelInsulinaInEffetto.setVisibility(View.GONE);

				// With no expiry date the expiry label is left as it was.
				DateT scadenza = objectInsulina.getExpiry();
				if (scadenza != null) {
					TimeT ttl = now.sub(scadenza);
					// Example: with a tolerance of one day, an expiry passed by two and a half
					// days shows 2 whole days.
					if (ttl.compareTo(ExpirySettings.tolerance) > 0) {
						String s = StringFormatter.format(getString(R.string.misurazione_msg_insulina_scaduta), objectInsulina.name,
								(double) Math.floor((double) ttl.getTotalDays()));
						labelInsulinaScaduta.setText(s);
						labelInsulinaScaduta.setVisibility(View.VISIBLE);
					} else labelInsulinaScaduta.setVisibility(View.GONE);
				}

				// Hidden first, then shown if any stock row with a negative count names this
				// insulin, compared ignoring case.
				labelInsulinaNuovaFiala.setVisibility(View.GONE);
				for (int i = 0; i < listScorte.size(); i++) {
					ScortaRow scorta = listScorte.get(i);
					int unita = scorta.getConfezioni();
					if (unita != Integer.MIN_VALUE && unita < 0
							&& scorta.textViewScorta.getText().toString().compareToIgnoreCase(objectInsulina.name) == 0) {
						labelInsulinaNuovaFiala.setVisibility(View.VISIBLE);
						break;
					}
				}

				onUpdateStimaUnita();

			} else {
				// No units entered: all three insulin warnings are hidden.
				labelInsulinaInEffetto.setVisibility(View.GONE);
				labelInsulinaScaduta.setVisibility(View.GONE);
				labelInsulinaNuovaFiala.setVisibility(View.GONE);
			}

			Zona zona = (Zona) spinnerZonaIniezione.getSelectedItem();
			DateT zonaScadenza = zona == null ? null : zona.getUseDate(0);

			if (zonaScadenza == null) {
				labelZonaIniezione.setText(getString(R.string.misurazione_zona_iniezione));
			} else {
				double days = DateT.getDaysBetween(DateT.getSysdate(), zonaScadenza);
				labelZonaIniezione.setText(StringFormatter.format(
						getString(R.string.misurazione_msg_zona_iniezione), days));
			}
		} catch (Throwable e) {
			// Any failure, such as no insulin selected, hides only the in-effect label.
			labelInsulinaInEffetto.setVisibility(View.GONE);
		}
	}

	/**
	 * Parses the wait field; an empty field or a parse failure gives TimeT.TIME_0 rather than
	 * null, so callers always get a time.
	 */
	public TimeT getAttesa() {
		try {
			TimeT attesa = Reading.FORMAT_ATTESA.parseTime(editTextAttesa.getText().toString(), ValueFormatter.FLAGS_DEFAULT);
			TimeT zero = TimeT.TIME_0;
			return attesa == null ? zero : attesa;
		} catch (Throwable e) {
			AppLog.error(e);
			return TimeT.TIME_0;
		}
	}

	/**
	 * Formats the wait into the field; null is not accepted.
	 */
	public void setAttesa(TimeT attesa) {
		if (Assertions.ENABLED) Assertions.notNull(attesa);
		editTextAttesa.setText(Reading.FORMAT_ATTESA.formatTime(attesa, ValueFormatter.FLAGS_DEFAULT));
	}

	/**
	 * Loads a stored record into the form. The insulin falls back to the most recent bolus insulin
	 * when the record has none, and one food row is added per reading stored at the record date.
	 */
	@Override
	public void setItem(Misurazione record) {
		dpbDate.setDate(record.getDate().getDate());
		tpbTime.setTime(record.getDate().getTime());
		this.actvLuogo.setText(record.getLuogo());
		editTextGlicemia.setText(FormatterFactory.getGlucoseFormatter().formatGlucose(record, ValueFormatter.FLAGS_DEFAULT));
		editTextUnita.setText(Misurazione.UNITA.format(record.getUnita(), ValueFormatter.FLAGS_DEFAULT));
		checkBoxSanguinato.setChecked(record.getSanguinato());
		editTextPeso.setText(Misurazione.PESO.format(record.getPeso(), ValueFormatter.FLAGS_DEFAULT));
		actvNote.setText(record.getNote());
		AccessorioUsage objectInsulina = record.getObjectInsulina();

		SpinnerUtil.setSpinnerSelection(spinnerInsulina,  objectInsulina != null ?
				objectInsulina :
				getMostRecentInsulinAtTime(record.getDate(),
						Misurazione.BOLUS));

		ArrayList<Reading> misurazioni = (ArrayList<Reading>) DataEvents.table.getByDate(record.getDate());
		for (Reading misurazione : misurazioni) {
			CalorieRow riga = this.addCalorieMisurazione();
			String s;
			riga.actvOrigine.setText(misurazione.origine);
			s = Misurazione.CALORIE_QUANTITA.format(misurazione.quantita, ValueFormatter.FLAGS_DEFAULT);
			riga.editTextQuantita.setText(s);
			// Every reading sets the wait field, so the last reading's wait is the one shown.
			setAttesa(misurazione.attesa);
		}
	}

	/**
	 * Replaces the old record: its readings and its doses at exactly the old date are removed, the
	 * record is updated, then the new readings, doses and place are written. Duplicate and empty
	 * checks run first so a refused save changes nothing.
	 */
	@Override
	@SneakyThrows
	public void updateRecord(Misurazione oldRecord, Misurazione newRecord) {
		if (Assertions.ENABLED) {
			Assertions.notNull(oldRecord);
			Assertions.notNull(newRecord);
			Assertions.notNull(newRecord.getDate());
			Assertions.notNull(newRecord.getLuogo());
		}
		ArrayList<Reading> listaCalorie = getMisurazioniCalorie();
		ArrayList<Dose> listaScorte = getMisurazioniScorte();

		if (newRecord.isEmpty() && listaCalorie.isEmpty() && listaScorte.isEmpty())
			throw new EmptyRecordException(5015, 3);

		ApplicationT.startChange();
		try {
			DataEvents.table.deleteByDate(oldRecord.getDate());

			// Rimuovi evento di Scorta
			DataTable<Dose> doseSet = DoseLog.table;
			DateT date = oldRecord.getDate();
			// Seeks to the first dose at or after the old date and removes each one with that
			// exact date, stopping at the first later dose.
			MeasurementQuery iterator = doseSet.seek(
					Dose.key(date));
			while (doseSet.isEnd(iterator) == false) {
				Dose dose = (Dose) doseSet.next(iterator);
				if (dose.date.compareTo(date) > 0) break;
				if (dose.date.compareTo(date) < 0) continue;
				doseSet.remove(iterator);
			}

			// Update Record
			AppLog.info(StringFormatter.format("Updating glucose at %1$s to %2$.0fmg/dL", DateT.DATE_TIME.format(newRecord.getDate()), newRecord.getGlicemiaRawMgDl()));
			super.updateRecord(oldRecord, newRecord);

			// Inserisci Calorie e Scorte
			DataTable<Reading> calorieTable = DataEvents.table;
			if (Assertions.ENABLED) Assertions.notNull(listaCalorie);
			for (Reading reading : listaCalorie) calorieTable.insert(reading);
			DoseLog.table.insertAll(listaScorte);
			if (newRecord.getLuogo().isEmpty() == false) LuogoTable.table.put(newRecord.getDate(), newRecord.getLuogo());

			NightscoutConfig z = NightscoutConfig.INSTANCE;
			// The change is sent as a delete of the old record followed by an insert of the new
			// one.
			z.notifyChange(ChangeType.Action.DELETE, oldRecord);
			z.notifyChange(ChangeType.Action.INSERT, newRecord);

			DataTable<HistoryEntry> history = ConnectionState.history;
			// Removes the first history entry whose timestamp equals the old date in milliseconds,
			// holding the history lock while iterating, then appends the new record.
			synchronized (history) {
				MeasurementQuery iterator2 = history.begin();
				while (history.isEnd(iterator2) == false) {
					HistoryEntry item = (HistoryEntry) history.next(iterator2);
					if (item.value.getDateTime() == oldRecord.getDate().getMs()) {
						history.remove(iterator2);
						break;
					}
				}
			}
			ConnectionState.history.add(newRecord);

		} finally {
			ApplicationT.endChange();
		}
	}

	/**
	 * Sizes each list from the current table counts; these capacities do not limit the lists.
	 */
	public ActivityMisurazioneEdit() {
		this.listZonaMisurazione = new ArrayList<Zona>(
				ZoneTable.table.getCount());
		this.listZonaIniezione = new ArrayList<Zona>(
				ZoneTable.table.getCount());
		this.listCalorie = new ArrayList<CalorieRow>(
				GlicemiaTables.calorie.getCount());
		this.listScorte = new ArrayList<ScortaRow>(
				AccessorioTable.table.getCount() + AccessorioUsages.table.getCount());
	}

	/**
	 * One food line on the form: a name with autocompletion, a quantity, a unit button and a
	 * summary text. Any text change runs refresh, which updates this row and then the activity
	 * totals and estimate.
	 */
	public final class CalorieRow {
		public Calorie calorie = null;
		public final View view;
		public final AutoCompleteTextView actvOrigine;
		public final EditText editTextQuantita;
		public final Button buttonUdm;
		public final TextView textViewCalorie;

		/**
		 * Fixed at creation; it equals the row's index in listCalorie and in linearLayoutCalorie
		 * as long as the rows are only appended or cleared together.
		 */
		public final int position; // Position in List

		/**
		 * Returns the parsed quantity, or the unset value when parsing throws.
		 */
		public final double getQuantita() {
			double d;
			try {
				d = Misurazione.CALORIE_QUANTITA.parse(
						editTextQuantita.getText().toString(), ValueFormatter.FLAGS_DEFAULT);
			} catch (Throwable e) {
				AppLog.error(e);
				return -2.147483648E09;
			}
			return d;
		}

		/**
		 * Nutrient for this row is the Calorie's per-unit value times the quantity; for example
		 * 0.5 per unit and 120 units give 60. An unknown food, an unset value or an unset quantity
		 * gives the unset value rather than zero.
		 */
		public final double getMeasure(Calorie.Measure measure_i) {
			if (calorie == null) return -2.147483648E09;
			double value_i = calorie.getValue(measure_i);
			if (value_i == Integer.MIN_VALUE) return -2.147483648E09;

			// anche se quantità Nulla, il modello deve restituire Nulla
			// non 0 perché ingannevole per add
			double q = getQuantita();
			if (q == Integer.MIN_VALUE) return -2.147483648E09;

			return value_i * q;
		}

		/**
		 * True only when both the name and the quantity are empty.
		 */
		public final boolean isEmpty() {
			return actvOrigine.getText().toString().isEmpty()
					&& editTextQuantita.getText().toString().isEmpty();
		}

		/**
		 * Looks up the Calorie whose name matches the normalized text, shows its unit and a
		 * summary of weight, description and rounded nutrients, and colours the name by whether a
		 * non-zero quantity is entered. An unknown name clears the summary and uses another
		 * colour.
		 */
		public final void refresh() {
			DataTable<Calorie> set = GlicemiaTables.calorie;
			String origine = StringFormatter.normalize(actvOrigine.getText().toString(), StringFormatter.NORMALIZE_FLAGS);
			Calorie key = (Calorie) Calorie.TEMP.get();
			key.name = origine;
			// calorie stays null for an unknown name, which makes every getMeasure call return the
			// unset value.
			calorie = (Calorie) set.find(key);

			String udm = calorie == null ? "" : calorie.unit;
			buttonUdm.setText(udm);

			if (calorie != null) {
				double calorie_i = getMeasure(Calorie.Measure.CALORIE);
				if (calorie_i != Integer.MIN_VALUE) calorie_i += 0; else calorie_i = 0;
				double carboidrati_i = getMeasure(Calorie.Measure.CARBOIDRATI);
				if (carboidrati_i != Integer.MIN_VALUE) carboidrati_i += 0; else carboidrati_i = 0;
				double grassi_i = getMeasure(Calorie.Measure.GRASSI);
				if (grassi_i != Integer.MIN_VALUE) grassi_i += 0; else grassi_i = 0;
				double proteine_i = getMeasure(Calorie.Measure.PROTEINE);
				if (proteine_i != Integer.MIN_VALUE) proteine_i += 0; else proteine_i = 0;
				textViewCalorie.setText(StringFormatter.format(getString(R.string.misurazione_msg_calorie_row),
						Calorie.FORMAT_WEIGHT.format(calorie == null ? -2.147483648E09 :
										calorie.weight == Integer.MIN_VALUE ? -2.147483648E09 : getQuantita() != Integer.MIN_VALUE ?
												calorie.weight * getQuantita() : -2.147483648E09, ValueFormatter.FLAGS_DISPLAY),
						calorie.description,
						Calorie.Measure.CALORIE.format.format(Math.round(calorie_i), ValueFormatter.FLAGS_DISPLAY),
						Calorie.Measure.CARBOIDRATI.format.format(Math.round(carboidrati_i), ValueFormatter.FLAGS_DISPLAY),
						Calorie.Measure.GRASSI.format.format(Math.round(grassi_i), ValueFormatter.FLAGS_DISPLAY),
						Calorie.Measure.PROTEINE.format.format(Math.round(proteine_i), ValueFormatter.FLAGS_DISPLAY)
				));
				actvOrigine.setTextColor(getQuantita() != Integer.MIN_VALUE && getQuantita() != 0 ?
						editTextQuantita.getTextColors().getDefaultColor() : getThemeT().getColor(117));

			} else {
				textViewCalorie.setText("");
				actvOrigine.setTextColor(getThemeT().getColor(118));
			}


			// Runs the activity totals and estimate on every row change; onUpdateCalorie may
			// append a new blank row here unless initializing is set.
			ActivityMisurazioneEdit.this.onUpdateCalorie();
			ActivityMisurazioneEdit.this.onUpdateStimaUnita();
		}

		/**
		 * Inflates a detached row view; the caller adds it to linearLayoutCalorie. Both text
		 * fields call refresh after each change.
		 */
		public CalorieRow(int pos) {
			this.view = getLayoutInflater().inflate(R.layout.activity_glicemia_misurazione_edit_calorie_row, null);
			this.actvOrigine = (AutoCompleteTextView) getViewById(view, R.id.actv_origine);
			this.editTextQuantita = (EditText) getViewById(view, R.id.edit_text_quantita);
			this.buttonUdm = (Button) getViewById(view, R.id.button_udm);
			this.textViewCalorie = (TextView) getViewById(view, R.id.text_view_calorie);

			this.position = pos;

			setAdapter(actvOrigine, arrayAdapterCalorie);
			actvOrigine.addTextChangedListener(new TextWatcher() {
				@Override public void afterTextChanged(Editable p1) {
					CalorieRow.this.refresh();
				}

				@Override public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {}

				@Override public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {}
			});

			editTextQuantita.addTextChangedListener(new TextWatcher() {
				@Override public void afterTextChanged(Editable p1) {
					CalorieRow.this.refresh();
				}

				@Override public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {}

				@Override public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {}
			});
			buttonUdm.setOnClickListener(new UdmClickListener(0, this));

		}
	}

	public static void invokeToggleScorte(ActivityMisurazioneEdit p1, View p2) { p1.toggleScorte(p2); }

	/**
	 * One stock line on the form: the accessory or insulin name, the package count and a text
	 * describing the effect of that count.
	 */
	public final class ScortaRow {
		public Dose.Source source;
		public final View view;
		public final TextView textViewScorta;
		public final TextView textViewAperte;
		public final EditText editTextConfezioni;

		public final int position; // Position in list

		/**
		 * Never returns the unset value: a parse failure or an unset field gives 0, and when
		 * assertions are enabled a failure is also reported.
		 */
		public final int getConfezioni() {
			int d;
			try {
				d = Accessorio.FORMAT_PACKAGES.parseInt(editTextConfezioni.getText().toString(), ValueFormatter.FLAGS_DEFAULT);
			} catch (Throwable e) {
				if(Assertions.ENABLED) {
					Assertions.fail(e);
					return 0;
				} else d = 0;
			}
			// An empty field parses to the unset value, which is reported as zero packages.
			return d == Integer.MIN_VALUE ? 0 : d;
		}

		public ScortaRow(int pos) {
			this.view = getLayoutInflater().inflate(R.layout.activity_glicemia_misurazione_edit_scorte_row, null);
			this.textViewScorta = (TextView) getViewById(view, R.id.text_view_scorta);
			this.textViewAperte = (TextView) getViewById(view, R.id.text_view_aperte);
			this.editTextConfezioni = (EditText) getViewById(view, R.id.edit_text_confezioni);
			ImageButton increaseButton = (ImageButton) getViewById(view, R.id.button_increase_confezioni);
			ImageButton decreaseButton = (ImageButton) getViewById(view, R.id.button_decrease_confezioni);

			this.position = pos;

			this.editTextConfezioni.setText(StringFormatter.decode("^>"));

			// The plus and minus buttons step the count by one from getConfezioni, so an
			// unreadable field restarts from zero.
			increaseButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View p1) {
					int current = getConfezioni();
					current++;
					String s = Accessorio.FORMAT_PACKAGES.format(current, ValueFormatter.FLAGS_DEFAULT);
					editTextConfezioni.setText(s);
				}
			});

			decreaseButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View p1) {
					int current = getConfezioni();
					current--;
					String s = Accessorio.FORMAT_PACKAGES.format(current, ValueFormatter.FLAGS_DEFAULT);
					editTextConfezioni.setText(s);
				}
			});

			this.editTextConfezioni.addTextChangedListener(new android.text.TextWatcher() {
				@Override public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {}
				@Override public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {}

				// Builds the effect text from the count: a positive count is described as packages
				// bought with the package size, a negative one as units opened, the package size
				// times the opened count. Example: a size of 100 and a count of -2 show 200 and 2
				// packages.
				@Override public void afterTextChanged(Editable p1) {
					String effetto = "";
					double confezioni = getConfezioni();
					if (confezioni != Integer.MIN_VALUE) {
						if (confezioni > 0) {
							switch (source) {
								case ACCESSORIO:
									Accessorio objectAccessorio = (Accessorio)
										AccessorioTable.table.find(Accessorio.key(
											textViewScorta.getText().toString()));
									if (objectAccessorio != null) {
										effetto = StringFormatter.format(getString(R.string.misurazione_msg_scorte_comprate),
											Accessorio.FORMAT_PACKAGES.format(confezioni, ValueFormatter.FLAGS_DEFAULT),
												Accessorio.FORMAT_PACKAGE_SIZE.format(objectAccessorio.packageSize, ValueFormatter.FLAGS_DEFAULT));
									}
									break;
								case INSULINA:
									AccessorioUsage objectAccessorioUsage = (AccessorioUsage)
										AccessorioUsages.table.find(AccessorioUsage.key(
											textViewScorta.getText().toString()));
									if (objectAccessorioUsage != null) {
										effetto = StringFormatter.format(getString(R.string.misurazione_msg_scorte_comprate),
											AccessorioUsage.FORMAT_PACKAGES.format(confezioni, ValueFormatter.FLAGS_DEFAULT),
												AccessorioUsage.FORMAT_PACKAGE_SIZE.format(objectAccessorioUsage.packageSize, ValueFormatter.FLAGS_DEFAULT));
									}
									break;
							}
						} else if (confezioni < 0) {
							switch (source) {
								case ACCESSORIO:
									Accessorio objectAccessorio = (Accessorio)
											AccessorioTable.table.find(Accessorio.key(
													textViewScorta.getText().toString()));
									if (objectAccessorio != null) {
										effetto = StringFormatter.format(getString(R.string.misurazione_msg_scorte_aperte),
												Accessorio.FORMAT_TOTAL.format(objectAccessorio.packageSize * -confezioni, ValueFormatter.FLAGS_DEFAULT),
												Accessorio.FORMAT_PACKAGES.format(-confezioni, ValueFormatter.FLAGS_DEFAULT));
									}
									break;
								case INSULINA:
									AccessorioUsage objectAccessorioUsage = (AccessorioUsage)
											AccessorioUsages.table.find(AccessorioUsage.key(
													textViewScorta.getText().toString()));
									if (objectAccessorioUsage != null) {
										effetto = StringFormatter.format(getString(R.string.misurazione_msg_scorte_aperte),
												AccessorioUsage.FORMAT_TOTAL.format(objectAccessorioUsage.packageSize * -confezioni, ValueFormatter.FLAGS_DEFAULT),
												AccessorioUsage.FORMAT_PACKAGES.format(-confezioni, ValueFormatter.FLAGS_DEFAULT));
									}
									break;
							}
						}
					}
					textViewAperte.setText(effetto);
					// A negative count can change the new-vial warning, so the insulin labels and
					// the estimate are refreshed after each change.
					onUpdateInsuline();
					onUpdateStimaUnita();
				}
			});
		}
	}

}
