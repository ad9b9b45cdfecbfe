/*
 * Works out, for a trip ending on a chosen date, how much of each active insulin and accessory is
 * needed against what is on hand, and colours each row by the shortfall. refreshLayout builds one
 * collapsible row per active record and tags the row with that record. loadItems then walks those
 * rows and fills in their figures from dateTo. bindActions makes the date picker clamp the date to
 * today or later and reload. dateTo is saved as text in preferences, and bindActions,
 * onLoadPreferences and loadItems all use the views that refreshLayout looks up, so they assume it
 * has already run.
 */
package it.ct.glicemia.android;

import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ct.common.android.ActivityActions;
import it.ct.common.android.ApplicationT;
import it.ct.common.android.DatePickerButton;
import it.ct.common.java.Asserts;
import it.ct.common.java.DateT;
import it.ct.common.java.DateTException;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.NumericFormat;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.Accessorio;
import it.ct.glicemia_base.java.AccessorioTable;
import it.ct.glicemia_base.java.Insulina;
import it.ct.glicemia_base.java.InsulinTable;

public class ActivityTravels extends ActivityActions {

  /**
   * Compact formats used only by formatPair for the row's "requested/ready" text; the expandable
   * body uses the AppPaths formats directly.
   */
  private static final NumericFormat insulinFormat =
    new NumericFormat(ApplicationT.getInstance().getString(R.string.statistics_per_day_format_unita_insulina)).withTemplate("");
  private static final NumericFormat packFormat = AppPaths.vialsFormat.withTemplate("");
  private static final NumericFormat accessoryFormat = AppPaths.accessoryUnitFormat.withTemplate("");
  private static final NumericFormat accessoryPackFormat = AppPaths.packagesFormat.withTemplate("");

  /**
   * Fixed once, when the activity is created, at the start of the current day; it is the lower
   * bound that dateTo is clamped to.
   */
  private final DateT today = DateT.now().startOfDay();
  /**
   * The trip's last day, always at the start of a day; the date listener and onLoadPreferences
   * keep it at or after today.
   */
  private DateT dateTo = today;

  private DatePickerButton datePicker = null;
  private TextView daysView = null;
  private LinearLayout listLayout = null;

  // Utils

  private String formatPair(double val1, double val2, NumericFormat format) {
    // Builds "requested/ready" followed by the format's unit, so values 30 and 12 render as the
    // two formatted numbers joined by a slash, then the unit.
    if (Asserts.isEnabled()) Asserts.assertNotNull(format);
    return LocalizedFormat.format("%1$s/%2$s%3$s", new Object[] {format.formatDouble(val1), format.formatDouble(val2), format.getUnit()});
  }

