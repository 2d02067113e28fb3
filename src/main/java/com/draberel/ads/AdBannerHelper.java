/*
 * Builds banners and limits how often full-screen ads appear. Each factory creates a Google-backed
 * banner with no delegate, so callers learn about loading only through getState. A counter kept in
 * private preferences decides when a full-screen ad may be shown.
 */
package com.draberel.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdSize;
import com.draberel.android_tools.ActivityTools;

public class AdBannerHelper {
    private static final String PREFS_NAME = "AdsSettings";
    private static final String FULLSCREEN_TIME_KEY = "fullscreen_time";
    private static final int FULLSCREEN_NUM_TIME = 5;

    public static AdBanner createBanner(Activity activity, String adUnitId)
    {
        AdSize adViewSize = AdSize.SMART_BANNER;
        if (ActivityTools.isTablet(activity)) {
            adViewSize = AdSize.FULL_BANNER;
        }
        return new GoogleAdBanner(activity, null, adUnitId, adViewSize);
    }

    public static AdBanner createFullScreenBanner(Activity activity, String adUnitId)
    {
        return new GoogleFullScreenAdBanner(activity, null, adUnitId);
    }

    public static boolean isTimeToShowFullScreenBanner(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The counter defaults to 1. Calls one to four advance it to 2 through 5 and return false.
        // The fifth call reads 5, resets the counter to 1 and returns true, so every fifth call
        // returns true.
        int time = settings.getInt(FULLSCREEN_TIME_KEY, 1);
        boolean bTime = false;
        if (time == FULLSCREEN_NUM_TIME) {
            time = 1;
            bTime = true;
        }
        else time++;

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(FULLSCREEN_TIME_KEY, time);
        editor.apply();

        return bTime;
    }
}
