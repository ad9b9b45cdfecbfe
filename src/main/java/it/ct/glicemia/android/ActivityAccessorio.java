/*
 * Lists the accessory records of AccessorioTable and renders one row per record. onInitControls
 * links the list to the table and to the insert, edit and preferences activities. The generic
 * overrides getLayoutId, bindView and matchesFilter cast each item to Accessorio and delegate to
 * typed overloads. bindRow keeps the row's child views in a holder stored in the row tag, fills in
 * counts, rates and three "date (days)" fields, and builds the consumption text, scanning
 * InsulinTable for insulins linked to the accessory. It then picks the name and count colors from
 * theme attributes according to how near the end date is.
 */
package it.ct.glicemia.android;

import android.content.res.TypedArray;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.ct.common.android.ActivityTableList;
import it.ct.common.java.Asserts;
import it.ct.common.java.DateT;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.Accessorio;
import it.ct.glicemia_base.java.AccessorioTable;
import it.ct.glicemia_base.java.Insulina;
import it.ct.glicemia_base.java.InsulinTable;

import java.util.regex.Matcher;

/**
 *    Activity base per la gestione degli Accessorio.
 */
public class ActivityAccessorio extends ActivityTableList 
{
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
  
  /**
   * Returns the same row layout for every accessory; the argument is not read.
   */
  protected int getRowLayoutResource(Accessorio accessorio)
  {
    return R.layout.activity_glicemia_accessorio_row;
  }

  @Override
  protected int getLayoutId(Comparable item)
  {
    return this.getRowLayoutResource((Accessorio)item);
  }
  
  /**
   * Expects row, accessorio and its name to be non-null; this is checked only when assertions are
   * enabled.
   */
  public void bindRow(int pos, View row, ViewGroup parent, Accessorio accessorio)
  {
    if (Asserts.isEnabled())
    {
      Asserts.assertNotNull(row);
      Asserts.assertNotNull(accessorio);
      Asserts.assertNotNull(accessorio.getName());
    }

    // The holder constructor stores itself in the row tag, so a recycled row reuses its looked-up
    // child views and findChildView runs only for a fresh row.
    AccessorioRowHolder holder = (AccessorioRowHolder)row.getTag();
    if (holder == null)
    {
      holder = new AccessorioRowHolder(row);
    }

    holder.nameView.setText(accessorio.getName());
    
    holder.unitaPerConfezioneView.setText(AppPaths.unitsPerPackFormat.formatInt(accessorio.getCapacita()));
    holder.unitaView.setText(AppPaths.accessoryUnitFormat.formatInt(accessorio.getResiduo()));
    holder.confezioniView.setText(AppPaths.packagesFormat.formatInt(accessorio.getConsumato()));

    holder.unitaAlGiornoView.setText(AppPaths.unitsPerDayFormat.formatDouble(accessorio.dailyUsage()));
    holder.refillAlGiornoView.setText(AppPaths.unitsPerDayFormat.formatDouble(accessorio.monthlyRate()));

    // A single reference instant for the day counts shown in brackets after the last and autonomy
    // dates.
    DateT now = DateT.now();

    DateT last = accessorio.findExpiryDate();
    // With no expiry date the field is blanked, which also clears text left over from a recycled
    // row; otherwise it shows the date followed by DateT.daysBetween(last, now) in brackets.
    if (last == null)
      holder.dataLastView.setText("");
    else
      holder.dataLastView.setText(LocalizedFormat.format("%1$s (%2$s)", 
                                                         new Object[] { AppPaths.dateFormatA.format(last), AppPaths.daysFormat.formatDouble(DateT.daysBetween(last, now)) }));
    
    switch (accessorio.getConsumo())
    {
      case MISURAZIONE:
        holder.consumoView.setText(R.string.accessorio_consumo_misurazione);
        break;
      case INSULINA:
        StringBuilder sb = new StringBuilder("");
        try
        {
          // Walks every insulin record and keeps those whose accessory name equals this
          // accessory's name, ignoring case. Each kept name is preceded by ", ", so for insulins A
          // and B the buffer holds ", A, B" and substring(2) shows "A, B".
          for (TableRecord cur = InsulinTable.INSTANCE.cursorAtStart(); !InsulinTable.INSTANCE.isLast(cur); )
          {
            Insulina insulina = (Insulina)InsulinTable.INSTANCE.next(cur);
            if (insulina.getAccessorioName().compareToIgnoreCase(accessorio.getName()) == 0)
            {
              sb.append(", ");
              sb.append(insulina.getName());
            }
          }
          // If no insulin refers to this accessory, the generic insulin label is shown instead of
          // an empty string.
          if (sb.length() == 0)
            holder.consumoView.setText(R.string.accessorio_consumo_insulina);
          else
            holder.consumoView.setText(sb.substring(2));
        }
        catch (TableTException ex)
        {
          // A table read error is reported only when assertions are enabled; otherwise consumoView
          // is left unchanged by this bind.
          if (Asserts.isEnabled())
            Asserts.failWithMessage(false, ex.getLocalizedMessage());
        }
        break;
      // There is no break here, so any other value runs into the INDEFINITO case after the
      // assertion (when enabled) and shows the undefined label.
      default:
        if (Asserts.isEnabled())
          Asserts.assertTrue(false);
        // prosegue come INDEFINITO
      case INDEFINITO:
        holder.consumoView.setText(R.string.accessorio_consumo_indefinito);
        break;
    }
    
    // The styled attributes stay open only until the colors have been read, and are released by
    // recycle() further down.
    TypedArray theme = obtainStyledAttributes(R.styleable.Theme);

    // Default colors for the name and for the count fields, read by attribute index with 0 as the
    // fallback.
    int big_text_color = theme.getColor(31, 0);
    int little_text_color = theme.getColor(36, 0);

    DateT next = accessorio.findEndDate();
    if (next == null)
      holder.dataNextView.setText("");
    else
    {
      holder.dataNextView.setText(LocalizedFormat.format("%1$s (%2$s)", 
                                                         new Object[] { AppPaths.dateFormat2.format(next), AppPaths.daysFormat.formatDouble(DateT.daysBetween(next, now)) }));
      // Colors change only when the end date is less than 3 days from now. For example, with
      // daysBetween 2.5 and getConsumato() 1, indexes 32 and 37 are used; with getConsumato() 2 or
      // more, indexes 33 and 38.
      if (DateT.daysBetween(next, DateT.now()) < 3.0)
      {
        if (accessorio.getConsumato() < 2)
        {
          big_text_color = theme.getColor(32, 0);
          little_text_color = theme.getColor(37, 0);
        }
        else
        {
          big_text_color = theme.getColor(33, 0);
          little_text_color = theme.getColor(38, 0);
        }
      }
    }

    // recycle() is safe at this point because every color needed later is already held in a local
    // variable.
    theme.recycle();
    
    // An estimate equal to Integer.MIN_VALUE, compared as a double, blanks the field. Any other
    // value is added in days to now: for example, est 10.5 gives a date ten and a half days ahead,
    // shown with its day count.
    double est = accessorio.estimateDaysLeft();
    if (est == Integer.MIN_VALUE)
      holder.dataAutonomiaView.setText("");
    else
    {
      DateT endDate = now.plusDays(est);
      
      holder.dataAutonomiaView.setText(LocalizedFormat.format("%1$s (%2$s)", 
                                                              new Object[] { AppPaths.dateFormatB.format(endDate), AppPaths.daysFormat.formatDouble(DateT.daysBetween(endDate, now)) }));
    }
    // Colors are set on every bind, defaults included, so a recycled row never keeps the warning
    // colors from an earlier accessory.
    holder.nameView.setTextColor(big_text_color);
    holder.unitaView.setTextColor(little_text_color);
    holder.confezioniView.setTextColor(little_text_color);
  }

