package com.google.android.gms.analytics;

/** Stand-in for the analytics interface that describes an uncaught exception. */
public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
