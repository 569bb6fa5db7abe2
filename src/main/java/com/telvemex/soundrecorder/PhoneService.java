/*
 * Shows an overlay window during phone calls from which the user starts a call recording and later
 * saves it, either as a full-width panel or as a small floating button. Call states arrive through
 * PhoneListener, registered in onCreate, and outgoing numbers through mPhoneReceiver. Both fill
 * mPhone and the number and name views, then ShowCallRecorderView picks the overlay mode from the
 * number's state in DBHelper. Recording runs by starting RecordingService with RecordManager
 * codes, while RecordManager's shared flags and elapsed time drive the button logic and the timer
 * text. When the call goes idle, the overlay is removed, any call recording is saved, and a remark
 * screen or the file list may be opened.
 */
package com.telvemex.soundrecorder;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvemex.soundrecorder.activities.FileViewerActivity;
import com.telvemex.soundrecorder.activities.PhoneRemarkActivity;

import java.io.File;

/**
 * Service that shows an overlay during calls, full-width panel or small floating button, to start
 * and save a call recording. It watches call state through PhoneListener and outgoing calls
 * through mPhoneReceiver.
 */
public class PhoneService extends Service implements View.OnClickListener,View.OnTouchListener {
    private WindowManager mWindowManager = null ;
    private SharedPreferences mSetPre = null ;
    private View mContentView = null;
    private ImageView mRecorderBtn = null;
    private PhoneListener mPhoneListener =  null;
    private TelephonyManager telephonyManager = null;
    private WindowManager.LayoutParams localLayoutParams = null;
    private Handler mHandler = new Handler();
    /**
     * Set when a recording starts from the button or is saved at IDLE. IDLE reads it to pick the
     * follow-up screen and passes it as "IsRecorder", and IDLE and RINGING both reset it.
     */
    private boolean mIsSave = false;

    /**
     * Press offset inside the view, taken at ACTION_DOWN and subtracted from raw coordinates so
     * the window follows the finger without jumping by that offset.
     */
    private float mTouchX ;
    private float mTouchY ;
    /**
     * Latest raw touch position, with y shifted up by the status bar height so it matches the
     * window's y coordinate.
     */
    private float x;
    private float y;
    /**
     * Press position, compared with the release position at ACTION_UP to tell a tap from a drag.
     */
    private float mStartX ;
    private float mStartY ;

    /**
     * Read once in onCreate and used as drag bounds and for the panel fit check in FloatBtnClick.
     */
    private int mScreenHeight = 0;
    private int mScreenWidth = 0;

    private TextView mPhoneNumber = null;
    private TextView mPhoneName = null;
    private RelativeLayout mRecorderLayout = null;
    private RelativeLayout mRecorderFloatLayout = null;
    private ImageView mFloatRecorderBtn = null;
    private float density;
    private String mPhone = "";
    private DBHelper mDbHelper = null ;
    private TextView mRecorderTime = null;

    private  StringBuffer stringBuffer = null ;
    /**
     * Formats RecordManager's time as MM:SS and re-posts itself every 100 ms until removeCallbacks
     * stops it. For example, time 125 gives minute 2 and second 5, so "02:05". Minutes above 99
     * simply grow wider, so 6000 gives "100:00".
     */
    private Runnable mTimeRunnable = new Runnable() {
        @Override
        public void run() {
            int time = RecordManager.getInstance().getTime();
            int second = time%60;
            int minute = time/60;

            stringBuffer = new StringBuffer();

            if (minute<10){
                stringBuffer.append("0"+minute+":");
            }else{
                stringBuffer.append(minute+":");
            }

            if (second<10){
                stringBuffer.append("0"+second);
            }else{
                stringBuffer.append(second);
            }

            if (mRecorderTime != null)
                mRecorderTime.setText(stringBuffer.toString());
            mHandler.postDelayed(mTimeRunnable,100);
        }
    };

