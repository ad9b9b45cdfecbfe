/*
 * Lists calorie definitions from CalorieTable, with loading enabled at start through
 * onLoadPreferences. refreshLayout loads the group label array, which bindRow and matchesFilter
 * both index by Calorie.Gruppo ordinal, so it must have run before any row is bound or filtered.
 * bindRow keeps the row's views in a holder stored in the row tag and hides the notes view when
 * the notes are empty. The filter tests the name, code, description, group label and notes.
 */
package it.ct.glicemia.android;

import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.ct.common.android.ActivityTableList;
import it.ct.common.java.Asserts;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.Calorie;
import it.ct.glicemia_base.java.CalorieTable;

import java.util.regex.Matcher;

/**
 *    Activity base per la gestione delle definizioni di valori calorici
 *    di cibi, alimenti e pasti.
 */
public class ActivityCalorie extends ActivityTableList
{
  /**
   * Group labels indexed by Gruppo ordinal; the field is null until refreshLayout runs.
   */
  private String[] groupLabels = null;

  @Override
  protected int getLayoutResource()
  {
    return R.layout.activity_glicemia_query_list;
  }

  @Override
  protected int getContextMenuResource(View table, ContextMenu.ContextMenuInfo info)
  {
    return R.menu.menu_common_activity_row;
  }
  
  @Override
  protected int getMenuResource()
  {
    return R.menu.menu_glicemia_masterdata_activity;
  }

  protected int getRowLayoutResource(Calorie calorie)
  {
    return R.layout.activity_glicemia_calorie_row;
  }

  @Override
  protected int getLayoutId(Comparable item)
  {
    return this.getRowLayoutResource((Calorie)item);
  }
  
  public void bindRow(int pos, View row, ViewGroup parent, Calorie calorie)
  {
    if (Asserts.isEnabled())
    {
      Asserts.assertNotNull(row);
      Asserts.assertNotNull(calorie);
      Asserts.assertNotNull(calorie.getName());
    }

    // As with the other lists, the holder is found in the row tag; a row without one gets a new
    // holder, which stores itself there.
    CalorieRowHolder holder = (CalorieRowHolder)row.getTag();
    if (holder == null)
    {
      holder = new CalorieRowHolder(row);
    }
    
    holder.originView.setText(calorie.getName());
    // Labels are indexed by ordinal; refreshLayout asserts that the array length equals the number
    // of groups.
    holder.groupView.setText(groupLabels[calorie.getGroup().ordinal()]);
    holder.udmView.setText(calorie.getCode());
    holder.udmBaseView.setText(calorie.getDescription());
    holder.udmPerBaseView.setText(AppPaths.udmPerDayFormat.formatDouble(calorie.getQuantity()));
    holder.noteView.setText(calorie.getNotes());
    // Notes that equal the empty string collapse the view with GONE, so the row takes up no space
    // for them; the equals call needs non-null notes.
    holder.noteView.setVisibility(calorie.getNotes().equals("") ? View.GONE : View.VISIBLE);
  }
  
  @Override
  public void bindView(int pos, View row, ViewGroup parent, Comparable item)
  {
    this.bindRow(pos, row, parent, (Calorie)item);
  }
  
  @Override
  protected void onLoadPreferences(SharedPreferences p)
  {
    super.onLoadPreferences(p);
    
    // Turns on loading at start after the base class has read the preferences.
    this.setLoadOnStart(true);
  }

  /**
   * The matcher is tried on five texts in order. Because of ||, the first hit returns true and the
   * later reset calls are skipped; a null matcher accepts every item.
   */
  public boolean matchesFilter(Calorie item, Matcher m)
  {
    return (m == null) ? true : (m.reset(item.getName()).find() 
                                 || m.reset(item.getCode()).find() 
                                 || m.reset(item.getDescription()).find()
                                 || m.reset(groupLabels[item.getGroup().ordinal()]).find()
                                 || m.reset(item.getNotes()).find());
  }

  @Override
  public boolean matchesFilter(Comparable item, Matcher m)
  {
    return this.matchesFilter((Calorie)item, m);
  }
  
  @Override
  protected void refreshLayout()
  {
    super.refreshLayout();
    
    // Re-read on every layout refresh, so the labels follow the current resources.
    groupLabels = this.getResources().getStringArray(R.array.calorie_gruppo_label);
    
    if (Asserts.isEnabled())
    {
      Asserts.assertNotNull(groupLabels);
      Asserts.assertTrue(groupLabels.length == Calorie.Gruppo.values().length);
    }
  }

  @Override
  protected void onInitControls()
  {
    super.onInitControls();

    // Links the list to its table, to the shared insert and edit activity, and to the preferences
    // screen.
    this.setTable(CalorieTable.INSTANCE);
    this.setInsertActivity(ActivityCalorieEdit.class);
    this.setEditActivity(ActivityCalorieEdit.class);
    
    this.setPreferencesActivity(ActivityGlicemiaPreferences.class);
  }
  
  // ============================================================== private types
  
  /**
   * Memorizza il riferimento alle viste di layout della riga corrente.
   */
  private class CalorieRowHolder
  {
    private final TextView originView;
    private final TextView groupView;
    private final TextView udmView;
    private final TextView udmBaseView;
    private final TextView udmPerBaseView;
    private final TextView noteView;
    
    private CalorieRowHolder(View row)
    {
      originView = (TextView)findChildView(row, R.id.text_view_origine);
      groupView = (TextView)findChildView(row, R.id.text_view_gruppo);
      udmView = (TextView)findChildView(row, R.id.text_view_udm);
      udmBaseView = (TextView)findChildView(row, R.id.text_view_udm_base);
      udmPerBaseView = (TextView)findChildView(row, R.id.text_view_udm_per_base);
      noteView = (TextView)findChildView(row, R.id.text_view_note);
      
      row.setTag(this);
    }
  }
}
