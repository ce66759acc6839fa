// Stand-in for Google Analytics' Tracker: send writes the hit, with the screen name, to the log
// under the tag "Analytics".
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class Tracker {
    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.i("Analytics", mTrackingId + " screen=" + mScreenName + " " + new TreeMap<String, String>(params));
    }
}
