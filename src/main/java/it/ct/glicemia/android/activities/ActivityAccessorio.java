/*
 * Lists the rows of the accessori table in a filterable list and opens ActivityAccessorioEdit for
 * both insert and update. For each row, AccessorioHolder looks up its TextViews once. On bind it
 * formats the stored fields and derives three dates: last use, next due date, and the date the
 * stock runs out. The row's text colour depends on whether the next date is less than a day away
 * and on how many confezioni remain. A static ThreadBuffer, cleared before each use, gathers the
 * insulin usage quantities shown in the consumo column.
 */
package it.ct.glicemia.android.activities;

import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.ct.common.java.DateT;
import it.ct.common.java.Maintain;
import it.ct.glicemia.R;
import it.ct.glicemia.android.preferences.ActivityGlicemiaPreferences;
import it.ct.glicemia_base.java.Accessorio;
import it.ct.glicemia_base.java.AccessorioUsage;
import it.ct.glicemia_base.java.AccessorioUsages;
import it.ct.glicemia_base.java.GlicemiaTables;

import java.util.regex.Matcher;

import unnamed.AbstractListActivity;
import unnamed.Assertions;
import unnamed.StringFormatter;
import unnamed.ThreadBuffer;
import unnamed.ValueFormat;

@Maintain
public class ActivityAccessorio extends AbstractListActivity<Accessorio> {

  @Override
  public boolean match(Accessorio item, Matcher matcher) {
    if (matcher == null)
      return true;
    return matcher.reset(item.nome).find();
  }

