/*
 * Mutable pairing of a text name with an int value, reachable as public fields and through getters
 * and setters.
 */
package com.renromex.eventcalendar.settings;

public class NamedValue {
    public String name;
    public int value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
