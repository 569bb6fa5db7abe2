package com;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.telvemex.soundrecorder.PhoneService;
import com.telvemex.soundrecorder.activities.SetActivity;

/**
 * The application. INITED tells the activities whether the ad plugin was already set up in this
 * process. PhoneService watches calls whenever call recording is on, which it is until the user
 * turns it off, so it is started here.
 */
public class MyApplication extends Application {

    public static boolean INITED = false;

    @Override
    public void onCreate() {
        super.onCreate();
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SetActivity.CALL_RECORDER, true)) {
            startService(new Intent(this, PhoneService.class));
        }
    }
}
