/*
 * Edit form for a single accessory record in AccessorioTable. refreshLayout looks up the widgets;
 * onInitControls, which relies on those fields already being set, gives the three consumption
 * radio buttons ids equal to the Accessorio.Consumo ordinals. As a result, the checked button id
 * is the enum ordinal: fillFields checks a button by ordinal, and readAccessorio turns the checked
 * id back into a value with Consumo.fromCode. The numeric fields are written and parsed with the
 * same edit-mode variants of the shared AppPaths formats, so text produced by fillFields parses
 * back under the same rules.
 */
package it.ct.glicemia.android;

import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import it.ct.common.android.ActivityEdit;
import it.ct.common.java.Asserts;
import it.ct.common.java.ConversionException;
import it.ct.common.java.NumericFormat;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.Accessorio;
import it.ct.glicemia_base.java.AccessorioTable;

/**
 *    Activity per l'editing degli accessori.
 *
 */
public class ActivityAccessorioEdit extends ActivityEdit
{ 
  /**
   * Edit-output variants of the list formats, built once per class and shared by fillFields and
   * readAccessorio.
   */
  private static final NumericFormat confezioniFormat = AppPaths.packagesFormat.withOutput(NumericFormat.Output.EDIT);
  private static final NumericFormat refillConfezioniFormat = AppPaths.refillPackagesFormat.withOutput(NumericFormat.Output.EDIT);
  private static final NumericFormat refillMesiFormat = AppPaths.refillMonthsFormat.withOutput(NumericFormat.Output.EDIT);
  private static final NumericFormat unitaFormat = AppPaths.accessoryUnitFormat.withOutput(NumericFormat.Output.EDIT);
  private static final NumericFormat unitaPerConfezioneFormat = AppPaths.unitsPerPackFormat.withOutput(NumericFormat.Output.EDIT);
  
  private EditText nameField;
  private RadioGroup consumoGroup;
  private RadioButton misurazioneButton;
  private RadioButton insulinaButton;
  private RadioButton indefinitoButton;
  private EditText unitaPerConfezioneField;
  private EditText unitaField;
  private EditText confezioniField;
  private EditText refillConfezioniField;
  private EditText refillMesiField;

  // =================================== Gestione Layout e Contesto
  
  @Override
  protected int getLayoutResource()
  {
    return R.layout.activity_glicemia_accessorio_edit;
  }

  @Override
  protected int getContextMenuResource(View table, ContextMenu.ContextMenuInfo info)
  {
    // Returns Integer.MIN_VALUE where a context menu resource id would go; this form supplies no
    // context menu resource.
    return Integer.MIN_VALUE;
  }

  @Override
  protected int getMenuResource()
  {
    return R.menu.menu_glicemia_activity_edit;
  }

  /**
   * Maps field numbers to widgets: 4 is the packages field and 5 the units field, which is not the
   * order in which the fields are declared. Numbers outside 1 to 7 give null.
   */
  @Override
  public View getViewById(int fieldId)
  {
    View result = null;
    switch (fieldId)
    {
      case 1: result = nameField; break;
      case 2: result = consumoGroup; break;
      case 3: result = unitaPerConfezioneField; break;
      case 4: result = confezioniField; break;
      case 5: result = unitaField; break;
      case 6: result = refillConfezioniField; break;
      case 7: result = refillMesiField; break;
    }
    return result;
  }
  
  @Override
  protected void onLoadPreferences(SharedPreferences p)
  {
    super.onLoadPreferences(p);
    // The table is assigned here, after the base class has loaded the preferences.
    this.setTable(AccessorioTable.INSTANCE);
  }
  
  public void fillFields(final Accessorio accessorio)
  {
    if (Asserts.isEnabled())
    {
      // The record must be non-null; this is asserted only when assertions are enabled.
      Asserts.assertNotNull(accessorio);
    }
    
    nameField.setText(accessorio.getName());
    // check() expects a view id; passing the ordinal works only because onInitControls renumbered
    // the buttons.
    consumoGroup.check(accessorio.getConsumo().ordinal());
    unitaPerConfezioneField.setText(unitaPerConfezioneFormat.formatInt(accessorio.getCapacita()));
    unitaField.setText(unitaFormat.formatInt(accessorio.getResiduo()));
    confezioniField.setText(confezioniFormat.formatInt(accessorio.getConsumato()));
    // The daily dose goes into the refill-packages field and the duration into the refill-months
    // field; readAccessorio passes those two fields back in the same constructor positions.
    refillConfezioniField.setText(refillConfezioniFormat.formatInt(accessorio.getDosaggioGiornaliero()));
    refillMesiField.setText(refillMesiFormat.formatInt(accessorio.getDurata()));
  }

  @Override
  public void fillFields(Comparable item)
  {
    this.fillFields((Accessorio)item);
  }
  
  @Override
  protected void refreshLayout()
  {
    super.refreshLayout();
    
    nameField = (EditText)this.findView(R.id.edit_text_accessorio);
    consumoGroup = (RadioGroup)this.findView(R.id.radio_group_consumo);
    misurazioneButton = (RadioButton)this.findView(R.id.accessorio_consumo_misurazione);
    insulinaButton = (RadioButton)this.findView(R.id.accessorio_consumo_insulina);
    indefinitoButton = (RadioButton)this.findView(R.id.accessorio_consumo_indefinito);
    unitaPerConfezioneField = (EditText)this.findView(R.id.edit_text_unita_per_confezione);
    unitaField = (EditText)this.findView(R.id.edit_text_unita);
    confezioniField = (EditText)this.findView(R.id.edit_text_confezioni);
    refillConfezioniField = (EditText)this.findView(R.id.edit_text_refill_confezioni);
    refillMesiField = (EditText)this.findView(R.id.edit_text_refill_mesi);
  }
  
  @Override
  protected void onInitControls()
  {
    super.onInitControls();

    // Replaces the layout ids with enum ordinals, so getCheckedRadioButtonId returns a value that
    // Consumo.fromCode can convert.
    misurazioneButton.setId(Accessorio.Consumo.MISURAZIONE.ordinal());
    insulinaButton.setId(Accessorio.Consumo.INSULINA.ordinal());
    indefinitoButton.setId(Accessorio.Consumo.INDEFINITO.ordinal());
    
    // A new record starts as undefined; fillFields overrides this choice when an existing record
    // is loaded.
    indefinitoButton.setChecked(true);
  }  
  
  @Override
  public Comparable readItem() throws ConversionException
  {
    return this.readAccessorio();
  }
  
  public Accessorio readAccessorio() throws ConversionException
  {
    // Arguments follow the constructor order: name, consumption, capacity, remaining units,
    // consumed packages, daily dose, duration. The name goes through checkText. Any parseInt
    // failure propagates as ConversionException and no Accessorio is built.
    return new Accessorio(this.checkText(nameField.getText().toString()), 
                          Accessorio.Consumo.fromCode(consumoGroup.getCheckedRadioButtonId()), 
                          unitaPerConfezioneFormat.parseInt(unitaPerConfezioneField.getText().toString()), 
                          unitaFormat.parseInt(unitaField.getText().toString()), 
                          confezioniFormat.parseInt(confezioniField.getText().toString()), 
                          refillConfezioniFormat.parseInt(refillConfezioniField.getText().toString()),
                          refillMesiFormat.parseInt(refillMesiField.getText().toString())) ;
  }

}
