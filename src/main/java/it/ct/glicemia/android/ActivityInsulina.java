/*
 * Lists insulin records from InsulinTable, one row per record, and filters them by text. For each
 * row, bindRow caches the row's TextViews in a holder stored as the view tag. It fills them with
 * formatted dose, timing and stock figures, plus three dates (dose end, last stock, autonomy),
 * each shown with a day count. Row colors come from theme attributes and switch to an alternate
 * pair when the dose end date is near. The Comparable-typed overrides cast to Insulina and
 * delegate to the typed methods, and onInitControls wires the table and ActivityInsulinaEdit for
 * insert and edit.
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
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.Insulina;
import it.ct.glicemia_base.java.InsulinTable;

import java.util.regex.Matcher;

public class ActivityInsulina extends ActivityTableList {
	/**
	 * Holds the row's TextViews so each row is searched with findChildView only once. The
	 * constructor stores the holder as the row's tag, and bindRow reads it back when a view is
	 * recycled.
	 */
	private class InsulinaRowHolder
	{
		private final TextView insulinaText;
		private final TextView accessorioText;
		private final TextView unitaPerFialaText;
		private final TextView unitaExtraText;
		private final TextView fialeText;
		private final TextView ritardoText;
		private final TextView effettoText;
		private final TextView unitaText;
		private final TextView unitaAlGiornoText;
		private final TextView dataLastText;
		private final TextView dataNextText;
		private final TextView dataAutonomiaText;
		
		private InsulinaRowHolder(View rowView)
		{
			insulinaText = (TextView) findChildView(rowView, R.id.text_view_insulina);
			accessorioText = (TextView) findChildView(rowView,R.id.text_view_accessorio);
			unitaPerFialaText = (TextView) findChildView(rowView,R.id.text_view_unita_per_fiala);
			unitaExtraText = (TextView) findChildView(rowView,R.id.text_view_unita_extra);
			fialeText = (TextView) findChildView(rowView,R.id.text_view_fiale);
			ritardoText = (TextView) findChildView(rowView,R.id.text_view_ritardo);
			effettoText = (TextView) findChildView(rowView,R.id.text_view_effetto);
			unitaText = (TextView) findChildView(rowView,R.id.text_view_unita);
			unitaAlGiornoText = (TextView) findChildView(rowView,R.id.text_view_unita_al_giorno);
			dataLastText = (TextView) findChildView(rowView,R.id.text_view_data_last);
			dataNextText = (TextView) findChildView(rowView,R.id.text_view_data_next);
			dataAutonomiaText = (TextView) findChildView(rowView,R.id.text_view_data_autonomia);
			rowView.setTag(this);
		}
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_glicemia_query_list;
	}

	@Override
	protected int getContextMenuResource(View view, ContextMenu.ContextMenuInfo menuInfo) {
		return R.menu.menu_common_activity_row;
	}

	@Override
	protected int getMenuResource() {
		return R.menu.menu_glicemia_masterdata_activity;
	}

	/**
	 * Every record gets the same row layout, and the record argument is not consulted.
	 */
	protected int getRowLayout(Insulina record) {
		return R.layout.activity_glicemia_insulina_row;
	}

	/**
	 * Fills one recycled row view. A view without a tag gets a new holder, whose constructor
	 * attaches itself as the tag, so later binds of that view skip the lookups. Dates the record
	 * cannot supply are shown as empty text.
	 */
	public void bindRow(int position, View view, ViewGroup parent, Insulina record) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(view);
			Asserts.assertNotNull(record);
			Asserts.assertNotNull(record.getName());
		}
		InsulinaRowHolder holder = (InsulinaRowHolder) view.getTag();
		if (holder == null) {
			holder = new InsulinaRowHolder(view);
		}
		holder.insulinaText.setText(record.getName());
		holder.accessorioText.setText(record.getAccessorioName());
		holder.unitaPerFialaText.setText(AppPaths.unitsPerVialFormat.formatDouble(record.getDose()));
		holder.unitaExtraText.setText(AppPaths.insulinUnitFormat.formatDouble(record.getFactor()));
		holder.fialeText.setText(AppPaths.vialsFormat.formatInt(record.getOffset()));
		holder.ritardoText.setText(AppPaths.hoursFracFormatB.formatTime(record.getStartTime()));
		holder.effettoText.setText(AppPaths.hoursFracFormat.formatTime(record.getEndTime()));
		holder.unitaText.setText(AppPaths.insulinUnitFormat.formatDouble(record.getNetDose()));
		holder.unitaAlGiornoText.setText(AppPaths.unitsPerDayFormatB.formatDouble(record.sumDose(true)));
		// Read once so that the dose-end and stock-date day counts share one reference instant.
		// The color check below calls DateT.now() again separately.
		DateT currentDate = DateT.now();
		DateT doseEndDate = record.getDoseEndDate();
		if (doseEndDate == null) {
			holder.dataNextText.setText("");
		} else {
			holder.dataNextText.setText(LocalizedFormat.format("%1$s (%2$s)",
				AppPaths.dateFormatC.format(doseEndDate),
				AppPaths.daysFormat.formatDouble(DateT.daysBetween(doseEndDate, currentDate))));
		}
		// A TypedArray must be recycled after use, which happens once all color lookups below are
		// done. The default title and text colors read here are kept unless the near-end check
		// replaces them.
		TypedArray attr = obtainStyledAttributes(R.styleable.Theme);
		int titleColor = attr.getColor(31, 0);
		int textColor = attr.getColor(36, 0);
		DateT stockDate = record.findLastStockDate();
		if (stockDate == null) {
			holder.dataLastText.setText("");
		} else {
			holder.dataLastText.setText(LocalizedFormat.format("%1$s (%2$s)",
				AppPaths.dateFormatD.format(stockDate),
				AppPaths.daysFormat.formatDouble(DateT.daysBetween(currentDate,stockDate))));
			// Alternate colors apply only when both a stock date and a dose end date exist and the
			// day difference is below 3: for example 2.5 passes and 3.0 does not. The pair then
			// depends on the offset, so an offset of 0 or 1 picks one pair and 2 or more picks the
			// other.
			if ((doseEndDate != null) && (DateT.daysBetween(doseEndDate, DateT.now()) < 3)) {
				if (record.getOffset() < 2) {
					titleColor = attr.getColor(32, 0);
					textColor = attr.getColor(37, 0);
				} else {
					titleColor = attr.getColor(33, 0);
					textColor = attr.getColor(38, 0);
				}
			}
		}
		attr.recycle();
		// computeRatio yields a day count, or Integer.MIN_VALUE when there is no value, in which
		// case the text is cleared. Otherwise, for example with 12.5, the shown date is now plus
		// 12.5 days, with 12.5 beside it.
		double deltaDays = record.computeRatio();
		if (deltaDays == Integer.MIN_VALUE) {
			holder.dataAutonomiaText.setText("");
		} else {
			DateT autonomyDate = currentDate.plusDays(deltaDays);
			holder.dataAutonomiaText.setText(
				LocalizedFormat.format("%1$s (%2$s)",
				AppPaths.dateFormatE.format(autonomyDate),
				AppPaths.daysFormat.formatDouble(deltaDays)));
		}
		// Only the name, unit and vial fields take the computed colors.
		holder.insulinaText.setTextColor(titleColor);
		holder.unitaText.setTextColor(textColor);
		holder.fialeText.setTextColor(textColor);
	}

	/**
	 * The base class passes records as Comparable, so this and the other Comparable overrides cast
	 * to Insulina and forward to the typed method.
	 */
	@Override
	public void bindView(int position, View view, ViewGroup parent, Comparable record) {
		bindRow(position, view, parent, (Insulina) record);
	}

	/**
	 * A null matcher accepts every record. Otherwise the same matcher is reset onto the name and
	 * then onto the accessory name, and a partial match in either one is enough.
	 */
	public boolean matches(Insulina record, Matcher matcher) {
		return (matcher == null) ||
			(matcher.reset(record.getName()).find()) ||
			(matcher.reset(record.getAccessorioName()).find());
	}

	@Override
	public boolean matchesFilter(Comparable record, Matcher matcher) {
		return matches((Insulina) record, matcher);
	}

	@Override
	protected int getLayoutId(Comparable record) {
		return getRowLayout((Insulina) record);
	}

	/**
	 * The table is set after the base initialization has run. Both inserting and editing open
	 * ActivityInsulinaEdit.
	 */
	@Override
	protected void onInitControls() {
		super.onInitControls();
		setTable(InsulinTable.INSTANCE);

		setInsertActivity(ActivityInsulinaEdit.class);
		setEditActivity(ActivityInsulinaEdit.class);
		setPreferencesActivity(ActivityGlicemiaPreferences.class);
	}
}