    /**
     * Handles outgoing calls only while the "call_recorder" preference is on or unset. It stores
     * the dialled number and shows the overlay at once, before any OFFHOOK event.
     */
    private BroadcastReceiver mPhoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL") && mSetPre.getBoolean("call_recorder",true)){
                mIsCall = true ;
                String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                mPhone = number ;
                if (number !=null){
                    mPhoneNumber.setText(number);
                    // The contact name is "" when no contact matches, so the text then starts with
                    // the space before the style.
                    mPhoneName.setText(getDisplayNameByPhone(PhoneService.this,number)+" "+mDbHelper.getPhoneStyleByNumber(number));
                }
                int numberState = mDbHelper.getPhoneStateByNumber(mPhone);
                ShowCallRecorderView(numberState);
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
       // Binding is not supported, so the service can only be started.
       return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // All setup lives in onCreate, so repeated start requests add nothing beyond the default
        // behaviour.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        // density must be read before getParams runs, because getParams sizes the panel from it.
        // The views must also be found before the listener and receiver are registered, since
        // their callbacks write to them.
        super.onCreate();
        mDbHelper = new DBHelper(this);
        mPhoneListener = new PhoneListener();
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;

        mSetPre = PreferenceManager.getDefaultSharedPreferences(this);
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Inflated without a parent because the view becomes the root of its own overlay window.
        mContentView = LayoutInflater.from(this).inflate(R.layout.phone_corder_dialog_layout,null);

        density = getResources().getDisplayMetrics().density;

        mRecorderTime = mContentView.findViewById(R.id.recorder_time);
        mFloatRecorderBtn = mContentView.findViewById(R.id.float_recorder_btn);
        mRecorderLayout = mContentView.findViewById(R.id.recorder_layout);
        mRecorderFloatLayout = mContentView.findViewById(R.id.float_layout);
        mPhoneNumber = mContentView.findViewById(R.id.phone_number);
        mPhoneName = mContentView.findViewById(R.id.phone_name);
        mContentView.findViewById(R.id.close_btn).setOnClickListener(this);
        mContentView.setOnTouchListener(this);
        mRecorderBtn = mContentView.findViewById(R.id.recorder_btn);
        mRecorderBtn.setOnClickListener(this);
        // Initial position: the left edge, 10 dp below the top.
        localLayoutParams = getParams(0, (int) (10* density));
        telephonyManager.listen(mPhoneListener,PhoneStateListener.LISTEN_CALL_STATE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        registerReceiver(mPhoneReceiver,intentFilter);
    }

