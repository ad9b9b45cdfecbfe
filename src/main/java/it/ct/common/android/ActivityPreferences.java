/*
 * Base preference screen that builds its preferences from an XML resource supplied by the subclass
 * and keeps its controls in step with the saved values. onCreate asks the application to save its
 * data, applies a theme, inflates the resource, then calls initControls and updateControls once.
 * While the activity is resumed, it listens for changes to the screen's shared preferences. Each
 * change reinitializes the application and calls updateControls with the changed key. The helpers
 * find preferences by Key or by string key and change titles, summaries or click listeners, or
 * remove entries; each does nothing when the key is absent.
 */
package it.ct.common.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.LogT;

public abstract class ActivityPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Set in onCreate from the default shared preferences; it is null until then.
	 */
	private SharedPreferences sharedPreferences = null; 
	
	/**
	 * Last theme applied. Because it starts at 0, any non-zero value from the application is
	 * applied on first creation.
	 */
	private int currentTheme = 0;

	protected abstract int getPreferencesResource();
	
	public Preference getPreferenceByKey(Key key) {
		return this.findPreference(key.getName());
	}
	
	/**
	 * Searches depth-first, comparing by identity, through nested groups. Returns the direct
	 * parent of preference, or null when preference is not in the tree under group.
	 */
	private PreferenceGroup findGroupContaining(PreferenceGroup group, Preference preference) {
		for (int i=0; i<group.getPreferenceCount(); ++i) {
			Preference sub = group.getPreference(i);
			if (sub == preference) return group;
			
			if (PreferenceGroup.class.isInstance(sub)) {
				PreferenceGroup gsub = (PreferenceGroup) sub;
				gsub = this.findGroupContaining(gsub, preference);
				if (gsub != null) return gsub;
			}
		}
		
		return null;
	}
	
	protected PreferenceGroup getParentGroup(Preference preference) {
		return this.findGroupContaining(this.getPreferenceScreen(), preference);
	}

    /**
     * Does nothing when the preference is not found anywhere under the screen.
     */
    protected void removePreference(Preference preference) {

        PreferenceGroup preferenceGroup = this.getParentGroup(preference);
        if (preferenceGroup != null) preferenceGroup.removePreference(preference);
    }

    /**
     * Resolves the string resource to its key first, so stringId must name the preference's key
     * string.
     */
    protected void removePreferenceByResId (int stringId) {
        this.removePreference(this.getPreferenceManager().findPreference(this.getString(stringId)));
    }
	
	/**
	 * Hooks for subclasses. updateControls receives an empty key on the first call from onCreate
	 * and the changed key on later calls.
	 */
	public void initControls(SharedPreferences sharedPreferences) {}
	public void updateControls(SharedPreferences sharedPreferences, String key) {}
	
	protected void setPreferenceClickListener(Key key, Preference.OnPreferenceClickListener listener) {
		Preference preference =  this.getPreferenceByKey(key);
		if (preference != null)
			preference.setOnPreferenceClickListener(listener);
	}
	
	protected void setPreferenceTitle(Key key, String title) {
		this.setPreferenceTitle(key.getName(), title);
	}
	
	public void showError(Exception e) {
		LogT.error(LocalizedFormat.format("%1$s, %2$s", e.getMessage(), Log.getStackTraceString(e)));
		Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
	}
	
	protected SharedPreferences getSharedPrefs() {
		return this.sharedPreferences;
	}
	
	protected void setPreferenceTitle(String key, String title) {
		Preference preference =  this.findPreference(key);
		if (preference != null)
			preference.setTitle(title);
	}
	
	protected void setPreferenceSummary(Key key, String title) {
		this.setPreferenceSummary(key.getName(), title);
	}
	
	protected void setPreferenceSummary(String key, String summary) {
		Preference preference =  this.findPreference(key);
		if (preference != null)
			preference.setSummary(summary);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogT.debug("Preferences: Saving data");
		ApplicationT.getInstance().saveData();
		
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		LogT.debug("Preferences: Setting theme");
		int dataVersion = ApplicationT.getInstance().getDataVersion();
		// setTheme has to come before super.onCreate so the theme is in place before the window's
		// views are built.
		if (currentTheme != dataVersion) {
			this.setTheme(dataVersion);
			currentTheme = dataVersion;
		}
		
		super.onCreate(savedInstanceState);
		
		LogT.debug("Preferences: Setting layout");
		// Inflating the preferences needs the base onCreate to have run first.
		this.addPreferencesFromResource(this.getPreferencesResource());
		
		LogT.debug("Preferences: Initcontrols");
		this.initControls(this.sharedPreferences);
		
		LogT.debug("Preferences: Updating controls");
		this.updateControls(this.sharedPreferences, "");
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // The listener is registered in onResume and removed here, so changes made while paused
	    // produce no callback.
	    this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		LogT.debug(LocalizedFormat.format("Preferences: Modified '%1$s'", key));
		try {
			// A failure here is only shown to the user; updateControls still runs below.
			ApplicationT.getInstance().reinitialize();
		} catch (Exception e) {
			this.showError(e);
		}
		this.updateControls(sharedPreferences, key);
	}
}
