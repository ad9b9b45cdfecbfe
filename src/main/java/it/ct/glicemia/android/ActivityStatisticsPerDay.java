/*
 * Shows glucose statistics: under, in and over range percentages, estimated HbA1c, mean and
 * standard deviation, and then a three-level tree of rows for the whole day, six periods and
 * single hours. loadItems() calls Statistics.instance.compute() first, and every later Statistics
 * query reads those results, with the hours chosen by an int bitmask. refreshLayout() must run
 * before loadItems() because addRow() relies on the inflater and list container it stores. Period
 * rows keep their hour rows in a body that a tap expands or collapses.
 */
package it.ct.glicemia.android;

import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ct.common.java.Asserts;
import it.ct.common.android.ActivityActions;
import it.ct.common.android.ApplicationT;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.NumericFormat;
import it.ct.glicemia.R;
import it.ct.glicemia_base.android.GlicemiaBase;
import it.ct.glicemia_base.java.Calorie;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.Statistics;
import it.ct.glicemia_base.java.TableMisurazioni;

public class ActivityStatisticsPerDay extends ActivityActions {
  /**
   * One format per glucose unit, picked with GlicemiaBase.getUnitIndex(), so the array order must
   * follow that index.
   */
  private static final NumericFormat[] glucoseFormats = new NumericFormat[] {
    AppPaths.glicemiaFormats[0].withTemplate("%1$s%2$s"),
    AppPaths.glicemiaFormats[1].withTemplate("%1$s%2$s")
  };
  /**
   * Built during class initialization from a string resource, so ApplicationT.getInstance() is
   * already needed when the class loads.
   */
  private static final NumericFormat insulinFormat = new NumericFormat(ApplicationT.getInstance().getString(R.string.travels_format_unita_insulina)).withTemplate("");
  private static final NumericFormat calorieFormat = Calorie.Nutriente.CALORIE.getUnitFormat().withTemplate("%1$s%2$s");

  private LayoutInflater inflater = null;
  private LinearLayout listContainer = null;
  private TextView percUnderRangeLabel = null;
  private TextView percOverRangeLabel = null;
  private TextView percUnderRange = null;
  private TextView percInRange = null;
  private TextView percOverRange = null;
  private TextView hba1cPercView = null;
  private TextView hba1cMmolView = null;
  private TextView glucoseAvgView = null;
  private TextView glucoseStddevView = null;

  @Override
  protected int getLayoutResource() { return R.layout.activity_glicemia_statistics_per_day; }
  @Override
  protected int getMenuResource() { return Integer.MIN_VALUE; }
  @Override
  protected int getContextMenuResource(View v, ContextMenu.ContextMenuInfo menuInfo) { return Integer.MIN_VALUE; }

