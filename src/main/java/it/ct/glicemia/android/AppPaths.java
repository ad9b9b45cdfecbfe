/*
 * Application-wide constants layered on AppSettings: storage paths built from the app data
 * directory and externalDir, a cutoff time, and four directory preference keys that all default to
 * externalDir.
 */
package it.ct.glicemia.android;

import android.os.Environment;

import it.ct.common.android.Key;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.TimeT;
import it.ct.glicemia.R;
import it.ct.glicemia_base.android.AppSettings;

import java.io.File;

public final class AppPaths extends AppSettings {

  public static final String dataDirectory = Environment.getDataDirectory().getAbsolutePath() + "/data/it.ct.glicemia";
  /**
   * The "Glicemia" folder under externalDir, joined with the platform separator.
   */
  public static final String glicemiaDirectory = LocalizedFormat.format("%1$s%2$s%3$s", new Object[] {externalDir, File.separator, "Glicemia"});
  public static final TimeT cutoffTime = new TimeT(28, 0, 0, 0);
  public static final Key[] directoryKeys = new Key[] {
    new Key(R.string.key_directory0, externalDir),
    new Key(R.string.key_directory1, externalDir),
    new Key(R.string.key_directory2, externalDir),
    new Key(R.string.key_directory3, externalDir)
  };

}
