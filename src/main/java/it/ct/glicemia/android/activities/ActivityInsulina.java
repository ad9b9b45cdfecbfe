/*
 * Lists accessory-usage records from AccessorioUsages.table and opens ActivityInsulinaEdit for
 * both insert and update. InsulinaViewHolder.bind fills each row: it formats the stored
 * quantities, shows the start and end dates with day counts relative to now, estimates the date
 * the supply runs out and picks one theme colour for the whole row. match filters rows on the
 * insulin or accessory name.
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
import it.ct.glicemia_base.java.AccessorioUsage;
import it.ct.glicemia_base.java.AccessorioUsages;

import java.util.regex.Matcher;

import unnamed.AbstractListActivity;
import unnamed.GlucoseUnit;
import unnamed.StringFormatter;

@Maintain
public class ActivityInsulina extends AbstractListActivity<AccessorioUsage> {

	/**
	 * Holds the row's text views, looked up once when the row view is inflated.
	 */
	public final class InsulinaViewHolder extends AbstractListActivity<AccessorioUsage>.ViewHolder 
	{
		public final TextView insulinaName;
		public final TextView accessoryName;
		public final TextView unitsPerVial;
		public final TextView extraUnits;
		public final TextView basalUnits;
		public final TextView vialCount;
		public final TextView delayText;
		public final TextView effectText;
		public final TextView unitsText;
		public final TextView unitsPerDayText;
		public final TextView lastDateView;
		public final TextView nextDateView;
		public final TextView autonomyDateView;

		public InsulinaViewHolder(View view) 
		{
			super(view);
			insulinaName = getViewById(view, R.id.text_view_insulina);
			accessoryName = getViewById(view, R.id.text_view_accessorio);
			unitsPerVial = getViewById(view, R.id.text_view_unita_per_fiala);
			extraUnits = getViewById(view, R.id.text_view_unita_extra);
			basalUnits = getViewById(view, R.id.text_view_unita_basale);
			vialCount = getViewById(view, R.id.text_view_fiale);
			delayText = getViewById(view, R.id.text_view_ritardo);
			effectText = getViewById(view, R.id.text_view_effetto);
			unitsText = getViewById(view, R.id.text_view_unita);
			unitsPerDayText = getViewById(view, R.id.text_view_unita_al_giorno);

			lastDateView = getViewById(view, R.id.text_view_data_last);
			nextDateView = getViewById(view, R.id.text_view_data_next);
			autonomyDateView = getViewById(view, R.id.text_view_data_autonomia);
		}

		@Override
		public final void bind()
		{
			AccessorioUsage entity = (AccessorioUsage) item;
			insulinaName.setText(entity.insulina);
			accessoryName.setText(entity.accessorio);
			unitsPerVial.setText(AccessorioUsage.UNITA_PER_FIALA.format(entity.unitaPerFiala, GlucoseUnit.FORMAT_LIST));
			extraUnits.setText(AccessorioUsage.UNITA.format(entity.unitaExtra, GlucoseUnit.FORMAT_LIST));
			basalUnits.setText(AccessorioUsage.UNITA_BASALE.format(entity.unitaBasale, GlucoseUnit.FORMAT_LIST));
			vialCount.setText(AccessorioUsage.FIALE.format(entity.fiale, GlucoseUnit.FORMAT_LIST));
			delayText.setText(AccessorioUsage.RITARDO.formatDuration(entity.ritardo, GlucoseUnit.FORMAT_LIST));
			effectText.setText(AccessorioUsage.EFFETTO.formatDuration(entity.effetto, GlucoseUnit.FORMAT_LIST));
			unitsText.setText(AccessorioUsage.UNITA.format(entity.getUnita(), GlucoseUnit.FORMAT_LIST));
			unitsPerDayText.setText(AccessorioUsage.UNITA_AL_GIORNO.format(entity.getUnitaAlGiorno(), GlucoseUnit.FORMAT_LIST));
			// Integer.MIN_VALUE marks a value not set
			double nullValue = -2.147483648E09;
			// A single now is used for the day counts and for the run-out date, so they agree
			// within one bind.
			DateT now = DateT.getSysdate();

			// The start date is shown with the time elapsed from it to now; a missing date blanks
			// the view.
			DateT ndt = entity.getDataInizio();
			if (ndt == null)
				nextDateView.setText("");
			else
				nextDateView.setText(
					StringFormatter.format(StringFormatter.decode("^4cS(h34dS(9"), 
					DateT.DATE.formatDate(ndt),
					DateT.DAY.format(DateT.getMsBetween(ndt, now), GlucoseUnit.FORMAT_LIST)
					)
				); 
			
			// The end date is shown with the time from now until that date.
			DateT ldt = entity.getDataFine();
			// theme color ids
			int color = 116;
			if (ldt == null)
				lastDateView.setText("");
			else{
				lastDateView.setText(
					StringFormatter.format(StringFormatter.decode("^4cS(h34dS(9"),
					DateT.DATE.formatDate(ldt),
					DateT.DAY.format(DateT.getMsBetween(now, ldt), GlucoseUnit.FORMAT_LIST)
					)
				);
				// The colour changes only when both dates exist and less than one day has passed
				// since the start date; in that case the vial count chooses between two theme
				// colours.
				if ((ndt !=null) && (DateT.getDaysBetween(ndt, DateT.getSysdate())<1.0)){
					if (entity.fiale<2)
						color = 118;
					else
						color = 123;
				}
			}

			// Autonomia
			double autonomia = nullValue;
			{
				// Days of supply are the remaining vials times the units per vial, plus the
				// current units, divided by daily use. For example, 5 vials of 300 units plus 100
				// units used at 40 a day gives (1500 + 100) / 40 = 40 days. Any unset input, or
				// zero daily use, leaves the sentinel value, so the view is blanked and no
				// division by zero occurs.
				double u = entity.fiale;
				double a=entity.unitaPerFiala;
				double b=entity.getUnita();
				double u2 = entity.getUnitaAlGiorno();
				if ((u==nullValue)||(a==nullValue)||(b==nullValue)||(u2==nullValue) || (u2==0.0))
					autonomia =nullValue;
				else
					autonomia = (u*a + b) / u2;
			}
			
			if (autonomia == nullValue)
				autonomyDateView.setText("");
			else{
				// The run-out date is now plus that many days; the day count is converted with
				// DAY.toBase before it is formatted.
				DateT da = now.addDays(autonomia);
				autonomyDateView.setText(
					StringFormatter.format(StringFormatter.decode("^4cS(h34dS(9"),
					DateT.DATE.formatDate(da),
					DateT.DAY.format(DateT.DAY.toBase(autonomia), GlucoseUnit.FORMAT_LIST)
					)
				);		
			}			

			// Applies the chosen colour to every text in the row through the enclosing activity.
			ActivityInsulina.this.setTextColor((ViewGroup) itemView, getThemeT().getColor(color));
		}
	}

	@Override
	public boolean match(AccessorioUsage entity, Matcher matcher)
	{
		// With no filter, every row matches; otherwise a row matches when the pattern occurs
		// anywhere in the insulin name or the accessory name.
		if (matcher == null) return true;
		if (matcher.reset(entity.insulina).find())
			return true;
		if (matcher.reset(entity.accessorio).find())
			return true;
		return false;
	}
	
	@Override
	public int getLayoutId() 
	{
		return R.layout.activity_common_query_list;
	}
	
	@Override
	public int getOptionsMenuId()
	{
		return R.menu.menu_glicemia_masterdata_activity;
	}

	@Override
	public int getContextMenuId(View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		return R.menu.menu_common_activity_row;
	}	

	@Override
	public int getListRowId(AccessorioUsage entity)
	{
		return R.layout.activity_glicemia_insulina_row;
	}	

	@Override
	public AbstractListActivity<AccessorioUsage>.ViewHolder buildViewHolder(View holder) 
	{
		return new InsulinaViewHolder(holder);
	}

	@Override
	public void onInitControls() {
		super.onInitControls();
		// Registers the table, the edit screen for both insert and update, and the preferences
		// screen.
		setTable(AccessorioUsages.table);
        setInsert(ActivityInsulinaEdit.class);
        setUpdate(ActivityInsulinaEdit.class);
		setPreferences(ActivityGlicemiaPreferences.class);
	}
}
