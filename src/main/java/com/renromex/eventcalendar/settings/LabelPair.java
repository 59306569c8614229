/*
 * Mutable holder for a primary and a secondary text label, reachable as public fields and through
 * getters and setters.
 */
package com.renromex.eventcalendar.settings;

public class LabelPair {

    public  String primary ;
    public  String secondary ;

    public String getPrimary() {
        return primary;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }

    public String getSecondary() {
        return secondary;
    }

    public void setSecondary(String secondary) {
        this.secondary = secondary;
    }
}
