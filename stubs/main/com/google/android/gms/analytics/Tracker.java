// Stand-in for Play services' com.google.android.gms.analytics.Tracker, because
// play-services-analytics is not served. Sends nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
