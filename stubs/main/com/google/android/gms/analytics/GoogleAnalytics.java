// Stand-in for Play services' com.google.android.gms.analytics.GoogleAnalytics, because
// play-services-analytics is not served (only an empty facade). Records nothing, sends nowhere.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }

    /**
     * configResId is ignored, unlike Play services.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