  private void addRow(View row) {
    // The listener reads the clicked view rather than capturing row, and shows or hides that row's
    // id_body detail section on each tap.
    row.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (v != null) {
          View body = v.findViewById(R.id.id_body);
          if (Asserts.isEnabled()) Asserts.assertNotNull(body);
          if (body != null) body.setVisibility(body.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
      }
    });
    // Rows are appended in table order, so all insulin rows come before all accessory rows.
    listLayout.addView(row);
  }

  // Callback

  @Override protected int getLayoutResource() {
    return R.layout.activity_glicemia_travels;
  }

  @Override protected int getMenuResource() {
    // Integer.MIN_VALUE is the marker this code uses for "none", here for both the options menu
    // and the context menu.
    return Integer.MIN_VALUE;
  }

  @Override protected int getContextMenuResource(View v, ContextMenu.ContextMenuInfo menuInfo) {
    return Integer.MIN_VALUE;
  }

  @Override protected void refreshLayout() {
    super.refreshLayout();

    datePicker = (DatePickerButton)findView(R.id.dpb_date);
    daysView = (TextView)findView(R.id.textview_days);
    listLayout = (LinearLayout)findView(R.id.id_list);

    // Insulin
    try {
      LayoutInflater inflater = getLayoutInflater();
      if (Asserts.isEnabled()) Asserts.assertNotNull(inflater);
      // Table iteration protocol: start from cursorAtStart, call next to advance and get the
      // record, and stop once isLast reports the cursor exhausted.
      TableRecord cursor = InsulinTable.INSTANCE.cursorAtStart();
      for (; !InsulinTable.INSTANCE.isLast(cursor);) {
        Insulina i = (Insulina)InsulinTable.INSTANCE.next(cursor);
        // Only insulins with a daily dose sum get a row; the asserts guard getDose because
        // loadItems divides by it.
        if (i.sumDose(true) != Integer.MIN_VALUE) {
          if (Asserts.isEnabled()) {
            Asserts.assertTrue(i.getDose() != Integer.MIN_VALUE);
            Asserts.assertTrue(i.getDose() > 0);
          }
          // Each row carries its Insulina or Accessorio as tag; loadItems() picks the calculation by
          // that tag's type.
          View row = inflater.inflate(R.layout.activity_glicemia_travels_row, null);
          row.setTag(i);
          addRow(row);
        }
      }
      // Glucometer accessory
      cursor = AccessorioTable.INSTANCE.cursorAtStart();
      for (; !AccessorioTable.INSTANCE.isLast(cursor);) {
        Accessorio a = (Accessorio)AccessorioTable.INSTANCE.next(cursor);
        if (a.dailyUsage() != Integer.MIN_VALUE) {
          Asserts.assertTrue(a.getCapacita() != Integer.MIN_VALUE);
          Asserts.assertTrue(a.getCapacita() > 0);
          View row = inflater.inflate(R.layout.activity_glicemia_travels_row, null);
          row.setTag(a);
          addRow(row);
        }
      }
    }
    catch (TableTException e) {
      // A table error stops row building; rows already added stay in listLayout.
      handleError(e);
    }
  }

  @Override protected void bindActions() {
    super.bindActions();

    if (Asserts.isEnabled()) Asserts.assertNotNull(today);
    if (Asserts.isEnabled()) Asserts.assertNotNull(dateTo);

    // The picker shows dates in dateFormatG, the same format that savePreferences writes and
    // onLoadPreferences parses.
    datePicker.setDateFormat(AppPaths.dateFormatG);
    datePicker.setOnDateChangedListener(new DatePickerButton.OnDateChangedListener() {
      @Override public void onDateChanged(DateT date) {
        // The picked date is truncated to midnight and then clamped, so choosing yesterday resets
        // dateTo to today and the trip length becomes 0 days.
        dateTo = date.startOfDay();
        if (dateTo.compareDate(today) < 0) dateTo = today;
        loadItems();
      }
    });
  }

  @Override protected void savePreferences(SharedPreferences.Editor editor) {
    editor.putString("ActivityTravels.dateTo", AppPaths.dateFormatG.format(dateTo));
    super.savePreferences(editor);
  }

  @Override protected void onLoadPreferences(SharedPreferences sharedPreferences) {
    super.onLoadPreferences(sharedPreferences);
    try {
      // If parsing throws, handleError reports it and dateTo keeps its previous value; the checks
      // below then make the result usable.
      dateTo = AppPaths.dateFormatG.parse(sharedPreferences.getString("ActivityTravels.dateTo", ""));
    }
    catch (DateTException e) {
      handleError(e);
    }
    // A null result or a saved date that is now in the past both fall back to today.
    if (dateTo == null) dateTo = today;
    if (dateTo.compareDate(today) < 0) dateTo = today;
    datePicker.setDate(dateTo);
  }

  // Dynamic

  @Override public void loadItems() {
    super.loadItems();

    if (Asserts.isEnabled()) Asserts.assertNotNull(dateTo);
    if (Asserts.isEnabled()) Asserts.assertTrue(dateTo.compareDate(today) >= 0);
    // The trip length in days, floored at 0 so that negative quantities can never come out.
    double days = Math.max(DateT.daysBetween(dateTo, today), 0);
    if (Asserts.isEnabled()) Asserts.assertTrue(days >= 0);
    daysView.setText(AppPaths.daysFormat.formatDouble(days));

    for (int i = 0; i < listLayout.getChildCount(); ++i) {
      View row = listLayout.getChildAt(i);
      TextView medicina = (TextView)findChildView(row, R.id.text_view_medicina);
      TextView unita = (TextView)findChildView(row, R.id.text_view_unita);
      TextView confezioni = (TextView)findChildView(row, R.id.text_view_confezioni);
      TextView giorni = (TextView)findChildView(row, R.id.text_view_days);
      TextView unitaRichieste = (TextView)findChildView(row, R.id.text_view_unita_richieste);
      TextView unitaDisponibili = (TextView)findChildView(row, R.id.text_view_unita_disponibili);
      TextView confezioniRichieste = (TextView)findChildView(row, R.id.text_view_confezioni_richieste);
      TextView confezioniDisponibili = (TextView)findChildView(row, R.id.text_view_confezioni_disponibili);
      TextView giorniRichiesti = (TextView)findChildView(row, R.id.text_view_giorni_richiesti);
      TextView giorniDisponibili = (TextView)findChildView(row, R.id.text_view_giorni_disponibili);
      // The default colour is read from a text view that is never recoloured, so it can reset rows
      // that an earlier load painted as warning or error.
      final int defaultColor = giorniRichiesti.getTextColors().getDefaultColor();
      final int warningColor = getResources().getColor(R.color.text_warning);
      final int errorColor = getResources().getColor(R.color.text_error);

      // The tag set in refreshLayout selects the calculation for the row.
      if (row.getTag() instanceof Insulina) {
        Insulina insulina = (Insulina)row.getTag();
        double dosePerDay = insulina.sumDose(true);
        if (dosePerDay != Integer.MIN_VALUE) { // Recalculate only if entry is active
          if (Asserts.isEnabled()) Asserts.assertTrue(insulina.getDose() != Integer.MIN_VALUE);
          if (Asserts.isEnabled()) Asserts.assertTrue(insulina.getDose() > 0);
          // Example: 20 units per day over 10 days is 200 requested; with 50 ready and 100 units
          // per pack, ceil(150/100) gives 2 packs and 200 packaged units, so daysReady is
          // floor(250/20) = 12. If 300 were ready, max gives 0 packs and daysReady is 15.
          double dosesRequested = dosePerDay * days;
          double dosesReady = insulina.getNetDose();
          double packsReady = insulina.getOffset();
          double packsRequested = Math.ceil(Math.max(dosesRequested - dosesReady, 0) / insulina.getDose());
          double packaged = insulina.getDose() * packsRequested;
          double daysReady = Math.floor((packaged + dosesReady) / dosePerDay);

          // Update row
          medicina.setText(insulina.getName());
          unita.setText(formatPair(dosesRequested, dosesReady, insulinFormat));
          confezioni.setText(formatPair(packsRequested, packsReady, packFormat));
          giorni.setText(AppPaths.daysFormat.formatDouble(daysReady));

          // Update popup
          unitaRichieste.setText(AppPaths.insulinUnitFormat.formatDouble(dosesRequested));
          unitaDisponibili.setText(AppPaths.insulinUnitFormat.formatDouble(dosesReady));
          confezioniRichieste.setText(AppPaths.vialsFormat.formatDouble(packsRequested));
          confezioniDisponibili.setText(AppPaths.vialsFormat.formatDouble(packsReady));
          giorniRichiesti.setText(AppPaths.daysFormat.formatDouble(days));
          giorniDisponibili.setText(AppPaths.daysFormat.formatDouble(daysReady));

          // The error case applies when the packs on hand (from getOffset) are fewer than the
          // packs needed. Only the "units ready" view keeps the default colour.
          if (packsReady < packsRequested) { // Attenzione, non ci sono abbastanza confezioni di insulina!
            medicina.setTextColor(errorColor);
            unita.setTextColor(errorColor);
            confezioni.setTextColor(errorColor);
            giorni.setTextColor(errorColor);
            unitaDisponibili.setTextColor(defaultColor);
            confezioniDisponibili.setTextColor(errorColor);
            giorniDisponibili.setTextColor(errorColor);
          }
          else if (dosesReady <= dosesRequested || daysReady <= days) { // Attenzione, l'insulina non basta per tutto il viaggio!
            medicina.setTextColor(warningColor);
            unita.setTextColor(warningColor);
            confezioni.setTextColor(warningColor);
            giorni.setTextColor(warningColor);
            unitaDisponibili.setTextColor(warningColor);
            confezioniDisponibili.setTextColor(defaultColor);
            giorniDisponibili.setTextColor(defaultColor);
          }
          else { // Ok, l'insulina e' sufficiente per tutto il viaggio
            medicina.setTextColor(defaultColor);
            unita.setTextColor(defaultColor);
            confezioni.setTextColor(defaultColor);
            giorni.setTextColor(defaultColor);
            unitaDisponibili.setTextColor(defaultColor);
            confezioniDisponibili.setTextColor(defaultColor);
            giorniDisponibili.setTextColor(defaultColor);
          }
        }
      }
      else if (row.getTag() instanceof Accessorio) {
        Accessorio a = (Accessorio)row.getTag();
        double usagePerDay = a.dailyUsage();
        if (usagePerDay != Integer.MIN_VALUE) { // Recalculate only if entry is active
          Asserts.assertTrue(a.getCapacita() != Integer.MIN_VALUE);
          Asserts.assertTrue(a.getCapacita() > 0);
          // Same arithmetic as insulin, using capacity, remainder and consumed count. Example: 4
          // per day for 7 days is 28 requested; with 10 remaining and a capacity of 25,
          // ceil(18/25) gives 1 pack, so daysReady is floor(35/4) = 8.
          double unitsRequested = usagePerDay * days;
          double unitsReady = a.getResiduo();
          double packsReady = a.getConsumato();
          double packsRequested = Math.ceil(Math.max(unitsRequested - unitsReady, 0) / a.getCapacita());
          double packaged = a.getCapacita() * packsRequested;
          double daysReady = Math.floor((packaged + unitsReady) / usagePerDay);

          // Update row
          medicina.setText(a.getName());
          unita.setText(formatPair(unitsRequested, unitsReady, accessoryFormat));
          confezioni.setText(formatPair(packsRequested, packsReady, accessoryPackFormat));
          giorni.setText(AppPaths.daysFormat.formatDouble(daysReady));

          // Update popup
          unitaRichieste.setText(AppPaths.accessoryUnitFormat.formatDouble(unitsRequested));
          unitaDisponibili.setText(AppPaths.accessoryUnitFormat.formatDouble(unitsReady));
          confezioniRichieste.setText(AppPaths.packagesFormat.formatDouble(packsRequested));
          confezioniDisponibili.setText(AppPaths.packagesFormat.formatDouble(packsReady));
          giorniRichiesti.setText(AppPaths.daysFormat.formatDouble(days));
          giorniDisponibili.setText(AppPaths.daysFormat.formatDouble(daysReady));

          if (packsReady < packsRequested) { // Attenzione, non ci sono abbastanza confezioni!
            medicina.setTextColor(errorColor);
            unita.setTextColor(errorColor);
            confezioni.setTextColor(errorColor);
            giorni.setTextColor(errorColor);
            unitaDisponibili.setTextColor(defaultColor);
            confezioniDisponibili.setTextColor(errorColor);
            giorniDisponibili.setTextColor(errorColor);
          }
          else if (unitsReady <= unitsRequested || daysReady <= days) { // Attenzione, non ci sono abbastanza accessori da viaggio!
            medicina.setTextColor(warningColor);
            unita.setTextColor(warningColor);
            confezioni.setTextColor(warningColor);
            giorni.setTextColor(warningColor);
            unitaDisponibili.setTextColor(warningColor);
            confezioniDisponibili.setTextColor(defaultColor);
            giorniDisponibili.setTextColor(defaultColor);
          }
          else { // Ok, gli accessori da viaggio sono sufficienti
            medicina.setTextColor(defaultColor);
            unita.setTextColor(defaultColor);
            confezioni.setTextColor(defaultColor);
            giorni.setTextColor(defaultColor);
            unitaDisponibili.setTextColor(defaultColor);
            confezioniDisponibili.setTextColor(defaultColor);
            giorniDisponibili.setTextColor(defaultColor);
          }
        }
      }
      else {
        // Any other tag type fails an assertion only when asserts are enabled; otherwise the row
        // is left unchanged.
        if (Asserts.isEnabled()) Asserts.assertTrue(false);
      }
    }
  }

}
