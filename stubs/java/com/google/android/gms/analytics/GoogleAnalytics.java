// Stand-in for Google Play services' GoogleAnalytics: play-services-analytics is not served whole here.
// It has only the calls BastappApplication makes, builds plain trackers and sends nothing.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /**
     * Empty here; the real call reports activity starts automatically.
     */
    public void enableAutoActivityReports(Application application) {
    }
}
