package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stands in for Google Analytics' tracker: with no server to reach, each hit goes to the log. */
public class Tracker {

    public static final String TAG = "GoogleAnalytics";

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    /** Kept and sent with every later hit. */
    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new LinkedHashMap<>();
        sent.put("trackingId", mTrackingId);
        // The screen is added even when null, unlike Google Analytics, which sends only fields
        // that were set.
        sent.put("screen", mScreenName);
        sent.putAll(hit);
        Log.i(TAG, sent.toString());
    }
}
