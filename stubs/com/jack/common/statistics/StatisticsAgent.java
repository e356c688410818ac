// Stand-in for the maker's analytics SDK entry point (com.jack.common.statistics.StatisticsAgent):
// the real one sends events to the analytics service; this one only logs each event name and map.
package com.jack.common.statistics;

import android.util.Log;

import java.util.Map;

public class StatisticsAgent {
    private static final String TAG = "StatisticsAgent";

    public static void onEvent(String eventName, Map<String, String> params) {
        Log.i(TAG, "onEvent " + eventName + " " + params);
    }

    public static void logEvent(String eventName, Map<String, String> params) {
        Log.i(TAG, "logEvent " + eventName + " " + params);
    }
}
