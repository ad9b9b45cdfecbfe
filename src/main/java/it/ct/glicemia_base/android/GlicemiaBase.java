/*
 * Reads the glucose range limits and the chosen unit from AppSettings, dividing each stored limit
 * by the requested unit's fattore.
 */
package it.ct.glicemia_base.android;

import it.ct.common.android.ApplicationT;
import it.ct.glicemia_base.java.Misurazione;

public class GlicemiaBase extends ApplicationT {

    public static double getLowLimit(Misurazione.UnitaDiMisura ium) {
        return AppSettings.glicemiaMinMgdl.readFloat() / ium.fattore;
    }

    public static double getHighLimit(Misurazione.UnitaDiMisura ium) {
        return AppSettings.glicemiaMaxMgdl.readFloat() / ium.fattore;
    }

    public static int getUnitIndex() {
        return AppSettings.glicemiaUnitOfMeasure.readInt();
    }

    public static Misurazione.UnitaDiMisura getUnit() {
        // The unit is the enum constant at the stored index, so a stored index outside the enum's
        // range throws.
        return Misurazione.UnitaDiMisura.values()[getUnitIndex()];
    }
}
