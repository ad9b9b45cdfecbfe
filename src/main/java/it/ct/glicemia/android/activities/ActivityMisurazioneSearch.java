/*
 * Shows a searchable list of Misurazione rows and adds to each row text gathered from two other
 * tables. When a row is bound, getOrigini and getScorte look up the DataEvents and DoseLog entries
 * stamped with exactly the same DateT. They join the formatted quantities of those entries one per
 * line, and the row hides each section whose content is empty or absent. The sort direction lives
 * in the ordering field, which the comparator installed in onSetControlValues reads and
 * EVENT_ORDERING flips. EVENT_OPEN_CHART opens the chart activity at the date of the chosen row,
 * and onCreateActions binds both actions to menu ids.
 */
package it.ct.glicemia.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import it.ct.common.java.AppLog;
import it.ct.common.java.DateT;
import it.ct.common.java.Maintain;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.Accessorio;
import it.ct.glicemia_base.java.AccessorioUsage;
import it.ct.glicemia_base.java.Calorie;
import it.ct.glicemia_base.java.DataEvents;
import it.ct.glicemia_base.java.Dose;
import it.ct.glicemia_base.java.DoseLog;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.Reading;

import java.util.Comparator;
import java.util.List;

import unnamed.ActionEvents;
import unnamed.AbstractListActivity;
import unnamed.Assertions;
import unnamed.BaseSearchActivity;
import unnamed.DatabaseException;
import unnamed.FormatterFactory;
import unnamed.LineJoiner;
import unnamed.MeasurementQuery;
import unnamed.MisurazioneTextFormatter;
import unnamed.ValueFormatter;

@Maintain
public class ActivityMisurazioneSearch extends BaseSearchActivity
{
	/**
	 * Sign applied to the natural compareTo of Misurazione. The starting value -1 reverses it, so
	 * the list starts in reverse natural order, and 1 keeps it. Only EVENT_ORDERING changes it,
	 * always by negation, so it stays either 1 or -1.
	 */
	private             int                              ordering       = -1;
	/**
	 * One joiner shared by getOrigini and getScorte across every instance of the class. Each of
	 * those methods clears it first and returns its toString(), so a result must be taken as a
	 * String before another call reuses the joiner.
	 */
	private static final LineJoiner lineJoiner;

	static
	{
		// Built once with a newline separator, so each added quantity ends up on its own line of
		// the returned text.
		final LineJoiner joiner = new LineJoiner(64);
		joiner.separator = "\n";
		lineJoiner = joiner;
	}

	// in base a una data/ora, ottiene la descrizione del/dei pasto/i
	public String getOrigini(DateT date)
	{
		if (Assertions.ENABLED)
		{
			Assertions.assertNotNull(date);
			Assertions.assertNotNull(lineJoiner);
		}
		// Clearing drops the lines left by the previous call; without it, quantities from earlier
		// measurements would leak into this result.
		lineJoiner.clear();
		try
		{
			// The loop below stops at the first row dated after the requested date, so it relies
			// on the rows coming in date order from this key onward.
			final MeasurementQuery filter = DataEvents.table.query(Reading.keyOf(date));
			while (!DataEvents.table.isEnd(filter))
			{
				final Reading row = DataEvents.table.next(filter);
				// Each row falls into one of three cases: an earlier date is skipped, an equal
				// date is formatted and added, and a later date ends the scan. For a measurement
				// at 12:00 with events at 11:59, 12:00 and 12:05, only the 12:00 event is added,
				// and the scan stops at 12:05.
				if (row.date.compareTo(date) <= 0)
				{
					if (row.date.compareTo(date) < 0)
						continue;
					final String s = Misurazione.CALORIE_QUANTITA.formatQuantity(row.quantita, row.item, ValueFormatter.FORMAT_DEFAULT);
					lineJoiner.add(s);
				}
				else
				{
					break;
				}
			}
		}
		catch (DatabaseException e)
		{
			// A database failure is only logged. Whatever was joined before the failure is still
			// returned, possibly nothing.
			AppLog.error(e);
		}
		return lineJoiner.toString();
	}

	// in base a una data/ora, ottiene la descrizione/i degli accessori associati
	public String getScorte(DateT date)
	{
		if (Assertions.ENABLED)
		{
			Assertions.assertNotNull(date);
			Assertions.assertNotNull(lineJoiner);
		}
		lineJoiner.clear();
		try
		{
			// Same scan as getOrigini, over DoseLog entries: earlier dates are skipped, entries
			// with exactly this date are joined one per line, and the first later entry stops the
			// loop.
			final MeasurementQuery filter = DoseLog.table.query(Dose.keyOf(date));
			while (!DoseLog.table.isEnd(filter))
			{
				final Dose row = DoseLog.table.next(filter);
				if (row.date.compareTo(date) <= 0)
				{
					if (row.date.compareTo(date) < 0)
						continue;
					final int    quantita = row.quantita;
					final String s;
					switch (row.tipo)
					{
						case ACCESSORIO:
							s = Accessorio.QUANTITA.formatQuantity(quantita, row.item, ValueFormatter.FORMAT_DEFAULT);
							break;
						case INSULINA:
							s = AccessorioUsage.QUANTITA.formatQuantity(quantita, row.item, ValueFormatter.FORMAT_DEFAULT);
							break;
						default:
							s = Assertions.unreachable();
							break;
					}
					lineJoiner.add(s);
				}
				else
				{
					break;
				}
			}
		}
		catch (DatabaseException e)
		{
			AppLog.error(e);
		}
		return lineJoiner.toString();
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.activity_common_query_list;
	}

