package com.renromex.eventcalendar.reporting;

import android.content.Context;

import com.google.android.gms.analytics.ExceptionParser;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Describes an uncaught exception for the crash report: its class, its message and the first stack
 * frame inside one of the app's packages, e.g.
 * "NullPointerException: x (@EventUtils:getEventStatus:301) {main}".
 */
public class ExceptionReportParser implements ExceptionParser {

    private final Collection<String> packages;

    public ExceptionReportParser(Context context, Collection<String> packages) {
        this.packages = new ArrayList<String>(packages);
    }

    @Override
    public String getDescription(String threadName, Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
        if (cause.getMessage() != null) {
            description.append(": ").append(cause.getMessage());
        }
        StackTraceElement frame = findAppFrame(cause);
        if (frame != null) {
            String className = frame.getClassName();
            description.append(" (@").append(className.substring(className.lastIndexOf('.') + 1))
                    .append(':').append(frame.getMethodName())
                    .append(':').append(frame.getLineNumber()).append(')');
        }
        if (threadName != null) {
            description.append(" {").append(threadName).append('}');
        }
        return description.toString();
    }

    private StackTraceElement findAppFrame(Throwable throwable) {
        for (StackTraceElement frame : throwable.getStackTrace()) {
            for (String packageName : packages) {
                if (frame.getClassName().startsWith(packageName)) {
                    return frame;
                }
            }
        }
        return null;
    }
}
