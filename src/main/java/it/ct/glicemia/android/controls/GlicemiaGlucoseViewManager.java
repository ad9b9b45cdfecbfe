/*
 * Builds the list of status symbols for a glucose view from the cgm, sensor and battery settings,
 * from how old the last reading is, and from each registered device. It also passes the current
 * measurement to the view. setSymbols replaces the list contents, so callers get a fresh set each
 * time.
 */
package it.ct.glicemia.android.controls;

import it.ct.common.java.DateT;
import it.ct.common.java.Maintain;
import it.ct.glicemia_base.android.controls.GlucoseView5;
import it.ct.glicemia_base.java.AppSession;

import java.util.List;

import unnamed.AlarmSettings;
import unnamed.Device;
import unnamed.DeviceRegistry;
import unnamed.NodeTarget;

@Maintain
public class GlicemiaGlucoseViewManager implements GlucoseView5.GlucoseManager {

    @Override
    public void setSymbols(List<GlucoseView5.Symbol> symbols) {
        symbols.clear();
        NodeTarget cgmNode = AlarmSettings.cgm;
        // Lost means cgm is on and more than 30*60_000 = 1,800,000 ms (30 minutes) have passed
        // since the last reading.
        boolean lost = cgmNode.isOn() && DateT.getMsBetween(DateT.getSysdate(), AppSession.current.lastReadingTime()) > 30*60_000;
        NodeTarget sensorNode = AlarmSettings.sensor;
        if (sensorNode.isOn() || cgmNode.isOn()) {
            symbols.add(GlucoseView5.Symbol.CGM_ON);
            // With cgm on, sensor off, and a reading 10 minutes old, ERROR is added. If lost, LOST
            // is added instead below.
            if (!lost && !sensorNode.isOn()) {
                symbols.add(GlucoseView5.Symbol.ERROR);
            }
            if (AlarmSettings.batteryLevel.value() <= 20) {
                symbols.add(GlucoseView5.Symbol.BATTERY_DOWN);
            }
            symbols.add(GlucoseView5.Symbol.SPACE);
        }
        if (lost) {
            symbols.add(GlucoseView5.Symbol.LOST);
        }
        // Each device can append its own symbols after the fixed ones, in registry order.
        for (Device device : DeviceRegistry.devices.getAll()) {
            GlucoseView5.Symbol.fillFromDevice(symbols, device);
        }
    }

    @Override
    public void setMisurazione(GlucoseView5 glucoseView) {
        glucoseView.setMisurazione(AppSession.current.measurement(null, null));
    }
}
