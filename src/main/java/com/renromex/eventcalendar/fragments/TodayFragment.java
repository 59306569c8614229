/*
 * Shows the list that EventListFragment.createView builds for list code 2, backed by adapterToday.
 * An activity result reloads events and then notifies the adapter. A page refresh only notifies
 * it, after the superclass refresh, and both paths skip a null adapter.
 */
package com.renromex.eventcalendar.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;


public class TodayFragment extends EventListFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Reloads events after the superclass call.
        super.onActivityResult(requestCode, resultCode, data);
        // Reload Events
        loadEvents(getActivity(), false);

        // Update adapter
        if (adapterToday != null)
            adapterToday.notifyDataSetChanged();
    }


    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        if (adapterToday != null)
            adapterToday.notifyDataSetChanged();
    }

}
