package com.renromex.eventcalendar.notifications;

/**
 * Whether an alert screen is showing at the moment.
 */
public class AlertStatus {
    public static boolean alertShowing=false;
}
