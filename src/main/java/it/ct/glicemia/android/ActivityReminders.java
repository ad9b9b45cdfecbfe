/*
 * Builds a list of reminder rows in listContainer each time loadItems() runs. The rows cover an
 * offer to purge measurements older than the retention period, NFC and sensor status, accessories
 * and insulins close to their end date, and food group and nutrient averages outside their limits.
 * Each section runs only when its AppPaths setting is on, and each adds inflated rows straight to
 * the container. refreshLayout() must run before loadItems() because it sets listContainer and the
 * label arrays. A haltRequired flag records whether any row needs the user, and with the
 * auto_close extra the activity finishes itself when none does.
 */
package it.ct.glicemia.android;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ct.common.android.ActivityActions;
import it.ct.common.android.ApplicationT;
import it.ct.common.java.DateT;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.LogT;
import it.ct.common.java.NumericFormat;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;
import it.ct.common.java.TimeT;
import it.ct.freestylelibre.java.LibreDevice;
import it.ct.freestylelibre.java.LibrePatchTable;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.Accessorio;
import it.ct.glicemia_base.java.AccessorioTable;
import it.ct.glicemia_base.java.Calorie;
import it.ct.glicemia_base.java.InsulinTable;
import it.ct.glicemia_base.java.Insulina;
import it.ct.glicemia_base.java.MealTable;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.Statistics;
import it.ct.glicemia_base.java.TableMisurazioni;
import it.ct.glicemia_base.java.TableMisurazioniScorte;

public class ActivityReminders extends ActivityActions {
  /**
   * Used to format the two monthly amounts in an accessory refill row: the insulin unit format
   * with the unit "U/m".
   */
  public static final NumericFormat unitRateFormat = AppPaths.insulinUnitFormat.withUnit("U/m");

  /**
   * Receives every reminder row; found in refreshLayout() and emptied at the start of each
   * loadItems().
   */
  private LinearLayout listContainer;
  private String[] nutrientLabels;
  private String[] groupLabels;

  @Override
  protected int getLayoutResource() { return R.layout.activity_glicemia_query; }
  @Override
  protected int getMenuResource() { return Integer.MIN_VALUE; }
  @Override
  protected int getContextMenuResource(View v, ContextMenu.ContextMenuInfo menuInfo) { return Integer.MIN_VALUE; }

