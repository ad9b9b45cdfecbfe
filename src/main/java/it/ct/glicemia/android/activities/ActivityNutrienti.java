/*
 * Lists nutrition totals as rows built in memory, each with a value and an optional minimum and
 * maximum, and colours each row by where its value falls. onRefresh reads the totals from
 * SensorEvents.Profile and rebuilds the private tableRows with one row per nutrient group followed
 * by one row per nutrient. It then lets the base class refresh the list. onInitControls hands
 * tableRows to the base class, and onCreateControls loads the labels that onRefresh indexes.
 * NutrienteRow orders rows by group and then by label, and NutrienteViewHolder formats and colours
 * them.
 */
package it.ct.glicemia.android.activities;

import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.ct.common.java.AppLog;
import it.ct.common.java.Maintain;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.Calorie;
import it.ct.glicemia_base.java.SensorEvents;

import java.util.regex.Matcher;

import unnamed.AbstractListActivity;
import unnamed.Assertions;
import unnamed.DataTable;
import unnamed.DatabaseException;
import unnamed.ValueFormatter;

@Maintain
public class ActivityNutrienti extends AbstractListActivity<ActivityNutrienti.NutrienteRow>
{
	/**
	 * Label arrays indexed in parallel with Calorie.NutrientGroup.GRUPPI and
	 * Calorie.Measure.NUTRIENTI. They stay null until onCreateControls loads them, and each must
	 * have at least as many entries as its array, or onRefresh fails with an index error.
	 */
	private              String[]                      nutrientiLabel  = null;
	private              String[]                      gruppiLabel     = null;
	/**
	 * Tested and set inside synchronized(this) in onRefresh, so only one refresh rebuilds the
	 * table at a time. volatile makes the plain reset in the finally block visible to other
	 * threads.
	 */
	private volatile     boolean                       refreshing     = false;
	private final        DataTable<NutrienteRow> tableRows      = new DataTable<>();
	private static final int                           GRUPPO_GRUPPI   = 1;
	private static final int                           GRUPPO_NUTRIENTI = 2;
	/**
	 * Passed unchanged as the last argument to every totals lookup in onRefresh.
	 */
	private static final int                           INTERVALLI      = -1;

	@Override
	@SuppressWarnings("all") public int getContextMenuId(View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		return Integer.MIN_VALUE;
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.activity_common_query_list;
	}

	@Override
	public int getOptionsMenuId()
	{
		return R.menu.menu_common_activity_readonly;
	}

	@Override
	public int getListRowId(NutrienteRow row)
	{
		return R.layout.activity_glicemia_nutrienti_row;
	}

	@Override
	public boolean match(NutrienteRow row, Matcher matcher)
	{
		// A null matcher accepts every row. Otherwise find() searches anywhere in the label, so
		// the pattern need not match the whole label.
		return matcher == null || matcher.reset(row.label).find();
	}

	@Override
	public AbstractListActivity<NutrienteRow>.ViewHolder buildViewHolder(View viewRow)
	{
		return new NutrienteViewHolder(viewRow);
	}

	@Override
	public void onInitControls()
	{
		if (Assertions.ENABLED)
			Assertions.assertNotNull(tableRows);
		super.onInitControls();
		// The table is assigned after super.onInitControls, so the base class lists these
		// in-memory rows; nothing appears until onRefresh fills the table.
		setTable(tableRows);
	}

	@Override
	public void onCreateControls()
	{
		super.onCreateControls();
		nutrientiLabel = getResources().getStringArray(R.array.calorie_nutriente_label);
		gruppiLabel = getResources().getStringArray(R.array.calorie_gruppo_label);
	}