    private final class PhoneListener extends PhoneStateListener{

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // mPhone keeps the number of the call, from RINGING or the outgoing call broadcast;
            // events without a number, as OFFHOOK and IDLE of an outgoing call, leave it.
            if (!TextUtils.isEmpty(incomingNumber)) {
                mPhone = incomingNumber;
            }
            super.onCallStateChanged(state, incomingNumber);
            switch (state){
                case TelephonyManager.CALL_STATE_IDLE:
                    try {
                        // removeView throws when the view is not attached, for example when the
                        // preference kept it hidden or a save click already removed it. That
                        // exception is caught here.
                        mWindowManager.removeView(mContentView);
                    }catch (Exception e){e.printStackTrace();}
                    // Saves only when RecorderBtnClick started a call recording. The flag is then
                    // cleared so a later IDLE does not save again.
                    if (RecordManager.getInstance().IsCallRecording()){
                        Intent intent = new Intent(PhoneService.this, RecordingService.class);
                        intent.putExtra(RecordManager.RECORD_KEY,RecordManager.SAVE_RECORD);
                        startService(intent);
                        mIsSave = true ;
                        RecordManager.getInstance().setCallRecordingState(false);
                        // mOffhookTime is set at OFFHOOK while "call_recorder" is on, so this is the
                        // time since the call was answered.
                        Analytics.getInstance(getApplicationContext()).sendTimeEvent("InApp",System.currentTimeMillis() - mOffhookTime,"通话界面","通话时长");
                    }

                    // An unknown number (state 0) on a tracked call opens the remark screen, with
                    // the save flag passed along. Otherwise, if a recording was made or saved, the
                    // file list opens.
                    int numberState = mDbHelper.getPhoneStateByNumber(mPhone);
                    if (numberState == 0 && mIsCall){
                        Intent intent = new Intent(PhoneService.this,PhoneRemarkActivity.class) ;
                        intent.putExtra("phoneNumber", mPhone);
                        intent.putExtra("IsRecorder", mIsSave);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }else if(mIsSave){
                        Intent intent = new Intent(PhoneService.this,FileViewerActivity.class) ;
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("fromPhone",true);
                        startActivity(intent);
                    }
                    // Stops the timer and clears both flags so the next call starts from a clean
                    // state.
                    mHandler.removeCallbacks(mTimeRunnable);
                    mIsSave = false;
                    mIsCall = false;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // mIsCall is set even when the preference is off, so IDLE can still open the
                    // remark screen for an unknown number.
                    mIsSave = false;
                    mIsCall = true;
                    if (mSetPre.getBoolean("call_recorder",true)) {
                        int  ringingNumberState = mDbHelper.getPhoneStateByNumber(mPhone);
                        // String.valueOf shows "null" when no number was delivered.
                        mPhoneNumber.setText(String.valueOf(incomingNumber));
                        mPhoneName.setText(getDisplayNameByPhone(PhoneService.this, incomingNumber)+" "+mDbHelper.getPhoneStyleByNumber(incomingNumber));
                        ShowCallRecorderView(ringingNumberState);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Like the other "call_recorder" checks, this counts as on when never set.
                    if (mSetPre.getBoolean("call_recorder",true)) {
                        mOffhookTime = System.currentTimeMillis();
                    }
                    break;
            }
        }
    }

    /**
     * Resets the overlay to its not-recording look, then picks the mode. State 1 gives the 80 dp
     * floating button; any other value gives the full-width panel, 180 dp tall. If addView throws,
     * for example because the view is already attached after a second ringing event, the exception
     * is caught and logged.
     */
    private void ShowCallRecorderView(int state) {
                mRecorderTime.setVisibility(View.INVISIBLE);
                mRecorderBtn.setImageResource(R.drawable.call_recorder_start_img);
                mFloatRecorderBtn.setBackgroundResource(R.drawable.recorder_float_start_btn);

        if (state == 1) {
            mRecorderLayout.setVisibility(View.GONE);
            mRecorderFloatLayout.setVisibility(View.VISIBLE);
            localLayoutParams.width = (int) (80 * density) ;
            localLayoutParams.height = (int) (80 * density) ;
        }else{
            mRecorderLayout.setVisibility(View.VISIBLE);
            mRecorderFloatLayout.setVisibility(View.GONE);
            // updateViewPosition relies on MATCH_PARENT to tell full-panel mode from floating mode.
            localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT ;
            localLayoutParams.height = (int) (180 * density) ;
        }

        try {
            mWindowManager.addView(mContentView, localLayoutParams);
            Analytics.getInstance(getApplicationContext()).sendEvent("InApp","展示通话界面");
        }catch (Exception e){e.printStackTrace();}

    }

    /**
     * Builds a non-focusable overlay so the keyboard and the call screen keep input focus.
     * FLAG_NOT_TOUCH_MODAL lets touches outside the overlay reach the windows behind it. The width
     * and height are the full-panel defaults, which ShowCallRecorderView may replace.
     */
    private WindowManager.LayoutParams getParams(int x, int y) {
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
        localLayoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        localLayoutParams.format = PixelFormat.RGBA_8888;
        localLayoutParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        localLayoutParams.gravity =  Gravity.LEFT | Gravity.TOP;  // 调整悬浮窗口至左上角
        // 以屏幕左上角为原点，设置x、y初始值
        localLayoutParams.x = x;
        localLayoutParams.y = y;

        localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        localLayoutParams.height = (int) (180 * density) ;

        return localLayoutParams;
    }



