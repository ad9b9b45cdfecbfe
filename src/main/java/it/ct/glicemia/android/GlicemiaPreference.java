/*
 * A text preference that persists a glucose value as a float in a fixed stored unit while editing
 * and displaying it in the current unit. Stored values are divided by Glicemia.getUnit().fattore
 * for display and input is multiplied by it, so with a factor of 2 a stored 100 shows as 50.
 * storedValue caches the value and holds Integer.MIN_VALUE until loaded or after being cleared.
 * Every change to it refreshes the summary.
 */
package it.ct.glicemia.android;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import it.ct.common.android.ApplicationT;
import it.ct.common.java.Asserts;
import it.ct.common.java.ConversionException;
import it.ct.common.java.NumericFormat;

public class GlicemiaPreference extends EditTextPreference {

  private double storedValue = Integer.MIN_VALUE;

  public GlicemiaPreference(Context context) {
    super(context);
  }

  public GlicemiaPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    updateSummary();
  }

  public GlicemiaPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    updateSummary();
  }

  private NumericFormat unitFormat() {
    return AppPaths.glicemiaFormats[Glicemia.getUnit().numero];
  }

  private NumericFormat editFormat() {
    return unitFormat().withTemplate("%1$s").withOutput(NumericFormat.Output.EDIT);
  }

  public void updateSummary() {
    setSummary(unitFormat().formatDouble(storedValue / Glicemia.getUnit().fattore));
  }

  @Override protected String getPersistedString(String defaultReturnValue) {
    // An existing key is read back as a float; otherwise the default text is parsed, and on a
    // parse failure storedValue keeps its previous value.
    if (getSharedPreferences().contains(getKey())) {
      storedValue = getPersistedFloat(0);
    }
    else {
      try {
        storedValue = editFormat().parseDouble(defaultReturnValue);
      }
      catch (ConversionException e) {
        if (Asserts.isEnabled()) Asserts.assertTrue(false);
        ApplicationT.getInstance().showToast(e.getLocalizedMessage());
      }
    }
    updateSummary();

    // The editor receives the value converted to display units.
    return editFormat().formatDouble(storedValue / Glicemia.getUnit().fattore);
  }

  @Override public String getText() {
    return editFormat().formatDouble(storedValue / Glicemia.getUnit().fattore);
  }

  @Override protected boolean persistString(String value) {
    if (value != null) {
      // Empty input clears the value to Integer.MIN_VALUE and persists that marker as a float.
      if (value.equals("")) {
        storedValue = Integer.MIN_VALUE;
        updateSummary();
        return persistFloat((float)storedValue);
      }
      else {
        try {
          storedValue = editFormat().parseDouble(value) * Glicemia.getUnit().fattore;
          updateSummary();
          return persistFloat((float)storedValue);
        }
        catch (ConversionException e) {
          ApplicationT.getInstance().showToast(e.getLocalizedMessage());
        }
      }
    }

    return false;
  }

  @Override public void setText(String text) {
    try {
      storedValue = editFormat().parseDouble(text) * Glicemia.getUnit().fattore;
      updateSummary();
    }
    catch (ConversionException e) {
      ApplicationT.getInstance().showToast(e.getLocalizedMessage());
    }
    // The field text is rebuilt from storedValue, which normalises valid input and restores the
    // previous value after a parse failure.
    super.setText(editFormat().formatDouble(storedValue / Glicemia.getUnit().fattore));
  }

}
