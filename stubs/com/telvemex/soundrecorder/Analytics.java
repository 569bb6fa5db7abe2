/*
 * Stand-in for the analytics service (not to be had here): only the members the app calls, each of
 * which logs the event instead of sending it.
 */
package com.telvemex.soundrecorder;

import android.content.Context;
import android.util.Log;

public class Analytics {

    private static final String TAG = "Analytics";
    private static Analytics mAnalytics = null;

    public static Analytics getInstance(Context context) {
        if (mAnalytics == null) {
            mAnalytics = new Analytics();
        }
        return mAnalytics;
    }

    public void sendEvent(String category, String action) {
        Log.i(TAG, "event " + category + " " + action);
    }

    public void sendTimeEvent(String category, long time, String name, String label) {
        Log.i(TAG, "time event " + category + " " + time + " ms " + name + " " + label);
    }
}
