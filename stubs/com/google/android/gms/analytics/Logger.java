package com.google.android.gms.analytics;

/** Stand-in for the analytics logger: keeps its log level, logs nothing. */
public class Logger {

    private int logLevel;

    /**
     * Stored only; nothing is logged.
     */
    public void setLogLevel(int level) {
        logLevel = level;
    }

    public static class LogLevel {
        public static final int VERBOSE = 0;
    }
}
