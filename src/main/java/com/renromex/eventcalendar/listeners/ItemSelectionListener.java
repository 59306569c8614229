package com.renromex.eventcalendar.listeners;

import com.renromex.eventcalendar.data.Event;

public interface ItemSelectionListener {
    /**
     * Receives the newly selected position together with the event at it.
     */
    public void onSelectionChanged(int newPos, Event oEvent);

}
