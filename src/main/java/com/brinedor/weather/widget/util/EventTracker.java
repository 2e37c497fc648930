/*
 * Formats one event and its params into a single info log line.
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

import java.util.Arrays;

/**
 * Writes the widget's events to the log; the analytics backend they were meant for is outside
 * this app.
 */
public class EventTracker {

    private static final String TAG = "EventTracker";

    /**
     * @param params key, value pairs that describe the event
     */
    public static void logEvent(String event, String... params) {
        // Example: logEvent("open", "from", "widget") logs "open [from, widget]". With no params
        // only the event name is logged.
        Log.i(TAG, params.length == 0 ? event : event + " " + Arrays.toString(params));
    }
}
