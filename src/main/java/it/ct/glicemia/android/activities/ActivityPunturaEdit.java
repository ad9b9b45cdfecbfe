/*
 * An edit screen for one Puntura record. onCreateControls binds the widgets, and onInitControls
 * renumbers the three tipo radio buttons so that the checked button id can index
 * Puntura.Tipo.BY_ID directly. setItem copies a record into the widgets, formatting x and y with
 * the Puntura formatters. getItem builds a new record from the widgets, normalizing zona and
 * parsing x and y back with the same formatters. onCreateControls must run before any other method
 * here, because until then every widget field is null.
 */
package it.ct.glicemia.android.activities;

import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import it.ct.common.java.Maintain;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.Puntura;
import it.ct.glicemia_base.java.Tables;

import unnamed.Assertions;
import unnamed.ItemActivity;
import unnamed.Row;
import unnamed.ValueFormatter;

@Maintain
public class ActivityPunturaEdit extends ItemActivity<Puntura>
{
	// =================================================================================
	// Members
	// =================================================================================

	private EditText editTextZona;
	/**
	 * Holds the tipo choice; after onInitControls its checked id is 0, 1 or 2 rather than a layout
	 * id.
	 */
	private RadioGroup radioGroupTipo;
	private RadioButton radioButtonMisurazione;
	private RadioButton radioButtonIniezione;
	private RadioButton radioButtonIndefinito;
	private CheckBox checkBoxInCiclo;
	private EditText editTextX;
	private EditText editTextY;

	// =================================================================================
	// Methods
	// =================================================================================

	@Override
	public void setItem( Puntura item )
	{
		// The check runs only when Assertions.enabled is set, so with assertions off a null item
		// fails on the next line instead.
		if ( Assertions.enabled ) Assertions.check( item );

		editTextZona.setText( item.zona );
		// Works only because onInitControls gave the buttons the tipo ids; for example, tipo id 2
		// checks the Iniezione button.
		radioGroupTipo.check( item.tipo.id );
		checkBoxInCiclo.setChecked( item.inCiclo );
		editTextX.setText( Puntura.X_FORMATTER.format( item.x, ValueFormatter.DEFAULT_FLAGS ) );
		editTextY.setText( Puntura.Y_FORMATTER.format( item.y, ValueFormatter.DEFAULT_FLAGS ) );
	}

	// ---------------------------------------------------------------------------------

	@Override
	public int getContextMenuId( View v, ContextMenu.ContextMenuInfo menuInfo )
	{
		// Returns Integer.MIN_VALUE instead of a context menu resource id, whatever view is
		// passed.
		return Integer.MIN_VALUE;
	}

	// ---------------------------------------------------------------------------------

	@Override
	public View getControl( int key )
	{
		// Keys 1, 2 and 3 map to tipo, zona and inCiclo; x, y and any other key give null.
		switch ( key )
		{
			case 2:
				return editTextZona;

			case 1:
				return radioGroupTipo;

			case 3:
				return checkBoxInCiclo;

			default:
				return null;
		}
	}

	// ---------------------------------------------------------------------------------

	@Override
	public Puntura getItem()
	{
		// The group starts with Indefinito (id 0) checked, so the id used to index BY_ID is one of
		// the three ids set in onInitControls.
		return new Puntura
		(
			Row.normalize( editTextZona.getText().toString(), Row.DEFAULT_NORMALIZATION ),
			Puntura.Tipo.BY_ID[ radioGroupTipo.getCheckedRadioButtonId() ],
			checkBoxInCiclo.isChecked(),
			Puntura.X_FORMATTER.parse( editTextX.getText().toString(), ValueFormatter.DEFAULT_FLAGS ),
			Puntura.Y_FORMATTER.parse( editTextY.getText().toString(), ValueFormatter.DEFAULT_FLAGS )
		);
	}

	// ---------------------------------------------------------------------------------

	@Override
	public int getLayoutId()
	{
		return R.layout.activity_glicemia_puntura_edit;
	}

	// ---------------------------------------------------------------------------------

	@Override
	public int getOptionsMenuId()
	{
		return R.menu.menu_common_activity_edit;
	}

	// ---------------------------------------------------------------------------------

	@Override
	public void onCreateControls()
	{
		// The parent creates its own controls first; only then are the fields bound.
		super.onCreateControls();

		editTextZona = getViewById( R.id.edit_text_zona );
		radioGroupTipo = getViewById( R.id.radio_group_tipo );
		radioButtonMisurazione = getViewById( R.id.puntura_tipo_misurazione );
		radioButtonIniezione = getViewById( R.id.puntura_tipo_iniezione );
		radioButtonIndefinito = getViewById( R.id.puntura_tipo_indefinito );
		checkBoxInCiclo = getViewById( R.id.check_box_in_ciclo );
		editTextX = getViewById( R.id.edit_text_x );
		editTextY = getViewById( R.id.edit_text_y );
	}

	// ---------------------------------------------------------------------------------

	@Override
	public void onInitControls()
	{
		super.onInitControls();

		// The radio button ids are the tipo ids looked up through Tipo.BY_ID
		radioButtonMisurazione.setId( 1 );
		// Setting these ids replaces the layout ids, so after this the R.id constants no longer
		// find these buttons.
		radioButtonIniezione.setId( 2 );
		radioButtonIndefinito.setId( 0 );
		// Leaves a tipo selected when no record is loaded, so getItem always has a button id to
		// look up.
		radioButtonIndefinito.setChecked( true );
	}

	// ---------------------------------------------------------------------------------

	@Override
	public void onSetControlValues( SharedPreferences prefs )
	{
		super.onSetControlValues( prefs );

		// Ties this screen to the puntura table after the parent has applied the stored
		// preferences.
		setTable( Tables.PUNTURA_TABLE );
	}
}