    /**
     * Acts only while the preference is on. With nothing recording, paused or skipped, it starts a
     * call recording, switches the icons to the stop look and starts the timer. If a recording is
     * running, it saves it, removes the overlay and stops the timer. A paused or skipped state
     * with no recording running does nothing.
     */
    private void RecorderBtnClick() {
        Intent intent = new Intent(this, RecordingService.class);
        if (mSetPre.getBoolean("call_recorder",true)) {
            if (!RecordManager.getInstance().IsRecording() && !RecordManager.getInstance().IsPause() && !RecordManager.getInstance().IsSkip()) {
                // Uses the "save_dir" preference, falling back to a SoundRecorder folder on
                // external storage. mkdir creates only the last folder, so its parent must already
                // exist.
                File folder = new File(mSetPre.getString("save_dir", Environment.getExternalStorageDirectory().getAbsolutePath() + "/SoundRecorder/"));
                if (!folder.exists()) {
                    //folder doesn't exist, create the folder
                    folder.mkdir();
                }
                Analytics.getInstance(getApplicationContext()).sendEvent("InApp","CallRecording");
                RecordManager.getInstance().setCallRecordingState(true);
                intent.putExtra(RecordManager.RECORD_KEY, RecordManager.START_RECORD);
                startService(intent);
                mRecorderBtn.setImageResource(R.drawable.call_save_btn);
                mFloatRecorderBtn.setBackgroundResource(R.drawable.recorder_float_stop_btn);
                mRecorderTime.setVisibility(View.VISIBLE);
                mHandler.postDelayed(mTimeRunnable,100);

                // Setting this here makes IDLE open the file list when no remark screen is needed.
                mIsSave = true;
            } else {
                if (RecordManager.getInstance().IsRecording()) {
                    intent.putExtra(RecordManager.RECORD_KEY, RecordManager.SAVE_RECORD);
                    startService(intent);
                    mWindowManager.removeView(mContentView);
                    RecordManager.getInstance().setCallRecordingState(false);
                    mHandler.removeCallbacks(mTimeRunnable);
                }
            }
        }
    }

    /**
     * True from RINGING or the outgoing-call broadcast until IDLE.
     */
    private boolean mIsCall = false ;
    /**
     * Stays 0 until the first OFFHOOK with the preference on.
     */
    private long mOffhookTime = 0;
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.close_btn:
                localLayoutParams.width = (int) (80 * density) ;
                localLayoutParams.height = (int) (80 * density) ;
                mRecorderFloatLayout.setVisibility(View.VISIBLE);
                mRecorderLayout.setVisibility(View.GONE);
                mWindowManager.updateViewLayout(mContentView, localLayoutParams);
                break;

            case R.id.recorder_btn:
                RecorderBtnClick();
                break;

