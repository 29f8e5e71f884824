// Stand-in for Google Play services (a device service): an analytics tracker that keeps its hits in memory.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String screenName;

    Tracker() {
    }

    /** The screen that later hits are sent for. */
    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Keeps the hit, with the current screen name under "&cd". */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        hits.add(Collections.unmodifiableMap(hit));
    }
}
