package it.ct.common.java;

import android.os.Environment;

import it.ct.common.R;
import it.ct.common.android.ApplicationT;
import it.ct.common.android.Key;

/**
 * Centralizes common constants.
 */
public class AppConstants {
    /** The absolute path to external SDCard folder. */
    public static final String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    /** The integer view formatter. */
    public static final NumericFormat integerFormat = new NumericFormat("#,##0");
    /** The decimal view formatter. */
    public static final NumericFormat decimalFormat = new NumericFormat("#,##0.###");
    /** The date view formatter. */
    public static final DateT.DateFormatter dateFormat = new DateT.DateFormatter("dd-MM-yyyy HH:mm:ss.SSS");

    /**
     * The key holding the Dropbox token.
     */
    public static final Key dropboxTokenKey = new Key(R.string.key_dropbox_token, "");
    /**
     * Defaults to true, unlike the other keys, whose default is an empty string.
     */
    public static final Key googleAnalyticsKey = new Key(R.string.key_google_analytics, true);
    public static final Key infoVersionKey = new Key(R.string.key_info_version, "");
    public static final Key infoRecordsKey = new Key(R.string.key_info_records, "");
    public static final Key infoModelKey = new Key(R.string.key_info_model, "");

    /**
     * Returns a string from resource id.
     */
    protected static String getString2(int id) {
        return ApplicationT.getInstance().getString(id);
    }
}