            case R.id.float_recorder_btn:
                FloatBtnClick();
                break;
        }
    }

    /**
     * Expands to the full-width panel at the left edge. If the panel would reach past the screen
     * bottom at the current y, it moves to the top. For example, with density 3 the panel is 540
     * px tall, so y 1500 on a 1920 px screen gives 2040, which is too low, and y becomes 0.
     */
    private void FloatBtnClick(){
        localLayoutParams.x = 0 ;
        if (localLayoutParams.y + (int)(180 * density)> mScreenHeight){
            localLayoutParams.y =  0 ;
        }
        localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT ;
        localLayoutParams.height = (int) (180 * density) ;
        mRecorderFloatLayout.setVisibility(View.GONE);
        mRecorderLayout.setVisibility(View.VISIBLE);
        mWindowManager.updateViewLayout(mContentView, localLayoutParams);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Rect frame = new Rect();
        mContentView.getWindowVisibleDisplayFrame(frame);
        // The visible frame's top is taken as the status bar height.
        int statusBarHeight = frame.top;
        // 获取相对屏幕的坐标，即以屏幕左上角为原点
        x = event.getRawX();
        y = event.getRawY() - statusBarHeight; // statusBarHeight是系统状态栏的高度

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchX = event.getX();
                mTouchY = event.getY();
                mStartX = x ;
                mStartY = y ;
                break;
            case MotionEvent.ACTION_MOVE:
                updateViewPosition();
                break;
            case MotionEvent.ACTION_UP:
                // Offsets are cleared after each gesture; the next ACTION_DOWN sets them again.
                mTouchX = mTouchY= 0;
                // A release within 5 px of the press, while in floating mode, counts as a tap and
                // expands the panel; a drag in any direction does not.
                if (Math.abs(x - mStartX) < 5 && Math.abs(y - mStartY) < 5 && mRecorderFloatLayout.getVisibility() == View.VISIBLE){
                    FloatBtnClick();
                }
                break;
        }

        return true;
    }

    /**
     * The full-width panel moves only vertically, and only while its top stays below 0 and its
     * bottom above the screen height. The floating button moves on both axes inside the screen. A
     * move that would leave these bounds is skipped entirely, not clamped. For example, a 240 px
     * button on a 1080 px wide screen needs x - mTouchX between 0 and 840.
     */
    private void updateViewPosition(){
        if (localLayoutParams.width == WindowManager.LayoutParams.MATCH_PARENT){
            if (y - mTouchY>0 && y - mTouchY + localLayoutParams.height < mScreenHeight) {
                localLayoutParams.y = (int) (y - mTouchY);
                mWindowManager.updateViewLayout(mContentView, localLayoutParams);
            }
        }else{
            if (x - mTouchX>0 && x - mTouchX < mScreenWidth - localLayoutParams.width && y - mTouchY>0 && y - mTouchY < mScreenHeight - localLayoutParams.height) {
            localLayoutParams.x = (int) (x - mTouchX);
            localLayoutParams.y = (int) (y - mTouchY);
            mWindowManager.updateViewLayout(mContentView, localLayoutParams);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mPhoneReceiver);
        telephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
        mHandler.removeCallbacks(mTimeRunnable);
        try {
            mWindowManager.removeView(mContentView);
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Looks up a contact name for the number as given and, when it has 11 or more characters, in
     * two grouped forms of its first 11 characters. For example, "12345678901" is also tried as
     * "123 4567 8901" and "123-4567-8901". Characters past the eleventh are dropped from the
     * grouped forms. Returns "" when there is no match or the query fails.
     */
    public String getDisplayNameByPhone(Context context, String phoneNum) {
        Cursor cursor = null;
        String displayName = "";
        String[] projection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER };
        try {
            //处理异常
            // Numbers shorter than 11 characters are looked up only as given.
            String phoneNum1 = phoneNum;
            String phoneNum2 = phoneNum;
            if (phoneNum.length() >= 11) {
                phoneNum1 = new StringBuffer(phoneNum.subSequence(0, 3))
                        .append(" ").append(phoneNum.substring(3, 7)).append(" ")
                        .append(phoneNum.substring(7, 11)).toString();
                phoneNum2 = new StringBuffer(phoneNum.subSequence(0, 3))
                        .append("-").append(phoneNum.substring(3, 7)).append("-")
                        .append(phoneNum.substring(7, 11)).toString();
            }
            ContentResolver cResolver = context.getContentResolver();
            cursor = cResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection,// 查询字段
                    ContactsContract.CommonDataKinds.Phone.NUMBER + " in(?,?,?)",
                    new String[] { phoneNum, phoneNum1, phoneNum2 }, null);
        } catch (Exception e) {
            // A failed query, including a null phoneNum failing at length(), leaves cursor null,
            // so "" is returned.
            e.printStackTrace();
        }
        if (cursor != null){
            // The first row with a non-empty name is the answer.
            while (cursor.moveToNext()) {
                displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                if (!TextUtils.isEmpty(displayName)){
                    break;
                }
            }
            cursor.close();
        }

        return displayName;
    }
}
