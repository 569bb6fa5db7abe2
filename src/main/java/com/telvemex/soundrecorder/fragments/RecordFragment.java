/*
 * Drives the recording screen: it reads state flags from the RecordManager singleton, sends start,
 * pause, cancel and save requests to RecordingService as intents, and mirrors that state in its
 * buttons, title, rotating image and level visualizer. onCreate registers the fragment and its
 * activity with the manager. onCreateView binds the views and restarts the update loops if a
 * recording is active or paused. onResume restores the layout and the skip-silence checkbox. Two
 * runnables on one Handler repost themselves every 100 ms: one refreshes the timer, title and
 * free-space text, the other feeds the sound level to the visualizer; save, cancel and onDestroy
 * remove both.
 */
package com.telvemex.soundrecorder.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvemex.soundrecorder.R;
import com.telvemex.soundrecorder.RecordManager;
import com.telvemex.soundrecorder.RecordingService;
import com.telvemex.soundrecorder.VisualizerView;
import com.telvemex.soundrecorder.activities.FileViewerActivity;
import com.telvemex.soundrecorder.activities.SetActivity;
import com.smartads.Plugins;

import java.io.File;

public class RecordFragment extends Fragment implements View.OnClickListener {

	private static final String ARG_POSITION = "position";

	private TextView mChronometer = null;

	/**
	 * Rebuilt on every timer tick to hold the "mm:ss" text.
	 */
	private StringBuffer stringBuffer = null;

	// 音量动画
	private VisualizerView mVisualizer = null;

	/**
	 * Shared by both update loops, so removeCallbacks on this handler is what stops either loop.
	 */
	private Handler mHandler = new Handler();
	// 取消按钮
	private ImageButton mCancelBtn = null;
	// 保存按钮
	private ImageButton mSaveBtn = null;
	// 录音按钮
	private Button mRecorderBtn = null;

	private ImageView mAnimImg = null;
	private RotateAnimation mAnim = null;

	/**
	 * Mirrors the "skip_silence_mode" preference; its listener is attached in onResume.
	 */
	private CheckBox mSkipSilenceBtn = null;

	private SharedPreferences mSetPre = null;

	private TextView mTitle = null;

	private TextView mSpaceMsg = null;

	private LinearLayout mRecorderBtnLayout = null;

	/**
	 * Display density, used to convert the 110 dp and 150 dp button sizes to pixels.
	 */
	private float density ;

	/**
	 * Layout params of the record button, resized in place: 110 dp while a recording is in
	 * progress, 150 dp when idle.
	 */
	private ViewGroup.LayoutParams params;

	//update recording duration
	private Runnable mRunnable = new Runnable() {
		public void run() {
			// The timer text changes only in these four states; the title and free-space text
			// below still refresh, and the loop keeps reposting either way. Example: getTime() of
			// 125 gives minute 2 and second 5, so "02:05"; minutes are not capped, so 6000 gives
			// "100:00".
			if (RecordManager.getInstance().IsRecording() || RecordManager.getInstance().IsCallRecording()
					|| RecordManager.getInstance().IsPause() || RecordManager.getInstance().IsSkip()) {
				int time = RecordManager.getInstance().getTime();
				int second = time % 60;
				int minute = time / 60;
				stringBuffer = new StringBuffer();
				if (minute < 10) {
					stringBuffer.append("0" + minute + ":");
				} else {
					stringBuffer.append(minute + ":");
				}
				if (second < 10) {
					stringBuffer.append("0" + second);
				} else {
					stringBuffer.append(second);
				}
				if (mChronometer != null) {
					mChronometer.setText(stringBuffer.toString());
				}
			}
			setTitle();
			mSpaceMsg.setText("Free space " + getAvailableSize() + " hours");
			// Reposts itself every 100 ms until a removeCallbacks call, so once started it also
			// runs while idle.
			mHandler.postDelayed(mRunnable, 100);
		}
	};

