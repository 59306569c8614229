/*
 * Shows the list that EventListFragment.createView builds for list code 1, backed by
 * adapterExpired. When another activity returns a result, events are reloaded first and the
 * adapter is then told to redraw. A page refresh only redraws the adapter, after the superclass
 * has handled the refresh. Both paths skip the notify while the adapter is null.
 */
package com.renromex.eventcalendar.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;


public class ExpiredFragment extends EventListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
        super.onActivityResult(requestCode, resultCode, data);
		// Reload Events
		loadEvents(getActivity(), false);
		// Update adapter
		if (adapterExpired != null)
		adapterExpired.notifyDataSetChanged();
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        if (adapterExpired != null)
            adapterExpired.notifyDataSetChanged();


    }
}
