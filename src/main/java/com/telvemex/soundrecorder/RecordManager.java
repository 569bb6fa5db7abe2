/*
 * Process-wide singleton that holds the recording state shared between services and screens. It
 * keeps the recording, paused and skip flags, the call-recording flag, the elapsed time and a
 * level value, and it relays showAd to a registered activity and fragment. The single instance is
 * created on the first getInstance call and keeps its state for as long as the class is loaded.
 */
package com.telvemex.soundrecorder;

import android.content.Context;

import com.telvemex.soundrecorder.activities.RecordMainActivity;
import com.telvemex.soundrecorder.fragments.RecordFragment;

public class RecordManager {

    private static  RecordManager mManager = null;
    private boolean mIsRecording = false;
    private boolean mIsPause = false ;
    private boolean mIsSkip = false ;
    /**
     * PhoneService's timer reads this value as seconds.
     */
    private int mTime = 0 ;
    private double db = 0;

    public void setDb(double db){
        this.db = db ;
    }

    public double getDb(){
        return db ;
    }

    /**
     * Set by PhoneService when a call recording starts and cleared when it is saved.
     */
    private boolean mIsCallRecording = false;
    private Context mContext = null;
    private RecordMainActivity mMainAty = null ;
    private RecordFragment recordFragment = null;

    /**
     * Intent extra key that carries one of the four command codes below to RecordingService.
     */
    public static final String RECORD_KEY = "state";

    public static final int START_RECORD = 1;
    public static final int PAUSE_RECORD = 2;
    public static final int CANCEL_RECORD = 3;
    public static final int SAVE_RECORD = 4;

    public void setRecordFragment(RecordFragment recordFragment){
        this.recordFragment = recordFragment;
    }

    public void setMainAty(RecordMainActivity mainAty){
        mMainAty = mainAty;
    }

    public void setContext(Context context){
        mContext = context;
    }

    public static RecordManager getInstance(){

        if (mManager == null){
            mManager = new RecordManager();
        }

        return mManager;
    }

    public void setTime(int time){
        mTime = time;
    }

    /**
     * Forwards to whichever of the activity and fragment is registered; either one may be null.
     */
    public void showAd() {
        if (mMainAty!=null) {
            mMainAty.showAd();
        }
        if (recordFragment != null){
            recordFragment.setButtonVisible();
        }
    }

    public int getTime(){
        return mTime;
    }

    public boolean IsRecording(){
        return mIsRecording;
    }

    public void setRecordState(boolean state){
        mIsRecording = state;
    }

    public void setPauseState(boolean pause){
        mIsPause = pause;
    }

    public boolean IsPause(){
        return mIsPause;
    }

    public boolean IsSkip(){
        return mIsSkip;
    }

    public void setSkipState(boolean skip){
        mIsSkip = skip;
    }

    public boolean IsCallRecording(){
        return mIsCallRecording;
    }

    public void setCallRecordingState(boolean state){
        mIsCallRecording = state;
    }

}
