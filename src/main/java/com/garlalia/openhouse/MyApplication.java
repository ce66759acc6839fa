package com.garlalia.openhouse;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.orm.SugarApp;

import java.util.HashMap;

/**
 * The application named in the manifest. Sugar reaches its database through it, and it keeps one
 * analytics Tracker per TrackerName, made on first use.
 */
public class MyApplication extends SugarApp {

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            Tracker t = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }
}
