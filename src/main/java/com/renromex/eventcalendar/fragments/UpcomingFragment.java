/*
 * Shows the list that EventListFragment.createView builds for list code 4, backed by
 * adapterUpcoming, and declares ItemSelectionListener. When an activity result arrives, events are
 * reloaded and the adapter is then notified. A page refresh notifies the adapter after the
 * superclass refresh, and both paths do nothing to a null adapter.
 */
package com.renromex.eventcalendar.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renromex.eventcalendar.listeners.ItemSelectionListener;

public class UpcomingFragment extends EventListFragment
        implements ItemSelectionListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
		// Reload Events
        loadEvents(getActivity(), false);
		// Update adapter
		if (adapterUpcoming != null)
        adapterUpcoming.notifyDataSetChanged();
    }


    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        if (adapterUpcoming != null)
            adapterUpcoming.notifyDataSetChanged();


    }

}
