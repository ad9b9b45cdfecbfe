/*
 * Lists the Puntura records held in PunturaData.table, with both inserts and edits opened in
 * ActivityPunturaEdit. Each row shows the zone, the type, the in-cycle flag and the x and y
 * values, and the search filter matches on the zone text.
 */
package it.ct.glicemia.android.activities;

import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import it.ct.common.java.Maintain;
import it.ct.glicemia.R;
import it.ct.glicemia.android.preferences.ActivityGlicemiaPreferences;
import it.ct.glicemia_base.java.Puntura;
import it.ct.glicemia_base.java.PunturaData;

import java.util.regex.Matcher;

import unnamed.AbstractListActivity;
import unnamed.ValueFormatter;

@Maintain
public class ActivityPuntura extends AbstractListActivity<Puntura>
{
	@Override
	public boolean match(Puntura row, Matcher matcher)
	{
		// A null matcher keeps every row; otherwise a row stays when the pattern is found anywhere
		// in zona.
		return matcher == null || matcher.reset(row.zona).find();
	}

	@Override
	public int getListRowId(Puntura row)
	{
		return R.layout.activity_glicemia_puntura_row;
	}

	@Override
	public AbstractListActivity<Puntura>.ViewHolder buildViewHolder(View viewRow)
	{
		return new PunturaViewHolder(viewRow);
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.activity_common_query_list;
	}

	@Override
	public int getContextMenuId(View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		return R.menu.menu_common_activity_row;
	}

	@Override
	public int getOptionsMenuId()
	{
		return R.menu.menu_glicemia_masterdata_activity;
	}

	@Override
	public void onInitControls()
	{
		super.onInitControls();
		// The base class lists this table. Insert and update both go to the same edit activity,
		// and setPreferences registers ActivityGlicemiaPreferences with the base class.
		setTable(PunturaData.table);
		setInsert(ActivityPunturaEdit.class);
		setUpdate(ActivityPunturaEdit.class);
		setPreferences(ActivityGlicemiaPreferences.class);
	}

	public final class PunturaViewHolder extends AbstractListActivity<Puntura>.ViewHolder
	{
		public final TextView     zonaText;
		public final TextView     tipoText;
		public final TextView     inCicloText;
		public final TextView     xText;
		public final TextView     yText;

		public PunturaViewHolder(View viewRow)
		{
			super(viewRow);
			zonaText = (TextView) getViewById(viewRow, R.id.text_view_zona);
			tipoText = (TextView) getViewById(viewRow, R.id.text_view_tipo);
			inCicloText = (TextView) getViewById(viewRow, R.id.text_view_in_ciclo);
			xText = (TextView) getViewById(viewRow, R.id.text_view_x);
			yText = (TextView) getViewById(viewRow, R.id.text_view_y);
		}

		@Override
		public final void bind()
		{
			final Puntura row    = (Puntura) item;
			final String  zona   = row.zona;
			zonaText.setText(zona);
			final int tipoId;
			// The type is chosen by ordinal: 1 shows the misurazione label, 2 shows the iniezione
			// label, and every other ordinal, 0 included, shows the indefinito label.
			switch (row.tipo.ordinal())
			{
				case 1:
					tipoId = R.string.puntura_tipo_misurazione;
					break;
				case 2:
					tipoId = R.string.puntura_tipo_iniezione;
					break;
				default:
					tipoId = R.string.puntura_tipo_indefinito;
					break;
			}
			tipoText.setText(tipoId);
			// inCiclo is a boolean, shown as one of two string resources instead of as true or
			// false.
			final int    cicloId      = row.inCiclo ? R.string.puntura_in_ciclo_true : R.string.puntura_in_ciclo_false;
			inCicloText.setText(cicloId);
			final String x       = Puntura.X_FORMAT.format(row.x, ValueFormatter.FORMAT_DEFAULT);
			xText.setText(x);
			final String y  = Puntura.Y_FORMAT.format(row.y, ValueFormatter.FORMAT_DEFAULT);
			yText.setText(y);
		}
	}
}
