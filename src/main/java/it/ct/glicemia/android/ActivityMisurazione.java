/*
 * Abstract list base for measurement records from TableMisurazioni, whose filter accepts only
 * manual measurements. A record passes when the pattern is found in one of its text fields, in a
 * cached entry's food, or in the name of a stock record reached by a table scan around its date.
 * onInitControls wires the table and ActivityMisurazioneEdit for insert and edit.
 */
package it.ct.glicemia.android;

import it.ct.common.android.ActivityTableList;
import it.ct.common.java.Asserts;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.MisurazioneScorta;
import it.ct.glicemia_base.java.TableMisurazioni;
import it.ct.glicemia_base.java.TableMisurazioniScorte;

import java.util.regex.Matcher;

public abstract class ActivityMisurazione extends ActivityTableList<Misurazione> {
	@Override
	public boolean matchesFilter(Misurazione record, Matcher matcher) {
		boolean result;
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(record);
		}
		// Non-manual records never match, even when there is no filter.
		if (record.getTipo() == Misurazione.TipoMisurazione.MANUALE) {
			if (matcher == null) {
				result = true;
			} else {
				// The checks run cheapest first: the record's own text fields, then its cached
				// food entries, and only then a table scan.
				if ((matcher.reset(record.getNota()).find()) ||
					(matcher.reset(record.getCodicePuntura()).find()) ||
					(matcher.reset(record.getCodiceInsulina()).find()) ||
					(matcher.reset(record.getCodiceIniezione()).find()) ||
					(matcher.reset(record.getCommento()).find())) {
					result = true;
				} else {
					result = false;
					for (int i = 0; i < record.getCachedEntries().size(); i++) {
						if ((matcher.reset(record.getCachedEntries().get(i).getFood()).find())) {
							result = true;
							break;
						}
					}
					if (!result) {
						try {
							// Walks forward from the cursor placed before the record's date. It
							// stops at the first stock record whose date compares later than the
							// record's, or at the first name match.
							TableRecord cursor = TableMisurazioniScorte.INSTANCE.cursorBefore(MisurazioneScorta.forDate(record.getDate()));
							while (!TableMisurazioniScorte.INSTANCE.isLast(cursor)) {
								MisurazioneScorta scorta = (MisurazioneScorta) TableMisurazioniScorte.INSTANCE.next(cursor);
								if (scorta.getDate().compareDate(record.getDate()) > 0) {
									break;
								} else if (matcher.reset(scorta.getNome()).find()) {
									result = true;
									break;
								}
							}
						} catch (TableTException e) {
							if (Asserts.isEnabled()) {
								Asserts.failWithMessage(false, e.getLocalizedMessage());
							}
						}
					}
				}
			}

		} else {
			result = false;
		}
		return result;
	}

	@Override
	protected void onInitControls() {
		super.onInitControls();
		setTable(TableMisurazioni.INSTANCE);
		setInsertActivity(ActivityMisurazioneEdit.class);
		setEditActivity(ActivityMisurazioneEdit.class);
		setPreferencesActivity(ActivityGlicemiaPreferences.class);
	}
}
