/*
 * Shows the list that EventListFragment.createView builds for list code 3, backed by
 * adapterTomorrow, and declares ItemSelectionListener. An activity result reloads the events
 * through loadEvents and then notifies the adapter. A page refresh notifies it after the
 * superclass has refreshed, and no notify happens while the adapter is null.
 */
package com.renromex.eventcalendar.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renromex.eventcalendar.listeners.ItemSelectionListener;

public class TomorrowFragment extends EventListFragment
        implements ItemSelectionListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, 3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
		// Reload Events
        loadEvents(getActivity(), false);
		// Update adapter
        if (adapterTomorrow != null)
 		adapterTomorrow.notifyDataSetChanged();
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        if (adapterTomorrow != null)
        adapterTomorrow.notifyDataSetChanged();


    }

}
