/*
 * Static wrapper over Flurry: init starts the agent with the configured key, and both logEvent
 * forms forward an event title, one of them with string parameters.
 */
package com.brinerix.avdownloader.common;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class Analytics {

    public static void init(Context context)
    {
        FlurryAgent.init(context, Config.FLURRY_API_KEY);
    }

    public static void logEvent(String eventTitle)
    {
        FlurryAgent.logEvent(eventTitle);
    }

    public static void logEvent(String eventTitle, Map<String, String> parameters)
    {
        FlurryAgent.logEvent(eventTitle, parameters);
    }
}
