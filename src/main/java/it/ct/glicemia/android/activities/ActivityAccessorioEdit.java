/*
 * Edit form for a single Accessorio. onCreateControls binds the widgets, and onInitControls
 * renumbers the consumo radio buttons and, when inserting, fills in defaults. setItem copies a
 * record into the fields; getItem parses them back into a new Accessorio. Every field uses the
 * same Accessorio format for writing and reading, with flagsEdit, so the text round-trips.
 * getControl exposes the eight controls as ids 1 to 8, in the same order as the Accessorio
 * constructor arguments, and returns null for any other id.
 */
package it.ct.glicemia.android.activities;

import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import it.ct.common.java.Maintain;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.Accessorio;
import it.ct.glicemia_base.java.GlicemiaTables;

import unnamed.AbstractEditActivity;
import unnamed.Assertions;
import unnamed.StringFormatter;
import unnamed.ValueFormat;

@Maintain
public class ActivityAccessorioEdit extends AbstractEditActivity<Accessorio> {

  @Override
  public void setItem(Accessorio item) {
    // When assertions are enabled, the item is checked before its fields are read.
    if (Assertions.enabled)
      Assertions.check(item);
    editTextAccessorio.setText(item.nome);
    // RadioGroup.check takes a view id. The buttons were renumbered in onInitControls, so the
    // consumo's resId is expected to be one of those numbers.
    radioGroupConsumo.check(item.consumo.resId);
    editTextUnitaPerConfezione.setText(Accessorio.unitaPerConfezioneFormat.format(item.unitaPerConfezione, ValueFormat.flagsEdit));
    editTextUnita.setText(Accessorio.unitaFormat.format(item.unita, ValueFormat.flagsEdit));
    editTextConfezioni.setText(Accessorio.confezioniFormat.format(item.confezioni, ValueFormat.flagsEdit));
    editTextRefillConfezioni.setText(Accessorio.refillConfezioniFormat.format(item.refillConfezioni, ValueFormat.flagsEdit));
    editTextRefillMesi.setText(Accessorio.refillMesiFormat.format(item.refillMesi, ValueFormat.flagsEdit));
    // Durata is written with durataFormat and read back with durataFormat.parseDouble, so the text
    // round-trips through the same format.
    editTextDurata.setText(Accessorio.durataFormat.format(item.durata, ValueFormat.flagsEdit));
  }

  @Override
  public int getContextMenuId(View view, ContextMenu.ContextMenuInfo menuInfo) {
    // Returns Integer.MIN_VALUE in place of a menu resource id.
    return Integer.MIN_VALUE;
  }

  @Override
  public View getControl(int controlId) {
    switch (controlId) {
      case  1: return editTextAccessorio;
      case  2: return radioGroupConsumo;
      case  3: return editTextUnitaPerConfezione;
      case  4: return editTextUnita;
      case  5: return editTextConfezioni;
      case  6: return editTextRefillConfezioni;
      case  7: return editTextRefillMesi;
      case  8: return editTextDurata;
    }
    return null;
  }

  @Override
  public Accessorio getItem() {
    // Builds a new Accessorio instead of editing one in place. The name is normalised with the
    // default options, and the consumo comes from the checked button's id through
    // Consumo.fromResId.
    return new Accessorio(
        StringFormatter.normalize(editTextAccessorio.getText().toString(), StringFormatter.defaultOptions),
        Accessorio.Consumo.fromResId(radioGroupConsumo.getCheckedRadioButtonId()),
        Accessorio.unitaPerConfezioneFormat.parse(editTextUnitaPerConfezione.getText().toString(), ValueFormat.flagsEdit),
        Accessorio.unitaFormat.parse(editTextUnita.getText().toString(), ValueFormat.flagsEdit),
        Accessorio.confezioniFormat.parse(editTextConfezioni.getText().toString(), ValueFormat.flagsEdit),
        Accessorio.refillConfezioniFormat.parse(editTextRefillConfezioni.getText().toString(), ValueFormat.flagsEdit),
        Accessorio.refillMesiFormat.parse(editTextRefillMesi.getText().toString(), ValueFormat.flagsEdit),
        Accessorio.durataFormat.parseDouble(editTextDurata.getText().toString(), ValueFormat.flagsEdit)
    );
  }

