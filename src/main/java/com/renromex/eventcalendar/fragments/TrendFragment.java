/*
 * Provides a page that shows a SecondaryChartView built from the section titles in AppSettings and
 * the event colours in ThemeColors. onCreateView inflates the same fragment_graph layout that the
 * primary chart page uses and adds the chart as a child that fills it.
 */
package com.renromex.eventcalendar.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renromex.eventcalendar.R;
import com.renromex.eventcalendar.chart.SecondaryChartView;
import com.renromex.eventcalendar.settings.AppSettings;
import com.renromex.eventcalendar.settings.ThemeColors;

public class TrendFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                                     Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container.
        ViewGroup layout = (ViewGroup)(inflater.inflate(R.layout.fragment_graph, container, false));
        SecondaryChartView secondaryChartView =
                new SecondaryChartView(getActivity(),
                        AppSettings.sectionTitles,
                        ThemeColors.eventColors);
        // FILL_PARENT in both directions makes the chart take up the entire inflated layout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layout.addView(secondaryChartView, params);
        return layout;
    }

}
