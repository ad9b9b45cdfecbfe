/*
 * Edits one Calorie record. onCreateControls binds the fixed widgets and sizes the per-nutrient
 * arrays from Measure.ALL. onInitControls then fills the unit autocomplete lists from the calorie
 * table, inflates one row per nutrient and sets defaults for new records. getItem and setItem
 * convert between the record and the fields. Nutrient rows are matched by position, so
 * editText[i], nutrientiLabel[i], nutrientiUdm[i] and NUTRIENTI[i] must all describe the same
 * nutrient. Changes to the base unit, the factor or the hidden-nutrient checkbox rerun
 * updateNutrienti, which rewrites the nutrient button caption and shows or hides the hidden rows.
 */
package it.ct.glicemia.android.activities;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import it.ct.common.java.Maintain;
import it.ct.common.java.AppLog;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.Calorie;
import it.ct.glicemia_base.java.Calorie.Measure;

import unnamed.DataTable;
import unnamed.DatabaseException;
import unnamed.EditActivity;
import unnamed.GlucoseUnit;
import unnamed.MeasurementQuery;
import unnamed.SpinnerHelper;
import unnamed.StringFormatter;
import unnamed.WearInit;
import unnamed.Assertions;

@Maintain
public class ActivityCalorieEdit extends EditActivity<Calorie> {

	/**
	 * Fixed order of nutrients; every per-nutrient array in this class is indexed by position in
	 * this array.
	 */
	private static final Measure[] NUTRIENTI = Measure.ALL;
	
	/**
	 * Per-nutrient captions read from a string-array resource; it needs at least as many entries
	 * as NUTRIENTI, or the row loop in onInitControls fails.
	 */
	private String[] nutrientiLabel;
	private String[] nutrientiUdm;
	
	private EditText editTextOrigine;
	private Spinner spinnerGruppo;
	private EditText editTextUdmPerBase;
	private AutoCompleteTextView actvUdm;
	private AutoCompleteTextView actvUdmBase;
	private EditText editTextFactor;
	private EditText editTextNote;
	private Button buttonNutrienti;
	private LinearLayout linearLayoutNutrienti;
	private CheckBox checkBoxShowNutrientiHidden;
	private LinearLayout linearLayoutNutrientiHidden;

	/**
	 * One input per nutrient, filled while inflating rows in onInitControls; getItem and setItem
	 * read and write it by the same index.
	 */
	private EditText[] editText;
	private double[] valoreBase;
	
	@Override
	public int getLayoutId() 
	{
		return R.layout.activity_glicemia_calorie_edit;
	}
	
	@Override
	public int getOptionsMenuId()
	{
		return R.menu.menu_common_activity_edit;
	}
	
	@Override
	public int getContextMenuId(View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Returns Integer.MIN_VALUE instead of a menu resource id, whereas the list screen returns
		// a row menu.
		return Integer.MIN_VALUE;
	}	
	
	@Override
	public View getControl(int controlID) {
		// Maps the base class's numeric control ids to widgets; any id not listed here, such as 7,
		// gives null.
		switch(controlID){
		case 1:		return editTextOrigine;
		case 2:		return spinnerGruppo;
		case 3:		return actvUdm;
		case 4:		return actvUdmBase;
		case 5:		return editTextUdmPerBase;
		case 8:		return editTextFactor;
		case 6:		return editTextNote;
		}
		return null;
	}
		
	@Override
	public Calorie getItem() {
		// Each nutrient's text is parsed with the unit of the matching Measure. The loop bound is
		// the length that Calorie.newValori returns, so it must not exceed the number of rows
		// inflated in onInitControls.
		double[] valori = Calorie.newValori();
		for(int i=0; i<valori.length; i++)
			valori[i] = NUTRIENTI[i].unit.parseDouble(editText[i].getText().toString(), GlucoseUnit.FORMAT_EDIT);
		// Text fields are trimmed before the record is built, except the note, which is stored as
		// typed. The group comes from the spinner position, so the spinner entries must follow the
		// Calorie.Gruppo.ALL order.
		return new Calorie(
				StringFormatter.normalize(editTextOrigine.getText().toString(), StringFormatter.TRIM),
				StringFormatter.normalize(actvUdm.getText().toString(), StringFormatter.TRIM),
				StringFormatter.normalize(actvUdmBase.getText().toString(), StringFormatter.TRIM),
				Calorie.Gruppo.ALL[spinnerGruppo.getSelectedItemPosition()],
				Calorie.UDM_PER_BASE.parseDouble(editTextUdmPerBase.getText().toString(), GlucoseUnit.FORMAT_EDIT),
				Calorie.FACTOR.parseDouble(editTextFactor.getText().toString(), GlucoseUnit.FORMAT_EDIT),
				editTextNote.getText().toString(),
				valori);
	}

