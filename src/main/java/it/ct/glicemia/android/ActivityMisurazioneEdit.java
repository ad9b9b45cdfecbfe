/*
 * Edits one glucose measurement record together with its meals and stock movements. The date and
 * time pickers, glucose, site spinners, insulin units and wait time map onto one Misurazione. A
 * list of CalorieRow views maps onto meal records and a list of ScorteRow views onto stock
 * records. Setup runs through refreshLayout (finding views), onInitControls (adapters and sorted
 * site lists), bindActions (listeners) and onLoadPreferences (stock rows), each guarded by the
 * shared updatingControls flag. Field edits fire listeners that recompute the warning labels,
 * per-row nutrient summaries and the calorie total. Saving builds the meal and stock lists first,
 * then writes the measurement, meals, stock, place position and cloud queues inside a loading
 * state.
 */
package it.ct.glicemia.android;

import android.app.Activity;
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
import android.widget.TextView;

import it.ct.common.android.ActivityEdit;
import it.ct.common.android.DatePickerButton;
import it.ct.common.android.Position;
import it.ct.common.android.PositionStore;
import it.ct.common.android.TimePickerButton;
import it.ct.common.java.Asserts;
import it.ct.common.java.ConversionException;
import it.ct.common.java.DateT;
import it.ct.common.java.EventBinder;
import it.ct.common.java.ExceptionT;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.LogT;
import it.ct.common.java.NumericFormat;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;
import it.ct.common.java.TimeT;
import it.ct.glicemia.R;
import it.ct.glicemia.android.cloud2.gluconet.GluconetService;
import it.ct.glicemia.android.cloud2.nightscout.NightscoutCloud;
import it.ct.glicemia.android.cloud2.nightscout.NightscoutVector;
import it.ct.glicemia_base.android.GlicemiaBase;
import it.ct.glicemia_base.java.Accessorio;
import it.ct.glicemia_base.java.AccessorioTable;
import it.ct.glicemia_base.java.Calorie;
import it.ct.glicemia_base.java.CalorieTable;
import it.ct.glicemia_base.java.Insulina;
import it.ct.glicemia_base.java.InsulinTable;
import it.ct.glicemia_base.java.MealTable;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.MisurazioneCalorie;
import it.ct.glicemia_base.java.MisurazioneCalorieException;
import it.ct.glicemia_base.java.MisurazioneScorta;
import it.ct.glicemia_base.java.MisurazioneScortaException;
import it.ct.glicemia_base.java.Puntura;
import it.ct.glicemia_base.java.PunctureTable;
import it.ct.glicemia_base.java.TableMisurazioni;
import it.ct.glicemia_base.java.TableMisurazioniScorte;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class ActivityMisurazioneEdit extends ActivityEdit {
	/**
	 * One edit-mode format per glucose unit, indexed by GlicemiaBase.getUnitIndex() wherever the
	 * glucose text is parsed or written. Its two entries must stay aligned with the first two
	 * entries of AppPaths.glicemiaFormats.
	 */
	private static final NumericFormat[] unitFormats =
			{
				AppPaths.glicemiaFormats[0].withOutput (NumericFormat.Output.EDIT),
				AppPaths.glicemiaFormats[1].withOutput (NumericFormat.Output.EDIT),
			};
	private static final NumericFormat weightFormat = AppPaths.weightFormat.withOutput (NumericFormat.Output.EDIT);
	private static final NumericFormat unitsFormat = AppPaths.insulinUnitFormatB.withOutput (NumericFormat.Output.EDIT);
	private static final NumericFormat waitFormat = AppPaths.minutesFormat.withOutput (NumericFormat.Output.EDIT);
	private static final NumericFormat quantityFormat = AppPaths.quantityFormat.withOutput (NumericFormat.Output.EDIT);
	private static final NumericFormat packsFormat = AppPaths.packagesFormat.withOutput (NumericFormat.Output.EDIT);
	/**
	 * Half-width of the window that getDateString scans on each side of the picked time when
	 * looking for a nearby measurement's place note.
	 */
	private static final TimeT defaultOffset = new TimeT (0, 12, 0, 0);
	/**
	 * One hour. The calorie button ORs the day bits of the picked time and of one unitTime before
	 * and after it.
	 */
	private static final TimeT unitTime = TimeT.ofHours (1);
	
	// magic controls
	private TextView glicemiaUdmLabel;
	
	// misurazione
	private TextView zonaMisurazioneLabel;
	private Spinner zonaMisurazioneSpinner;
	private TextView unitaLabel;
	private EditText unitaEdit;
	
	// insulina
	private Spinner insulinaSpinner;
	private TextView zonaIniezioneLabel;
	private Spinner zonaIniezioneSpinner;

	// warnings
	private TextView ipoglicemiaLabel;
	private TextView insulinaNuovaFialaLabel;
	private TextView insulinaInEffettoLabel;
	private TextView insulinaScadutaLabel;
	
	// altro
	private CheckBox sanguinatoBox;
	private EditText attesaEdit;
	
	// proprietà
	private EditText pesoEdit;
	private AutoCompleteTextView noteView;
	
	// calorie
	private Button calorieButton;
	private LinearLayout calorieContainer;
	
	// scorte
	private Button scorteButton;
	private LinearLayout scorteContainer;
	
	// adapters
	private ArrayAdapter<Puntura> zonaMisurazioneAdapter;
	private ArrayAdapter<Insulina> insulinaAdapter;
	private ArrayAdapter<Puntura> zonaIniezioneAdapter;
	/**
	 * Shared by the origin field of every CalorieRow, so it must be created in onInitControls
	 * before any row is built.
	 */
	private ArrayAdapter<Calorie> calorieAdapter;
	
	// controlli data
	private DatePickerButton datePicker;
	private TimePickerButton timePicker;
	private AutoCompleteTextView luogoView;
	private EditText glicemiaEdit;
	
	/**
	 * Bound to the update-date action. It moves the pickers back to the current date and time,
	 * which may also fill the place field, then refreshes the units label.
	 */
	public final EventBinder.ActionListener unitChangeListener = new EventBinder.ActionListener() {
		@Override
		public void onAction (int controlId, Object tag, AdapterView<?> parent, int position) {
			resetToNow();
			updateUnitLabel();
		}
	};

	/**
	 * Bound to the glucose text and the measurement-site spinner, the two controls whose values
	 * feed updateGlicemiaLabels.
	 */
	public final EventBinder.ActionListener glicemiaChangeListener = new EventBinder.ActionListener() {
		@Override
		public void onAction (int controlId, Object tag, AdapterView<?> parent, int position) {
			updateGlicemiaLabels();
			updateUnitLabel();
		}
	};

	/**
	 * Bound to both pickers, the units text, the insulin spinner and the injection-site spinner. A
	 * change to any of these can alter the insulin warnings, which are computed from the picked
	 * date-time.
	 */
	public final EventBinder.ActionListener zonaChangeListener = new EventBinder.ActionListener() {
		@Override
		public void onAction (int controlId, Object tag, AdapterView<?> parent, int position) {
			updateInsulinaState();
			updateUnitLabel();
		}
	};

	/**
	 * Fills the wait field with the difference between the current time and the picked date-time
	 * (truncated to seconds), formatted by waitFormat through setTimeText.
	 */
	public final EventBinder.ActionListener attesaClickListener = new EventBinder.ActionListener() {
		@Override
		public void onAction (int controlId, Object tag, AdapterView<?> parent, int position) {
			DateT baseDateTime = DateT.now();
			TimeT baseTimeP = baseDateTime.difference (currentDateTime (DateT.Trunc.SECOND));
			
			setTimeText (baseTimeP);
		}
	};

	/**
	 * True while setup or a bulk row rebuild runs. Each entry point asserts it is false on entry
	 * and sets it back to false when done. updateCalorieSum skips appending a blank row while it
	 * is true.
	 */
	private boolean updatingControls = false;
	
	/**
	 * Flipped by every successful calorie-button press, so presses alternate between pulling
	 * history suggestions and only compacting the current rows.
	 */
	private boolean autoFillEnabled = true;

	/**
	 * Filled in onInitControls by splitting the puncture table by type. The site adapters wrap
	 * these lists directly and sort them in place.
	 */
	private AbstractList<Puntura> punturaMisurazioneList = new ArrayList<Puntura> (PunctureTable.INSTANCE.size());
	private AbstractList<Puntura> punturaIniezioneList = new ArrayList<Puntura> (PunctureTable.INSTANCE.size());
	/**
	 * Kept in the same order as calorieContainer's children. Each row's position equals its index
	 * here, and the food-picker result relies on that index to find the row again.
	 */
	private AbstractList<CalorieRow> calorieRows = new ArrayList<CalorieRow> (CalorieTable.INSTANCE.size());
	private AbstractList<ScorteRow> scorteRows = new ArrayList<ScorteRow> (AccessorioTable.INSTANCE.size() + InsulinTable.INSTANCE.size());
	
	/**
	 * Creates a row at the next index and appends it to both the list and the container before
	 * refreshing it. The order matters: refresh calls updateCalorieSum, which then sees this new
	 * empty row and does not append another one. Refreshing before appending would let
	 * updateCalorieSum (when not updating controls) add a blank row, whose own refresh would add
	 * yet another, without end.
	 */
	private CalorieRow addCalorieRow() {
		CalorieRow row = new CalorieRow (calorieRows.size());
		
		calorieRows.add (row);
		
		if (Asserts.isEnabled()) { Asserts.assertTrue (row.position == calorieRows.size() - 1); }
		
		calorieContainer.addView (row.rootView);
		
		if (Asserts.isEnabled()) { Asserts.assertTrue (row.position == calorieContainer.getChildCount() - 1); }
		
		row.refresh();
		
		if (Asserts.isEnabled()) {
			Asserts.assertTrue (row.isEmpty());
			Asserts.assertTrue (calorieRows.size() > 0);
		}
		
		return row;
	}

	/**
	 * Walks the measurement table backwards from the cursor placed after baseDateTime. It returns
	 * the nearest earlier measurement of the named insulin, or null when the start of the table is
	 * reached or the table reports an error. Example: with one earlier dose of this insulin at
	 * 07:00 and a base of 12:00, the walk steps back past any non-matching rows and returns the
	 * 07:00 record.
	 */
	private Misurazione findPreviousMisurazione (DateT baseDateTime, String insulinaS) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull (baseDateTime);
			Asserts.assertTrue (! insulinaS.equals (""));
		}
		
		try {
			// Null when inserting; otherwise the record being edited, compared below with equals
			// so it is never returned.
			Misurazione oldR = (Misurazione) startInsert();
			TableRecord r = TableMisurazioni.INSTANCE.cursorAfter (Misurazione.forDate (baseDateTime));
			
			while (true) {
				if (TableMisurazioni.INSTANCE.isFirst (r)) {
					return null;
				}
				
				Misurazione s = (Misurazione) TableMisurazioni.INSTANCE.previous (r);
				
				// Skips rows whose sensor value is the Integer.MIN_VALUE "no value" marker, rows for
				// other insulins, rows not strictly before the base date, and the record being
				// edited, so editing a row never matches the row itself.
				if (
						(s.getValoreSensore() != Integer.MIN_VALUE)
						&& (s.getCodiceInsulina().equals (insulinaS))
						&& (s.getDate().compareDate (baseDateTime) < 0)
						&& ((oldR == null) || ! s.equals (oldR))
				) {
					return s;
				}
			}
		} catch (TableTException e) {
			if (Asserts.isEnabled()) { Asserts.failWithMessage (false, e.getLocalizedMessage()); }
		}
		
		return null;
	}
	
	/**
	 * Creates one stock row for a supply. If a stock record already exists for the same
	 * minute-truncated date-time, type and name, the row starts with that quantity; otherwise it
	 * keeps its initial "0". bind runs before setPacks because the text watcher fired by setPacks
	 * switches on the row's type. The row is then appended to the list and the container at
	 * matching indexes.
	 */
	private void addScortaRow (MisurazioneScorta.TipoScorta tipo, String nomeScorta) {
		ScorteRow row = new ScorteRow (scorteRows.size());
		
		row.bind (tipo, nomeScorta);
		
		MisurazioneScorta ms = (MisurazioneScorta) TableMisurazioniScorte.INSTANCE.findExact (MisurazioneScorta.forDateTipoNome (currentDateTime (DateT.Trunc.MINUTE), tipo, nomeScorta));
		
		if (ms != null) {
			row.setPacks (ms.getQuantita());
		}
		
		scorteRows.add (row);
		
		if (Asserts.isEnabled()) { Asserts.assertTrue (row.position == scorteRows.size() - 1); }
		
		scorteContainer.addView (row.rootView);
		
		if (Asserts.isEnabled()) { Asserts.assertTrue (row.position == scorteContainer.getChildCount() - 1); }
	}
	
	/**
	 * Parses the glucose text in the current unit's format, converts it with the unit factor and
	 * shows the alarm message. The label is hidden when the message is empty, which is also the
	 * result when parsing fails. It then titles the measurement-site spinner with the days since
	 * the selected site's last recorded use. It falls back to the plain title when no site is
	 * selected or no earlier use is found.
	 */
	protected void updateGlicemiaLabels() {
		String ipoglicemiaS = "";
		DateT dateP = null;
		
		try {
			double glicemiaP = unitFormats[GlicemiaBase.getUnitIndex()].parseDouble (glicemiaEdit.getText().toString());
			
			// Example: a value of 3.5 entered in a unit whose factor is 10 is passed to the alarm
			// check as 35.0.
			ipoglicemiaS = Glicemia.alarmMessage (glicemiaP * Glicemia.getUnit().fattore);
		} catch (ExceptionT e) {
			if (Asserts.isEnabled()) { Asserts.failWithMessage (false, e.getLocalizedMessage()); }
		}
		
		// update relative gluicemia
		ipoglicemiaLabel.setText (ipoglicemiaS);
		ipoglicemiaLabel.setVisibility (ipoglicemiaS.equals ("") ? View.GONE : View.VISIBLE);
		
		// ultima puntura
		Puntura punturaP = (Puntura) zonaMisurazioneSpinner.getSelectedItem();
		
		if (punturaP != null) {
			dateP = punturaP.findMeasurementBefore (0.0);
		}
		
		if (dateP == null) {
			zonaMisurazioneLabel.setText (getResources().getString (R.string.misurazione_zona_misurazione));
		} else {
			double daysP = DateT.daysBetween (DateT.now(), dateP);
			
			zonaMisurazioneLabel.setText (LocalizedFormat.formatId (R.string.misurazione_msg_zona_misurazione, daysP));
		}
	}
	
	/**
	 * Recomputes the three insulin warnings and the injection-site label from the picked
	 * date-time, the units text and the selected insulin. A parse failure of the units text throws
	 * before anything else changes. The catch then hides only the in-effect label, so the other
	 * warnings and the site label keep their previous state.
	 */
	protected void updateInsulinaState () {
		try {
			DateT baseDateTime = currentDateTime (DateT.Trunc.SECOND);
			DateT dateP = null;
			double unitaP = unitsFormat.parseDouble (unitaEdit.getText().toString());
			
			// misurazione
			Insulina insulinaP = (Insulina) insulinaSpinner.getSelectedItem();
			
			// The Integer.MIN_VALUE marker means no units were entered; in that case, or with no
			// insulin selected, every insulin warning is hidden below.
			if ((unitaP != Integer.MIN_VALUE) && (insulinaP != null)) {
				// insulina in effetto
				if (Asserts.isEnabled()) {
					Asserts.assertNotNull (insulinaP.getStartTime());
					Asserts.assertNotNull (insulinaP.getEndTime());
				}
				
				// The insulin name is the match key, so an earlier dose counts only if it was
				// recorded under the same name string.
				Misurazione misP = findPreviousMisurazione (baseDateTime, insulinaP.getName());
				
				// True when an earlier dose exists and its effect window has not ended yet.
				// Example: a dose at 08:00, an end time of 4 hours and a picked time of 10:30 give
				// 10:30 < 12:00. The label then shows the insulin name and floor(2.5) = 2 hours.
				boolean insulinaS = (
					(misP != null)
					&& (baseDateTime.compareDate (misP.getDate().plus (insulinaP.getEndTime())) < 0)
				);
				
				// insulina in effetto
				if (insulinaS) {
					TimeT durataP = baseDateTime.difference (misP.getDate());
					String insulinaInEffettoS = LocalizedFormat.formatId (R.string.misurazione_msg_insulina_in_effetto, insulinaP.getName(), Math.floor (durataP.toHours()));
					
					insulinaInEffettoLabel.setText (insulinaInEffettoS);
				}
				
				insulinaInEffettoLabel.setVisibility (insulinaS ? View.VISIBLE : View.GONE);
				
				// insulina scaduta
				DateT newInsulinaDateP = insulinaP.findLastStockDate();
				
				// Date the insulin was last restocked. When there is none, the expired label keeps
				// whatever visibility it had.
				if (newInsulinaDateP != null) {
					TimeT insulinaScadutaP = baseDateTime.difference (newInsulinaDateP);
					// Example: a restock 40 days before the picked time, with a cutoff shorter
					// than that, shows the label with floor of the elapsed days, 40.
					boolean insulinaScadutaB = (insulinaScadutaP.compare (AppPaths.cutoffTime) > 0);
					
					if (insulinaScadutaB) {
						String insulinaScadutaS = LocalizedFormat.formatId (R.string.misurazione_msg_insulina_scaduta, insulinaP.getName(), Math.floor (insulinaScadutaP.toDays()));
						
						insulinaScadutaLabel.setText (insulinaScadutaS);
					}
					
					insulinaScadutaLabel.setVisibility (insulinaScadutaB ? View.VISIBLE : View.GONE);
				}
				
				// nuova fiala
				boolean newInsulinaB = false;
				
				// A stock row with a negative count means packs are being opened. The new-vial
				// warning shows when any such row matches the selected insulin name, ignoring
				// case.
				for (int indexI = 0; indexI < scorteRows.size(); ++ indexI) {
					ScorteRow rowP = scorteRows.get (indexI);
					
					if (
						(rowP.getPacks() != Integer.MIN_VALUE)
						&& (rowP.getPacks() < 0)
						&& (rowP.getScortaName().compareToIgnoreCase (insulinaP.getName()) == 0)
					) {
						newInsulinaB = true;
						
						break;
					}
				}
				
				insulinaNuovaFialaLabel.setVisibility (newInsulinaB ? View.VISIBLE : View.GONE);

				// update misurazione
				updateUnitLabel();
			} else {
				insulinaInEffettoLabel.setVisibility (View.GONE);
				insulinaScadutaLabel.setVisibility (View.GONE);
				insulinaNuovaFialaLabel.setVisibility (View.GONE);
			}
			
			// update iniezione
			Puntura punturaP = (Puntura) zonaIniezioneSpinner.getSelectedItem();
			
			// Titles the injection-site spinner with the days since the selected site's last
			// recorded use, or with the plain title when there is none.
			if (punturaP != null) {
				dateP = punturaP.findMeasurementBefore (0.0);
			}
			
			if (dateP == null) {
				zonaIniezioneLabel.setText (getResources().getString (R.string.misurazione_zona_iniezione));
			} else {
				double daysP = DateT.daysBetween (DateT.now(), dateP);
				
				zonaIniezioneLabel.setText (LocalizedFormat.formatId (R.string.misurazione_msg_zona_iniezione, daysP));
			}
		} catch (ExceptionT e) {
			insulinaInEffettoLabel.setVisibility (View.GONE);
		}
	}

	/**
	 * Sums the four nutrients over every row, skipping marker values, and writes the rounded
	 * totals into the calorie button. Example: rows giving 120.4 and 80.3 calories show 201. When
	 * no row is empty and no bulk update is running, a blank row is appended, so the list ends
	 * with a row ready for input.
	 */
	protected void updateCalorieSum() {
		double calorieN = 0;
		double carboidratiN = 0;
		double grassiN = 0;
		double proteineN = 0;
		boolean emptyRowB = false;
		
		for (int indexI = 0; indexI < calorieRows.size(); ++ indexI) {
			CalorieRow row = calorieRows.get (indexI);
			
			if (row.isEmpty()) {
				emptyRowB = true;
			}
			
			double valueP = row.getNutrient (Calorie.Nutriente.CALORIE);
			
			if (valueP != Integer.MIN_VALUE) {
				calorieN += valueP;
			}
			
			valueP = row.getNutrient (Calorie.Nutriente.CARBOIDRATI);
			
			if (valueP != Integer.MIN_VALUE) {
				carboidratiN += valueP;
			}
			
			valueP = row.getNutrient (Calorie.Nutriente.GRASSI);
			
			if (valueP != Integer.MIN_VALUE) {
				grassiN += valueP;
			}
			
			valueP = row.getNutrient (Calorie.Nutriente.PROTEINE);
			
			if (valueP != Integer.MIN_VALUE) {
				proteineN += valueP;
			}
		}
		
		calorieButton.setText (LocalizedFormat.formatId (
			R.string.misurazione_msg_calorie_sum,
			Calorie.Nutriente.CALORIE.getUnitFormat().formatLong (Math.round (calorieN)),
			Calorie.Nutriente.CARBOIDRATI.getUnitFormat().formatLong (Math.round (carboidratiN)),
			Calorie.Nutriente.GRASSI.getUnitFormat().formatLong (Math.round (grassiN)),
			Calorie.Nutriente.PROTEINE.getUnitFormat().formatLong (Math.round (proteineN))
		));
		
		if ((emptyRowB == false) && (updatingControls == false)) {
			addCalorieRow();
		}
	}
	
	/**
	 * Moves both pickers to now. When the position store suggests a place, it is written into the
	 * place field; an empty suggestion leaves the field unchanged.
	 */
	void resetToNow() {
		DateT dateTimeP = DateT.now();
		
		datePicker.setDate (dateTimeP.startOfDay());
		timePicker.setTime (dateTimeP.getTime());
		
		String luogoS = getDateString (1);
		
		if (! luogoS.equals ("")) {
			luogoView.setText (luogoS);
		}
	}
	
	@Override
	protected int getLayoutResource() { return R.layout.activity_glicemia_misurazione_edit; }
	
	@Override
	protected int getContextMenuResource(View view, ContextMenu.ContextMenuInfo info) { return Integer.MIN_VALUE; }
	
	/**
	 * Maps the indexes 1 to 10 to the editable controls; any other index yields null.
	 */
	@Override
	public View getViewById(int index) {
		switch (index) {
		case 1: return datePicker;
		case 2: return luogoView;
		case 3: return pesoEdit;
		case 4: return noteView;
		case 5: return glicemiaEdit;
		case 6: return zonaMisurazioneSpinner;
		case 7: return unitaEdit;
		case 8: return insulinaSpinner;
		case 9: return zonaIniezioneSpinner;
		case 10: return attesaEdit;
		default: return null;
		}
	}
	
	/**
	 * Combines the two pickers into one date-time and truncates it. Stored records
	 * (buildMisurazione, buildCalorie, buildScorta, addScortaRow) use minute precision. The
	 * warnings, place lookup and wait button use seconds.
	 */
	public DateT currentDateTime (DateT.Trunc limit) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull (datePicker);
			Asserts.assertNotNull (timePicker);
		}
		
		return new DateT (datePicker.getDate(), timePicker.getTime()).truncate (limit);
	}
	
	/**
	 * Runs with updatingControls set. It clears the modified flag, enters editing mode, shows the
	 * glucose unit and attaches the measurement table. It then builds one stock row per accessory
	 * followed by one per insulin, so accessory rows come before insulin rows in scorteRows. A
	 * table error stops the loops and keeps the rows built so far.
	 */
	@Override
	protected void onLoadPreferences(SharedPreferences sharedPreferences) {
		LogT.debug ("ActivityMisurazioneEdit.onSetControlValues called");
		
		if (Asserts.isEnabled()) { Asserts.assertTrue (updatingControls == false); }
		
		updatingControls = true;
		
		super.onLoadPreferences(sharedPreferences);
		
		setModified (false);
		setEditing (true);
		
		// magic controls
		glicemiaUdmLabel.setText (AppPaths.glicemiaFormats[GlicemiaBase.getUnitIndex()].getUnit());
		
		// misurazione
		setTable (TableMisurazioni.INSTANCE);
		
		// scorte
		try {
			TableRecord accessorioR = AccessorioTable.INSTANCE.cursorAtStart();
			
			while (! AccessorioTable.INSTANCE.isLast (accessorioR)) {
				Accessorio accessorioP = (Accessorio) AccessorioTable.INSTANCE.next (accessorioR);
				
				addScortaRow (MisurazioneScorta.TipoScorta.ACCESSORIO, accessorioP.getName());
			}
			
			TableRecord insulinaR = InsulinTable.INSTANCE.cursorAtStart();
			
			while (! InsulinTable.INSTANCE.isLast (insulinaR)) {
				Insulina insulinaP = (Insulina) InsulinTable.INSTANCE.next (insulinaR);
				
				addScortaRow (MisurazioneScorta.TipoScorta.INSULINA, insulinaP.getName());
			}
		} catch (TableTException e) {
			if (Asserts.isEnabled()) { Asserts.failWithMessage (false, e.getLocalizedMessage()); }
		}
		
		if (Asserts.isEnabled()) { Asserts.assertTrue (updatingControls == true); }
		
		updatingControls = false;
	}
	
	/**
	 * Writes a duration into the wait field in edit format; getWaitTime parses the same field back
	 * as minutes.
	 */
	public void setTimeText (TimeT time) {
		if (Asserts.isEnabled()) { Asserts.assertNotNull (time); }
		
		attesaEdit.setText (waitFormat.formatTimeUnit (time));
	}
	
	/**
	 * Copies a record into the controls, converting glucose to the currently selected unit. The
	 * insulin is selected only when the adapter contains it. One calorie row is added per meal
	 * returned for the record's date. Each meal overwrites the wait field, so the last meal's time
	 * is the one left shown.
	 */
	public void fillFromMisurazione (Misurazione rec) {
		if (Asserts.isEnabled()) { Asserts.assertNotNull (rec); }
		
		datePicker.setDate (rec.getDate().startOfDay());
		timePicker.setTime (rec.getDate().getTime());
		
		// The record's note field holds the place shown in luogoView; buildMisurazione reads it
		// back from the same view.
		luogoView.setText (rec.getNota());
		glicemiaEdit.setText (unitFormats[GlicemiaBase.getUnitIndex()].formatDouble (rec.valoreCorrettoIn (Glicemia.getUnit())));
		unitaEdit.setText (unitsFormat.formatDouble (rec.getValoreSensore()));
		sanguinatoBox.setChecked (rec.isEsclusa());
		pesoEdit.setText (weightFormat.formatDouble (rec.getValoreBase()));
		noteView.setText (rec.getCommento());
		
		Insulina insulinaP = rec.getInsulina();
		int insulinaN = (insulinaP == null) ? -1 : insulinaAdapter.getPosition (insulinaP);
		
		if (insulinaN != -1) {
			insulinaSpinner.setSelection (insulinaN);
		}
		
		ArrayList<MisurazioneCalorie> caloriesL = MealTable.INSTANCE.getMealsUntil (rec.getDate());
		
		for (int indexI = 0; indexI < caloriesL.size(); ++ indexI) {
			CalorieRow row = addCalorieRow();
			
			row.setOrigin (caloriesL.get (indexI).getFood());
			row.setQuantity (caloriesL.get (indexI).getQuantity());
			setTimeText (caloriesL.get (indexI).getTime());
		}
	}
	
	/**
	 * Builds the meal and stock lists before any write, so a duplicate exception leaves every
	 * table untouched. Inside the loading state, meals and stock up to the old date are removed
	 * and the record is replaced. The new meals and stock are then saved, and the place is
	 * recorded when non-empty. Both cloud services receive a delete of the old record and an
	 * insert of the new one. The finally block ends the loading state even when a step throws.
	 */
	public void updateRecord (
		Misurazione oldRecord, Misurazione newRecord
	) throws MisurazioneCalorieException, MisurazioneScortaException {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull (oldRecord);
			Asserts.assertNotNull (newRecord);
			Asserts.assertNotNull (newRecord.getDate());
			Asserts.assertNotNull (newRecord.getNota());
		}
		
		ArrayList<MisurazioneCalorie> calorieL = buildCalorie();
		ArrayList<MisurazioneScorta> scorteL = buildScorte();
		
		Glicemia.getInstance().setLoadingState (true);
		
		try {
			// Removal is keyed on the old record's date, the date the existing meals and stock
			// were saved under; the lists built above carry the newly picked date instead.
			MealTable.INSTANCE.removeUpTo (oldRecord.getDate());
			TableMisurazioniScorte.INSTANCE.removeUpTo (oldRecord.getDate());
			
			super.updateItem (oldRecord, newRecord);
			
			MealTable.INSTANCE.saveAll (calorieL);
			TableMisurazioniScorte.INSTANCE.insertAll (scorteL);
			if (newRecord.getNota().equals ("") == false) {
				PositionStore.instance.record (newRecord.getDate(), newRecord.getNota());
			}
			
			NightscoutCloud.INSTANCE.queueMeasurement (NightscoutVector.Action.DELETE, oldRecord);
			NightscoutCloud.INSTANCE.queueMeasurement (NightscoutVector.Action.INSERT, newRecord);
			
			GluconetService.instance.deleteMeasurement (oldRecord);
			GluconetService.instance.sendMeasurement (newRecord);
		} finally {
			Glicemia.getInstance().setLoadingState (false);
		}
	}
	
	/**
	 * Base-class hook: casts and forwards to the typed insert method, which declares the same
	 * exceptions.
	 */
	@Override
	public void insertItem (Comparable rec) throws MisurazioneCalorieException, MisurazioneScortaException {
		insertRecord ((Misurazione) rec);
	}
	
	@Override
	public void updateItem (Comparable oldRecord, Comparable newRecord) throws MisurazioneCalorieException, MisurazioneScortaException {
		updateRecord ((Misurazione) oldRecord, (Misurazione) newRecord);
	}
	
	@Override
	protected int getMenuResource() { return R.menu.menu_glicemia_misurazione_edit; }
	
	/**
	 * Follows the same order as updateRecord without the removals. The lists are built first; then
	 * the record, meals and stock are saved, the place is recorded and the record is sent to both
	 * cloud services, all within the loading state.
	 */
	public void insertRecord (Misurazione rec) throws MisurazioneCalorieException, MisurazioneScortaException {
		if (Asserts.isEnabled()) { Asserts.assertNotNull (rec); }
		
		ArrayList<MisurazioneCalorie> calorieL = buildCalorie();
		ArrayList<MisurazioneScorta> scorteL = buildScorte();
		
		Glicemia.getInstance().setLoadingState (true);
		
		try {
			super.insertItem (rec);
			
			MealTable.INSTANCE.saveAll (calorieL);
			TableMisurazioniScorte.INSTANCE.insertAll (scorteL);
			if (rec.getNota().equals ("") == false) {
				PositionStore.instance.record (rec.getDate(), rec.getNota());
			}
			
			NightscoutCloud.INSTANCE.queueMeasurement (NightscoutVector.Action.INSERT, rec);
			
			GluconetService.instance.sendMeasurement (rec);
		} finally {
			Glicemia.getInstance().setLoadingState (false);
		}
	}
	
	@Override
	public void fillFields(Comparable rec) { fillFromMisurazione ((Misurazione) rec); }
	
	/**
	 * Looks up every control after the base class has built the layout. Listener binding, adapters
	 * and stock rows all read these fields, so they stay null until this runs.
	 */
	@Override
	protected void refreshLayout() {
		LogT.debug ("ActivityMisurazioneEdit.onCreateControls called");
		
		if (Asserts.isEnabled()) { Asserts.assertTrue (updatingControls == false); }
		
		updatingControls = true;
		
		super.refreshLayout();

		// magic controls
		glicemiaUdmLabel = (TextView) findView (R.id.label_glicemia_udm);

		datePicker = (DatePickerButton) findView (R.id.dpb_date);
				
		timePicker = (TimePickerButton) findView (R.id.tpb_time);
		
		// misurazione
		luogoView = (AutoCompleteTextView) findView (R.id.actv_luogo);
		glicemiaEdit = (EditText) findView (R.id.edit_text_glicemia);
		zonaMisurazioneLabel = (TextView) findView (R.id.label_zona_misurazione);
		zonaMisurazioneSpinner = (Spinner) findView (R.id.spinner_zona_misurazione);
		unitaLabel = (TextView) findView (R.id.label_unita);
		unitaEdit = (EditText) findView (R.id.edit_text_unita);
		
		// insulina
		insulinaSpinner = (Spinner) findView (R.id.spinner_insulina);
		zonaIniezioneLabel = (TextView) findView (R.id.label_zona_iniezione);
		zonaIniezioneSpinner = (Spinner) findView (R.id.spinner_zona_iniezione);
		
		// warnings
		ipoglicemiaLabel = (TextView) findView (R.id.label_ipoglicemia);
		insulinaNuovaFialaLabel = (TextView) findView (R.id.label_insulina_nuova_fiala);
		insulinaInEffettoLabel = (TextView) findView (R.id.label_insulina_in_effetto);
		insulinaScadutaLabel = (TextView) findView (R.id.label_insulina_scaduta);
		
		// altro
		sanguinatoBox = (CheckBox) findView (R.id.check_box_sanguinato);
		attesaEdit = (EditText) findView (R.id.edit_text_attesa);

		// proprietà
		pesoEdit = (EditText) findView (R.id.edit_text_peso);
		noteView = (AutoCompleteTextView) findView (R.id.actv_note);
		
		// calorie
		calorieButton = (Button) findView (R.id.button_calorie);
		calorieContainer = (LinearLayout) findView (R.id.calorie);
		
		// scorte
		scorteButton = (Button) findView (R.id.button_scorte);
		scorteContainer = (LinearLayout) findView (R.id.scorte);

		if (Asserts.isEnabled()) { Asserts.assertTrue (updatingControls == true); }
		
		updatingControls = false;
	}

	/**
	 * Returns a place suggestion, or an empty string when nothing is found. Bit 1 asks the
	 * position store for a tag; bit 2 takes the note of the latest measurement within
	 * defaultOffset on either side of the picked time. Example: options 3 tries the position first
	 * and falls back to nearby measurements, while options 1 never reads the table.
	 */
	public String getDateString (int options) {
		// bit 1: position suggestion, bit 2: nearby measurements
		if ((options & 1) != 0) {
			Position posP = PositionStore.instance.getPosition (150.0);
			
			if (posP != null) {
				return posP.getTag();
			}
		}
		
		if ((options & 2) != 0) {
			try {
				DateT baseDateTime = currentDateTime (DateT.Trunc.SECOND);
				
				if (Asserts.isEnabled()) { Asserts.assertNotNull (baseDateTime); }
				
				DateT t1 = baseDateTime.minus (defaultOffset);
				DateT t2 = baseDateTime.plus (defaultOffset);
				// Starts after the window's end and walks back. The first measurement before the
				// window's start ends the search; the first non-empty note found inside the window
				// is returned.
				TableRecord r2 = TableMisurazioni.INSTANCE.cursorAfter (Misurazione.forDate (t2));
				
				while (true) {
					if (TableMisurazioni.INSTANCE.isFirst (r2)) { return ""; }
					
					Misurazione m = (Misurazione) TableMisurazioni.INSTANCE.previous (r2);
					
					if (m.getDate().compareDate (t1) < 0) { return ""; }
					if (m.getNota().equals ("") == false) { return m.getNota(); }
				}
			} catch (TableTException e) {
				if (Asserts.isEnabled()) { Asserts.failWithMessage (false, e.getLocalizedMessage()); }
				
				handleError (e);
			}
		}
		
		return "";
	}
	
	/**
	 * Splits punctures into measurement and injection lists, sets the picker formats and fills the
	 * place and note suggestion lists. It then creates each site adapter and sorts it on a worker
	 * thread before attaching it on the UI thread. The insulin and food adapters are created
	 * directly, without sorting.
	 */
	@Override
	protected void onInitControls() {
		LogT.debug ("ActivityMisurazioneEdit.onInitControls called");
		
		if (Asserts.isEnabled()) { Asserts.assertTrue (updatingControls == false); }
		
		updatingControls = true;
		
		super.onInitControls();
		
		// separate
		try {
			TableRecord r = PunctureTable.INSTANCE.cursorAtStart();
			
			while (! PunctureTable.INSTANCE.isLast (r)) {
				Puntura rec = (Puntura) PunctureTable.INSTANCE.next (r);
				
				switch (rec.getTipo()) {
				case MISURAZIONE: punturaMisurazioneList.add (rec); break;
				case INIEZIONE: punturaIniezioneList.add (rec); break;
				}
			}
		} catch (TableTException e) {
			if (Asserts.isEnabled()) { Asserts.failWithMessage (false, e.getLocalizedMessage()); }
			
			handleError (e);
		}
		
		// magic controls
		datePicker.setDateFormat (AppPaths.dateFormatF);
		timePicker.setTimeFormat (AppPaths.timeFormat);
		
		// misurazione
		luogoView.setAdapter (new ArrayAdapter<String> (this, android.R.layout.simple_dropdown_item_1line, TableMisurazioni.getFirstValues().asList()));
		noteView.setAdapter (new ArrayAdapter<String> (this, android.R.layout.simple_dropdown_item_1line, TableMisurazioni.getSecondValues().asList()));
		
		// Sort order: flagged sites come first, then older injection dates (null dates first),
		// then older measurements within 3.0. Remaining ties are broken by a random order that is
		// drawn once, so the comparator stays consistent.
		final Comparator comparator = new Comparator() {
			// The same seed serves both site sorts. A new comparator, and so a new order for tied
			// sites, is created each time onInitControls runs.
			final int seed = new Random().nextInt();
			
			private int compareDates (DateT d1, DateT d2) {
				// Null dates sort before any date, so sites without a recorded use rank ahead of
				// used ones.
				if ((d1 == null) && (d2 == null)) { return 0; }
				if (d1 == null) { return -1; }
				if (d2 == null) { return 1; }
				
				return d1.compareDate (d2);
			}
			
			public int comparePunturas (Puntura p1, Puntura p2) {
				if (Asserts.isEnabled()) {
					Asserts.assertNotNull (p1);
					Asserts.assertNotNull (p2);
				}
				
				int diff = 0;
				
				while (true) {
					// flag
					if ((diff == 0) && p1.isFlag() && ! p2.isFlag()) { diff = -1; break; }
					// A flag difference decides alone; dates are compared only when both sites
					// have the same flag state.
					if ((diff == 0) && ! p1.isFlag() && p2.isFlag()) { diff = 1; break; }
					
					// iniezione
					if (diff == 0) { diff = compareDates (p1.findInjectionDate(), p2.findInjectionDate()); }
					// Older last injection ranks first. Only on equal or both-null injection dates
					// do the measurement dates decide, and only after those the random order.
					if (diff != 0) { break; }
					
					// misurazione
					if (diff == 0) { diff = compareDates (p1.findMeasurementBefore (3.0), p2.findMeasurementBefore (3.0)); }
					if (diff != 0) { break; }
					
					// random
					if (diff == 0) {
						// Sorting runs on a background thread, and the adapter is attached on the
						// UI thread only after the sort has finished.
						diff = Integer.compare (p1.hashCode() ^ seed, p2.hashCode() ^ seed);
					}
					
					// exit
					break;
				}
				
				return diff;
			}
			
			@Override
			public int compare (Object p1, Object p2) { return comparePunturas ((Puntura) p1, (Puntura) p2); }
		};
		
		zonaMisurazioneAdapter = new ArrayAdapter<Puntura> (this, android.R.layout.simple_spinner_item, punturaMisurazioneList);
		zonaMisurazioneAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
		
		// The spinner gets its adapter only after sorting. It then selects the site of the record
		// being edited when the adapter contains it; otherwise it keeps the first, best-ranked
		// site.
		new Thread() {
			@Override
			public void run() {
				zonaMisurazioneAdapter.sort (comparator);
				
				runOnUiThread (new Runnable() {
					@Override
					public void run() {
						zonaMisurazioneSpinner.setAdapter (zonaMisurazioneAdapter);
						
						// select the puntura of the record being edited
						Misurazione rec = (Misurazione) startInsert();
						
						if (rec != null) {
							int position = zonaMisurazioneAdapter.getPosition (rec.getPuntura());
							
							if (position != -1) {
								zonaMisurazioneSpinner.setSelection (position);
							}
						}
					}
				});
			}
		}.start();
		
		zonaIniezioneAdapter = new ArrayAdapter<Puntura> (this, android.R.layout.simple_spinner_item, punturaIniezioneList);
		zonaIniezioneAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
		
		new Thread() {
			@Override
			public void run() {
				zonaIniezioneAdapter.sort (comparator);
				
				runOnUiThread (new Runnable() {
					@Override
					public void run() {
						zonaIniezioneSpinner.setAdapter (zonaIniezioneAdapter);
						
						// select the puntura of the record being edited
						Misurazione rec = (Misurazione) startInsert();
						
						if (rec != null) {
							int position = zonaIniezioneAdapter.getPosition (rec.getPunturaIniezione());
							
							if (position != -1) {
								zonaIniezioneSpinner.setSelection (position);
							}
						}
					}
				});
			}
		}.start();
		
		// insulina
		insulinaAdapter = new ArrayAdapter<Insulina> (this, android.R.layout.simple_spinner_item, InsulinTable.INSTANCE.asList());
		// Insulins appear in table order, with no sorting, and the adapter is attached at once.
		insulinaAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
		insulinaSpinner.setAdapter (insulinaAdapter);

		// calorie
		calorieAdapter = new ArrayAdapter<Calorie> (this, android.R.layout.simple_dropdown_item_1line, CalorieTable.INSTANCE.asList());
		
		if (Asserts.isEnabled()) { Asserts.assertTrue (updatingControls == true); }
		
		updatingControls = false;
	}
	
	/**
	 * Binds the change listeners to the pickers, glucose, units and spinners, wires the calorie
	 * and stock buttons, and for an insert intent fills the place with getDateString(3), both
	 * suggestion sources.
	 */
	@Override
	protected void bindActions() {
		LogT.debug ("ActivityMisurazioneEdit.onCreateActions called");
		
		if (Asserts.isEnabled()) { Asserts.assertTrue (updatingControls == false); }

		updatingControls = true;
		
		super.bindActions();
		
		// magic controls
		getEventBinder().bind (R.id.dpb_date, zonaChangeListener);
		getEventBinder().bind (R.id.tpb_time, zonaChangeListener);
		getEventBinder().bind (R.id.id_update_date, unitChangeListener);

		// misurazione
		getEventBinder().bind (R.id.edit_text_glicemia, glicemiaChangeListener);
		getEventBinder().bind (R.id.spinner_zona_misurazione, glicemiaChangeListener);
		getEventBinder().bind (R.id.edit_text_unita, zonaChangeListener);
		getEventBinder().bind (R.id.spinner_insulina, zonaChangeListener);
		getEventBinder().bind (R.id.spinner_zona_iniezione, zonaChangeListener);

		// altro
		getEventBinder().bind (R.id.button_attesa, attesaClickListener);

		// calorie
		calorieButton.setOnClickListener (new View.OnClickListener() {
			// Food name with a usage count and a quantity. Equality and ordering use only the
			// name, ignoring case, so indexOf with a probe finds an entry by name and sorting
			// gives alphabetical rows.
			class OriginTotal implements Comparable {
				public String origin = "";
				public int count = 0;
				public double quantity = -2.147483648E09;
				
				public OriginTotal (String origin, int count, double quantity) { this.origin = origin; this.count = count; this.quantity = quantity; }
				
				public int compareWith (OriginTotal other) {
					if (Asserts.isEnabled()) { Asserts.assertNotNull (other); }
					
					return this.origin.compareToIgnoreCase (other.origin);
				}
				
				@Override
				public int compareTo (Object o) { return compareWith ((OriginTotal) o); }
				
				@Override
				public boolean equals (Object o) {
					if (o != null) {
						if (! (o instanceof OriginTotal)) { return false; }
						
						return (compareWith ((OriginTotal) o) == 0);
					}
					
					return false;
				}
			}
			
			// Adds one entry per row that has a non-empty origin and a parsed quantity, with count
			// set to minimumCount so existing rows always pass the threshold in restoreRows. Rows
			// lacking either value are not carried over.
			private void collectOrigins (ArrayList<OriginTotal> totalsL, int minimumCount) {
				if (Asserts.isEnabled()) { Asserts.assertNotNull (totalsL); }
				
				for (int indexI = 0; indexI < calorieRows.size(); ++ indexI) {
					CalorieRow row = calorieRows.get (indexI);
					
					if (row.getOrigin().equals ("") == false) {
						double n = row.getQuantity();
						
						if (n != Integer.MIN_VALUE) {
							totalsL.add (new OriginTotal (row.getOrigin(), minimumCount, n));
						}
					}
				}
			}
			
			// Replaces all rows with the totals whose count reaches the threshold. The flag
			// suppresses blank-row appending during the rebuild; the caller's loadItems afterwards
			// adds the trailing blank row.
			private void restoreRows (ArrayList<OriginTotal> totalsL, int minimumCount) {
				if (Asserts.isEnabled()) {
					Asserts.assertNotNull (totalsL);
					Asserts.assertTrue (updatingControls == false);
				}
				
				updatingControls = true;
				
				calorieRows.clear();
				calorieContainer.removeAllViews();
	
				{
					for (int indexI = 0; indexI < totalsL.size(); ++ indexI) {
						OriginTotal rec = totalsL.get (indexI);
						
						if (totalsL.get (indexI).count >= minimumCount) {
							CalorieRow row = addCalorieRow();
							
							row.setOrigin (rec.origin);
							row.setQuantity (rec.quantity);
						}
					}
				}
				
				if (Asserts.isEnabled()) { Asserts.assertTrue (updatingControls == true); }
				
				updatingControls = false;
			}
			
			// Gathers the current rows and, when auto-fill is on, counts meals whose day bit
			// matches the mask and whose measurement has the same place text. Entries are sorted
			// by name and rows rebuilt with threshold 7. Example: a food eaten 7 times at this
			// place is suggested, one eaten 6 times is not, and current rows, counted as 8, always
			// stay.
			@Override
			public void onClick (View v) {
				try {
					DateT dateTimeP = currentDateTime (DateT.Trunc.SECOND);
					String luogoS = luogoView.getText().toString();
					// Day-bit mask built from the picked time and from one hour before and after
					// it.
					int daysN = (
						0
						| Misurazione.dayBit (dateTimeP.minus (unitTime))
						| Misurazione.dayBit (dateTimeP)
						| Misurazione.dayBit (dateTimeP.plus (unitTime))
					);
					ArrayList<OriginTotal> totalsL = new ArrayList<OriginTotal>();
					// Reused lookup probe: only its origin changes, and indexOf matches by name
					// through equals.
					OriginTotal total = new OriginTotal ("", 0, -2.147483648E09);
					int minimumCount = 8;
	
					collectOrigins (totalsL, minimumCount);
					
					if (autoFillEnabled) {
						TableRecord r = MealTable.INSTANCE.cursorAtStart();
						
						while (! MealTable.INSTANCE.isLast (r)) {
							MisurazioneCalorie rec = (MisurazioneCalorie) MealTable.INSTANCE.next (r);
							
							// Meals outside the day mask, with no parent measurement, or whose
							// measurement has a different place text are skipped.
							if ((Misurazione.dayBit (rec.getDate()) & daysN) == 0) { continue; }
							
							Misurazione parent = rec.findMeasurement();
							
							if ((parent == null) || ! parent.getNota().equals (luogoS)) { continue; }
							
							// insert origin
							total.origin = rec.getFood();
							
							int index = totalsL.indexOf (total);
							
							if (index == -1) {
								// A newly seen food starts at count 1 with the marker quantity;
								// each further matching meal adds one. A food already in the
								// current rows keeps counting up from 8.
								totalsL.add (new OriginTotal (rec.getFood(), 1, -2.147483648E09));
							} else {
								++ totalsL.get (index).count;
							}
						}
					}
					
					Collections.sort (totalsL);
					
					// Threshold minimumCount - 1 = 7, so current rows (count 8) always pass and
					// history foods need at least 7 matching meals.
					restoreRows (totalsL, minimumCount - 1);
					
					loadItems();
					
					// Flipped so the next press only compacts the current rows without reading the
					// meal history.
					autoFillEnabled = ! autoFillEnabled;
				} catch (TableTException e) {
					updatingControls = false;

					if (Asserts.isEnabled()) { Asserts.failWithMessage (false, e.getLocalizedMessage()); }
				}
			}
		});
		
		// scorte
		scorteButton.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// Toggles the stock list between shown and hidden.
				if (scorteContainer.getVisibility() == View.VISIBLE) {
					scorteContainer.setVisibility (View.GONE);
				} else {
					scorteContainer.setVisibility (View.VISIBLE);
				}
			}
		});
		
		
		// handle intent
		if (Intent.ACTION_INSERT.equals (getIntent().getAction())) {
			// Option 3 tries the position store, then nearby measurements.
			luogoView.setText (getDateString (3));
		}
		
		if (Asserts.isEnabled()) { Asserts.assertTrue (updatingControls == true); }
		
		updatingControls = false;
	}
	
	/**
	 * Refreshes every derived label after the base class loads the items. updateCalorieSum here
	 * appends the trailing blank row when none exists, since the flag is false at this point.
	 */
	@Override
	protected void loadItems() {
		super.loadItems();
		
		updateGlicemiaLabels();
		updateInsulinaState();
		updateCalorieSum();
		updateUnitLabel();
	}
	
	/**
	 * Handles the food picker started by a row's unit button with request code 1. "return.offset"
	 * indexes the food table and "list.offset" is the row position that was sent, so the picked
	 * name lands in the row that asked. A cancelled result or a missing extra (-1) changes
	 * nothing.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		boolean okB = (resultCode == Activity.RESULT_OK);

		if (okB) {
			if (Asserts.isEnabled()) { Asserts.assertNotNull (data); }

			switch (requestCode) {
			case 1:
				int offsetI = data.getIntExtra ("return.offset", -1);

				if (offsetI != -1) {
					int listN = data.getIntExtra ("list.offset", -1);

					if (listN != -1) {
						try {
							Calorie source = (Calorie) CalorieTable.INSTANCE.get (offsetI);

							if (Asserts.isEnabled()) { Asserts.assertNotNull (source); }

							CalorieRow row = calorieRows.get (listN);

							row.originEdit.setText (source.getName());
							row.refresh();
							row.quantityEdit.requestFocus();
						} catch (TableTException e) {
							if (Asserts.isEnabled()) { Asserts.failWithMessage (false, e.getLocalizedMessage()); }
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Rebuilds the calorie rows from the keys written by onSaveInstanceState, but only when the
	 * base class reports items. Rows added here run under the flag, so no blank row is appended
	 * until a later sum update.
	 */
	@Override
	public void onRestoreInstanceState (Bundle state) {
		if (Asserts.isEnabled()) { Asserts.assertTrue (updatingControls == false); }
		
		updatingControls = true;

		super.onRestoreInstanceState (state);

		if (getItems() != null) {
			if (Asserts.isEnabled()) {
				Asserts.assertNotNull (state);
				Asserts.assertNotNull (calorieRows);
				Asserts.assertNotNull (calorieContainer);
			}
			
			calorieRows.clear();
			calorieContainer.removeAllViews();
	
			if (Asserts.isEnabled()) {
				Asserts.assertTrue (calorieRows.size() == 0);
				Asserts.assertTrue (calorieContainer.getChildCount() == 0);
			}
	
			// Defaults to 0, so a bundle without the key restores no rows.
			final int count = state.getInt ("listCalorie.size", 0);
	
			for (int indexI = 0; indexI < count; ++ indexI) {
				CalorieRow row = addCalorieRow();
	
				row.setOrigin (state.getString (LocalizedFormat.format ("listCalorie[%1$d].origine", indexI)));
				// The default equals Integer.MIN_VALUE, the quantity marker used throughout this
				// screen.
				row.setQuantity (state.getDouble (LocalizedFormat.format ("listCalorie[%1$d].quantita", indexI), -2.147483648E09));
			}
		}

		if (Asserts.isEnabled()) { Asserts.assertTrue (updatingControls == true); }
		
		updatingControls = false;
	}

	/**
	 * Stores the row count and each row's origin text and parsed quantity under indexed keys in
	 * list order, so the restore recreates rows at the same positions.
	 */
	@Override
	public void onSaveInstanceState (Bundle state) {
		super.onSaveInstanceState (state);

		if (Asserts.isEnabled()) { Asserts.assertNotNull (state); }
		
		state.putInt ("listCalorie.size", calorieRows.size());

		for (int indexI = 0; indexI < calorieRows.size(); ++ indexI) {
			CalorieRow row = calorieRows.get (indexI);

			state.putString (LocalizedFormat.format ("listCalorie[%1$d].origine", indexI), row.getOrigin());
			state.putDouble (LocalizedFormat.format ("listCalorie[%1$d].quantita", indexI), row.getQuantity());
		}
	}

	@Override
	public Comparable readItem() throws ConversionException { return buildMisurazione(); }
	
	/**
	 * Reads every control into a new record: the minute-truncated date, trimmed place and note,
	 * weight, glucose in the selected unit, site labels, units, insulin name and the check box
	 * state. Missing spinner selections become empty strings. A parse failure in glucose, weight
	 * or units propagates as ConversionException.
	 */
	public Misurazione buildMisurazione() throws ConversionException {
		Insulina insulinaP = (Insulina) insulinaSpinner.getSelectedItem();
		Puntura punturaP = (Puntura) zonaMisurazioneSpinner.getSelectedItem();
		Puntura iniezioneP = (Puntura) zonaIniezioneSpinner.getSelectedItem();
		double glicemiaP = unitFormats[GlicemiaBase.getUnitIndex()].parseDouble (glicemiaEdit.getText().toString());
		
		return new Misurazione (
			currentDateTime (DateT.Trunc.MINUTE),
			getTrimmedText (luogoView.getText().toString()),
			weightFormat.parseDouble (pesoEdit.getText().toString()),
			getTrimmedText (noteView.getText().toString()),
			glicemiaP,
			Glicemia.getUnit(),
			(punturaP == null) ? "" : punturaP.getLabel(),
			unitsFormat.parseDouble (unitaEdit.getText().toString()),
			(insulinaP == null) ? "" : insulinaP.getName(),
			sanguinatoBox.isChecked(),
			(iniezioneP == null) ? "" : iniezioneP.getLabel()
		);
	}
	
	/**
	 * Parses the wait field as minutes; text that fails to parse counts as zero.
	 */
	public TimeT getWaitTime() {
		TimeT waitTime;
		
		try {
			waitTime = waitFormat.parseMinutes (attesaEdit.getText().toString());
		} catch (ConversionException e) {
			waitTime = TimeT.ZERO;
		}
		
		return waitTime;
	}
	
	/**
	 * Collects one meal per row, skipping rows that return null. A meal equal to one already
	 * collected aborts with MisurazioneCalorieException 2010 before anything is saved.
	 */
	public ArrayList<MisurazioneCalorie> buildCalorie() throws MisurazioneCalorieException {
		if (Asserts.isEnabled()) { Asserts.assertNotNull (calorieRows); }
		
		ArrayList<MisurazioneCalorie> calorieL = new ArrayList<MisurazioneCalorie>(calorieRows.size());
		
		for (int indexI = 0; indexI < calorieRows.size(); ++ indexI) {
			MisurazioneCalorie rec = calorieRows.get (indexI).buildCalorie();
			
			if (rec != null) {
				if (calorieL.contains (rec)) {
					throw (new MisurazioneCalorieException (2010));
				}
				
				calorieL.add (rec);
			}
		}
		
		return calorieL;
	}
	
	/**
	 * Same as buildCalorie for stock rows; a duplicate record throws MisurazioneScortaException
	 * 2007.
	 */
	public ArrayList<MisurazioneScorta> buildScorte() throws MisurazioneScortaException {
		if (Asserts.isEnabled()) { Asserts.assertNotNull (scorteRows); }
		
		ArrayList<MisurazioneScorta> scorteL = new ArrayList<MisurazioneScorta>(scorteRows.size());
		
		for (int indexI = 0; indexI < scorteRows.size(); ++ indexI) {
			MisurazioneScorta rec = scorteRows.get (indexI).buildScorta();
			
			if (rec != null) {
				if (scorteL.contains (rec)) {
					throw (new MisurazioneScortaException (2007));
				}
				
				scorteL.add (rec);
			}
		}
		
		return scorteL;
	}
	
	public double getUnitValue() { return -2.147483648E09; }
	
	/**
	 * Shows the plain units title when the value is the marker, otherwise the formatted value
	 * message.
	 */
	protected void updateUnitLabel() {
		double valueP = getUnitValue();
		
		if (valueP == Integer.MIN_VALUE) {
			unitaLabel.setText (getResources().getString (R.string.misurazione_unita));
		} else {
			unitaLabel.setText (LocalizedFormat.formatId (R.string.misurazione_msg_unita, valueP));
		}
	}
	
	/**
	 * One food line: origin text with autocomplete, quantity text, a unit button that opens the
	 * food picker, and a summary text. position is fixed at construction and matches the row's
	 * index in calorieRows, because rows are only appended or rebuilt from scratch.
	 */
	private class CalorieRow {
		private final View rootView;
		private final AutoCompleteTextView originEdit;
		private final EditText quantityEdit;
		private final Button udmButton;
		private final TextView calorieText;
		
		private final int position;
		
		/**
		 * Food matched by the trimmed origin text, refreshed on each origin or quantity change;
		 * null when no food has that name.
		 */
		private Calorie calorie = null;
		
		
		public CalorieRow (int position) {
			this.rootView = getLayoutInflater().inflate (R.layout.activity_glicemia_misurazione_edit_calorie_row, null);
			this.originEdit = (AutoCompleteTextView) findChildView (rootView, R.id.actv_origine);
			this.quantityEdit = (EditText) findChildView (rootView, R.id.edit_text_quantita);
			this.udmButton = (Button) findChildView (rootView, R.id.button_udm);
			this.calorieText = (TextView) findChildView (rootView, R.id.text_view_calorie);
			
			// member data
			this.position = position;
			
			// setup
			originEdit.setAdapter (calorieAdapter);
			
			// Any text change re-matches the food and recomputes the row summary and the screen
			// totals.
			originEdit.addTextChangedListener (new TextWatcher() {
				@Override
				public void afterTextChanged (Editable s) { refresh(); }
				@Override
				public void beforeTextChanged (CharSequence s, int start, int count, int after) {}
				@Override
				public void onTextChanged (CharSequence s, int start, int before, int count) {}
			});
			
			quantityEdit.addTextChangedListener (new TextWatcher() {
				@Override
				public void afterTextChanged (Editable s) { refresh(); }
				@Override
				public void beforeTextChanged (CharSequence s, int start, int count, int after) {}
				@Override
				public void onTextChanged (CharSequence s, int start, int before, int count) {}
			});
			
			// Sends the row position as "list.offset" so that onActivityResult can find this row
			// again.
			udmButton.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					Intent intent = new Intent (ActivityMisurazioneEdit.this, ActivityCalorie.class);
					
					intent.setAction (Intent.ACTION_PICK);
					intent.putExtra ("list.offset", position);
					addTaskId (intent);

					startActivityForResult (intent, 1);
				}
			});
		}
		
		/**
		 * Amount of one nutrient for this row: the food's amount for that nutrient times the
		 * quantity. It returns the marker when the food, its amount or the quantity is missing.
		 * Example: 0.2 per unit with a quantity of 150 gives 30.
		 */
		public double getNutrient (Calorie.Nutriente nutriente) {
			Calorie calorieP = getCalorie();
			double outP = -2.147483648E09;
			
			if (calorieP != null) {
				double qtyP = calorieP.computeAmount (nutriente);
				
				if (qtyP != Integer.MIN_VALUE) {
					double valueP = getQuantity();
					
					if (valueP != Integer.MIN_VALUE) {
						outP = qtyP * valueP;
					}
				}
			}
			
			return outP;
		}

		public Calorie getCalorie() { return calorie; }
		public void setQuantity (double quantity) { quantityEdit.setText (ActivityMisurazioneEdit.quantityFormat.formatDouble (quantity)); }
		public void setOrigin (String origin) { originEdit.setText (origin); }
		public String getOrigin() { return originEdit.getText().toString(); }
		
		/**
		 * A parse failure returns the marker, which callers treat as no quantity.
		 */
		public double getQuantity() {
			try {
				return ActivityMisurazioneEdit.quantityFormat.parseDouble (quantityEdit.getText().toString());
			} catch (ExceptionT e) {
				if (Asserts.isEnabled()) { Asserts.failWithMessage (false, e.getLocalizedMessage()); }
				
				return -2.147483648E09;
			}
		}
		
		/**
		 * Food quantity times row quantity, or the marker when either factor is missing.
		 */
		public double getTotalCalories() {
			double outP = -2.147483648E09;
			
			if (calorie != null) {
				double calorieP = calorie.getQuantity();
				
				if (calorieP != Integer.MIN_VALUE) {
					double qtyP = getQuantity();
					
					if (qtyP != Integer.MIN_VALUE) {
						outP = qtyP * calorieP;
					}
				}
			}
			
			return outP;
		}
		
		/**
		 * A row counts as empty only when both fields are empty text; updateCalorieSum uses this
		 * to decide whether a blank row already exists.
		 */
		public boolean isEmpty() {
			return (
				originEdit.getText().toString().equals ("") &&
				quantityEdit.getText().toString().equals ("")
			);
		}
		
		/**
		 * Returns null, so the row is not saved, when the quantity is missing or zero, or the food
		 * name is empty or unknown to the food table. Otherwise the meal carries the
		 * minute-truncated picked date-time and the screen's wait time.
		 */
		public MisurazioneCalorie buildCalorie() {
			DateT dateTimeP = currentDateTime (DateT.Trunc.MINUTE);
			String foodS = getTrimmedText (getOrigin());
			double qtyP = getQuantity();
			TimeT waitTimeP = getWaitTime();
			
			if (
				(qtyP == Integer.MIN_VALUE)
				|| (qtyP == 0)
				|| (foodS.equals (""))
				|| (! CalorieTable.INSTANCE.contains (Calorie.forName (foodS)))
			) {
				return null;
			}
			
			return new MisurazioneCalorie (dateTimeP, foodS, qtyP, waitTimeP);
		}
		
		/**
		 * Re-matches the food, shows its code on the unit button and writes a summary with the
		 * total amount and the four rounded nutrients. The origin text turns grey when the
		 * quantity is missing or zero and red when no food matches. It ends by updating the screen
		 * totals, which may append a blank row.
		 */
		public void refresh() {
			this.calorie = (Calorie) CalorieTable.INSTANCE.findExact (Calorie.forName (getTrimmedText (originEdit.getText())));
			udmButton.setText (calorie != null ? calorie.getCode() : "");

			if (calorie != null) {
				String infoS;
				double sumP;
				
				{
					// compute calories amounts
					double valueP;
					double calorieP = 0;
					double carboidratiP = 0;
					double grassiP = 0;
					double proteineP = 0;
	
	
					valueP = getNutrient (Calorie.Nutriente.CALORIE);
					
					if (valueP != Integer.MIN_VALUE) {
						calorieP += valueP;
					}
	
					valueP = getNutrient (Calorie.Nutriente.CARBOIDRATI);
					
					if (valueP != Integer.MIN_VALUE) {
						carboidratiP += valueP;
					}
	
					valueP = getNutrient (Calorie.Nutriente.GRASSI);
					
					if (valueP != Integer.MIN_VALUE) {
						grassiP += valueP;
					}
	
					valueP = getNutrient (Calorie.Nutriente.PROTEINE);
					
					if (valueP != Integer.MIN_VALUE) {
						proteineP += valueP;
					}
	
	
					// prepare calorie info
					infoS = LocalizedFormat.formatId (
						R.string.misurazione_msg_calorie_row,
						AppPaths.udmPerDayFormat.formatDouble (getTotalCalories()),
						calorie.getDescription(),
						Calorie.Nutriente.CALORIE.getUnitFormat().formatLong (Math.round (calorieP)),
						Calorie.Nutriente.CARBOIDRATI.getUnitFormat().formatLong (Math.round (carboidratiP)),
						Calorie.Nutriente.GRASSI.getUnitFormat().formatLong (Math.round (grassiP)),
						Calorie.Nutriente.PROTEINE.getUnitFormat().formatLong (Math.round (proteineP))
					);
				}
				
				sumP = getQuantity();
				
				// A zero or missing quantity greys the name, the same case in which buildCalorie
				// skips the row.
				if ((sumP == Integer.MIN_VALUE) || (sumP == 0)) {
					originEdit.setTextColor (getResources().getColor (R.color.text_disabled));
				} else {
					originEdit.setTextColor (quantityEdit.getTextColors().getDefaultColor());
				}
				
				calorieText.setText (infoS);
			} else {
				calorieText.setText ("");
				
				originEdit.setTextColor (getResources().getColor (R.color.text_error));
			}
			
			updateCalorieSum();
			updateUnitLabel();
		}
	}
	
	/**
	 * One supply line: name, a summary of bought or opened packs, and a pack count with increase
	 * and decrease buttons. Positive counts are purchases, negative counts are openings and zero
	 * is no movement.
	 */
	private class ScorteRow {
		private final View rootView;
		private final TextView nameView;
		private final TextView openedView;
		private final EditText packsEdit;
		private final ImageButton increaseButton;
		private final ImageButton decreaseButton;
		
		private final int position;
		
		private MisurazioneScorta.TipoScorta tipo;
		
		
		public ScorteRow (int position) {
			// build UI
			this.rootView = getLayoutInflater().inflate (R.layout.activity_glicemia_misurazione_edit_scorte_row, null);
			this.nameView = (TextView) findChildView (rootView, R.id.text_view_scorta);
			this.openedView = (TextView) findChildView (rootView, R.id.text_view_aperte);
			this.packsEdit = (EditText) findChildView (rootView, R.id.edit_text_confezioni);
			this.increaseButton = (ImageButton) findChildView (rootView, R.id.button_increase_confezioni);
			this.decreaseButton = (ImageButton) findChildView (rootView, R.id.button_decrease_confezioni);
			
			// member data
			this.position = position;
			
			// setup
			packsEdit.setText ("0");
			
			// The initial "0" is set before the watcher is attached, so no summary runs while the
			// type is still unset.
			increaseButton.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick (View v) { setPacks (getPacks() + 1); }
			});
			
			decreaseButton.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick (View v) { setPacks (getPacks() - 1); }
			});
			
			packsEdit.addTextChangedListener (new TextWatcher() {
				@Override
				public void afterTextChanged (Editable s) {
					// Example: an insulin with dose 300 and a count of -2 formats 600 units and 2
					// packs into the opened message. A count of 3 formats 3 packs of 300 units
					// into the bought message. Names missing from their table leave the summary
					// empty.
					double packsP = getPacks();
					String resultS = "";
					
					if (packsP != Integer.MIN_VALUE) {
						if (packsP > 0) {
							switch (tipo) {
							case INSULINA:
								Insulina insulinaP = (Insulina) InsulinTable.INSTANCE.findExact (Insulina.obtain (nameView.getText().toString()));

								if (insulinaP != null) {
									String packsS = AppPaths.vialsFormat.formatDouble (packsP);
									String unitsS = AppPaths.unitsPerVialFormat.formatDouble (insulinaP.getDose());
									
									resultS = LocalizedFormat.formatId (R.string.misurazione_msg_scorte_comprate, packsS, unitsS);
								}
								break;
								
							case ACCESSORIO:
								Accessorio accessorioP = (Accessorio) AccessorioTable.INSTANCE.findExact (Accessorio.forName (nameView.getText().toString()));
								
								if (accessorioP != null) {
									String packsS = AppPaths.packagesFormat.formatDouble (packsP);
									String unitsS = AppPaths.unitsPerPackFormat.formatDouble (accessorioP.getCapacita());
									
									resultS = LocalizedFormat.formatId (R.string.misurazione_msg_scorte_comprate, packsS, unitsS);
								}
								break;
								
							default: break;
							}
						} else if (packsP < 0) {
							switch (tipo) {
							case INSULINA:
								Insulina insulinaP = (Insulina) InsulinTable.INSTANCE.findExact (Insulina.obtain (nameView.getText().toString()));
								
								if (insulinaP != null) {
									String unitsS = AppPaths.insulinUnitFormat.formatDouble (insulinaP.getDose() * (-packsP));
									String packsS = AppPaths.vialsFormat.formatDouble (-packsP);
									
									resultS = LocalizedFormat.formatId (R.string.misurazione_msg_scorte_aperte, unitsS, packsS);
								}
								break;
								
							case ACCESSORIO:
								Accessorio accessorioP = (Accessorio) AccessorioTable.INSTANCE.findExact (Accessorio.forName (nameView.getText().toString()));
								
								if (accessorioP != null) {
									String unitsS = AppPaths.accessoryUnitFormat.formatDouble (accessorioP.getCapacita() * (-packsP));
									String packsS = AppPaths.packagesFormat.formatDouble (-packsP);
									
									resultS = LocalizedFormat.formatId (R.string.misurazione_msg_scorte_aperte, unitsS, packsS);
								}
								break;
								
							default: break;
							}
						}
					}
					
					openedView.setText (resultS);
					
					// A changed count can switch the new-vial warning, which scans these rows.
					updateInsulinaState();
					updateUnitLabel();
				}
				@Override
				public void beforeTextChanged (CharSequence s, int start, int count, int after) {}
				@Override
				public void onTextChanged (CharSequence s, int start, int before, int count) {}
			});
		}
		
		public String getScortaName() {
			return nameView.getText().toString();
		}

		/**
		 * Formats the count into the field, which fires the text watcher and so refreshes the
		 * summary and warnings.
		 */
		public void setPacks (int value) { packsEdit.setText (ActivityMisurazioneEdit.packsFormat.formatInt (value)); }
		
		public void bind (MisurazioneScorta.TipoScorta tipo, String scortaName) {
			// The type must be set before any count change, because the watcher switches on it.
			nameView.setText (scortaName);
			
			this.tipo = tipo;
		}
		
		/**
		 * Parse failures and the marker both become 0, so the buttons step from 0 when the field
		 * is unreadable.
		 */
		public int getPacks() {
			int packsN = 0;
			
			try {
				packsN = ActivityMisurazioneEdit.packsFormat.parseInt (packsEdit.getText().toString());
			} catch (ExceptionT e) {
				if (Asserts.isEnabled()) { Asserts.failWithMessage (false, e.getLocalizedMessage()); }
			}
			
			if (packsN == Integer.MIN_VALUE) { packsN = 0; }
			
			return packsN;
		}
		
		/**
		 * Returns null for an empty name or a zero count. Otherwise it builds a stock record at
		 * the minute-truncated picked time, marked as a purchase for positive counts and an
		 * opening for negative ones.
		 */
		public MisurazioneScorta buildScorta() {
			DateT dateTimeP = currentDateTime (DateT.Trunc.MINUTE);
			String scortaS = getScortaName();
			int quantityN = getPacks();
			MisurazioneScorta.Azione actionI = (quantityN > 0) ? MisurazioneScorta.Azione.ACQUISTO : MisurazioneScorta.Azione.APERTURA;
			
			if (Asserts.isEnabled()) { Asserts.assertTrue (scortaS.compareToIgnoreCase ("") != 0); }
			
			if (scortaS.equals ("")) { return null; }
			if (quantityN == Integer.MIN_VALUE) { return null; }
			if (quantityN == 0) { return null; }
			
			return new MisurazioneScorta (dateTimeP, tipo, scortaS, quantityN, actionI);
		}
	}
}
