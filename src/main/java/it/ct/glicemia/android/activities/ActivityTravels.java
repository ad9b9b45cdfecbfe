/*
 * Estimates, for the days from today up to a chosen end date, how many units and packages of each
 * insulin usage and each accessory are needed, and how many days the current stock plus those
 * packages would last. onCreateControls inflates one expandable row per item whose daily rate is
 * known and tags the row with that item; onRefresh then reads each tag to fill the row's texts and
 * colours. The daily rate comes from getUnitaAlGiorno, which uses a stored per-day value or else
 * derives one from the dose log. The end date is restored from and saved to AlarmSettings, is
 * never allowed before today, and a change in the date picker triggers onRefresh.
 */
package it.ct.glicemia.android.activities;

import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ct.common.android.controls.DatePickerButton;
import it.ct.common.java.DateT;
import it.ct.common.java.Maintain;
import it.ct.common.java.TimeT;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.Accessorio;
import it.ct.glicemia_base.java.AccessorioUsage;
import it.ct.glicemia_base.java.AccessorioUsages;
import it.ct.glicemia_base.java.Dose;
import it.ct.glicemia_base.java.DoseLog;
import it.ct.glicemia_base.java.GlicemiaTables;

import java.util.Objects;

import unnamed.ActivityBase;
import unnamed.AlarmSettings;
import unnamed.Assertions;
import unnamed.ErrorReporter;
import unnamed.LazyValue;
import unnamed.StringFormatter;
import unnamed.ValueFormatter;

@Maintain
public class ActivityTravels extends ActivityBase {
	/**
	 * Start of the period: the system date taken once when the activity object is created, then
	 * never changed.
	 */
	private final DateT	 		dateFrom = DateT.getSysdate().getDate();
	/**
	 * Starts equal to dateFrom, so the period is zero days until the saved setting or the picker
	 * moves it.
	 */
	private DateT				dateTo = dateFrom;
	private DatePickerButton	dpbDate =null;
	private TextView			textViewDays = null;
	private LinearLayout 		layout = null;
	
	@Override public int getOptionsMenuId() {
		return Integer.MIN_VALUE;
	}

	@Override public void onSetControlValues(SharedPreferences oSharedPreferences) {
		super.onSetControlValues(oSharedPreferences);

		// A saved end date that is already in the past is raised to today, so the day count below
		// is never negative.
		dateTo = AlarmSettings.settings.readDateTo();
		if (dateTo.compareTo(dateFrom)<0) {
			dateTo = dateFrom;
		}
		// Push the restored end date into the picker so the control and the field agree.
		this.dpbDate.setDate(dateTo);
	}

	@Override public void onSaveControlValues(SharedPreferences.Editor oSharedPreference) {
		// Persist the chosen end date so the next onSetControlValues can restore it.
		AlarmSettings.settings.writeDateTo(dateTo);
		super.onSaveControlValues(oSharedPreference);
	}
	@Override public int getContextMenuId(View oView, ContextMenu.ContextMenuInfo oMenuInfo) {
		return Integer.MIN_VALUE;
	}

