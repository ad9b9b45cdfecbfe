/*
 * Edits one AccessorioUsage record. onCreateControls binds the fields and builds a spinner adapter
 * over GlicemiaTables.accessori, onSetControlValues targets AccessorioUsages.table, and
 * onInitControls attaches the adapter and fills defaults for new records. getItem reads the fields
 * back into a new record, taking the accessory name from the accessory table at the spinner's
 * position; setItem writes a record into the fields and selects the spinner by the record's
 * accessory index.
 */
package it.ct.glicemia.android.activities;

import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import it.ct.common.java.Maintain;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.Accessorio;
import it.ct.glicemia_base.java.AccessorioUsage;
import it.ct.glicemia_base.java.AccessorioUsages;
import it.ct.glicemia_base.java.GlicemiaTables;

import unnamed.Assertions;
import unnamed.EditActivity;
import unnamed.GlucoseUnit;
import unnamed.SpinnerHelper;
import unnamed.StringFormatter;

@Maintain
public class ActivityInsulinaEdit extends unnamed.EditActivity<AccessorioUsage> {

	private EditText editTextInsulina;
	private Spinner spinnerAccessorio;
	private EditText editTextUnitaPerFiala;
	private EditText editTextUnitaExtra;
	private EditText editTextUnitaBasale;
	private EditText editTextFiale;
	private EditText editTextRitardo;
	private EditText editTextEffetto;
	
	@Override
	public int getLayoutId() 
	{
		return R.layout.activity_glicemia_insulina_edit;
	}
	
	@Override
	public int getOptionsMenuId()
	{
		return R.menu.menu_common_activity_edit;
	}
	
	@Override
	public int getContextMenuId(View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Returns Integer.MIN_VALUE instead of a menu resource id, so this screen supplies no row
		// menu of its own.
		return Integer.MIN_VALUE;
	}	
	
	@Override
	public View getControl(int controlID) {
		// Maps the numeric control ids to widgets; ids 1 to 8 are all covered here, and any other
		// id gives null.
		switch(controlID){
		case 1:		return editTextInsulina;
		case 2:		return spinnerAccessorio;
		case 3:		return editTextFiale;
		case 4:		return editTextUnitaPerFiala;
		case 5:		return editTextUnitaExtra;
		case 8:		return editTextUnitaBasale;
		case 6:		return editTextRitardo;
		case 7:		return editTextEffetto;
		}
		return null;
	}
		
	@Override
	public AccessorioUsage getItem() {
		// The spinner position indexes GlicemiaTables.accessori directly. This holds because the
		// adapter is built from that table's list, so both share one order.
		int pos = spinnerAccessorio.getSelectedItemPosition();
		return new AccessorioUsage(
				StringFormatter.normalize(editTextInsulina.getText().toString(), StringFormatter.TRIM),
				(pos==-1)? "" : ((Accessorio) GlicemiaTables.accessori.get(pos)).nome,
				AccessorioUsage.UNITA_PER_FIALA.parseDouble(editTextUnitaPerFiala.getText().toString(), GlucoseUnit.FORMAT_ITEM),
				AccessorioUsage.UNITA.parseDouble(editTextUnitaExtra.getText().toString(), GlucoseUnit.FORMAT_ITEM),
				AccessorioUsage.UNITA_BASALE.parseDouble(editTextUnitaBasale.getText().toString(), GlucoseUnit.FORMAT_ITEM),
				AccessorioUsage.FIALE.parseInt(editTextFiale.getText().toString(), GlucoseUnit.FORMAT_ITEM),
				AccessorioUsage.RITARDO.parseDuration(editTextRitardo.getText().toString(), GlucoseUnit.FORMAT_ITEM),
				AccessorioUsage.EFFETTO.parseDuration(editTextEffetto.getText().toString(), GlucoseUnit.FORMAT_ITEM)
				);
	}

