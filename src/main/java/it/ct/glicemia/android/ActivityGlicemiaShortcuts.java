/*
 * A preference screen whose entries are loaded from the shortcuts XML resource.
 */
package it.ct.glicemia.android;

import it.ct.glicemia.R;

public class ActivityGlicemiaShortcuts extends ActivityGlicemiaPreferences {

    @Override
    public int getPreferencesResource() {
        return R.xml.activity_glicemia_shortcuts;
    }

}
