package com.google.android.gms.analytics;

import android.content.Context;

/** Stand-in for the Google Analytics reporting service: it sends nothing. */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;
    private int logLevel;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The logger; this stand-in is its own. */
    public GoogleAnalytics g() {
        return this;
    }

    /** Sets the log level. */
    public void a(int level) {
        logLevel = level;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
