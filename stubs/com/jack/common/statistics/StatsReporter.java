// Stand-in for the maker's analytics reporter (com.jack.common.statistics.StatsReporter): the real
// one sends events to the analytics service; this one only logs each event name and map.
package com.jack.common.statistics;

import android.util.Log;

import java.util.Map;

public class StatsReporter {
    private static final String TAG = "StatsReporter";

    public static void reportEvent(String eventName, Map<String, String> params) {
        Log.i(TAG, "reportEvent " + eventName + " " + params);
    }
}