	@Override public int getLayoutId() {
		return R.layout.activity_glicemia_travels;
	}
	@Override public void onCreateControls() {
		super.onCreateControls();
		
		dpbDate = (DatePickerButton)getViewById(R.id.dpb_date);
		textViewDays = (TextView)getViewById(R.id.textview_days);
		layout = (LinearLayout)getViewById(R.id.id_list);
		// Any failure while building rows is reported instead of propagated; rows added before the
		// failure stay in the list.
		try {
			LayoutInflater oLayoutInflater = getLayoutInflater();
			if (Assertions.ASSERT) Assertions.notNull(oLayoutInflater);
			
			// One row per insulin usage. Items with no usable daily rate get no row, and the tag
			// lets onRefresh tell usages from accessories with instanceof.
			for (AccessorioUsage oAccessorioUsage : AccessorioUsages.ALL) {
				double unitaAlGiornoRealOrComputed = ActivityTravels.getUnitaAlGiorno(oAccessorioUsage);
				if (unitaAlGiornoRealOrComputed==Integer.MIN_VALUE)continue;
				if (Assertions.ASSERT) {
					Assertions.isTrue(oAccessorioUsage.unitsPerPackage!=Integer.MIN_VALUE);
					Assertions.isTrue(oAccessorioUsage.unitsPerPackage>0);
				}
				// Inflated without a parent; addViewRow attaches it to the list and wires the
				// click.
				View oNewRow = oLayoutInflater.inflate(R.layout.activity_glicemia_travels_row, null);
				oNewRow.setTag(oAccessorioUsage);
				this.addViewRow(oNewRow);
			
			}
			// Every item of GlicemiaTables.ALL is cast to Accessorio; an item of another type
			// throws, is reported by the catch below, and no further rows are added.
			for (Object oItem : GlicemiaTables.ALL) {
				Accessorio oAccessorio = (Accessorio)oItem;
				double unitaAlGiornoRealOrComputed = ActivityTravels.getUnitaAlGiorno(oAccessorio);
				if (unitaAlGiornoRealOrComputed==Integer.MIN_VALUE)continue;
				Assertions.isTrue(oAccessorio.unitsPerPackage!=Integer.MIN_VALUE);
				Assertions.isTrue(oAccessorio.unitsPerPackage>0);
				View oNewRow = oLayoutInflater.inflate(R.layout.activity_glicemia_travels_row, null);
				oNewRow.setTag(oAccessorio);
				this.addViewRow(oNewRow);
			
			}
		} catch (Throwable e) {
			ErrorReporter.report(e);
		}
	}
	private void addViewRow(View oView) {
		// Clicking a row shows or hides its body section.
		oView.setOnClickListener(v -> ActivityTravels.toggleBodyVisibility(v));
		this.layout.addView(oView);
	}

