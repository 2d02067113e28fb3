package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Crashlytics crash reporting SDK, which can't be had here: starting it only logs.
 */
public class Crashlytics {
    public static void start(Context context) {
        Log.i("Crashlytics", "start");
    }
}