  @Override
  public void bindView(int pos, View row, ViewGroup parent, Comparable item)
  {
    this.bindRow(pos, row, parent, (Accessorio)item);
  }

  /**
   * A null matcher accepts every item. Otherwise the shared matcher is reset onto the name and
   * find() is used, so the pattern may match anywhere in the name.
   */
  public boolean matchesFilter(Accessorio item, Matcher m)
  {
    return (m == null) ? true : m.reset(item.getName()).find();
  }

  @Override
  public boolean matchesFilter(Comparable item, Matcher m)
  {
    return this.matchesFilter((Accessorio)item, m);
  }
  
  @Override
  protected void onInitControls()
  {
    // The base setup runs first; the table and the related activities are linked afterwards.
    super.onInitControls();

    this.setTable(AccessorioTable.INSTANCE);
    this.setInsertActivity(ActivityAccessorioEdit.class);
    this.setEditActivity(ActivityAccessorioEdit.class);
    this.setPreferencesActivity(ActivityGlicemiaPreferences.class);
  }
  
  // ============================================================== private types
  
  /**
   * Memorizza il riferimento alle viste di layout della riga corrente.
   */
  private class AccessorioRowHolder
  {
    private final TextView nameView;
    private final TextView consumoView;
    private final TextView unitaPerConfezioneView;
    private final TextView unitaView;
    private final TextView confezioniView;
    private final TextView unitaAlGiornoView;
    private final TextView refillAlGiornoView;
    private final TextView dataLastView;
    private final TextView dataNextView;
    private final TextView dataAutonomiaView;
    
    /**
     * Looks up the ten child views once and stores the holder in the row tag, which is where
     * bindRow looks for it.
     */
    private AccessorioRowHolder(View row)
    {
      nameView = (TextView)findChildView(row, R.id.text_view_accessorio);
      consumoView = (TextView)findChildView(row, R.id.text_view_consumo);
      
      unitaPerConfezioneView = (TextView)findChildView(row, R.id.text_view_unita_per_confezione);
      unitaView = (TextView)findChildView(row, R.id.text_view_unita);
      confezioniView = (TextView)findChildView(row, R.id.text_view_confezioni);
      
      unitaAlGiornoView = (TextView)findChildView(row, R.id.text_view_unita_al_giorno);
      refillAlGiornoView = (TextView)findChildView(row, R.id.text_view_refill_al_giorno);

      dataLastView = (TextView)findChildView(row, R.id.text_view_data_last);
      dataNextView = (TextView)findChildView(row, R.id.text_view_data_next);
      dataAutonomiaView = (TextView)findChildView(row, R.id.text_view_data_autonomia);
      
      row.setTag(this);
    }
  }
}