	@Override public void onInitControls() {
		super.onInitControls();
		
		if (Assertions.ASSERT) Assertions.notNull(dateFrom);
		if (Assertions.ASSERT) Assertions.notNull(dateTo);
		if (Assertions.ASSERT) Assertions.notNull(DateT.DATE);
		// Picker shows a date only; the callback is attached after the refresh, so each later date
		// choice goes through updateDateTo.
		dpbDate.mode = DateT.DATE;
		dpbDate.refresh();
		dpbDate.onDateChanged = t -> updateDateTo(t);
	}
	@Override public void onRefresh() {
		super.onRefresh();
		{
			if (Assertions.ASSERT) Assertions.notNull(dateTo);
			if (Assertions.ASSERT) Assertions.isTrue(dateTo.compareTo(dateFrom)>=0d);
			// Milliseconds in the period, clamped at zero, then converted to a fractional day
			// count used in every row calculation.
			long millisec = Math.max(DateT.getMsBetween(dateTo, dateFrom), 0);
			double totalDays = DateT.DAY.toDays(millisec);
			if (Assertions.ASSERT) Assertions.isTrue(millisec>=0);
			textViewDays.setText(DateT.DAY.format(millisec, ValueFormatter.DAY_FLAGS));
			for(int i = 0 ; i < layout.getChildCount() ; i++ ) {
				View oRow = layout.getChildAt(i);
				TextView oTextViewMedicina = (TextView)getViewById(oRow, R.id.text_view_medicina);
				TextView oTextViewUnita = (TextView)getViewById(oRow, R.id.text_view_unita);
				TextView oTextViewConfezioni = (TextView)getViewById(oRow, R.id.text_view_confezioni);
				TextView oTextViewDays = (TextView)getViewById(oRow, R.id.text_view_days);
				TextView oTextViewNumeroUnita = (TextView)getViewById(oRow, R.id.text_view_unita_richieste);
				TextView oTextViewNumeroUnitaDisponibili= (TextView)getViewById(oRow, R.id.text_view_unita_disponibili); 
				TextView oTextViewNumeroConfezioni = (TextView)getViewById(oRow, R.id.text_view_confezioni_richieste);
				TextView oTextViewNumeroConfezioniDisponibili = (TextView)getViewById(oRow, R.id.text_view_confezioni_disponibili);
				TextView oTextViewNumeroGiorni = (TextView)getViewById(oRow, R.id.text_view_giorni_richiesti);
				TextView oTextViewNumeroGiorniDisponibilia = (TextView)getViewById(oRow, R.id.text_view_giorni_disponibili);
				// Theme colours for warning, ok and neutral states, looked up again for each row.
				final int colorWarning = getThemeT().getColor(116);
				final int colorOk = getThemeT().getColor(123);
				final int colorNeutral = getThemeT().getColor(118);
				if (oRow.getTag() instanceof AccessorioUsage) {
					AccessorioUsage oAccessorioUsage = (AccessorioUsage)oRow.getTag();
					double unitaAlGiornoRealOrComputed = ActivityTravels.getUnitaAlGiorno(oAccessorioUsage);
					if (unitaAlGiornoRealOrComputed!=Integer.MIN_VALUE){
						if (Assertions.ASSERT) Assertions.isTrue(oAccessorioUsage.unitsPerPackage!=Integer.MIN_VALUE);
						if (Assertions.ASSERT) Assertions.isTrue(oAccessorioUsage.unitsPerPackage>0);
						// Worked example: 3 units a day over 10 days needs 30 units; with 8 on
						// hand the shortfall is 22, and 10 units per package gives ceil(2.2) = 3
						// packages. Days covered are floor((10 * 3 + 8) / 3) = floor(12.67) = 12.
						double numeroUnitaNecessarie = unitaAlGiornoRealOrComputed * totalDays;
						double numeroConfezioniNecessarie = Math.max(numeroUnitaNecessarie - oAccessorioUsage.getCurrentUnits(), 0);
						numeroConfezioniNecessarie = Math.ceil(numeroConfezioniNecessarie/oAccessorioUsage.unitsPerPackage);
						double dayFinali = oAccessorioUsage.unitsPerPackage * numeroConfezioniNecessarie + oAccessorioUsage.getCurrentUnits(); 
						dayFinali = dayFinali / unitaAlGiornoRealOrComputed;
						dayFinali = Math.floor(dayFinali);
						oTextViewMedicina.setText(oAccessorioUsage.name);
						oTextViewUnita.setText(format(numeroUnitaNecessarie, oAccessorioUsage.getCurrentUnits(), AccessorioUsage.UNIT));
						oTextViewConfezioni.setText(format(numeroConfezioniNecessarie, oAccessorioUsage.packages, AccessorioUsage.PACKAGE));
						oTextViewDays.setText(DateT.DAY.format(DateT.DAY.toMillis(dayFinali), ValueFormatter.DAY_FLAGS));
						oTextViewNumeroUnita.setText(AccessorioUsage.UNIT.format(numeroUnitaNecessarie, ValueFormatter.NUMBER_FLAGS));
						oTextViewNumeroUnitaDisponibili.setText(AccessorioUsage.UNIT.format(oAccessorioUsage.getCurrentUnits(), ValueFormatter.NUMBER_FLAGS));
						oTextViewNumeroConfezioni.setText(AccessorioUsage.PACKAGE.format(numeroConfezioniNecessarie, ValueFormatter.NUMBER_FLAGS));
						oTextViewNumeroConfezioniDisponibili.setText(AccessorioUsage.PACKAGE.format(oAccessorioUsage.packages, ValueFormatter.NUMBER_FLAGS));
						oTextViewNumeroGiorni.setText(DateT.DAY.format(millisec, ValueFormatter.DAY_FLAGS));
						oTextViewNumeroGiorniDisponibilia.setText(DateT.DAY.format(DateT.DAY.toMillis(dayFinali), ValueFormatter.DAY_FLAGS));
						
						//in base al giudizio, cambio il colore del testo.
						if (oAccessorioUsage.packages < numeroConfezioniNecessarie){
							//non ho abbastanza confezioni
							oTextViewMedicina.setTextColor(colorNeutral);
							// Too few packages on hand: the row is mostly neutral, with the
							// available-units text in the warning colour.
							oTextViewUnita.setTextColor(colorNeutral);
							oTextViewConfezioni.setTextColor(colorNeutral);
							oTextViewDays.setTextColor(colorNeutral);
							oTextViewNumeroUnitaDisponibili.setTextColor(colorWarning);
							oTextViewNumeroConfezioniDisponibili.setTextColor(colorNeutral);
							oTextViewNumeroGiorniDisponibilia.setTextColor(colorNeutral);
						}else{
							//ho abbastanza confezioni
							if (oAccessorioUsage.getCurrentUnits() <= numeroUnitaNecessarie || dayFinali <= totalDays){
								// Enough packages, and either the units on hand do not exceed the
								// units needed or the covered days do not exceed the period: the
								// main texts use the ok colour. In the example above, 8 <= 30, so
								// this branch applies.
								oTextViewMedicina.setTextColor(colorOk);
								oTextViewUnita.setTextColor(colorOk);
								oTextViewConfezioni.setTextColor(colorOk);
								oTextViewDays.setTextColor(colorOk);
								oTextViewNumeroUnitaDisponibili.setTextColor(colorOk);
							}else{		
								// Reached only when units on hand exceed the units needed and the
								// covered days exceed the period.
								oTextViewMedicina.setTextColor(colorWarning);
								oTextViewUnita.setTextColor(colorWarning);
								oTextViewConfezioni.setTextColor(colorWarning);
								oTextViewDays.setTextColor(colorWarning);
								oTextViewNumeroUnitaDisponibili.setTextColor(colorWarning);
							}
							// In the enough-packages case, available packages and available days
							// are always shown in the warning colour, whichever inner branch ran.
							oTextViewNumeroConfezioniDisponibili.setTextColor(colorWarning);
							oTextViewNumeroGiorniDisponibilia.setTextColor(colorWarning);
						}
						
						
					}
				}else if (oRow.getTag() instanceof Accessorio) {
					// Same calculation and colouring as for usages, with availableUnits in place
					// of getCurrentUnits.
					Accessorio oAccessorio = (Accessorio)oRow.getTag();
					double unitaAlGiornoRealOrComputed = ActivityTravels.getUnitaAlGiorno(oAccessorio);
					if (unitaAlGiornoRealOrComputed!=Integer.MIN_VALUE){
						Assertions.isTrue(oAccessorio.unitsPerPackage!=Integer.MIN_VALUE);
						Assertions.isTrue(oAccessorio.unitsPerPackage>0);
						double numeroUnitaNecessarie = unitaAlGiornoRealOrComputed * totalDays;
						double numeroConfezioniNecessarie = Math.max(numeroUnitaNecessarie - oAccessorio.availableUnits, 0);
						numeroConfezioniNecessarie = Math.ceil(numeroConfezioniNecessarie/ oAccessorio.unitsPerPackage);
						double dayFinali = oAccessorio.unitsPerPackage * numeroConfezioniNecessarie + oAccessorio.availableUnits; 
						dayFinali = dayFinali / unitaAlGiornoRealOrComputed;
						dayFinali = Math.floor(dayFinali);
						oTextViewMedicina.setText(oAccessorio.name);
						oTextViewUnita.setText(format(numeroUnitaNecessarie, oAccessorio.availableUnits, Accessorio.UNIT));
						oTextViewConfezioni.setText(format(numeroConfezioniNecessarie, oAccessorio.packages, Accessorio.PACKAGE));
						oTextViewDays.setText(DateT.DAY.format(DateT.DAY.toMillis(dayFinali), ValueFormatter.DAY_FLAGS));
						oTextViewNumeroUnita.setText(Accessorio.UNIT.format(numeroUnitaNecessarie, ValueFormatter.DAY_FLAGS));
						oTextViewNumeroUnitaDisponibili.setText(Accessorio.UNIT.format(oAccessorio.availableUnits,ValueFormatter.DAY_FLAGS));
						oTextViewNumeroConfezioni.setText(Accessorio.PACKAGE.format(numeroConfezioniNecessarie, ValueFormatter.DAY_FLAGS));
						oTextViewNumeroConfezioniDisponibili.setText(Accessorio.PACKAGE.format(oAccessorio.packages, ValueFormatter.DAY_FLAGS));
						oTextViewNumeroGiorni.setText(DateT.DAY.format(millisec, ValueFormatter.DAY_FLAGS));
						oTextViewNumeroGiorniDisponibilia.setText(DateT.DAY.format(DateT.DAY.toMillis(dayFinali), ValueFormatter.DAY_FLAGS));
						//in base al giudizio, cambio il colore del testo.
						if (oAccessorio.packages < numeroConfezioniNecessarie){
							//non ho abbastanza confezioni
							oTextViewMedicina.setTextColor(colorNeutral);
							oTextViewUnita.setTextColor(colorNeutral);
							oTextViewConfezioni.setTextColor(colorNeutral);
							oTextViewDays.setTextColor(colorNeutral);
							oTextViewNumeroUnitaDisponibili.setTextColor(colorWarning);
							oTextViewNumeroConfezioniDisponibili.setTextColor(colorNeutral);
							oTextViewNumeroGiorniDisponibilia.setTextColor(colorNeutral);
						}else{
							//ho abbastanza confezioni
							if (oAccessorio.availableUnits <= numeroUnitaNecessarie || dayFinali <= totalDays){
								oTextViewMedicina.setTextColor(colorOk);
								oTextViewUnita.setTextColor(colorOk);
								oTextViewConfezioni.setTextColor(colorOk);
								oTextViewDays.setTextColor(colorOk);
								oTextViewNumeroUnitaDisponibili.setTextColor(colorOk);
							}else{		
								oTextViewMedicina.setTextColor(colorWarning);
								oTextViewUnita.setTextColor(colorWarning);
								oTextViewConfezioni.setTextColor(colorWarning);
								oTextViewDays.setTextColor(colorWarning);
								oTextViewNumeroUnitaDisponibili.setTextColor(colorWarning);
							}
							oTextViewNumeroConfezioniDisponibili.setTextColor(colorWarning);
							oTextViewNumeroGiorniDisponibilia.setTextColor(colorWarning);
						}
					}
				}else{
					// A row tagged with anything else only trips the assertion; its texts keep
					// their previous values.
					if (Assertions.ASSERT) Assertions.fail();
				}
				
			}
		}
	}
	
