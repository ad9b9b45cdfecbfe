/*
 * Edit form for one calorie definition, with a list of nutrient inputs built at run time.
 * refreshLayout finds the fixed widgets, reads the nutrient label and unit arrays, and sizes the
 * nutrient arrays to the Calorie.Nutriente count. onInitControls attaches the suggestion adapters
 * and the group spinner adapter, then inflates one row per nutrient into nutrientsContainer and
 * keeps its EditText at the same index. fillFields and readCalorie both walk that index over
 * nutrienti, formatting and parsing each value with the nutrient's own edit format, so field i
 * always belongs to nutrienti[i].
 */
package it.ct.glicemia.android;

import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import it.ct.common.android.ActivityEdit;
import it.ct.common.java.Asserts;
import it.ct.common.java.ConversionException;
import it.ct.common.java.NumericFormat;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.Calorie;
import it.ct.glicemia_base.java.CalorieTable;

/**
 *    Activity base per l'editing delle definizioni di valori calorici.
 *
 *
 */
public class ActivityCalorieEdit extends ActivityEdit
{
  private static final NumericFormat udmPerBaseFormat = AppPaths.udmPerDayFormat.withOutput(NumericFormat.Output.EDIT);
  /**
   * Enum values cached once; their index is the shared position in the nutrient field, label and
   * unit arrays.
   */
  private static final Calorie.Nutriente[] nutrienti = Calorie.Nutriente.values();

  private EditText originField;
  private Spinner groupSpinner;
  private AutoCompleteTextView udmField;
  private AutoCompleteTextView udmBaseField;
  private EditText udmPerBaseField;
  private EditText noteField;

  private LinearLayout nutrientsContainer;
  /**
   * Parallel arrays indexed like nutrienti, created in refreshLayout and filled in onInitControls.
   */
  private EditText[] nutrientFields;
  private String[] nutrientLabels;
  private String[] nutrientUnits;
  private double[] nutrientValues;

  // =================================== Gestione Layout e Contesto
  
  @Override
  protected int getLayoutResource()
  {
    return R.layout.activity_glicemia_calorie_edit;
  }

  @Override
  protected int getContextMenuResource(View table, ContextMenu.ContextMenuInfo info)
  {
    return Integer.MIN_VALUE;
  }

  @Override
  protected int getMenuResource()
  {
    return R.menu.menu_glicemia_activity_edit;
  }

  @Override
  public View getViewById(int fieldId)
  {
    // Numbers 1 to 6 map to the fixed widgets; the nutrient fields have no number, and any other
    // value gives null.
    View result = null;
    switch (fieldId)
    {
      case 1: result = originField; break;
      case 2: result = groupSpinner; break;
      case 3: result = udmField; break;
      case 4: result = udmBaseField; break;
      case 5: result = udmPerBaseField; break;
      case 6: result = noteField; break;
    }
    return result;
  }

  @Override
  protected void onLoadPreferences(SharedPreferences p)
  {
    super.onLoadPreferences(p);
    this.setTable(CalorieTable.INSTANCE);
  }

  public void fillFields(final Calorie calorie)
  {
    originField.setText(calorie.getName());
    // The spinner position equals the group ordinal because the spinner adapter lists the group
    // labels in that order; readCalorie maps the position back through Gruppo.values().
    groupSpinner.setSelection(calorie.getGroup().ordinal());
    udmField.setText(calorie.getCode());
    udmBaseField.setText(calorie.getDescription());
    udmPerBaseField.setText(udmPerBaseFormat.formatDouble(calorie.getQuantity()));
    noteField.setText(calorie.getNotes());
    
    // Each nutrient value is written with that nutrient's edit format, the same format readCalorie
    // uses to parse it.
    for (int i = 0; i < nutrienti.length; i++)
    {
      this.nutrientFields[i].setText(nutrienti[i].getEditFormat().formatDouble(calorie.getNutrientValue(nutrienti[i])));
    }
  }
  
  @Override
  public void fillFields(Comparable item)
  {
    this.fillFields((Calorie)item);
  }
  
  @Override
  protected void refreshLayout()
  {
    super.refreshLayout();
    
    // Both arrays are expected to have one entry per nutrient; onInitControls asserts this when
    // assertions are enabled.
    nutrientLabels = this.getResources().getStringArray(R.array.calorie_nutriente_label);
    nutrientUnits = this.getResources().getStringArray(R.array.calorie_nutriente_udm);
    
    originField = (EditText)this.findView(R.id.edit_text_origine);
    groupSpinner = (Spinner)this.findView(R.id.spinner_gruppo);
    udmField = (AutoCompleteTextView)this.findView(R.id.actv_udm);
    udmBaseField = (AutoCompleteTextView)this.findView(R.id.actv_udm_base);
    udmPerBaseField = (EditText)this.findView(R.id.edit_text_udm_per_base);
    noteField = (EditText)this.findView(R.id.edit_text_note);

    this.nutrientsContainer = (LinearLayout)this.findView(R.id.nutrienti);
    // Arrays are sized from the enum and left empty here; onInitControls creates the rows that
    // fill them.
    this.nutrientFields = new EditText[Calorie.Nutriente.values().length];
    this.nutrientValues = new double[Calorie.Nutriente.values().length];
  }
  