	@Override
	public int getOptionsMenuId()
	{
		return R.menu.menu_glicemia_misurazione_search;
	}

	@Override
	public int getContextMenuId(View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		return R.menu.menu_glicemia_misurazione_search_row;
	}

	@Override
	public int getListRowId(Misurazione row)
	{
		return R.layout.activity_glicemia_misurazione_search_row;
	}

	@Override
	public AbstractListActivity<Misurazione>.ViewHolder buildViewHolder(View viewRow)
	{
		return new MisurazioneViewHolder(viewRow);
	}

	/**
	 * Holds the views of one list row, looked up once in the constructor, so bind only sets text
	 * and visibility on them.
	 */
	public final class MisurazioneViewHolder extends AbstractListActivity<Misurazione>.ViewHolder
	{
		public final TextView     dateText;
		public final TextView     glicemiaText;
		public final TextView     luogoText;
		public final TextView     insulinaText;
		public final TextView     calorieText;
		public final TextView     carboidratiText;
		public final TextView     grassiText;
		public final TextView     proteineText;
		public final TextView     originiText;
		public final TextView     scorteText;
		public final TextView     noteText;
		public final TextView     pesoText;
		public final View         originiLayout;
		public final View         scorteLayout;
		public final View         calorieLayout;
		public final View         carboidratiLayout;
		public final View         grassiLayout;
		public final View         proteineLayout;
		public final View         noteLayout;
		public final View         pesoLayout;

		public MisurazioneViewHolder(View viewRow)
		{
			super(viewRow);
			dateText = (TextView) getViewById(viewRow, R.id.text_view_data);
			glicemiaText = (TextView) getViewById(viewRow, R.id.text_view_glicemia);
			luogoText = (TextView) getViewById(viewRow, R.id.text_view_luogo);
			insulinaText = (TextView) getViewById(viewRow, R.id.text_view_unita);
			calorieText = (TextView) getViewById(viewRow, R.id.text_view_calorie);
			carboidratiText = (TextView) getViewById(viewRow, R.id.text_view_carboidrati);
			grassiText = (TextView) getViewById(viewRow, R.id.text_view_grassi);
			proteineText = (TextView) getViewById(viewRow, R.id.text_view_proteine);
			originiText = (TextView) getViewById(viewRow, R.id.text_view_origini);
			scorteText = (TextView) getViewById(viewRow, R.id.text_view_scorte);
			pesoText = (TextView) getViewById(viewRow, R.id.text_view_peso);
			noteText = (TextView) getViewById(viewRow, R.id.text_view_note);
			calorieLayout = getViewById(viewRow, R.id.layout_calorie);
			carboidratiLayout = getViewById(viewRow, R.id.layout_carboidrati);
			grassiLayout = getViewById(viewRow, R.id.layout_grassi);
			proteineLayout = getViewById(viewRow, R.id.layout_proteine);
			originiLayout = getViewById(viewRow, R.id.layout_origini);
			scorteLayout = getViewById(viewRow, R.id.layout_scorte);
			noteLayout = getViewById(viewRow, R.id.layout_note);
			pesoLayout = getViewById(viewRow, R.id.layout_peso);
		}

