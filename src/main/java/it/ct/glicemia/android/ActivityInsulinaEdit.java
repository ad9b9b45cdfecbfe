/*
 * Edit form for one Insulina record, with text fields for the name and numeric values plus a
 * spinner listing each Accessorio from AccessorioTable. refreshLayout looks up the controls and
 * builds the spinner adapter, and onInitControls attaches it, so refreshLayout must run first.
 * fillForm writes a record into the controls using edit-style number formats. readForm parses the
 * controls back with the same formats into a new Insulina, which the base class receives through
 * readItem.
 */
package it.ct.glicemia.android;

import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import it.ct.common.android.ActivityEdit;
import it.ct.common.java.Asserts;
import it.ct.common.java.ConversionException;
import it.ct.common.java.NumericFormat;
import it.ct.common.java.TableTException;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.Accessorio;
import it.ct.glicemia_base.java.AccessorioTable;
import it.ct.glicemia_base.java.Insulina;
import it.ct.glicemia_base.java.InsulinTable;

public class ActivityInsulinaEdit extends ActivityEdit {
	/**
	 * Edit-output variants of the shared display formats. Each field is formatted and parsed with
	 * the same instance, so values round-trip between fillForm and readForm.
	 */
	private static final NumericFormat unitaExtraFormat = AppPaths.insulinUnitFormat.withOutput(NumericFormat.Output.EDIT);
	private static final NumericFormat unitaPerFialaFormat = AppPaths.unitsPerVialFormat.withOutput(NumericFormat.Output.EDIT);
	private static final NumericFormat fialeFormat = AppPaths.vialsFormat.withOutput(NumericFormat.Output.EDIT);
	private static final NumericFormat ritardoFormat = AppPaths.hoursFracFormatB.withOutput(NumericFormat.Output.EDIT);
	private static final NumericFormat effettoFormat = AppPaths.hoursFracFormat.withOutput(NumericFormat.Output.EDIT);

	private EditText insulinaEdit;
	private Spinner accessorioSpinner;
	private EditText unitaPerFialaEdit;
	private EditText unitaExtraEdit;
	private EditText fialeEdit;
	private EditText ritardoEdit;
	private EditText effettoEdit;

	private ArrayAdapter<Accessorio> accessorioAdapter;

	/**
	 * Maps the base class's numeric field ids to controls. Id 3 is the vial count and id 4 the
	 * units per vial, and any id outside 1 to 7 gives null.
	 */
	@Override
	public View getViewById(int id) {
		View result;
		switch (id) {
			case 1:
				result = insulinaEdit;
				break;
			case 2:
				result = accessorioSpinner;
				break;
			case 3:
				result = fialeEdit;
				break;
			case 4:
				result = unitaPerFialaEdit;
				break;
			case 5:
				result = unitaExtraEdit;
				break;
			case 6:
				result = ritardoEdit;
				break;
			case 7:
				result = effettoEdit;
				break;
			default:
				result = null;
				break;
		}
		return result;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_glicemia_insulina_edit;
	}

	@Override
	protected int getContextMenuResource(View view, ContextMenu.ContextMenuInfo menuInfo) {
		int result = Integer.MIN_VALUE;
		return result;
	}

	@Override
	protected void onLoadPreferences(SharedPreferences state) {
		super.onLoadPreferences(state);
		// InsulinTable is bound again each time preferences are loaded.
		setTable(InsulinTable.INSTANCE);
	}

	@Override
	protected int getMenuResource() {
		return R.menu.menu_glicemia_activity_edit;
	}

	@Override
	protected void refreshLayout() {
		super.refreshLayout();
		
		insulinaEdit = (EditText) findView(R.id.edit_text_insulina);
		accessorioSpinner = (Spinner) findView(R.id.spinner_accessorio);
		unitaPerFialaEdit = (EditText) findView(R.id.edit_text_unita_per_fiala);
		unitaExtraEdit = (EditText) findView(R.id.edit_text_unita_extra);
		fialeEdit = (EditText) findView(R.id.edit_text_fiale);
		ritardoEdit = (EditText) findView(R.id.edit_text_ritardo);
		effettoEdit = (EditText) findView(R.id.edit_text_effetto);
		// The adapter lists AccessorioTable's entries in table order. readForm and fillForm rely
		// on this when they treat a spinner position as a table index.
		accessorioAdapter = new ArrayAdapter<Accessorio>(
			this, 
			android.R.layout.simple_spinner_item,
			AccessorioTable.INSTANCE.asList());
	}

	@Override
	protected void onInitControls() {
		super.onInitControls();

		// Uses the accessorioAdapter created in refreshLayout; calling this before refreshLayout
		// would dereference null.
		accessorioAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		accessorioSpinner.setAdapter(accessorioAdapter);
	}

	@Override
	public Comparable readItem() throws ConversionException, TableTException {
		return readForm();
	}

	public Insulina readForm() throws ConversionException, TableTException {
		// With nothing selected the accessory name is empty. Otherwise the position is looked up
		// directly in AccessorioTable, so position 2 yields the name of the third table entry.
		int index = accessorioSpinner.getSelectedItemPosition();
		String accessorioName = index == AdapterView.INVALID_POSITION ? "" : ((Accessorio)AccessorioTable.INSTANCE.get(index)).getName();
		// A field that fails to parse throws ConversionException out of readForm, so no record is
		// built from a partly valid form.
		return new Insulina(checkText(insulinaEdit.getText().toString()),
			accessorioName,
			unitaPerFialaFormat.parseDouble(unitaPerFialaEdit.getText().toString()),
			unitaExtraFormat.parseDouble(unitaExtraEdit.getText().toString()),
			fialeFormat.parseInt(fialeEdit.getText().toString()),
			ritardoFormat.parseHours(ritardoEdit.getText().toString()),
			effettoFormat.parseHours(effettoEdit.getText().toString()));
	}

	public void fillForm(Insulina insulina) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(insulina);
		}
		insulinaEdit.setText(insulina.getName());
		unitaPerFialaEdit.setText(unitaPerFialaFormat.formatDouble(insulina.getDose()));
		unitaExtraEdit.setText(unitaExtraFormat.formatDouble(insulina.getFactor()));
		fialeEdit.setText(fialeFormat.formatInt(insulina.getOffset()));
		ritardoEdit.setText(ritardoFormat.formatTime(insulina.getStartTime()));
		effettoEdit.setText(effettoFormat.formatTime(insulina.getEndTime()));
		// The spinner is positioned by looking up the accessory by name in the table, which
		// matches the table-order adapter.
		int index = AccessorioTable.INSTANCE.indexOf(Accessorio.forName(insulina.getAccessorioName()));
		accessorioSpinner.setSelection(index);
	}

	@Override
	public void fillFields(Comparable record) {
		fillForm((Insulina) record);
	}
}