  @Override
  protected void onInitControls()
  {
    super.onInitControls();

    // Unit suggestions come from CalorieTable.readableEntries() and base-unit suggestions from its
    // category names.
    udmField.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, CalorieTable.readableEntries().asList()));
    udmBaseField.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, CalorieTable.getCategoryNames().asList()));
    
    String[] groupLabels = this.getResources().getStringArray(R.array.calorie_gruppo_label);
    if (Asserts.isEnabled())
    {
      Asserts.assertNotNull(groupLabels);
    }

    // The adapter is built from the label array in its resource order, which is what makes the
    // spinner position match the group ordinal.
    ArrayAdapter<String> gruppoAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, groupLabels);
    gruppoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    groupSpinner.setAdapter(gruppoAdapter);
    
    if (Asserts.isEnabled())
    {
      Asserts.assertNotNull(nutrientFields);
      Asserts.assertNotNull(nutrientLabels);
      Asserts.assertNotNull(nutrientUnits);
      Asserts.assertNotNull(nutrientValues);
      
      Asserts.assertTrue(nutrientFields.length == Calorie.Nutriente.values().length);
      Asserts.assertTrue(nutrientLabels.length == Calorie.Nutriente.values().length);
      Asserts.assertTrue(nutrientUnits.length == Calorie.Nutriente.values().length);
      Asserts.assertTrue(nutrientValues.length == Calorie.Nutriente.values().length);
    }
    
    LayoutInflater inflater = this.getLayoutInflater();
    // For each nutrient, a row is inflated with no parent and appended to the container with
    // addView. The row gets its label and unit, and the label is also used as the input hint.
    for (int i = 0; i < nutrientValues.length; i++)
    {
      // This value equals Integer.MIN_VALUE converted to double.
      nutrientValues[i] = -2.147483648E9;

      View row = inflater.inflate(R.layout.activity_glicemia_calorie_edit_nutriente_row, null);
      if (Asserts.isEnabled())
      {
        Asserts.assertNotNull(row);
      }
    
      TextView nutrientLabel = (TextView)findChildView(row, R.id.text_view_label);
      TextView nutrientUnit = (TextView)findChildView(row, R.id.text_view_udm);
      this.nutrientFields[i] = (EditText)findChildView(row, R.id.edit_text);
      
      if (Asserts.isEnabled())
      {
        Asserts.assertNotNull(nutrientLabel);
        Asserts.assertNotNull(nutrientUnit);
        Asserts.assertNotNull(nutrientFields[i]);
      }
      
      nutrientLabel.setText(nutrientLabels[i]);
      nutrientUnit.setText(nutrientUnits[i]);
      
      nutrientFields[i].setHint(nutrientLabels[i]);
      
      nutrientsContainer.addView(row);
    }
  }
  
  @Override
  public Comparable readItem() throws ConversionException
  {
    return this.readCalorie();
  }
  
  /**
   *    Legge i dati inseriti dall'utente e genera l'oggetto Calorie.
   *    
   *    @return l'oggetto Calorie costruito.
   *    
   *    @throws ConversionException in caso di errori nella lettura dei dati.
   */
  public Calorie readCalorie() throws ConversionException
  {
    // Starts from an array sized to the nutrient count, as asserted below; each slot is then
    // overwritten by the parsed field.
    double[] values = Calorie.emptyValues();
    
    if (Asserts.isEnabled())
    {
      Asserts.assertNotNull(values);
      Asserts.assertTrue(values.length == Calorie.Nutriente.values().length);
    }
    
    for (int i = 0; i < values.length; i++)
    {
      // A field that fails to parse throws ConversionException, which stops the read before any
      // Calorie is built.
      values[i] = nutrienti[i].getEditFormat().parseDouble(nutrientFields[i].getText().toString());
    }
    
    // Name, code and description pass through checkText, while the notes are passed as typed. The
    // group is taken from the spinner position and the nutrient array is passed last.
    return new Calorie(this.checkText(originField.getText().toString()),
                       this.checkText(udmField.getText().toString()),
                       this.checkText(udmBaseField.getText().toString()),
                       Calorie.Gruppo.values()[groupSpinner.getSelectedItemPosition()],
                       udmPerBaseFormat.parseDouble(udmPerBaseField.getText().toString()),
                       noteField.getText().toString(),
                       values);
  }
}