		@Override
		public final void bind()
		{
			final Misurazione row = (Misurazione) item;
			// Both lookups query the database each time a row is bound, and both use the shared
			// joiner. Each result is a separate String taken before the next call clears the
			// joiner.
			final String      origini   = getOrigini(row.getDate());
			final String      scorte    = getScorte(row.getDate());
			final String      date      = Misurazione.DATE_DAY.formatDate(row.getDate());
			dateText.setText(date);
			final MisurazioneTextFormatter formatter  = FormatterFactory.getInstance();
			final String           glicemia   = formatter.formatGlicemia(row, ValueFormatter.FORMAT_GLICEMIA);
			glicemiaText.setText(glicemia);
			luogoText.setText(row.getLuogo());
			// Integer.MIN_VALUE indica un valore assente
			final String insulina = row.getUnita() == Integer.MIN_VALUE ? "" : (AccessorioUsage.QUANTITA.formatQuantity(row.getUnita(), row.getInsulina(), ValueFormatter.FORMAT_DEFAULT));
			insulinaText.setText(insulina);
			// Each macro value is a double rounded with Math.round before formatting, so 12.5
			// shows as 13.
			@SuppressWarnings("ConstantConditions") final String calorie       = Calorie.Measure.CALORIE.formatter.format(Math.round(row.getValore(Calorie.Measure.CALORIE)), ValueFormatter.FORMAT_DEFAULT);
			calorieText.setText(calorie);
			@SuppressWarnings("ConstantConditions") final String  carboidrati  =
					Calorie.Measure.CARBOIDRATI.formatter.format(Math.round(row.getValore(Calorie.Measure.CARBOIDRATI)), ValueFormatter.FORMAT_DEFAULT);
			carboidratiText.setText(carboidrati);
			@SuppressWarnings("ConstantConditions") final String grassi = Calorie.Measure.GRASSI.formatter.format(Math.round(row.getValore(Calorie.Measure.GRASSI)), ValueFormatter.FORMAT_DEFAULT);
			grassiText.setText(grassi);
			@SuppressWarnings("ConstantConditions") final String proteine = Calorie.Measure.PROTEINE.formatter.format(Math.round(row.getValore(Calorie.Measure.PROTEINE)), ValueFormatter.FORMAT_DEFAULT);
			proteineText.setText(proteine);
			originiText.setText(origini);
			scorteText.setText(scorte);
			final String peso            = Misurazione.PESO.format(row.getPeso(), ValueFormatter.FORMAT_DEFAULT);
			pesoText.setText(peso);
			noteText.setText(row.getNote());
			// The four macro sections depend only on whether getListMisurazioniCalorie has any
			// readings, not on the values themselves. A measurement whose readings sum to zero
			// still shows these sections.
			final List<Reading> mis = row.getListMisurazioniCalorie();
			calorieLayout.setVisibility(mis.isEmpty() ? View.GONE : View.VISIBLE);
			carboidratiLayout.setVisibility(mis.isEmpty() ? View.GONE : View.VISIBLE);
			grassiLayout.setVisibility(mis.isEmpty() ? View.GONE : View.VISIBLE);
			proteineLayout.setVisibility(mis.isEmpty() ? View.GONE : View.VISIBLE);
			// The origini and scorte sections are hidden when no event or dose shares the
			// measurement's exact date, because the joined text is then empty.
			originiLayout.setVisibility(origini.isEmpty() ? View.GONE : View.VISIBLE);
			scorteLayout.setVisibility(scorte.isEmpty() ? View.GONE : View.VISIBLE);
			noteLayout.setVisibility(row.getNote().isEmpty() ? View.GONE : View.VISIBLE);
			// Weight uses Integer.MIN_VALUE as its absent marker, so only that value hides the
			// weight section; a weight of zero is still shown.
			pesoLayout.setVisibility(row.getPeso() == Integer.MIN_VALUE ? View.GONE : View.VISIBLE);
		}
	}

    // ----------------------
    // Gestori degli Eventi
    // ----------------------

	public final ActionEvents.EventAction EVENT_ORDERING  = new ActionEvents.EventAction()
	{

		@Override
		@SuppressWarnings("UnusedParameters") public final void execute(Object target, AdapterView<?> parent, int clientId)
		{
			final ActivityMisurazioneSearch self = ActivityMisurazioneSearch.this;
			// Negating switches between the two directions. refresh then re-sorts with the
			// existing comparator, which reads this field on every comparison, so no new
			// comparator is needed.
			self.ordering = -self.ordering;
			self.refresh();
		}

		@Override
		public final String getName()
		{
			return ("EVENT_ORDERING");
		}
	};

	public final ActionEvents.EventAction EVENT_OPEN_CHART = new ActionEvents.EventAction()
	{
		@Override
		@SuppressWarnings("UnusedParameters") public final void execute(Object target, AdapterView<?> parent, int clientId)
		{
			final ActivityMisurazioneSearch self = ActivityMisurazioneSearch.this;
			// clientId is used as the position of the chosen element in the list. Its date is
			// passed to the chart activity as the SELECTED_DATE extra.
			final Misurazione              m    = self.getElementAt(clientId);
			final DateT                    d    = m.getDate();
			final Intent                   i    = new Intent(self.getBaseContext(), ActivityMisurazioneChart.class);
			i.putExtra("SELECTED_DATE", d);
			self.startActivity(i);
		}

		@Override
		public final String getName()
		{
			return ("EVENT_OPEN_CHART");
		}
	};

    // ------------------------
    // Interfaccia utente
    // ------------------------

	@Override
	public void onCreateActions()
	{
		super.onCreateActions();
		// super runs first, so the base actions are registered before these two menu ids are bound
		// to their handlers.
		getActions().register(R.id.id_ordering, EVENT_ORDERING);
		getActions().register(R.id.id_open_chart, EVENT_OPEN_CHART);
	}

	@Override
	public void onSetControlValues(final SharedPreferences sharedPref)
	{
		super.onSetControlValues(sharedPref);
		// The lambda reads the field on each call instead of copying its value, so a change made
		// by EVENT_ORDERING takes effect on the next sort. With ordering at -1, a pair where
		// o1.compareTo(o2) is 1 yields -1, which puts o1 first.
		final Comparator<Misurazione> ordering = (o1, o2) -> ActivityMisurazioneSearch.this.ordering * o1.compareTo(o2);
		setComparator(ordering);
	}
}