	// Integer.MIN_VALUE indica un valore non disponibile.
	private static double getUnitaAlGiorno(Accessorio oAccessorio){
		// Stays at the unavailable marker unless a stored rate exists or one can be derived from
		// the log.
		double retVal = Integer.MIN_VALUE;
		//se ho una va bene quella, se non la ho la calcolo.
		double unitaAlGiorno = oAccessorio.getUnitsPerDay();
		if (unitaAlGiorno != Integer.MIN_VALUE){
			retVal = unitaAlGiorno;
		}else{
			// Without a package size the derived rate could not be scaled, so the result stays
			// unavailable.
			if (oAccessorio.unitsPerPackage == Integer.MIN_VALUE){
				//non so quante unita ha la confezioni. inutile calcolare le unita al giorno
			}else{
				//calcolo le unita al giorno
				DateT dateFirst = null;
				DateT dateLast = null;
				double numeroUnitaTotaliUtilizzate = 0;
				// Walks the whole dose log. The first and last dates come from the first and last
				// entries of any kind in iteration order, so the period spans the log, not only
				// this accessory's doses.
				for (Dose dose : DoseLog.ALL) {
					if (dateFirst == null){
						dateFirst = dose.date;
					}
					dateLast = dose.date;
					if (dose.kind==Dose.Kind.ACCESSORIO){
						if (Assertions.ASSERT) Assertions.isTrue(!dose.key.isEmpty());
						if (Assertions.ASSERT) Assertions.isTrue(dose.kind == Dose.Kind.ACCESSORIO);
						// The matching Accessorio is cached lazily on the shared Dose object, so
						// later scans reuse the lookup.
						if (dose.accessorioRef == null)dose.accessorioRef = new LazyValue<>(GlicemiaTables.ALL, Accessorio.matcher(dose.key));
						Accessorio accessorio = dose.accessorioRef.get();
						// Doses are matched to this accessory by name, and each match adds its
						// amount with the sign flipped.
						if (Objects.equals(accessorio.name, oAccessorio.name)){
							double dblDoseValue = -dose.amount;
							numeroUnitaTotaliUtilizzate += dblDoseValue;
						}else{
							//dose relativa ad un accessorio diverso
						}
					}
				}
				double unitaAlGiornoComputed = Integer.MIN_VALUE;
				// A zero total or an empty log leaves the rate unknown, which also avoids dividing
				// by an empty period.
				if (numeroUnitaTotaliUtilizzate != 0 && dateFirst != null){
					TimeT delta = dateLast.sub(dateFirst);
					if (delta.compareTo(Accessorio.MIN_PERIOD)<0){
						//non calcolo l'unita medie somministrate se la differenza tra le date è inferiore al periodo minimo
					}else{
						// Example: a total of 20 over a 10-day span gives 2 per day.
						unitaAlGiornoComputed = numeroUnitaTotaliUtilizzate/delta.getTotalDays();
					}
				}
				if (unitaAlGiornoComputed == Integer.MIN_VALUE){
					//non so quante unita sono state utilizzate (nessuna unita, nessuna data)
				}else{
					// The derived rate is multiplied by the package size; with 2 per day and 10
					// units per package the result is 20.
					retVal = oAccessorio.unitsPerPackage *unitaAlGiornoComputed;
				}
			}
		}
		return retVal;
	}

