package com.renromex.eventcalendar.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.renromex.eventcalendar.R;
import com.renromex.eventcalendar.logging.FileLogger;
import com.renromex.eventcalendar.util.EventUtils;

import java.io.File;

public class ActivitySplash extends Activity {

	private static final String tag = ActivitySplash.class.getSimpleName();

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		String path = EventUtils.getInstance().getLogFilePath(this);
		File file = new File(path);
		String name = file.getName();
		// The log file is only reset when the file at the path has the logger's own file name.
		// The new log starts with the debug info. It runs on every launch, since the splash
		// itself is shown only on the first one.
		if (file != null && file.exists() &&
				name.equals(FileLogger.logFileName)) {
			file.delete();
			FileLogger.initialize(this);
			String debugInfo = EventUtils.getInstance().getDebugInfo(this);
			FileLogger.logInfo(tag, debugInfo);
		}
		// The splash layout and delay only run when shouldShowSplash returns false; otherwise the
		// home screen opens at once.
		if (! EventUtils.getInstance().shouldShowSplash( this )) {
			setContentView(R.layout.splash);
			// After one second the app opens the home screen and finishes, so Back does not return
			// to the splash.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent launchIntent = new Intent(ActivitySplash.this,
							ActivityHome.class);
					ActivitySplash.this.startActivity(launchIntent);
					ActivitySplash.this.finish();
				}
			}, 1000L);
			EventUtils.getInstance().saveSplashShownTime( this );
		} else {
			Intent launchIntent = new Intent(this, ActivityHome.class);
			startActivity(launchIntent);
			finish();
		}
	}
}
