package it.ct.glicemia.android;

import it.ct.common.java.DateT;
import it.ct.glicemia.android.cgm.CgmCheckAlarmReceiver;
import it.ct.glicemia_base.android.GlucoseView5;
import it.ct.glicemia_base.java.TableMisurazioni;

import java.util.List;

import unnamed.AppSettings;

/**
 * Supplies the glucose view with the latest measurement and the list of status symbols to draw.
 */
public class GlicemiaGlucoseViewManager implements GlucoseView5.GlucoseViewManager {

    @Override
    public void bindView(GlucoseView5 view) {
        // Two null bounds ask for the last measurement with no date range.
        view.setMisurazione(TableMisurazioni.instance.findLast((DateT)null, (DateT)null));
    }

    @Override
    public void bindSymbols(List<GlucoseView5.Symbol> symbols) {
        // The list is rebuilt from scratch on every call, so symbols never pile up between
        // refreshes.
        symbols.clear();

        if (AppSettings.cgmSensorActive.getBoolean()) {
            symbols.add(GlucoseView5.Symbol.CGM_ON);

            // A battery at 15 or below counts as low, inclusive.
            if (AppSettings.cgmBatteryLevel.getInt() <= 15) {
                symbols.add(GlucoseView5.Symbol.BATTERY_DOWN);
            }
        } else if (AppSettings.cgmTransmitterActive.getBoolean()) {
            symbols.add(GlucoseView5.Symbol.CGM_ON);
            symbols.add(GlucoseView5.Symbol.ERROR);

            if (AppSettings.cgmBatteryLevel.getInt() <= 15) {
                symbols.add(GlucoseView5.Symbol.BATTERY_DOWN);
            }
        }

        if (AppSettings.cgmTransmitterActive.getBoolean() && CgmCheckAlarmReceiver.isDisconnected()) {
            symbols.add(GlucoseView5.Symbol.DISCONNECTED);
        }

        // simbolo mostrato solo se l'ultimo aggiornamento è recente
        if (AppSettings.bc2Mode.getInt() == 1
                && DateT.difference(DateT.now(), AppSettings.bc2LastUpdate.getDate()) < 1.0 / 3.0) {
            symbols.add(GlucoseView5.Symbol.BC2_ON);
            if (!AppSettings.bc2Error.getString().equals("")) {
                symbols.add(GlucoseView5.Symbol.ERROR);
            } else if (!AppSettings.bc2Connected.getBoolean()) {
                symbols.add(GlucoseView5.Symbol.DISCONNECTED);
            } else if (AppSettings.bc2BatteryDown.getBoolean()) {
                symbols.add(GlucoseView5.Symbol.BATTERY_DOWN);
            }
        }

        if (AppSettings.mmConsole0Mode.getInt() == 1
                && DateT.difference(DateT.now(), AppSettings.mmConsole0LastUpdate.getDate()) < 1.0 / 3.0) {
            symbols.add(GlucoseView5.Symbol.MIAOMIAO_ON);
            if (!AppSettings.mmConsole0Error.getString().equals("")) {
                symbols.add(GlucoseView5.Symbol.ERROR);
            } else if (!AppSettings.mmConsole0Connected.getBoolean()) {
                symbols.add(GlucoseView5.Symbol.DISCONNECTED);
            } else if (AppSettings.mmConsole0BatteryLevel.getInt() <= 21) {
                symbols.add(GlucoseView5.Symbol.BATTERY_DOWN);
            }
        }
    }

}
