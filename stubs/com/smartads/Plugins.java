/*
 * Stand-in for the ad service's plug-in (not this project's code, and not to be had here): only the
 * members the app calls, each of which logs its call and shows no ad.
 */
package com.smartads;

import android.app.Activity;
import android.util.Log;
import android.widget.RelativeLayout;

import com.smartads.ads.AdBannerType;

public class Plugins {

    private static final String TAG = "Plugins";

    public static void onCreate(Activity activity) {
        Log.i(TAG, "onCreate " + activity.getLocalClassName());
    }

    public static void init(Activity activity) {
        Log.i(TAG, "init " + activity.getLocalClassName());
    }

    public static void onResume(Activity activity, String tag) {
        Log.i(TAG, "onResume " + tag);
    }

    public static void onPause(Activity activity, String tag) {
        Log.i(TAG, "onPause " + tag);
    }

    public static void adRequestBanner(Activity activity, AdBannerType type) {
        Log.i(TAG, "adRequestBanner " + type);
    }

    public static void setBannerPosition(Activity activity, RelativeLayout.LayoutParams params) {
        Log.i(TAG, "setBannerPosition bottomMargin=" + params.bottomMargin);
    }

    public static void adRequestNgs(Activity activity) {
        Log.i(TAG, "adRequestNgs " + activity.getLocalClassName());
    }

    public static void showGameAd(Activity activity, int index) {
        Log.i(TAG, "showGameAd " + index);
    }
}