  @Override
  public ItemHolder buildViewHolder(View view) {
    return new AccessorioHolder(view);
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
  public int getListRowId(Accessorio item) {
    return R.layout.activity_glicemia_accessorio_row;
  }

  @Override
  public int getOptionsMenuId() {
    return R.menu.menu_glicemia_masterdata_activity;
  }

  @Override
  public void onInitControls() {
    super.onInitControls();
    setTable(GlicemiaTables.accessori);
    setInsert(ActivityAccessorioEdit.class);
    setUpdate(ActivityAccessorioEdit.class);
    setPreferences(ActivityGlicemiaPreferences.class);
  }

  /**
   * Shared by every holder and created once in the static block with size 256. Only the insulin
   * branch of bind uses it, and that branch clears it first.
   */
  private static final ThreadBuffer threadBuffer;

  public final class AccessorioHolder extends ItemHolder {
    public final TextView accessorio, consumo, unitaPerConfezione, unita;
    public final TextView confezioni, unitaAlGiorno, refillAlGiorno, durata;
    public final TextView dataLast, dataNext, dataAutonomia;

    public AccessorioHolder(View view) {
      super(view);
      accessorio = (TextView)getViewById(view, R.id.text_view_accessorio);
      consumo = (TextView)getViewById(view, R.id.text_view_consumo);
      unitaPerConfezione = (TextView)getViewById(view, R.id.text_view_unita_per_confezione);
      unita = (TextView)getViewById(view, R.id.text_view_unita);
      confezioni = (TextView)getViewById(view, R.id.text_view_confezioni);
      unitaAlGiorno = (TextView)getViewById(view, R.id.text_view_unita_al_giorno);
      refillAlGiorno = (TextView)getViewById(view, R.id.text_view_refill_al_giorno);
      durata = (TextView)getViewById(view, R.id.text_view_durata);
      dataLast = (TextView)getViewById(view, R.id.text_view_data_last);
      dataNext = (TextView)getViewById(view, R.id.text_view_data_next);
      dataAutonomia = (TextView)getViewById(view, R.id.text_view_data_autonomia);
      // show/hide
      View parent = (View)durata.getParent();
      parent.setVisibility(View.VISIBLE);
    }

    @Override
    public final void bind() {
      final Accessorio accessorio = (Accessorio)item;
      // nome
      this.accessorio.setText(accessorio.nome);
      // unita per confezione
      this.unitaPerConfezione.setText(Accessorio.unitaPerConfezioneFormat.format(accessorio.unitaPerConfezione, ValueFormat.flagsDisplay));
      // unita
      unita.setText(Accessorio.unitaFormat.format(accessorio.unita, ValueFormat.flagsDisplay));
      // confezioni
      confezioni.setText(Accessorio.confezioniFormat.format(accessorio.confezioni, ValueFormat.flagsDisplay));
      // consumo
      unitaAlGiorno.setText(Accessorio.alGiornoFormat.format(accessorio.unitaAlGiorno(), ValueFormat.flagsDisplay));
      // Shows refillPer over a period of 1.0, while the autonomy step below asks for a 30.4166…
      // period and divides by it to get a daily figure.
      refillAlGiorno.setText(Accessorio.alGiornoFormat.format(accessorio.refillPer(1.0), ValueFormat.flagsDisplay));
      // durata
      durata.setText(Accessorio.durataFormat.format(accessorio.durata, ValueFormat.flagsDisplay));
      // data last
      DateT now = DateT.getSysdate();
      DateT dataLast = accessorio.dataLast();
      // Without a last date the field is left blank. Otherwise it shows the date followed by the
      // time elapsed until now in days.
      if (dataLast == null)
        this.dataLast.setText("");
      else
        this.dataLast.setText(StringFormatter.format("%1$s (%2$s)", DateT.DATE.format(dataLast), DateT.DAY.format(DateT.getMsBetween(dataLast, now), ValueFormat.flagsDisplay)));
      // accessorio_consumo (by position of the consumo kind)
      switch (accessorio.consumo.ordinal()) {
        case 0:
          consumo.setText(R.string.accessorio_consumo_indefinito);
          break;
        case 2:
          // Appends the quantita of every usage whose nome equals this accessorio's name, ignoring
          // case, back to back with no separator. For example, quantities 4 and 6 give "46". If
          // nothing matches, the insulina label is shown instead.
          threadBuffer.get().clear();
          for (AccessorioUsage usage : AccessorioUsages.usages) {
            if (usage.nome.compareToIgnoreCase(accessorio.nome) != 0)
              continue;
            threadBuffer.get().append(usage.quantita);
          }
          if (threadBuffer.get().length() == 0)
            consumo.setText(R.string.accessorio_consumo_insulina);
          else
            consumo.setText(threadBuffer.get().toString());
          break;
        case 1:
          consumo.setText(R.string.accessorio_consumo_misurazione);
          break;
        case 3:
          consumo.setText(R.string.accessorio_consumo_tempo);
          break;
        // An unexpected ordinal fails the assertion when assertions are enabled and otherwise
        // falls back to the indefinito label.
        default:
          if (Assertions.enabled)
            Assertions.isTrue(false);
          consumo.setText(R.string.accessorio_consumo_indefinito);
          break;
      }
      // data next
      int colorId = 116;
      DateT dataNext = accessorio.dataNext();
      if (dataNext == null)
        this.dataNext.setText("");
      else {
        this.dataNext.setText(StringFormatter.format("%1$s (%2$s)", DateT.DATE.format(dataNext), DateT.DAY.format(DateT.getMsBetween(dataNext, now), ValueFormat.flagsDisplay)));
        if (DateT.getDaysBetween(dataNext, DateT.getSysdate()) < 1d) {
          if (accessorio.confezioni < 2)
            colorId = 118;
          else
            colorId = 123;
        }
      }
      // data autonomia
      double autonomia = -2147483648d;
      if (accessorio.unita != -2147483648 && accessorio.confezioni != -2147483648) {
        // Total units on hand, all packs plus loose units. For example, 2 confezioni of 25 plus 3
        // unita give 53.
        final int usable = accessorio.confezioni * accessorio.unitaPerConfezione + accessorio.unita;
        // With a fixed duration per unit, autonomy is units times duration minus the days already
        // elapsed since the last use.
        if (accessorio.durata != -2147483648d) {
          // Without a last-use date the elapsed time cannot be subtracted, so there is no
          // autonomy.
          DateT last = accessorio.dataLast();
          if (last == null)
            autonomia = -2147483648d;
          else
            autonomia = usable * accessorio.durata - DateT.getSysdate().sub(last).getTotalDays();
        }
        else {
          final double uday = accessorio.unitaAlGiorno();
          // Refill per day over an average month of 365/12 days, averaged back to a daily amount.
          final double refill = accessorio.refillPer(30.416666666666668) / 30.416666666666668;
          // No date is shown when either rate is unknown or when the refill covers consumption
          // (uday ≤ refill), since the stock would then never shrink. Example: uday 4 and refill 1
          // give 53 / 3 ≈ 17.7 days.
          if (uday == -2147483648d || refill == -2147483648d || uday <= refill)
            autonomia = -2147483648d;
          else
            autonomia = usable / (uday - refill);
        }
      }
      if (autonomia == -2147483648d) {
        dataAutonomia.setText("");
      }
      else {
        // autonomia may be fractional, so the resulting date can fall part-way through a day.
        DateT data = now.addDays(autonomia);
        dataAutonomia.setText(StringFormatter.format("%1$s (%2$s)", DateT.DATE.format(data), DateT.DAY.format(DateT.getMsBetween(data, now), ValueFormat.flagsDisplay)));
      }
      // color
      setTextColor((ViewGroup)itemView, getThemeT().getColor(colorId));
    }
  }

  static {
    threadBuffer = new ThreadBuffer(256);
  }

}
