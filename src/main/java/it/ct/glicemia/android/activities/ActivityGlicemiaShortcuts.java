/*
 * Reuses the glicemia preferences screen, changing only its layout id to point at the shortcuts
 * XML resource.
 */
package it.ct.glicemia.android.activities;

import it.ct.common.java.Maintain;
import it.ct.glicemia.R;
import it.ct.glicemia.android.preferences.ActivityGlicemiaPreferences;

@Maintain
public class ActivityGlicemiaShortcuts extends ActivityGlicemiaPreferences {
	
	@Override
	public int getLayoutId() 
	{
		return R.xml.activity_glicemia_shortcuts;
	}

}