	@Override
	public void onRefresh()
	{
		synchronized (this)
		{
			// While another refresh is in progress, this call returns at once instead of waiting.
			if (refreshing)
				return;
			refreshing = true;
		}
		// begin and end bracket the rebuild, and end sits in the finally block, so it runs even
		// when a totals lookup throws.
		tableRows.updates.begin();
		try
		{
			String label;
			NutrienteRow row;
			double value, min, max;
			final SensorEvents.Totals  totals = SensorEvents.Profile.totals;
			final Calorie.NutrientGroup[] gruppi = Calorie.NutrientGroup.GRUPPI;
			final Calorie.Measure[] nutrienti = Calorie.Measure.NUTRIENTI;
			// CALORIE
			final double totalCalorie = totals.getValue(Calorie.Measure.CALORIE, INTERVALLI);
			// The table is cleared only after the calorie total has been read, so a failure in
			// that first lookup leaves the old rows in place.
			tableRows.clear(DataTable.ALL);
			// GRUPPI
			for (int i = 0; i < gruppi.length; i++)
			{
				min = gruppi[i].min;
				max = gruppi[i].max;
				final Calorie.NutrientGroup group = gruppi[i];
				// Group rows all use the calorie formatter, whatever the group, and take their
				// limits straight from the group's min and max.
				value = SensorEvents.Totals.computeValue(totals.groupTotals[group.index], totals.count, INTERVALLI);
				label = gruppiLabel[i];
				row = new NutrienteRow(GRUPPO_GRUPPI, label, Calorie.Measure.CALORIE.formatter, value, min, max);
				tableRows.add(row);
			}
			// NUTRIENTI
			for (int i = 0; i < nutrienti.length; i++)
			{
				value = totals.getValue(nutrienti[i], INTERVALLI);
				label = nutrientiLabel[i];
				final Calorie.Measure nutriente = nutrienti[i];
				final ValueFormatter formatter = nutriente.formatter;
				// Integer.MIN_VALUE indica un valore assente
				if (totalCalorie == Integer.MIN_VALUE
						|| nutriente.minBase == Integer.MIN_VALUE
						|| nutriente.minFactor == Integer.MIN_VALUE)
				{
					// A limit is left absent when the calorie total or either of its two
					// coefficients is absent. This literal equals Integer.MIN_VALUE, which is the
					// value bind tests for to skip a limit.
					min = -2.147483648E09;
				}
				else
				{
					// Limits scale with the calorie total: with minBase 0, minFactor 0.1 and 2000
					// total calories, the minimum is 0 + 2000 × 0.1 = 200.
					min = nutriente.minBase + totalCalorie * nutriente.minFactor;
				}
				if (totalCalorie == Integer.MIN_VALUE
						|| nutriente.maxBase == Integer.MIN_VALUE
						|| nutriente.maxFactor == Integer.MIN_VALUE)
				{
					max = -2.147483648E09;
				}
				else
				{
					max = nutriente.maxBase + totalCalorie * nutriente.maxFactor;
				}
				row = new NutrienteRow(GRUPPO_NUTRIENTI, label, formatter, value, min, max);
				tableRows.add(row);
			}
			// CALL SUPER
			if (Assertions.ENABLED)
				Assertions.assertTrue(tableRows.getCount() == gruppi.length + nutrienti.length);
			// The base refresh runs only after all rows are in place, and still inside the update
			// bracket.
			super.onRefresh();
		}
		catch (DatabaseException que)
		{
			AppLog.error(que);
		}
		finally
		{
			tableRows.updates.end();
			// Reset last so that a new refresh can start; this runs on every path, including after
			// an exception.
			refreshing = false;
		}
	}

	public static final class NutrienteRow implements Comparable<NutrienteRow>
	{
		public final String         label;
		public final int            group;
		public final ValueFormatter formatter;
		public final double         value;
		public final double         minValue;
		public final double         maxValue;

		public NutrienteRow(int group, String label, ValueFormatter formatter, double value, double min, double max)
		{
			this.group = group;
			this.label = label;
			this.formatter = formatter;
			this.value = value;
			this.minValue = min;
			this.maxValue = max;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == null)
				return (false);
			else if (!(obj instanceof NutrienteRow))
				return (false);
			else
			{
				final NutrienteRow r2 = (NutrienteRow) obj;
				// Equality matches compareTo: two rows are equal when they have the same group and
				// labels that are equal ignoring case.
				final int          x  = (group != r2.group) ? group - r2.group : label.compareToIgnoreCase(r2.label);
				return (x == 0);
			}
		}

		@Override
		public int compareTo(NutrienteRow sourceRow)
		{
			if (Assertions.ENABLED)
				Assertions.assertNotNull(sourceRow);
			// Rows sort by group first, so every group row (1) comes before every nutrient row
			// (2), and then by label ignoring case.
			return ((group != sourceRow.group) ? group - sourceRow.group : label.compareToIgnoreCase(sourceRow.label));
		}
	}

	public final class NutrienteViewHolder extends AbstractListActivity<NutrienteRow>.ViewHolder
	{
		public final TextView     nutrienteText;
		public final TextView     valoreText;
		public final TextView     valoreMinText;
		public final TextView     valoreMaxText;

		public NutrienteViewHolder(View viewRow)
		{
			super(viewRow);
			nutrienteText = (TextView) getViewById(viewRow, R.id.text_view_nutriente);
			valoreText = (TextView) getViewById(viewRow, R.id.text_view_valore);
			valoreMinText = (TextView) getViewById(viewRow, R.id.text_view_valore_min);
			valoreMaxText = (TextView) getViewById(viewRow, R.id.text_view_valore_max);
		}

		@Override
		public final void bind()
		{
			final NutrienteRow row = (NutrienteRow) item;
			nutrienteText.setText(row.label);
			// All three numbers are rounded before formatting, but the colour test below uses the
			// unrounded values.
			final double value     = Math.round(row.value);
			final String valore    = row.formatter.format(value, ValueFormatter.FORMAT_TABLE);
			valoreText.setText(valore);
			final double valueMin  = Math.round(row.minValue);
			final String valoreMin = row.formatter.format(valueMin, ValueFormatter.FORMAT_TABLE);
			valoreMinText.setText(valoreMin);
			final double valueMax  = Math.round(row.maxValue);
			final String valoreMax = row.formatter.format(valueMax, ValueFormatter.FORMAT_TABLE);
			valoreMaxText.setText(valoreMax);
			// Colour 118 when the value exceeds a present maximum, otherwise 123 when it is below
			// a present minimum, otherwise 116. For example, a value of 250 with a maximum of 200
			// gives 118, and an absent limit never triggers either branch.
			final int color = (row.maxValue != Integer.MIN_VALUE && row.value > row.maxValue) ? 118 : (row.minValue != Integer.MIN_VALUE && row.value < row.minValue) ? 123 : 116;
			setTextColor((ViewGroup) itemView, getThemeT().getColor(color));
		}
	}
}
