package com.renromex.eventcalendar.listeners;

import com.renromex.eventcalendar.data.Event;

public interface ItemSelectionListener {
    /**
     * Receives the chosen action code together with the event it applies to.
     */
    public void onSelectionChanged(int action, Event event);

}