  @Override
  protected void refreshLayout() {
    super.refreshLayout();

    // nutrientLabels and groupLabels are indexed by the ordinal of Calorie.Nutriente and
    // Calorie.Gruppo in loadItems(), so both resource arrays must list their entries in enum order.
    listContainer = (LinearLayout)findView(R.id.id_list);
    nutrientLabels = getResources().getStringArray(R.array.calorie_nutriente_label);
    groupLabels = getResources().getStringArray(R.array.calorie_gruppo_label);
  }
  @Override
  public void loadItems() {
    super.loadItems();

    DateT today = DateT.now();

    // The list is rebuilt from nothing on every call, including the call made by the delete
    // button, so old rows must go first or they would be shown twice.
    listContainer.removeAllViews();

    try {
      LayoutInflater inflater = getLayoutInflater();
      boolean haltRequired = false;
      
      // The do/while(false) body runs exactly once.
      do {
        // Retention period in days; zero or a negative value skips the whole purge check.
        int keepDays = AppPaths.latencyDays.readInt();
        if (keepDays > 0) {
          try {
            // Records older than cutoffDate are the ones the delete button removes; someDate lies
            // one more week back. Example: keepDays 90 gives a cutoff 90 days ago and someDate 97
            // days ago.
            final DateT cutoffDate = DateT.now().minus(TimeT.ofDays(keepDays));
            final DateT someDate = cutoffDate.minus(TimeT.ofDays(7));
            int purged = 0;
            int countSome = 0;
                
            // Conto i record da cancellare e quelli più vecchi di una settimana
            // rispetto alla data di cancellazione
            TableRecord rec = TableMisurazioni.INSTANCE.cursorAtStart();
            // Reads from the start of the table and stops at the first record dated on or after
            // the cutoff, so both counters cover only the leading run of older records in the
            // order the cursor returns them.
            while (!TableMisurazioni.INSTANCE.isLast(rec)) {
              Misurazione m = (Misurazione)TableMisurazioni.INSTANCE.next(rec);
              if (m.getDate().compareDate(someDate) < 0)
                ++countSome;
              if (m.getDate().compareDate(cutoffDate) < 0)
                ++purged;
              if (m.getDate().compareDate(cutoffDate) >= 0)
                break;
            }

            // Se esistono record da cancellare avviso l'utente
            if (countSome > 0) {
              View convertView = inflater.inflate(R.layout.activity_glicemia_reminders_row_misurazione, null);
              TextView textView = (TextView)findChildView(convertView, R.id.text_view_misurazione);
              Button b = (Button)findChildView(convertView, R.id.button_delete);

              textView.setText(LocalizedFormat.formatId(R.string.reminders_msg_misurazioni, new Object[] { purged, keepDays }));

              b.setOnClickListener(new View.OnClickListener() {
                // The cutoff is fixed at the moment loadItems() ran, not at the moment of the click.
                @Override
                public void onClick(View v) {
                  // Size before the purge, kept only for the log line written afterwards.
                  int beforeSize = TableMisurazioni.INSTANCE.size();
                  LogT.info(LocalizedFormat.format("Deleting records older than %1$s", new Object[] { cutoffDate.toString() }));
                  
                  Glicemia.getInstance().setLoadingState(true);
                  // Every table is cut at the same cutoffDate while the loading state is set, and
                  // the state is cleared only after the last removal.
                  TableMisurazioniScorte.INSTANCE.removeBefore(cutoffDate);
                  MealTable.INSTANCE.removeBefore(cutoffDate);
                  TableMisurazioni.INSTANCE.removeBefore(cutoffDate);
                  LibrePatchTable.INSTANCE.purgeBefore(cutoffDate);
                  Glicemia.getInstance().setLoadingState(false);

                  LogT.info(LocalizedFormat.format("Deleted old records (%1$d -> %2$d)", new Object[] { beforeSize, TableMisurazioni.INSTANCE.size() }));
                  // The purge is saved before loadItems(), so the new list is built from the reduced
                  // tables.
                  ApplicationT.getInstance().saveData();
                  loadItems();
                }
              });

              listContainer.addView(convertView);
              // A pending purge must be seen, so auto_close will not dismiss the screen.
              haltRequired = true;
            }
          }
          catch (Throwable ex) {
            LogT.logException(ex);
          }
        }
        
        // A broken sensor, a missing NFC adapter and disabled NFC each add their own row, and each
        // of them stops auto_close.
        if (AppPaths.sensorIsUsed.readBoolean()) {
          LibreDevice dev = LibreDevice.detect();
          NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);

          // Verifico i problemi con il lettore NFC
          if (dev != null) {
            if (dev.status == LibreDevice.Status.BREAK_SENSOR) {
              haltRequired = true;

              View convertView = inflater.inflate(R.layout.activity_glicemia_reminders_row_nfc, null);
              findChildView(convertView, R.id.id_nfc_break_sensor).setVisibility(View.VISIBLE);
              listContainer.addView(convertView);
            }
          }

          // NfcAdapter.getDefaultAdapter returns null on a device without NFC, so the missing row
          // replaces the disabled row, and at most one of the two is added.
          if (nfc == null) {
            haltRequired = true;

            View convertView = inflater.inflate(R.layout.activity_glicemia_reminders_row_nfc, null);
            findChildView(convertView, R.id.id_nfc_missing).setVisibility(View.VISIBLE);
            listContainer.addView(convertView);
          }
          else if (!nfc.isEnabled()) {
            haltRequired = true;

            View convertView = inflater.inflate(R.layout.activity_glicemia_reminders_row_nfc, null);
            View child = findChildView(convertView, R.id.id_nfc_disabled);
            Button button = (Button)findChildView(convertView, R.id.button_enable_nfc);

            child.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Opens the system NFC settings screen so the user can switch NFC on.
                Intent i = new Intent(Settings.ACTION_NFC_SETTINGS);
                startActivity(i);
              }
            });

            listContainer.addView(convertView);
          }

