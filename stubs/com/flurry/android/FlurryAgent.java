// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): only the members the
// app calls. Nothing leaves the device; events go to the log and the last one is kept in memory.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FlurryAgent {

    private static boolean logEnabled;
    private static boolean logEvents;
    private static String apiKey;
    public static String lastEvent;
    public static Map<String, String> lastParams;

    public static void init(Context context, String key) {
        apiKey = key;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    public static void logEvent(String event) {
        logEvent(event, null);
    }

    public static void logEvent(String event, Map<String, String> params) {
        lastEvent = event;
        lastParams = params == null ? null : new HashMap<String, String>(params);
        if (logEnabled && logEvents) {
            Log.d("FlurryAgent", event + (params == null ? "" : " " + params));
        }
    }
}
