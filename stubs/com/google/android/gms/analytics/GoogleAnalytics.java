package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics' entry point. 17.0.0's -impl artifact is not served; 8.4.0 is
 * served whole, but its basement clashes with play-services-base 16, which the app uses, and it
 * reports to Google's servers. Hands out trackers that keep what they are sent.
 */
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The configuration resource (R.xml.global_tracker) is only kept; nothing is sent anywhere. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
