/*
 * Provides a page that shows a PrimaryChartView built from the priority labels in AppSettings and
 * the priority colours in ThemeColors. onCreateView inflates the shared fragment_graph layout and
 * places the chart inside it as a full-size child.
 */
package com.renromex.eventcalendar.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renromex.eventcalendar.R;
import com.renromex.eventcalendar.chart.PrimaryChartView;
import com.renromex.eventcalendar.settings.AppSettings;
import com.renromex.eventcalendar.settings.ThemeColors;

public class ChartFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                                     Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment machinery attaches the returned
        // view to container itself.
        ViewGroup layout = (ViewGroup)(inflater.inflate(R.layout.fragment_graph, container, false));
        PrimaryChartView primaryChartView =
                new PrimaryChartView(getActivity(),
                        AppSettings.priorityLabels,
                        ThemeColors.priorityColors);
        // Both dimensions fill the parent, so the chart covers the whole inflated layout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layout.addView(primaryChartView, params);
        return layout;
    }

}