	/**
	 * Same algorithm as the Accessorio overload, but it counts INSULINA doses and resolves them
	 * lazily against AccessorioUsages.ALL through usageRef.
	 */
	private static double getUnitaAlGiorno(AccessorioUsage oAccessorioUsage){
		double retVal = Integer.MIN_VALUE;
		//se ho una va bene quella, se non la ho la calcolo.
		double unitaAlGiorno = oAccessorioUsage.getUnitsPerDay();
		if (unitaAlGiorno != Integer.MIN_VALUE){
			retVal = unitaAlGiorno;
		}else{
			if (oAccessorioUsage.unitsPerPackage == Integer.MIN_VALUE){
				//non so quante unita ha la confezioni. inutile calcolare le unita al giorno
			}else{
				//calcolo le unita al giorno
				DateT dateFirst = null;
				DateT dateLast = null;
				double numeroUnitaTotaliUtilizzate = 0;
				for (Dose dose : DoseLog.ALL) {
					if (dateFirst == null){
						dateFirst = dose.date;
					}
					dateLast = dose.date;
					if (dose.kind==Dose.Kind.INSULINA){
						if (Assertions.ASSERT) Assertions.isTrue(!dose.key.isEmpty());
						if (Assertions.ASSERT) Assertions.isTrue(dose.kind == Dose.Kind.INSULINA);
						if (dose.usageRef == null)dose.usageRef = new LazyValue<>(AccessorioUsages.ALL, AccessorioUsage.matcher(dose.key));
						AccessorioUsage usage = dose.usageRef.get();
						if (Objects.equals(usage.name, oAccessorioUsage.name)){
							double dblDoseValue = -dose.amount;
							numeroUnitaTotaliUtilizzate += dblDoseValue;
						}else{
							//dose relativa ad un accessorio diverso
						}
					}
				}
				double unitaAlGiornoComputed = Integer.MIN_VALUE;
				if (numeroUnitaTotaliUtilizzate != 0 && dateFirst != null){
					TimeT delta = dateLast.sub(dateFirst);
					// Spans shorter than the minimum period give no derived rate, since a short
					// log would give an unreliable average.
					if (delta.compareTo(AccessorioUsage.MIN_PERIOD)<0){
						//non calcolo l'unita medie somministrate se la differenza tra le date è inferiore al periodo minimo
					}else{
						unitaAlGiornoComputed = numeroUnitaTotaliUtilizzate/delta.getTotalDays();
					}
				}
				if (unitaAlGiornoComputed == Integer.MIN_VALUE){
					//non so quante unita sono state utilizzate (nessuna unita, nessuna data)
				}else{
					retVal = oAccessorioUsage.unitsPerPackage *unitaAlGiornoComputed;
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Formats needed and available amounts with number flags, joins them with a slash, and appends
	 * the formatter's suffix.
	 */
	private String format(double d, double i, ValueFormatter oFormatter) {
		if (Assertions.ASSERT) Assertions.notNull(oFormatter);
		return StringFormatter.format("%1$s/%2$s%3$s", new Object[]{oFormatter.format(d, ValueFormatter.NUMBER_FLAGS), oFormatter.format(i, ValueFormatter.NUMBER_FLAGS), oFormatter.suffix});
	}
	
	/**
	 * A null view is ignored. The body switches between VISIBLE and GONE, and any state other than
	 * VISIBLE, including INVISIBLE, becomes VISIBLE.
	 */
	private static void toggleBodyVisibility(View oMe) {
		if (oMe==null)return;
		View body = oMe.findViewById(R.id.id_body);
		if (Assertions.ASSERT) Assertions.notNull(body);
		if (body!=null)body.setVisibility( body.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
	/**
	 * Keeps only the date part of the picked value, raises it to today if it is earlier, then
	 * recomputes every row.
	 */
	private void updateDateTo(DateT dateTo) {
		this.dateTo		=  dateTo.getDate();
		if (this.dateTo.compareTo(dateFrom)<0) {
			this.dateTo = dateFrom;
		}
		onRefresh();
	}
}