  @Override
  public int getLayoutId() {
    return R.layout.activity_glicemia_accessorio_edit;
  }

  @Override
  public int getOptionsMenuId() {
    return R.menu.menu_common_activity_edit;
  }

  @Override
  public void onCreateControls() {
    super.onCreateControls();
    editTextAccessorio = (EditText)getViewById(R.id.edit_text_accessorio);
    radioGroupConsumo = (RadioGroup)getViewById(R.id.radio_group_consumo);
    radioButtonMisurazione = (RadioButton)getViewById(R.id.accessorio_consumo_misurazione);
    radioButtonInsulina = (RadioButton)getViewById(R.id.accessorio_consumo_insulina);
    radioButtonTempo = (RadioButton)getViewById(R.id.accessorio_consumo_tempo);
    radioButtonIndefinito = (RadioButton)getViewById(R.id.accessorio_consumo_indefinito);
    editTextUnitaPerConfezione = (EditText)getViewById(R.id.edit_text_unita_per_confezione);
    editTextUnita = (EditText)getViewById(R.id.edit_text_unita);
    editTextConfezioni = (EditText)getViewById(R.id.edit_text_confezioni);
    editTextRefillConfezioni = (EditText)getViewById(R.id.edit_text_refill_confezioni);
    editTextRefillMesi = (EditText)getViewById(R.id.edit_text_refill_mesi);
    editTextDurata = (EditText)getViewById(R.id.edit_text_durata);
  }

  @Override
  public void onInitControls() {
    super.onInitControls();
    // radio button ids double as the consumo ids
    radioButtonMisurazione.setId(1);
    radioButtonInsulina.setId(2);
    radioButtonTempo.setId(3);
    radioButtonIndefinito.setId(0);
    // Starting with indefinito checked means a consumo button is selected before the user picks
    // one.
    radioButtonIndefinito.setChecked(true);
    // New records start with 25 units per pack, 0 loose units, 1 pack and a refill period of 1
    // month. Refill packs and durata are set to the Integer.MIN_VALUE no-value marker.
    if (isInserting()) {
      editTextUnitaPerConfezione.setText(Accessorio.unitaPerConfezioneFormat.format(25, ValueFormat.flagsDefault));
      editTextUnita.setText(Accessorio.unitaFormat.format(0, ValueFormat.flagsDefault));
      editTextConfezioni.setText(Accessorio.confezioniFormat.format(1, ValueFormat.flagsDefault));
      editTextRefillConfezioni.setText(Accessorio.refillConfezioniFormat.format(-2147483648, ValueFormat.flagsDefault));
      editTextRefillMesi.setText(Accessorio.refillMesiFormat.format(1, ValueFormat.flagsDefault));
      editTextDurata.setText(Accessorio.durataFormat.format(-2147483648, ValueFormat.flagsDefault));
    }
    // show/hide
    View parent = (View)editTextDurata.getParent();
    parent.setVisibility(View.VISIBLE);
  }

  @Override
  public void onSetControlValues(SharedPreferences preferences) {
    super.onSetControlValues(preferences);
    // The table is set here rather than in onInitControls.
    setTable(GlicemiaTables.accessori);
  }

  private EditText editTextAccessorio, editTextUnitaPerConfezione, editTextUnita, editTextConfezioni;
  private EditText editTextRefillConfezioni, editTextRefillMesi, editTextDurata;
  private RadioGroup radioGroupConsumo;
  private RadioButton radioButtonMisurazione, radioButtonInsulina, radioButtonTempo, radioButtonIndefinito;

}
