/*
 * Shows and edits the recorder settings kept in the default SharedPreferences under the four key
 * constants, which SelectDirActivity also writes. Checkbox states are loaded before their
 * listeners are attached, and the listeners then save each change. The row layouts toggle the
 * checkboxes, so every change passes through those listeners. MP3 quality is chosen in a
 * full-screen dialog whose radio group carries the dialog as its tag, which lets onCheckedChanged
 * dismiss it, save the bitrate and refresh the label.
 */
package com.telvemex.soundrecorder.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telvemex.soundrecorder.PhoneService;
import com.telvemex.soundrecorder.R;

public class SetActivity extends FragmentActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Saved values are read with this key string, so changing it would lose the stored setting.
     */
    public static final String SKIP_SILENCE_MODE = "skip_silence_mode";
    public static final String MP3_QUALITY = "mp3_quality";
    public static final String CALL_RECORDER = "call_recorder";
    public static final String SAVE_DIR = "save_dir";

    private CheckBox mSkipSilenceCheckBox = null;
    private SharedPreferences mSetPreference = null;
    private TextView mQualityText = null;
    private TextView mSaveDir = null;
    private CheckBox mCallRecorderCheckbox = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.set_layout);

        mSaveDir = findViewById(R.id.save_dir);
        mQualityText = findViewById(R.id.mp3_quality);
        mCallRecorderCheckbox = findViewById(R.id.call_recorder_checkbox);

        mSetPreference = PreferenceManager.getDefaultSharedPreferences(this);

        findViewById(R.id.backBtn).setOnClickListener(this);

        findViewById(R.id.quality_btn).setOnClickListener(this);

        findViewById(R.id.location_btn).setOnClickListener(this);

        findViewById(R.id.skip_layout).setOnClickListener(this);

        findViewById(R.id.call_recorder_layout).setOnClickListener(this);
        findViewById(R.id.black_layout).setOnClickListener(this);
        findViewById(R.id.whilte_layout).setOnClickListener(this);

        mSkipSilenceCheckBox = findViewById(R.id.skip_silence_checkbox);

        // Setting the initial states before the listeners are attached keeps startup from
        // rewriting preferences or starting PhoneService.
        mSkipSilenceCheckBox.setChecked(mSetPreference.getBoolean(SKIP_SILENCE_MODE, false));

        // Call recording defaults to on when nothing is stored, while skipping silence defaults to
        // off.
        mCallRecorderCheckbox.setChecked(mSetPreference.getBoolean(CALL_RECORDER, true));

        mSkipSilenceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSetPreference.edit().putBoolean(SKIP_SILENCE_MODE, isChecked).apply();
            }
        });

        mCallRecorderCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSetPreference.edit().putBoolean(CALL_RECORDER, isChecked).apply();

                // Only turning the option on starts PhoneService. Turning it off just stores
                // false.
                if (isChecked) {
                    startService(new Intent(SetActivity.this, PhoneService.class));
                }
            }
        });

        setQualityText();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read in onResume rather than onCreate, so the label shows a directory chosen in
        // SelectDirActivity once the user returns.
        mSaveDir.setText(mSetPreference.getString(SAVE_DIR, Environment.getExternalStorageDirectory().getAbsolutePath() + "/SoundRecorder/"));
    }

    private void setQualityText() {
        // Quality values are 64, 48, 32, 24 or 16, with 32 as the default. Any other stored number
        // leaves the label unchanged.
        int qualityInt = mSetPreference.getInt(MP3_QUALITY, 32);

        switch (qualityInt) {
            case 64:
                mQualityText.setText(R.string.highter_quality);
                break;
            case 48:
                mQualityText.setText(R.string.hight_quality);
                break;
            case 32:
                mQualityText.setText(R.string.midle_quality);
                break;
            case 24:
                mQualityText.setText(R.string.low_quality);
                break;
            case 16:
                mQualityText.setText(R.string.lower_quality);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Built on every click but used only by the two list rows. They differ only in the
        // IsRecorder extra: true for whilte_layout and false for black_layout.
        Intent intent = new Intent(this,PhoneListActivity.class);
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.quality_btn:
                ShowSelectQualityDialog();
                break;
            case R.id.skip_layout:
                // Toggling the checkbox instead of the preference sends the change through its
                // listener, which saves it.
                mSkipSilenceCheckBox.setChecked(!mSkipSilenceCheckBox.isChecked());
                break;
            case R.id.location_btn:
                startActivity(new Intent(this, SelectDirActivity.class));
                break;
            case R.id.call_recorder_layout:
                mCallRecorderCheckbox.setChecked(!mCallRecorderCheckbox.isChecked());
                break;
            case R.id.whilte_layout:
                intent.putExtra("IsRecorder", true);
                startActivity(intent);
                break;
            case R.id.black_layout:
                intent.putExtra("IsRecorder", false);
                startActivity(intent);
                break;
        }
    }

    private void ShowSelectQualityDialog() {
        Dialog dialog = new Dialog(this, R.style.dialog);

        View contentView = LayoutInflater.from(this).inflate(R.layout.setect_quality_dialog_layout, null);

        RadioGroup group = contentView.findViewById(R.id.radio_group);

        RadioButton higherBtn = contentView.findViewById(R.id.highter_btn);
        RadioButton highBtn = contentView.findViewById(R.id.hight_btn);
        RadioButton middleBtn = contentView.findViewById(R.id.midle_btn);
        RadioButton lowBtn = contentView.findViewById(R.id.low_btn);
        RadioButton lowerBtn = contentView.findViewById(R.id.lower_btn);

        // The current value is checked before the listener is set, so this pre-selection neither
        // dismisses the dialog nor writes a value. An unknown stored value leaves no button
        // checked.
        int qualityInt = mSetPreference.getInt(MP3_QUALITY, 32);

        switch (qualityInt) {
            case 64:
                higherBtn.setChecked(true);
                break;
            case 48:
                highBtn.setChecked(true);
                break;
            case 32:
                middleBtn.setChecked(true);
                break;
            case 24:
                lowBtn.setChecked(true);
                break;
            case 16:
                lowerBtn.setChecked(true);
                break;
        }

        // The tag is how onCheckedChanged finds the dialog to dismiss, so it must be set before
        // any selection can happen.
        group.setTag(dialog);

        group.setOnCheckedChangeListener(this);

        dialog.setContentView(contentView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        // Sizing the window to the full display width and height makes the dialog cover the
        // screen.
        window.setLayout(width, height);
        window.setWindowAnimations(R.style.dialog_anim);

        dialog.show();
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // Any selection closes the dialog first. For example, picking midle_btn then stores 32,
        // and setQualityText shows midle_quality.
        Dialog dialog = (Dialog) group.getTag();
        dialog.dismiss();

        switch (checkedId) {
            case R.id.highter_btn:
                mSetPreference.edit().putInt(MP3_QUALITY, 64).apply();
                break;
            case R.id.hight_btn:
                mSetPreference.edit().putInt(MP3_QUALITY, 48).apply();
                break;
            case R.id.midle_btn:
                mSetPreference.edit().putInt(MP3_QUALITY, 32).apply();
                break;
            case R.id.low_btn:
                mSetPreference.edit().putInt(MP3_QUALITY, 24).apply();
                break;
            case R.id.lower_btn:
                mSetPreference.edit().putInt(MP3_QUALITY, 16).apply();
                break;
        }

        setQualityText();
    }
}