	@Override
	public void setItem(Calorie calorie) {
		editTextOrigine.setText(calorie.origine);
		actvUdm.setText(calorie.udm);
		actvUdmBase.setText(calorie.udmBase);
		editTextUdmPerBase.setText(Calorie.UDM_PER_BASE.format(calorie.udmPerBase, GlucoseUnit.FORMAT_EDIT));
		editTextFactor.setText(Calorie.FACTOR.format(calorie.factor, GlucoseUnit.FORMAT_EDIT));
		editTextNote.setText(calorie.note);
		SpinnerHelper.setSpinnerSelection(spinnerGruppo, calorie.gruppo.index);
		// Values are looked up by each Measure's own index, so the record's array may be ordered
		// differently from NUTRIENTI while the row order stays that of NUTRIENTI.
		for(int i=0; i<NUTRIENTI.length; i++)
			editText[i].setText(NUTRIENTI[i].unit.format(calorie.valori[NUTRIENTI[i].index], GlucoseUnit.FORMAT_EDIT));

	}

	@Override
	public void onCreateControls() {
		super.onCreateControls();
      	
		// Labels and units are read here so that onInitControls can caption the rows; the two
		// arrays below are only allocated at this point, not filled.
		nutrientiLabel = getResources().getStringArray(R.array.calorie_nutriente_label);
		nutrientiUdm = getResources().getStringArray(R.array.calorie_nutriente_udm);
		
		editTextOrigine = getViewById(R.id.edit_text_origine);
		spinnerGruppo = getViewById(R.id.spinner_gruppo);
		actvUdm = getViewById(R.id.actv_udm);
		actvUdmBase = getViewById(R.id.actv_udm_base);
		editTextUdmPerBase = getViewById(R.id.edit_text_udm_per_base);
		editTextFactor = getViewById(R.id.edit_text_factor);
		editTextNote = getViewById(R.id.edit_text_note);
		buttonNutrienti = getViewById(R.id.button_nutrienti);
		linearLayoutNutrienti = getViewById(R.id.layout_nutrienti);
		checkBoxShowNutrientiHidden = getViewById(R.id.checkbox_show_nutrienti_hidden);
		linearLayoutNutrientiHidden = getViewById(R.id.layout_nutrienti_hidden);
		editText = new EditText[NUTRIENTI.length];
		valoreBase = new double[NUTRIENTI.length];
	}
		
	@Override
	public void onSetControlValues(SharedPreferences globalPreferences)
	{
		super.onSetControlValues(globalPreferences);
		// The edit target is the shared calorie table held by WearInit.
		setTable(WearInit.calorieTable);
	}
	
