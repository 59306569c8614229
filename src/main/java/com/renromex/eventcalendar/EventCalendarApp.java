/*
 * Application subclass that starts crash reporting when the process starts and builds one
 * analytics tracker the first time one is asked for. onCreate enables or disables the crash
 * reporter from a boolean resource. getTracker creates the tracker on its first call, installs an
 * exception reporter as the default uncaught exception handler and caches the tracker in a map. On
 * every call it re-enables the tracker's reporting flags and sets the current screen name.
 */
package com.renromex.eventcalendar;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.renromex.eventcalendar.reporting.ExceptionReportParser;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;

public class EventCalendarApp extends Application {


  /**
   * Keys for the tracker cache; getTracker only ever uses APP_TRACKER.
   */
  public enum TrackerId {
    APP_TRACKER, // Tracker used only in this app.
    GLOBAL_TRACKER,
    ECOMMERCE_TRACKER,
  }

  /**
   * Shown code touches this cache only inside the synchronized getTracker.
   */
  HashMap<EventCalendarApp.TrackerId, Tracker> mTrackers =
      new HashMap<EventCalendarApp.TrackerId, Tracker>();


  @Override
  public void onCreate() {
    super.onCreate();

    initCrashlytics();

  }

  /**
   * Synchronized so that two first calls cannot both find the map empty, which would build two
   * trackers and chain two exception reporters.
   */
  synchronized public Tracker getTracker(String screen) {

    EventCalendarApp.TrackerId trackerId = EventCalendarApp.TrackerId.APP_TRACKER;

    if (!mTrackers.containsKey(trackerId)) {

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        Tracker t;
        t = analytics.newTracker("UA-XXXXXXXX-X");
        ArrayList<String> appPackages = new ArrayList<String>();
        appPackages.add("com.renromex.eventcalendar");
        // Report uncaught exceptions through the tracker, chained to the
        // previous default handler; the parser uses the app's package to
        // pick out the relevant stack trace.
        ExceptionReporter exceptionReporter =
                    new ExceptionReporter(t, Thread.getDefaultUncaughtExceptionHandler(),
                            this);
        // The package list passed to the parser holds only this app's package name.
        exceptionReporter.setExceptionParser(new ExceptionReportParser(this,
                        appPackages));

        // Make exceptionReporter the new default UncaughtExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(exceptionReporter);

      mTrackers.put(trackerId, t);

    }
    // The flags and screen name are applied on every call, not only at creation, so each caller's
    // screen replaces the last one on the shared tracker.
    Tracker t = mTrackers.get(trackerId);

      t.enableExceptionReporting(true);
      t.enableAdvertisingIdCollection(true);
      t.enableAutoActivityTracking(true);

    t.setScreenName(screen);

    return t;
  }

  public void initCrashlytics() {
    // The resource says whether reporting is enabled, and the builder's disabled flag wants the
    // opposite, hence the negation.
    boolean disabled = !getResources().getBoolean(R.bool.is_crashlytics_enabled);
    CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(disabled).build();
    Fabric.with(this, new Crashlytics.Builder().core(core).build());
  }


}
