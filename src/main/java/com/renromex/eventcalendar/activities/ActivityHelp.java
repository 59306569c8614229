/*
 * Shows one help layout chosen by the help_page_id extra (1 home, 4 calendar, 2 event). A touch
 * closes it unless EventUtils reports that page's help as already shown. With no extras, no layout
 * is set and any touch closes the activity.
 */
package com.renromex.eventcalendar.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import com.renromex.eventcalendar.R;
import com.renromex.eventcalendar.util.EventUtils;

public class ActivityHelp extends Activity {
	

	private boolean helpShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {

			int helpPage = bundle.getInt("help_page_id");

			EventUtils eventUtils = EventUtils.getInstance();
			helpShown = eventUtils.isHelpShown(this, helpPage);
			
			if (helpPage == 1) {
				setContentView(R.layout.activity_help_home);
			}
			else if (helpPage == 4) {
				setContentView(R.layout.activity_help_calendar);
			}
			else if (helpPage == 2) {
				setContentView(R.layout.activity_help_event);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (!helpShown) {
			finish();
		}
		return true;
	}

}
