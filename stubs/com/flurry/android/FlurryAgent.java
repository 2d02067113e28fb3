package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK, which can't be had here: it writes the events to the log
 * instead of sending them.
 */
public class FlurryAgent {
    private static final String LOG_TAG = "FlurryAgent";

    public static void init(Context context, String apiKey) {
        Log.i(LOG_TAG, "init " + apiKey);
    }

    public static void logEvent(String eventId) {
        Log.i(LOG_TAG, eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(LOG_TAG, eventId + " " + parameters);
    }
}
