/*
 * Lists calorie entries from CalorieTables.calorieTable and opens ActivityCalorieEdit for insert
 * and update. onCreateControls loads the group labels that match and bind index by gruppo.index,
 * so it must run before either of them. The filter checks several text fields of each entry, and
 * the row holder fills seven views. Up navigation is set to behave as back.
 */
package it.ct.glicemia.android.activities;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import it.ct.common.java.Maintain;
import it.ct.glicemia.R;
import it.ct.glicemia.android.preferences.ActivityGlicemiaPreferences;
import it.ct.glicemia_base.java.Calorie;

import java.util.regex.Matcher;

import unnamed.AbstractListActivity;
import unnamed.CalorieTables;
import unnamed.ValueFormat;

@Maintain
public class ActivityCalorie extends AbstractListActivity<Calorie> {

  @Override
  public void onCreateControls() {
    super.onCreateControls();
    Resources resources = getResources();
    // Needs one label for every gruppo.index value. A shorter array would throw in match and bind.
    gruppoLabel = resources.getStringArray(R.array.calorie_gruppo_label);
  }

  @Override
  public boolean match(Calorie item, Matcher matcher) {
    // A null matcher accepts every item. Otherwise the fields are tried in this order: name, udm,
    // udmBase, group label, note; the first partial find wins.
    if (matcher == null)
      return true;
    if (matcher.reset(item.nome).find())
      return true;
    if (matcher.reset(item.udm).find())
      return true;
    if (matcher.reset(item.udmBase).find())
      return true;
    if (matcher.reset(gruppoLabel[item.gruppo.index]).find())
      return true;
    return matcher.reset(item.note).find();
  }

  @Override
  public ItemHolder buildViewHolder(View view) {
    return new CalorieHolder(view);
  }

  @Override
  public int getContextMenuId(View view, ContextMenu.ContextMenuInfo menuInfo) {
    return R.menu.menu_common_activity_row;
  }

  @Override
  public int getLayoutId() {
    return R.layout.activity_common_query_list;
  }

  @Override
  public int getListRowId(Calorie item) {
    return R.layout.activity_glicemia_calorie_row;
  }

  @Override
  public int getOptionsMenuId() {
    return R.menu.menu_glicemia_masterdata_activity;
  }

  @Override
  public void onInitControls() {
    super.onInitControls();
    setTable(CalorieTables.calorieTable);
    setInsert(ActivityCalorieEdit.class);
    setUpdate(ActivityCalorieEdit.class);
    setPreferences(ActivityGlicemiaPreferences.class);
  }

  @Override
  public void onSetControlValues(SharedPreferences preferences) {
    super.onSetControlValues(preferences);
    // Makes the up action behave as back.
    setUpWorksAsBack(true);
  }

  private String[] gruppoLabel = null;

  public final class CalorieHolder extends ItemHolder {
    public final TextView origine, gruppo, udm, udmPerBase, factor, note, udmBase;

    public CalorieHolder(View view) {
      super(view);
      origine = (TextView)getViewById(view, R.id.text_view_origine);
      gruppo = (TextView)getViewById(view, R.id.text_view_gruppo);
      udm = (TextView)getViewById(view, R.id.text_view_udm);
      udmBase = (TextView)getViewById(view, R.id.text_view_udm_base);
      udmPerBase = (TextView)getViewById(view, R.id.text_view_udm_per_base);
      factor = (TextView)getViewById(view, R.id.text_view_factor);
      note = (TextView)getViewById(view, R.id.text_view_note);
      // Makes the container of the factor field visible for every row.
      View parent = (View)factor.getParent();
      parent.setVisibility(View.VISIBLE);
    }

    @Override
    public final void bind() {
      final Calorie calorie = (Calorie)item;
      origine.setText(calorie.nome);
      gruppo.setText(gruppoLabel[calorie.gruppo.index]);
      udm.setText(calorie.udm);
      udmBase.setText(calorie.udmBase);
      udmPerBase.setText(Calorie.udmPerBaseFormat.format(calorie.udmPerBase, ValueFormat.flagsDisplay));
      factor.setText(Calorie.factorFormat.format(calorie.factor, ValueFormat.flagsDisplay));
      note.setText(calorie.note);
      // The note view is hidden when the note is empty and shown otherwise.
      note.setVisibility(calorie.note.isEmpty() ? View.GONE : View.VISIBLE);
    }
  }

}