	@Override
	public void onCreateActions()
	{
		super.onCreateActions();
	   	// Each edit of the base unit, and likewise of the factor below, rewrites the nutrient
	   	// button caption, since that caption embeds both values.
	   	actvUdmBase.addTextChangedListener(new TextWatcher(){
    		public void afterTextChanged(Editable s) {
    			updateNutrienti();
    		}
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    		}
    		public void onTextChanged(CharSequence s, int start, int before, int count) {	
    		}
    	});
	   	editTextFactor.addTextChangedListener(new TextWatcher(){
    		public void afterTextChanged(Editable s) {
    			updateNutrienti();
    		}
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    		}
    		public void onTextChanged(CharSequence s, int start, int before, int count) {	
    		}
    	});
	   	// The checkbox reruns updateNutrienti, which sets the visibility of the hidden rows from
	   	// its checked state.
	   	checkBoxShowNutrientiHidden.setOnCheckedChangeListener((buttonView, isChecked) -> updateNutrienti());
	}
	
	@SuppressLint("InflateParams")
	@Override
	public void onInitControls() {
		super.onInitControls();
		// Collects the distinct units of measure used in the calorie table
		DataTable table = WearInit.calorieTable;
		if (WearInit.udmList == null)
			WearInit.udmList = new DataTable<>();
		try {
			MeasurementQuery query = table.openQuery();
			while (!table.isEnd(query)) {
				String udm = ((Calorie) table.next(query)).udm;
				if (udm.isEmpty() || WearInit.udmList.contains(udm))
					continue;
				WearInit.udmList.add(udm);
			}
		} catch (DatabaseException e) {
			AppLog.logException(e);
		}
       	setAdapter(actvUdm, new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, WearInit.udmList.toList()));

		// The same scan runs again for the base unit, cached separately in WearInit.udmBaseList.
		table = WearInit.calorieTable;
		if (WearInit.udmBaseList == null)
			WearInit.udmBaseList = new DataTable<>();
		try {
			MeasurementQuery query = table.openQuery();
			while (!table.isEnd(query)) {
				String udmBase = ((Calorie) table.next(query)).udmBase;
				if (udmBase.isEmpty() || WearInit.udmBaseList.contains(udmBase))
					continue;
				WearInit.udmBaseList.add(udmBase);
			}
		} catch (DatabaseException e) {
			AppLog.logException(e);
		}
       	setAdapter(actvUdmBase, new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, WearInit.udmBaseList.toList()));

		String[] gruppoLabels = getResources().getStringArray(R.array.calorie_gruppo_label);
		if (Assertions.ENABLED)
			Assertions.assertNotNull(gruppoLabels);
       	// The spinner labels come from a resource, so their order must match Calorie.Gruppo.ALL
       	// for getItem and setItem to agree.
       	ArrayAdapter<String> adapterGruppo = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, gruppoLabels);
        adapterGruppo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(spinnerGruppo, adapterGruppo);

        if (Assertions.ENABLED) {
        	Assertions.assertNotNull(editText);
        	Assertions.assertNotNull(nutrientiLabel);
        	Assertions.assertNotNull(nutrientiUdm);
        	Assertions.assertNotNull(valoreBase);
        }
         
        LayoutInflater inflater = getLayoutInflater();
        // Each nutrient gets a row inflated without a parent, captioned and hinted from the
        // resource arrays. Rows whose Measure carries Calorie.HIDDEN go into the hidden layout and
        // the others into the visible one.
        for(int i=0; i<valoreBase.length; i++){
        	// Integer.MIN_VALUE marks a value not yet set
        	valoreBase[i] = -2.147483648E09;
          	View view = inflater.inflate(R.layout.activity_glicemia_calorie_edit_nutriente_row, null);
          	if (Assertions.ENABLED)
          		Assertions.assertNotNull(view);
         	TextView textViewLabel = getViewById(view, R.id.text_view_label);
        	TextView textViewUdm = getViewById(view, R.id.text_view_udm);
        	editText[i] = getViewById(view, R.id.edit_text);
        	if (Assertions.ENABLED) {
        		Assertions.assertNotNull(textViewLabel);
        		Assertions.assertNotNull(textViewUdm);
        		Assertions.assertNotNull(editText[i]);
        	}
        	textViewLabel.setText(nutrientiLabel[i]);
        	textViewUdm.setText(nutrientiUdm[i]);
        	editText[i].setHint(nutrientiLabel[i]);
        	if (NUTRIENTI[i].flags.has(Calorie.HIDDEN))
        		linearLayoutNutrientiHidden.addView(view);
        	else
        		linearLayoutNutrienti.addView(view);
       }
       // New records start with unit U for both units, the default group, and 1 for both the
       // per-base ratio and the factor.
       if (isInserting()){
    	   actvUdm.setText("U");
    	   actvUdmBase.setText("U");
    	   SpinnerHelper.setSpinnerSelection(spinnerGruppo, Calorie.DEFAULT_GRUPPO.index);
           editTextUdmPerBase.setText(Calorie.UDM_PER_BASE.format(1.0, GlucoseUnit.FORMAT_EDIT));
           editTextFactor.setText(Calorie.FACTOR.format(1.0, GlucoseUnit.FORMAT_EDIT));
       }
       ((View) editTextFactor.getParent()).setVisibility(View.VISIBLE);
       // Runs once here so that the caption and the hidden-row visibility match the initial field
       // values.
       updateNutrienti();
	}

	@Override
	public void onRefresh()
	{
		super.onRefresh();
		// Rebuilds the caption on refresh, since the fields may have changed since it was last
		// drawn.
		updateNutrienti();
	}
	
	/**
	 * Builds the button caption by filling the calorie_nutrienti_msg resource with the raw factor
	 * text and the base unit, for example factor 1 and unit U. The factor is not parsed here, so
	 * partial input is shown as typed.
	 */
	public void updateNutrienti(){
		String udmBase = actvUdmBase.getText().toString();
		String msgFormat = getString(R.string.calorie_nutrienti_msg);
		String msg = StringFormatter.format(msgFormat, editTextFactor.getText().toString(), udmBase);
		buttonNutrienti.setText(msg);
		linearLayoutNutrientiHidden.setVisibility(checkBoxShowNutrientiHidden.isChecked()? View.VISIBLE : View.GONE);
	}
}
