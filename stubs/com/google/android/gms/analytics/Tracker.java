package com.google.android.gms.analytics;

import java.util.Map;

/** Stand-in for the analytics Tracker: keeps its settings and the last hit, sends nothing. */
public class Tracker {

    private final String trackingId;
    private String screenName;
    private boolean exceptionReporting;
    private boolean advertisingIdCollection;
    private boolean autoActivityTracking;
    private Map<String, String> lastHit;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screen) {
        screenName = screen;
    }

    /**
     * Only stores the flag; the library's tracker installs an ExceptionReporter as the default
     * uncaught handler.
     */
    public void enableExceptionReporting(boolean enabled) {
        exceptionReporting = enabled;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    /** Sends a hit: this stand-in only keeps it. */
    public void send(Map<String, String> hit) {
        lastHit = hit;
    }
}