  /**
   * Looks up the label in the string resources and delegates to addRow().
   */
  public View addRowFromResource(View parentView,final int res,final int flags,final int resColor,final int defaultVisibility) {
    return addRow(parentView, getResources().getString(res), flags, resColor, defaultVisibility);
  }
  /**
   * Adds one statistics row for the hours set in flags, coloured with resColor, and returns it, or
   * returns null when the data are too few to show.
   */
  public View addRow(View parentView,final String label,final int flags,final int resColor,final int defaultVisibility) {
    if (Asserts.isEnabled()) {
      Asserts.assertNotNull(inflater);
      Asserts.assertNotNull(listContainer);
      Asserts.assertTrue(flags != 0);
      Asserts.assertTrue(!label.equals(""));
    }

    // All six figures are read for the same flags before deciding whether the row is worth
    // showing.
    final double result = Statistics.instance.mean(flags, Glicemia.getUnit());
    double calorie = Statistics.instance.extraMean(flags);
    double nutriente = Statistics.instance.nutrientMean(Calorie.Nutriente.CALORIE, flags);
    final double count = Statistics.instance.sumChanges(flags);
    double countU = Statistics.instance.extraCount(flags);
    double countC = Statistics.instance.nutrientTotal(Calorie.Nutriente.CALORIE, flags);

    // A mean below 0.5 zeroes its count, so that column counts as having no data. Example: calorie
    // 0.3 with countU 10 leaves countU at 0, and the insulin column is blank.
    if (calorie < 0.5)
      countU = 0;
    if (nutriente < 0.5)
      countC = 0;

    // The row appears when any count reaches 5, and each column is blank when its own count is
    // below 5. Example: count 7, countU 3, countC 0 shows only the glucose value.
    if (count >= 5 || countU >= 5 || countC >= 5) {
      final View row = inflater.inflate(R.layout.activity_glicemia_statistics_per_day_row, null);
      final TextView labelView = (TextView)findChildView(row, R.id.text_view_label);
      final TextView resultView = (TextView)findChildView(row, R.id.text_view_glicemia);
      final TextView calorieView = (TextView)findChildView(row, R.id.text_view_unita);
      final TextView nutrienteView = (TextView)findChildView(row, R.id.text_view_calorie);

      labelView.setText(label);
      resultView.setText(count < 5 ? "" : glucoseFormats[GlicemiaBase.getUnitIndex()].formatDouble(result));
      calorieView.setText(countU < 5 ? "" : insulinFormat.formatDouble(calorie));
      nutrienteView.setText(countC < 5 ? "" : calorieFormat.formatDouble(nutriente));

      int color = getResources().getColor(resColor);

      labelView.setTextColor(color);
      resultView.setTextColor(color);
      calorieView.setTextColor(color);
      nutrienteView.setTextColor(color);

      // Without a parent the row is top-level; otherwise it goes into the parent's id_body, and
      // that body takes defaultVisibility each time a child is added. When a period row came back
      // null, its hour rows are passed a null parent and land at the top level.
      if (parentView == null)
        listContainer.addView(row);
      else {
        final LinearLayout list = (LinearLayout)findChildView(parentView, R.id.id_body);

        list.addView(row);
        list.setVisibility(defaultVisibility);
      }

      // The tap looks up id_body inside the tapped row itself and flips it between VISIBLE and
      // GONE.
      row.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (Asserts.isEnabled())
            Asserts.assertNotNull(v);

          if (v != null) {
            View body = v.findViewById(R.id.id_body);
            if (Asserts.isEnabled())
              Asserts.assertNotNull(body);
            if (body != null) {
              // Mostra o nasconde le righe di dettaglio
              body.setVisibility(body.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
          }
        }
      });

      return row;
    }
    else
      return null;
  }

  @Override
  protected void refreshLayout() {
    super.refreshLayout();

    // Every view used by loadItems() and addRow() is looked up once here.
    this.inflater = getLayoutInflater();
    this.listContainer = (LinearLayout)findView(R.id.id_list);
    this.percUnderRangeLabel = (TextView)findView(R.id.text_view_perc_under_range_label);
    this.percOverRangeLabel = (TextView)findView(R.id.text_view_perc_over_range_label);
    this.percUnderRange = (TextView)findView(R.id.text_view_perc_under_range);
    this.percInRange = (TextView)findView(R.id.text_view_perc_in_range);
    this.percOverRange = (TextView)findView(R.id.text_view_perc_over_range);
    this.hba1cPercView = (TextView)findView(R.id.text_view_hba1c_perc);
    this.hba1cMmolView = (TextView)findView(R.id.text_view_hba1c_mmolmol);
    this.glucoseAvgView = (TextView)findView(R.id.text_view_glucose_avg);
    this.glucoseStddevView = (TextView)findView(R.id.text_view_glucose_stddev);
  }
  @Override
  public void loadItems() {
    super.loadItems();

    // Calcolo statistiche
    Statistics.instance.compute();

    percUnderRangeLabel.setText(LocalizedFormat.formatId(R.string.statistics_per_day_perc_under_range, new Object[] { AppPaths.glicemiaFormats[GlicemiaBase.getUnitIndex()].formatDouble(Glicemia.getLowLimit(Glicemia.getUnit())) }));
    percOverRangeLabel.setText(LocalizedFormat.formatId(R.string.statistics_per_day_perc_over_range, new Object[] { AppPaths.glicemiaFormats[GlicemiaBase.getUnitIndex()].formatDouble(Glicemia.getHighLimit(Glicemia.getUnit())) }));

    // Range counts always use the mg/dL limits and unit, while the labels above show the limits in
    // the display unit; perc[0], perc[1] and perc[2] fill under, in and over.
    int[] perc = TableMisurazioni.INSTANCE.countByRange(Glicemia.getLowLimit(Misurazione.UnitaDiMisura.MG_DL), Glicemia.getHighLimit(Misurazione.UnitaDiMisura.MG_DL), Misurazione.UnitaDiMisura.MG_DL);
    if (perc.length >= 3 && perc[0] + perc[1] + perc[2] > 0) {
      // sum is a double, so 100 * perc[i] / sum divides in floating point. Example: 12, 80, 8
      // gives 12, 80 and 8 percent. With a zero total the views are left as they were.
      double sum = perc[0] + perc[1] + perc[2];

      percUnderRange.setText(AppPaths.rangePercFormat.formatDouble(100 * perc[0] / sum));
      percInRange.setText(AppPaths.rangePercFormat.formatDouble(100 * perc[1] / sum));
      percOverRange.setText(AppPaths.rangePercFormat.formatDouble(100 * perc[2] / sum));
    }
    hba1cPercView.setText(AppPaths.hb1acPercFormat.formatDouble(Statistics.instance.estimateHba1c(Statistics.Hba1cUnitaDiMisura.PERC)));
    hba1cMmolView.setText(AppPaths.hb1acMmolFormat.formatDouble(Statistics.instance.estimateHba1c(Statistics.Hba1cUnitaDiMisura.MMOL_MOL)));
    // A flags value of -1 sets every bit, so the mean and standard deviation cover all hours.
    glucoseAvgView.setText(AppPaths.glicemiaFormats[GlicemiaBase.getUnitIndex()].formatDouble(Statistics.instance.mean(-1, Glicemia.getUnit())));
    glucoseStddevView.setText(AppPaths.glicemiaFormats[GlicemiaBase.getUnitIndex()].formatDouble(Statistics.instance.standardDeviation(-1, Glicemia.getUnit())));

    listContainer.removeAllViews();

    // Query ora per ora
    final View rowGiorno = addRowFromResource(null, R.string.statistics_per_day_giorno, -1, R.color.text_level_0, View.VISIBLE);
    // Period rows pass VISIBLE, so the day row's body starts expanded and shows them.
    final View rowColazione = addRowFromResource(rowGiorno, R.string.statistics_per_day_colazione, 992, R.color.text_level_1, View.VISIBLE);
    final View rowMattina = addRowFromResource(rowGiorno, R.string.statistics_per_day_mattina, 3072, R.color.text_level_1, View.VISIBLE);
    final View rowPranzo = addRowFromResource(rowGiorno, R.string.statistics_per_day_pranzo, 28672, R.color.text_level_1, View.VISIBLE);
    final View rowPomeriggio = addRowFromResource(rowGiorno, R.string.statistics_per_day_pomeriggio, 229376, R.color.text_level_1, View.VISIBLE);
    final View rowCena = addRowFromResource(rowGiorno, R.string.statistics_per_day_cena, 3932160, R.color.text_level_1, View.VISIBLE);
    final View rowNotte = addRowFromResource(rowGiorno, R.string.statistics_per_day_notte, 12582943, R.color.text_level_1, View.VISIBLE);

    // Hour rows pass GONE, so each period body starts collapsed until its period row is tapped.
    addRow(rowColazione, "5:00", 32, R.color.text_level_2, View.GONE);
    addRow(rowColazione, "6:00", 64, R.color.text_level_2, View.GONE);
    addRow(rowColazione, "7:00", 128, R.color.text_level_2, View.GONE);
    addRow(rowColazione, "8:00", 256, R.color.text_level_2, View.GONE);
    addRow(rowColazione, "9:00", 512, R.color.text_level_2, View.GONE);

    addRow(rowMattina, "10:00", 1024, R.color.text_level_2, View.GONE);
    addRow(rowMattina, "11:00", 2048, R.color.text_level_2, View.GONE);

    addRow(rowPranzo, "12:00", 4096, R.color.text_level_2, View.GONE);
    addRow(rowPranzo, "13:00", 8192, R.color.text_level_2, View.GONE);
    addRow(rowPranzo, "14:00", 16384, R.color.text_level_2, View.GONE);

    addRow(rowPomeriggio, "15:00", 32768, R.color.text_level_2, View.GONE);
    addRow(rowPomeriggio, "16:00", 65536, R.color.text_level_2, View.GONE);
    addRow(rowPomeriggio, "17:00", 131072, R.color.text_level_2, View.GONE);

    addRow(rowCena, "18:00", 262144, R.color.text_level_2, View.GONE);
    addRow(rowCena, "19:00", 524288, R.color.text_level_2, View.GONE);
    addRow(rowCena, "20:00", 1048576, R.color.text_level_2, View.GONE);
    addRow(rowCena, "21:00", 2097152, R.color.text_level_2, View.GONE);

    addRow(rowNotte, "22:00", 4194304, R.color.text_level_2, View.GONE);
    addRow(rowNotte, "23:00", 8388608, R.color.text_level_2, View.GONE);
    // The night period spans midnight, so its hours mix the two highest bits with the five lowest.
    addRow(rowNotte, "0:00", 1, R.color.text_level_2, View.GONE);
    addRow(rowNotte, "1:00", 2, R.color.text_level_2, View.GONE);
    addRow(rowNotte, "2:00", 4, R.color.text_level_2, View.GONE);
    addRow(rowNotte, "3:00", 8, R.color.text_level_2, View.GONE);
    addRow(rowNotte, "4:00", 16, R.color.text_level_2, View.GONE);
  }
}