	@Override
	public void setItem(AccessorioUsage usage) {
		if (Assertions.ENABLED)
			Assertions.assertNotNull(usage);
		editTextInsulina.setText(usage.insulina);
		editTextUnitaPerFiala.setText(AccessorioUsage.UNITA_PER_FIALA.format(usage.unitaPerFiala, GlucoseUnit.FORMAT_ITEM));
		editTextUnitaExtra.setText(AccessorioUsage.UNITA.format(usage.unitaExtra, GlucoseUnit.FORMAT_ITEM));
		editTextUnitaBasale.setText(AccessorioUsage.UNITA_BASALE.format(usage.unitaBasale, GlucoseUnit.FORMAT_ITEM));
		editTextFiale.setText(AccessorioUsage.FIALE.format(usage.fiale, GlucoseUnit.FORMAT_ITEM));
		editTextRitardo.setText(AccessorioUsage.RITARDO.formatDuration(usage.ritardo, GlucoseUnit.FORMAT_ITEM));
		editTextEffetto.setText(AccessorioUsage.EFFETTO.formatDuration(usage.effetto, GlucoseUnit.FORMAT_ITEM));
		// Selection uses the record's accessory index, which must be a position in the same
		// accessori list that the adapter was built from.
		SpinnerHelper.setSpinnerSelection(spinnerAccessorio, usage.getAccessorioIndex());

	}

	@Override
	public void onCreateControls() {
		super.onCreateControls();
		editTextInsulina = getViewById(R.id.edit_text_insulina);
		spinnerAccessorio = getViewById(R.id.spinner_accessorio);
		editTextUnitaPerFiala = getViewById(R.id.edit_text_unita_per_fiala);
		editTextUnitaExtra = getViewById(R.id.edit_text_unita_extra);
		editTextUnitaBasale = getViewById(R.id.edit_text_unita_basale);
		editTextFiale = getViewById(R.id.edit_text_fiale);
		editTextRitardo = getViewById(R.id.edit_text_ritardo);
		editTextEffetto = getViewById(R.id.edit_text_effetto);		
		// The adapter is created here, so it exists before onInitControls sets its drop-down
		// layout and attaches it to the spinner.
		arrayAdapterAccessori = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,	GlicemiaTables.accessori.toList());
	}
	
	/**
	 * Shared between onCreateControls, which builds it, and onInitControls, which configures and
	 * attaches it; the spinner stays empty until the latter runs.
	 */
	private ArrayAdapter<Accessorio> arrayAdapterAccessori;
	
	@Override
	public void onSetControlValues(SharedPreferences globalPreferences)
	{
		super.onSetControlValues(globalPreferences);
		setTable(AccessorioUsages.table);
	}
	
	@Override
	public void onInitControls() {
		super.onInitControls();
		arrayAdapterAccessori.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAdapter(spinnerAccessorio, arrayAdapterAccessori);
        // New records start with 300 units per vial, no extra or basal units, 5 vials, and the
        // class's default delay and effect durations. Edits keep the values that setItem loads.
        if (isInserting()){
        	editTextUnitaPerFiala.setText(AccessorioUsage.UNITA.format(300.0, GlucoseUnit.FORMAT_EDIT));
        	editTextUnitaExtra.setText(AccessorioUsage.UNITA.format(0.0, GlucoseUnit.FORMAT_EDIT));
        	editTextUnitaBasale.setText(AccessorioUsage.UNITA_BASALE.format(0.0, GlucoseUnit.FORMAT_EDIT));
        	editTextFiale.setText(AccessorioUsage.FIALE.format(5.0, GlucoseUnit.FORMAT_EDIT));
        	editTextRitardo.setText(AccessorioUsage.RITARDO.formatDuration(AccessorioUsage.DEFAULT_RITARDO, GlucoseUnit.FORMAT_EDIT));
        	editTextEffetto.setText(AccessorioUsage.EFFETTO.formatDuration(AccessorioUsage.DEFAULT_EFFETTO, GlucoseUnit.FORMAT_EDIT));
        }	
	}
}
