/*
 * Reuses all of ActivityGlicemiaPreferences's behaviour and changes only the preference XML layout
 * it loads.
 */
package it.ct.glicemia.android.preferences;

import android.annotation.SuppressLint;

import it.ct.common.java.Maintain;
import it.ct.glicemia.R;

@SuppressLint("ExportedPreferenceActivity")
@Maintain
public class ActivityStatisticsPreferences extends ActivityGlicemiaPreferences {
    @Override
    public int getLayoutId() {
        return R.xml.activity_glicemia_statistics_preferences;
    }
}
