/*
 * Feeds the glucose view the newest stored measurement and a set of status symbols derived from
 * the wearable CGM settings.
 */
package it.ct.glicemia.android;

import it.ct.glicemia_base.android.AppSettings;
import it.ct.glicemia_base.android.GlucoseView5;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.TableMisurazioni;

import java.util.List;

public class GlicemiaGlucoseViewManager implements GlucoseView5.GlucoseViewManager {

    @Override
    public void bindView(GlucoseView5 view) {
        // The last measurement, or none with an empty table.
        TableMisurazioni table = TableMisurazioni.INSTANCE;
        view.setMisurazione(table.size() == 0 ? null : (Misurazione) table.previous(table.cursorAtEnd()));
    }

    @Override
    public void bindSymbols(List<GlucoseView5.Symbol> symbols) {
        // Cleared first so repeated calls rebuild the list instead of appending to it.
        symbols.clear();

        if (AppSettings.cgmWearRunning.readBoolean()) {
            symbols.add(GlucoseView5.Symbol.CGM_ON);

            // A battery level of 15 or below counts as low; 16 does not.
            if (AppSettings.cgmWearBattery.readInt() <= 15) {
                symbols.add(GlucoseView5.Symbol.BATTERY_DOWN);
            }
        } else if (AppSettings.cgmWearActivated.readBoolean()) {
            symbols.add(GlucoseView5.Symbol.CGM_ON);
            symbols.add(GlucoseView5.Symbol.ERROR);

            if (AppSettings.cgmWearBattery.readInt() <= 15) {
                symbols.add(GlucoseView5.Symbol.BATTERY_DOWN);
            }
        }

        // True exactly when the else-if branch above ran, so an activated but stopped CGM yields
        // CGM_ON, ERROR, optionally BATTERY_DOWN, then DISCONNECTED.
        if (AppSettings.cgmWearActivated.readBoolean() && !AppSettings.cgmWearRunning.readBoolean()) {
            symbols.add(GlucoseView5.Symbol.DISCONNECTED);
        }
    }

}
