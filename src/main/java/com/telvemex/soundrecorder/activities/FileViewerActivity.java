/*
 * Hosts one FileViewerFragment and drives the ad plugin around it. onCreate attaches the fragment,
 * sets the plugin up once per process through the shared MyApplication.INITED flag, and requests a
 * bottom banner. Five seconds later it moves that banner above the window's bottom gap and, when
 * EXTRA_FROM_PHONE was set, shows full-screen ads. onResume requests the ads again each time the
 * activity returns, and onCompletion has the fragment's adapter drop its player soon after
 * playback ends.
 */
package com.telvemex.soundrecorder.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.RelativeLayout;

import com.MyApplication;
import com.telvemex.soundrecorder.R;
import com.telvemex.soundrecorder.RecordingItem;
import com.telvemex.soundrecorder.fragments.FileViewerFragment;
import com.smartads.Plugins;
import com.smartads.ads.AdBannerType;

public class FileViewerActivity extends AppCompatActivity {

    /**
     * 是否是来自电话号码列表
     */
    public static final String EXTRA_FROM_PHONE = "fromPhone";

    private FragmentManager manager;
    private FragmentTransaction transaction;
    private FileViewerFragment fileFragment = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        manager = getSupportFragmentManager();
        transaction = manager.beginTransaction();
        fileFragment = FileViewerFragment.newInstance(1);
        transaction.add(R.id.fragment, fileFragment);
        transaction.commit();

        // Plugins.onCreate runs only for the first activity in the process; the flag is static and
        // stays true, so later launches call Plugins.init instead.
        if(!MyApplication.INITED) {
            Plugins.onCreate(this);
            MyApplication.INITED = true;
        } else {
            Plugins.init(this);
        }
        Plugins.adRequestBanner(this, AdBannerType.CENTER_BOTTOM);
        // The delay lets the decor view be laid out first, so its height is real when the offset
        // is measured.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Screen height minus decor height is the strip the window does not cover; for
                // example, a 1920-pixel display with a 1776-pixel decor view gives 144, which
                // becomes the banner's bottom margin.
                int bottomOffset = getWindowManager().getDefaultDisplay().getHeight() -
                        getWindow().getDecorView().getHeight();
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.bottomMargin = Math.abs(bottomOffset);
                Plugins.setBannerPosition(FileViewerActivity.this, layoutParams);

                boolean fromPhone = getIntent().getBooleanExtra(EXTRA_FROM_PHONE, false);
                if (fromPhone) {
                    ShowAd();
                }
            }
        }, 5000);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onPause() {
        Plugins.onPause(this, "FileActivity");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Plugins.onResume(this, "FileActivity");
        super.onResume();
        reAddAD();
    }

    /**
     * The item argument is not used; after 500 ms the fragment's adapter removes its play
     * fragment, so fileFragment must already have been set in onCreate.
     */
    public void onCompletion(final RecordingItem item){
        Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fileFragment.mFileViewerAdapter.RemovePlayFragment();
            }
        },500);
    }

    /**
     * Requests two game ads in turn, with indices 0 and 1.
     */
    public void ShowAd() {
        Plugins.showGameAd(this, 0);
        Plugins.showGameAd(this, 1);
    }

    /**
     * Runs from every onResume, including the one right after onCreate, so the banner and the Ngs
     * ad are requested again whenever the activity comes back to the foreground.
     */
    public void reAddAD() {
        Plugins.init(this);
        Plugins.adRequestBanner(this, AdBannerType.CENTER_BOTTOM);
        Plugins.adRequestNgs(this);
    }
}