          // Visualizzo l'età del sensore se supportato
          String serial = AppPaths.sensorId.readString();
          // Start time of the sensor with the stored serial; no age row is shown when the serial
          // is empty or no start time is found.
          DateT fittingDate = LibrePatchTable.INSTANCE.findStartTime(serial);

          if (!serial.equals("") && fittingDate != null) {
            // daysTotal is the sensor age from its fitting date to now; an age above fourteenDays
            // is expired, above twelveDays is about to expire, anything else is in use.
            double daysTotal = DateT.daysBetween(DateT.now(), fittingDate);

            // The expired row only informs: it leaves haltRequired unchanged, so by itself it does
            // not block auto_close.
            if (daysTotal > AppPaths.fourteenDays.toDays()) {
              View convertView = inflater.inflate(R.layout.activity_glicemia_reminders_row_sensore, null);

              TextView textView = (TextView)findChildView(convertView, R.id.text_view_sensore_scaduto);
              TimeT time = new TimeT(daysTotal - AppPaths.fourteenDays.toDays());

              textView.setText(LocalizedFormat.formatId(R.string.misurazione_libre_expired, new Object[] { serial, time.getDays(), time.getHours() }));
              textView.setVisibility(View.VISIBLE);

              // SCADUTO: ntd
              listContainer.addView(convertView);
            }
            else if (daysTotal > AppPaths.twelveDays.toDays()) {
              haltRequired = true;

              View convertView = inflater.inflate(R.layout.activity_glicemia_reminders_row_sensore, null);

              TextView textView = (TextView)findChildView(convertView, R.id.text_view_sensore_in_scadenza);
              // The time left is fourteenDays minus the age, so it shrinks toward zero as the
              // sensor nears the end of the expiring window.
              TimeT time = new TimeT(AppPaths.fourteenDays.toDays() - daysTotal);

              textView.setText(LocalizedFormat.formatId(R.string.reminders_msg_sensore_in_scadenza, new Object[] { serial, (int)time.toDays(), time.getHours() }));
              textView.setVisibility(View.VISIBLE);

              listContainer.addView(convertView);
            }
            else {
              View convertView = inflater.inflate(R.layout.activity_glicemia_reminders_row_sensore, null);

              TextView textView = (TextView)findChildView(convertView, R.id.text_view_sensore_in_uso);
              TimeT time = new TimeT(daysTotal);

              textView.setText(LocalizedFormat.formatId(R.string.reminders_msg_sensore_in_uso, new Object[] { serial, (int)time.toDays(), time.getHours() }));
              textView.setVisibility(View.VISIBLE);

              listContainer.addView(convertView);
            }
          }
        }
        
        if (AppPaths.remindAccessories.readBoolean()) {
          // Verifica dei medicinali in stock
          TableRecord rec = AccessorioTable.INSTANCE.cursorAtStart();

          while (!AccessorioTable.INSTANCE.isLast(rec)) {
            Accessorio r = (Accessorio)AccessorioTable.INSTANCE.next(rec);
            // At most one row per accessory, inflated by whichever check fires first so the
            // end-date and refill messages share it; an accessory that passes both checks gets no
            // row.
            View convertView = null;
            double fuel;

            // Verifica unità rimanenti
            DateT endDate = r.findEndDate();
            // fuel is the day count DateT.daysBetween gives from today to the end date, rounded
            // down; below 3 shows the warning. Example: 2.7 floors to 2 and warns, 3.1 floors to 3
            // and does not.
            if (endDate != null && (fuel = Math.floor(DateT.daysBetween(endDate, today))) < 3) {
              if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_glicemia_reminders_row_medicina, null);
                haltRequired = true;
              }

              TextView textView = (TextView)findChildView(convertView, R.id.text_view_unita);

              textView.setVisibility(View.VISIBLE);
              textView.setText(LocalizedFormat.formatId(R.string.reminders_msg_accessorio_unita, new Object[] { fuel, r.getResiduo() }));

              // A consumed count below 2 adds a second line to the same row.
              if (r.getConsumato() < 2) {
                TextView confView = (TextView)findChildView(convertView, R.id.text_view_confezioni);

                confView.setText(LocalizedFormat.formatId(R.string.reminders_msg_accessorio_confezioni, new Object[] { r.getConsumato() }));
                confView.setVisibility(View.VISIBLE);

                haltRequired = true;
              }
            }

            double weeklyUsage = r.dailyUsage();
            double weeklyRate = r.monthlyRate();
            // A value equal to Integer.MIN_VALUE means no figure and skips the check; otherwise
            // the refill line appears when weeklyUsage exceeds weeklyRate by more than the fixed
            // margin. Both figures are scaled by the same factor and rounded for display, and this
            // line does not set haltRequired.
            if (weeklyUsage != Integer.MIN_VALUE && weeklyRate != Integer.MIN_VALUE) {
              if (weeklyUsage > weeklyRate + 0.03287671232876712) {
                if (convertView == null) {
                  convertView = inflater.inflate(R.layout.activity_glicemia_reminders_row_medicina, null);
                }

                TextView textView = (TextView)findChildView(convertView, R.id.text_view_refill);

                textView.setVisibility(View.VISIBLE);
                textView.setText(LocalizedFormat.formatId(R.string.reminders_msg_accessorio_refill, new Object[] { unitRateFormat.formatLong(Math.round(weeklyUsage * 30.416666666666668)), unitRateFormat.formatLong(Math.round(weeklyRate * 30.416666666666668)) }));
              }
            }

            // The name is filled in last, and only on a row that one of the checks created.
            if (convertView != null) {
              ((TextView)findChildView(convertView, R.id.text_view_medicina)).setText(r.getName());

              listContainer.addView(convertView);
            }
          }
        }
        
        if (AppPaths.remindInsulins.readBoolean()) {
          // Verifica dosi insuliniche
          TableRecord rec = InsulinTable.INSTANCE.cursorAtStart();

          while (!InsulinTable.INSTANCE.isLast(rec)) {
            Insulina r = (Insulina)InsulinTable.INSTANCE.next(rec);

            DateT d = r.getDoseEndDate();

            if (d != null) {
              double fuel = Math.floor(DateT.daysBetween(d, today));

              // Written as !(fuel >= 3) so that a NaN day count also triggers the warning; fuel <
              // 3 would be false for NaN.
              if (!(fuel >= 3)) {
                View convertView = inflater.inflate(R.layout.activity_glicemia_reminders_row_medicina, null);
                TextView textViewMedicina = (TextView)findChildView(convertView, R.id.text_view_medicina);
                TextView textViewUnita = (TextView)findChildView(convertView, R.id.text_view_unita);
                TextView textViewConfezioni = (TextView)findChildView(convertView, R.id.text_view_confezioni);

                haltRequired = true;

                textViewMedicina.setText(r.getName());

                textViewUnita.setText(LocalizedFormat.formatId(R.string.reminders_msg_insulina_unita, new Object[] { fuel, r.getNetDose() }));
                textViewUnita.setVisibility(View.VISIBLE);

                // An offset below 2 shows the vial line; otherwise the line is hidden explicitly.
                if (r.getOffset() < 2) {
                  textViewConfezioni.setText(LocalizedFormat.formatId(R.string.reminders_msg_insulina_fiale, new Object[] { r.getOffset() }));
                  textViewConfezioni.setVisibility(View.VISIBLE);
                }
                else
                  textViewConfezioni.setVisibility(View.GONE);

                listContainer.addView(convertView);
              }
            }
          }
        }

        if (AppPaths.remindCalories.readBoolean()) {
          // Verifica dei livelli giornalieri dei nutrienti
          Calorie.Gruppo[] groups = Calorie.Gruppo.values();
          // Each food group mean is compared with its fixed limits; groupLabels[i] matches
          // groups[i] by position, and a mean or limit equal to Integer.MIN_VALUE is ignored.
          for (int i = 0; i < groups.length; i++) {
            double val = Statistics.instance.groupMean(groups[i], -1);
            if (val != Integer.MIN_VALUE) {
              boolean invalid = false;
              double lm = groups[i].getLowerLimit();
              double gm = groups[i].getUpperLimit();

              if (lm != Integer.MIN_VALUE && val < lm)
                invalid = true;
              if (gm != Integer.MIN_VALUE && val > gm)
                invalid = true;

              if (invalid) {
                View convertView = inflater.inflate(R.layout.activity_glicemia_reminders_row_nutriente, null);

                ((TextView)findChildView(convertView, R.id.text_view_nutriente)).setText(groupLabels[i]);

                // Avviso: poche Calorie
                if (lm != Integer.MIN_VALUE && val < lm) {
                  TextView tv = (TextView)findChildView(convertView, R.id.text_view_nutriente_warning_lm);

                  // Every group value and limit is formatted with the CALORIE unit format,
                  // whichever group it belongs to.
                  tv.setText(LocalizedFormat.formatId(R.string.reminders_msg_nutriente_lm, new Object[] { Calorie.Nutriente.CALORIE.getUnitFormat().formatLong(Math.round(val)), Calorie.Nutriente.CALORIE.getUnitFormat().formatLong(Math.round(lm)) }));
                  tv.setVisibility(View.VISIBLE);
                }
                if (gm != Integer.MIN_VALUE && val > gm) {
                  TextView tv = (TextView)findChildView(convertView, R.id.text_view_nutriente_warning_gm);

                  tv.setText(LocalizedFormat.formatId(R.string.reminders_msg_nutriente_gm, new Object[] { Calorie.Nutriente.CALORIE.getUnitFormat().formatLong(Math.round(val)), Calorie.Nutriente.CALORIE.getUnitFormat().formatLong(Math.round(gm)) }));
                  tv.setVisibility(View.VISIBLE);
                }

                listContainer.addView(convertView);
              }
            }
          }

          Calorie.Nutriente[] nutrients = Calorie.Nutriente.values();
          // The overall calorie mean is read once; minimumFor and maximumFor receive it for every
          // nutrient, so the nutrient limits scale with the calories eaten.
          double cal = Statistics.instance.nutrientMean(Calorie.Nutriente.CALORIE, -1);
          for (int i = 0; i < nutrients.length; i++) {
            double val = Statistics.instance.nutrientMean(nutrients[i], -1);
            if (val != Integer.MIN_VALUE) {
              boolean invalid = false;
              double lm = nutrients[i].minimumFor(cal);
              double gm = nutrients[i].maximumFor(cal);

              if (lm != Integer.MIN_VALUE && val < lm)
                invalid = true;
              if (gm != Integer.MIN_VALUE && val > gm)
                invalid = true;

              if (invalid) {
                View convertView = inflater.inflate(R.layout.activity_glicemia_reminders_row_nutriente, null);

                ((TextView)findChildView(convertView, R.id.text_view_nutriente)).setText(nutrientLabels[i]);

                if (lm != Integer.MIN_VALUE && val < lm) {
                  TextView tv = (TextView)findChildView(convertView, R.id.text_view_nutriente_warning_lm);

                  tv.setText(LocalizedFormat.formatId(R.string.reminders_msg_nutriente_lm, new Object[] { nutrients[i].getUnitFormat().formatLong(Math.round(val)), nutrients[i].getUnitFormat().formatLong(Math.round(lm)) }));
                  tv.setVisibility(View.VISIBLE);
                }

                if (gm != Integer.MIN_VALUE && val > gm) {
                  TextView tv = (TextView)findChildView(convertView, R.id.text_view_nutriente_warning_gm);

                  tv.setText(LocalizedFormat.formatId(R.string.reminders_msg_nutriente_gm, new Object[] { nutrients[i].getUnitFormat().formatLong(Math.round(val)), nutrients[i].getUnitFormat().formatLong(Math.round(gm)) }));
                  tv.setVisibility(View.VISIBLE);
                }

                listContainer.addView(convertView);
              }
            }
          }
        }

        // Rows that set haltRequired are a pending purge, a broken sensor, missing or disabled
        // NFC, an expiring sensor, an accessory or insulin near its end, and a low pack count.
        // Expired or in-use sensor, refill and nutrient rows do not, so with only those present an
        // auto_close launch finishes at once.
        if (getIntent().getExtras().getBoolean("auto_close", false) && !haltRequired)
          finish();
      }
      while (false);
    }
    catch (TableTException ex) {
      // TableTException from the sensor, supply and nutrient reads ends up here; the purge section
      // catches its own failures earlier.
      handleError(ex);
    }
  }
}