	private Runnable mMicStatusRunnable = new Runnable() {
		public void run() {
			// The level is cast to int, dropping any fraction before the visualizer gets it.
			mVisualizer.receive((int)RecordManager.getInstance().getDb());
			mHandler.postDelayed(mMicStatusRunnable, 100);
		}
	};
	/**
	 * Stores the position in the fragment arguments; nothing in this class reads it back.
	 */
	public static RecordFragment newInstance(int position) {
		RecordFragment fragment = new RecordFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		fragment.setArguments(args);
		return fragment;
	}

	//calculates and returns the available space
	public long getAvailableSize() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		float hourSize = 56; //approximately 56mb an hour
		return (long) ((availableBlocks*blockSize)/1024/1024/hourSize);
	}

	/**
	 * Public no-argument constructor, which the framework needs to recreate the fragment.
	 */
	public RecordFragment(){}

	/**
	 * Time of the last accepted record-button tap; a tap within 1500 ms of it does not change the
	 * recording state.
	 */
	private long mRecorderBtnClickTime = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The manager holds this activity and fragment until onDestroy clears them.
		RecordManager.getInstance().setContext(getActivity());
		RecordManager.getInstance().setRecordFragment(this);

		// Rotates about the image's centre once every 6 seconds, repeating forever at constant
		// speed because of the linear interpolator.
		mAnim = new RotateAnimation(0.0f, 360.0f , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF , 0.5f);
		mAnim.setDuration(6000);
		mAnim.setRepeatCount(Animation.INFINITE);
		mAnim.setInterpolator(new LinearInterpolator());
		mSetPre = PreferenceManager.getDefaultSharedPreferences(getActivity());

		density = getResources().getDisplayMetrics().density;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the activity and this fragment held by the RecordManager singleton, and stops the
		// update loops; a new screen's onCreateView starts them again.
		RecordManager.getInstance().setContext(null);
		RecordManager.getInstance().setRecordFragment(null);
		mHandler.removeCallbacks(mRunnable);
		mHandler.removeCallbacks(mMicStatusRunnable);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View recordView = inflater.inflate(R.layout.fragment_record, container, false);
		mRecorderBtnLayout = recordView.findViewById(R.id.recorder_btn_layout);
		mSpaceMsg = recordView.findViewById(R.id.space_msg);
		mSkipSilenceBtn = recordView.findViewById(R.id.skip_silence_btn);
		mVisualizer = recordView.findViewById(R.id.visualizer);
		mChronometer = recordView.findViewById(R.id.chronometer);
		mCancelBtn = recordView.findViewById(R.id.cancel_btn);
		mSaveBtn = recordView.findViewById(R.id.save_btn);
		mTitle = recordView.findViewById(R.id.title);
		//recording button
		mRecorderBtn = recordView.findViewById(R.id.record_img);
		mAnimImg = recordView.findViewById(R.id.animImg);

		mRecorderBtn.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);
		mSaveBtn.setOnClickListener(this);
		params = mRecorderBtn.getLayoutParams();

		recordView.findViewById(R.id.set_btn).setOnClickListener(this);
		recordView.findViewById(R.id.music_list_btn).setOnClickListener(this);

		// Removing mRunnable before posting it keeps a second copy of the timer loop from running;
		// the skip state is not checked here.
		if (RecordManager.getInstance().IsRecording() || RecordManager.getInstance().IsPause()) {
			mHandler.removeCallbacks(mRunnable);
			mHandler.postDelayed(mRunnable, 0);
			mHandler.postDelayed(mMicStatusRunnable, 100);
			mVisualizer.setVisibility(View.VISIBLE);
		}
		// Selected only while actively recording, not while paused.
		mRecorderBtn.setSelected(RecordManager.getInstance().IsRecording());
		setButtonVisible();

		return recordView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(RecordManager.getInstance().IsRecording()) {
			mAnimImg.startAnimation(mAnim);
			mAnimImg.setVisibility(View.VISIBLE);
		} else {
			mAnimImg.clearAnimation();
			mAnimImg.setVisibility(View.GONE);
		}
		// In any active state the button is shrunk to 110 dp, the cancel and save row is shown,
		// and the timer loop starts after 100 ms; otherwise the larger start image is shown.
		if (RecordManager.getInstance().IsSkip() || RecordManager.getInstance().IsRecording() || RecordManager.getInstance().IsPause()){
			mRecorderBtnLayout.setVisibility(View.VISIBLE);
			mRecorderBtn.setBackgroundResource(R.drawable.recorder_btn_bg);
			params.height = (int)(110*density);
			params.width = (int)(110*density);
			mHandler.postDelayed(mRunnable, 100);
		}else {
			mRecorderBtn.setBackgroundResource(R.drawable.recorder_start_img);
			mRecorderBtnLayout.setVisibility(View.INVISIBLE);
			params.height = (int)(150*density);
			params.width = (int)(150*density);
		}

		// The checked state is set before this call attaches its listener.
		mSkipSilenceBtn.setChecked(mSetPre.getBoolean("skip_silence_mode", false));

		mSkipSilenceBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(
					CompoundButton buttonView, boolean isChecked) {

				mSetPre.edit().putBoolean("skip_silence_mode", isChecked).apply();

				// Unchecking while in skip mode switches the manager to pause and calls onRecord,
				// whose intent carries no RECORD_KEY extra, then restores the recording visuals.
				if (!isChecked && RecordManager.getInstance().IsSkip()) {
					RecordManager.getInstance().setPauseState(true);
					RecordManager.getInstance().setSkipState(false);
					onRecord();
					mAnimImg.startAnimation(mAnim);
					mVisualizer.setVisibility(View.VISIBLE);
					mAnimImg.setVisibility(View.VISIBLE);
					mRecorderBtn.setSelected(true);
					setTitle();
				}
			}
		});

		setTitle();
		mSpaceMsg.setText("Free space " + getAvailableSize() + " hours");
	}

	/**
	 * Each later check overrides the earlier text, so when several flags are true the title shows
	 * skip first, then pause, then recording, then idle.
	 */
	private void setTitle() {
		mTitle.setText(R.string.record_state_record);
		if(RecordManager.getInstance().IsRecording()) {

			mTitle.setText(R.string.record_state_recording);
		}
		if(RecordManager.getInstance().IsPause()) {

			mTitle.setText(R.string.record_state_pause);
		}
		if (RecordManager.getInstance().IsSkip()) {

			mTitle.setText(R.string.record_state_skip);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mAnimImg.clearAnimation();
	}

	private void onRecord() {
		Intent intent = new Intent(getActivity(), RecordingService.class);
		mVisualizer.setVisibility(View.VISIBLE);
		Toast.makeText(getActivity(),R.string.toast_recording_start, Toast.LENGTH_SHORT).show();
		// The folder comes from the "save_dir" preference, defaulting to a SoundRecorder folder
		// under external storage.
		File folder = new File(mSetPre.getString("save_dir", Environment.getExternalStorageDirectory().getAbsolutePath()+"/SoundRecorder/"));
		if(!folder.exists()){
			// mkdir creates only the last directory level, so its parent must already exist.
			folder.mkdir();
		}
		mHandler.removeCallbacks(mRunnable);
		mHandler.postDelayed(mRunnable, 0);
		// Both loops start at once, before the service is asked to start.
		mHandler.postDelayed(mMicStatusRunnable, 0);
		getActivity().startService(intent);
		// Keeps the screen on while recording; the flag is cleared by save or cancel.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	//sets the save and cancel button visible
	public void setButtonVisible() {
		// Only ever shows the two buttons; hiding them is left to the cancel and save handlers.
		if(RecordManager.getInstance().IsRecording() || RecordManager.getInstance().IsPause()) {
			mCancelBtn.setVisibility(View.VISIBLE);
			mSaveBtn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// One intent per click; only the pause, cancel and save paths add a RECORD_KEY extra
		// before sending it.
		Intent intent = new Intent(getActivity(), RecordingService.class);
		switch (v.getId()) {
			case R.id.music_list_btn:
				startActivity(new Intent(getActivity(), FileViewerActivity.class));
				break;
			case R.id.set_btn:
				startActivity(new Intent(getActivity(), SetActivity.class));
				break;
			case R.id.record_img:
				// These layout changes happen on every tap, including taps the 1500 ms check below
				// ignores.
				mRecorderBtn.setBackgroundResource(R.drawable.recorder_btn_bg);
				mCancelBtn.setVisibility(View.VISIBLE);
				mSaveBtn.setVisibility(View.VISIBLE);
				mRecorderBtnLayout.setVisibility(View.VISIBLE);
				params.height = (int)(110*density);
				params.width = (int)(110*density);

				// Example: a tap at 10,000 ms is accepted; a tap at 11,000 ms (1000 ms later) is
				// ignored; a tap at 11,600 ms is accepted.
				if(System.currentTimeMillis() - mRecorderBtnClickTime > 1500){
					// Starts only from idle or pause; a tap while recording or skipping sends
					// PAUSE_RECORD to the service.
					if(!RecordManager.getInstance().IsRecording() && !RecordManager.getInstance().IsSkip()) {
						Plugins.showGameAd(getActivity(), 0);
						Plugins.showGameAd(getActivity(), 1);
						onRecord();
						mAnimImg.startAnimation(mAnim);
						mAnimImg.setVisibility(View.VISIBLE);
						mRecorderBtn.setSelected(true);
					} else {
						mVisualizer.setVisibility(View.INVISIBLE);
						intent.putExtra(RecordManager.RECORD_KEY, RecordManager.PAUSE_RECORD);
						getActivity().startService(intent);
						mRecorderBtn.setSelected(false);
						mAnimImg.clearAnimation();
						mAnimImg.setVisibility(View.GONE);
					}
					mRecorderBtnClickTime = System.currentTimeMillis();
				}
				break;
			case R.id.cancel_btn:
				// Cancel does nothing when idle, since none of the three active flags is set.
				if (!RecordManager.getInstance().IsRecording() && !RecordManager.getInstance().IsPause()
						&& !RecordManager.getInstance().IsSkip()) {
					break;
				}
				// CANCEL_RECORD goes to the service, then the timer and level loops stop and the UI
				// returns to its idle layout.
				intent.putExtra(RecordManager.RECORD_KEY, RecordManager.CANCEL_RECORD);
				getActivity().startService(intent);
				mVisualizer.setVisibility(View.INVISIBLE);
				mChronometer.setText("00:00");
				mHandler.removeCallbacks(mRunnable);
				mHandler.removeCallbacks(mMicStatusRunnable);
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				Toast.makeText(getActivity(), R.string.record_cancel_success, Toast.LENGTH_SHORT).show();
				mRecorderBtn.setSelected(false);
				mAnimImg.clearAnimation();
				mAnimImg.setVisibility(View.GONE);
				mTitle.setText(R.string.record_state_record);
				mRecorderBtnLayout.setVisibility(View.INVISIBLE);
				mRecorderBtn.setBackgroundResource(R.drawable.recorder_start_img);
				params.height = (int)(150*density);
				params.width = (int)(150*density);

				break;
			case R.id.save_btn:
				// Save acts only while recording or paused; the skip state alone does not reach
				// the service.
				if (!RecordManager.getInstance().IsRecording() && !RecordManager.getInstance().IsPause()) {
					break;
				}
				mAnimImg.clearAnimation();
				mAnimImg.setVisibility(View.GONE);
				mVisualizer.setVisibility(View.GONE);
				mHandler.removeCallbacks(mRunnable);
				mHandler.removeCallbacks(mMicStatusRunnable);
				mChronometer.setText("00:00");
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				// SAVE_RECORD is sent after the loops are stopped and the screen flag is cleared.
				intent.putExtra(RecordManager.RECORD_KEY, RecordManager.SAVE_RECORD);
				getActivity().startService(intent);
				mRecorderBtn.setSelected(false);
				mTitle.setText(R.string.record_state_record);
				mRecorderBtnLayout.setVisibility(View.INVISIBLE);
				mRecorderBtn.setBackgroundResource(R.drawable.recorder_start_img);
				params.height = (int)(150*density);
				params.width = (int)(150*density);

			// The save case has no break and falls through here, which only breaks.
			default:
				break;
		}
	}


}
