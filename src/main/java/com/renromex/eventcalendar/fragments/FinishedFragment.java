/*
 * Shows the list that EventListFragment.createView builds for list code 0, backed by
 * adapterFinished, and declares ItemSelectionListener. When another activity returns a result,
 * loadEvents runs before the adapter is notified. A page refresh notifies the adapter once the
 * superclass has run its own refresh, and a null adapter is skipped on both paths.
 */
package com.renromex.eventcalendar.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renromex.eventcalendar.listeners.ItemSelectionListener;

public class FinishedFragment extends EventListFragment
        implements ItemSelectionListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Reload Events
        loadEvents(getActivity(), false);
        // Update adapter
        if (adapterFinished != null)
            adapterFinished.notifyDataSetChanged();
    }


    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        if (adapterFinished != null)
            adapterFinished.notifyDataSetChanged();
    }
}
