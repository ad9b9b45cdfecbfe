/*
 * Supplies GlucoseView5 with its status symbols and its latest measurement: the CGM alarm state,
 * then the symbols of each registered BLE device, then the session's last measurement.
 */
package it.ct.glicemia.android.controls;

import it.ct.common.java.Maintain;
import it.ct.glicemia.android.cgm.CgmAlarmReceiver;
import it.ct.glicemia_base.android.controls.GlucoseView5;
import it.ct.glicemia_base.java.AppSession;

import java.util.List;

import unnamed.BleDevice;
import unnamed.BleRegistry;

@Maintain
public class GlicemiaWearGlucoseViewManager
  implements GlucoseView5.GlucoseManager
{
  @Override
  public void setSymbols(List<GlucoseView5.Symbol> symbols)
  {
    // The list is rebuilt from scratch on each call. Calling isActivated can restart a lost alarm,
    // so the second isRunning check can succeed where the first one failed; ERROR appears only
    // when the setting is on and no alarm can be found.
    symbols.clear();
    if ((CgmAlarmReceiver.isRunning()) || (CgmAlarmReceiver.isActivated()))
    {
      symbols.add(GlucoseView5.Symbol.CGM_ON);
      if (!CgmAlarmReceiver.isRunning())
        symbols.add(GlucoseView5.Symbol.ERROR);
      symbols.add(GlucoseView5.Symbol.SPACE);
    }
    for (BleDevice device : BleRegistry.devices.getValue())
      GlucoseView5.Symbol.fillFromDevice(symbols, device);
  }

  @Override
  public void setMisurazione(GlucoseView5 view)
  {
    view.setMisurazione(AppSession.instance.getLastMisurazione());
  }
}
