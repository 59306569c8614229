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

    /** Sets the screen name. */
    public void a(String screen) {
        screenName = screen;
    }

    /** Enables exception reporting. */
    public void c(boolean enabled) {
        exceptionReporting = enabled;
    }

    /** Enables advertising id collection. */
    public void b(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    /** Enables automatic activity tracking. */
    public void a(boolean enabled) {
        autoActivityTracking = enabled;
    }

    /** Sends a hit: this stand-in only keeps it. */
    public void a(Map<String, String> hit) {
        lastHit = hit;
    }
}
