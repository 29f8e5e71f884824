// Stand-in for Google Play services (a device service): Google Analytics. Hits are kept in memory by the
// trackers; there is one tracker per configuration resource, so a test can read what the app sent.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Map<Integer, Tracker> trackers = new HashMap<Integer, Tracker>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The tracker of the configuration in the given XML resource. */
    public synchronized Tracker newTracker(int configResId) {
        Tracker tracker = trackers.get(configResId);
        if (tracker == null) {
            tracker = new Tracker();
            trackers.put(configResId, tracker);
        }
        return tracker;
    }
}
