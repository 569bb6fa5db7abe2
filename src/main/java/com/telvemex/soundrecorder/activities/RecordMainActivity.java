/*
 * Hosts RecordFragment as the main screen, offers a menu entry that opens FileViewerActivity, and
 * makes Plugins calls around the activity lifecycle. The static MyApplication.INITED flag decides
 * the creation path: the first creation in the process calls Plugins.onCreate, and every later one
 * calls Plugins.init. The banner position is adjusted once, a second after creation. onResume
 * repeats the init and request calls through reAddAD.
 */
package com.telvemex.soundrecorder.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.MyApplication;
import com.telvemex.soundrecorder.R;
import com.telvemex.soundrecorder.RecordManager;
import com.telvemex.soundrecorder.fragments.RecordFragment;
import com.smartads.Plugins;
import com.smartads.ads.AdBannerType;

public class RecordMainActivity extends AppCompatActivity {


    private FragmentManager manager = null;
    private FragmentTransaction transaction = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_layout);

        manager = getSupportFragmentManager();
        transaction = manager.beginTransaction();
        RecordFragment recordFragment = RecordFragment.newInstance(0);
        transaction.add(R.id.fragment, recordFragment);
        transaction.commit();
        RecordManager.getInstance().setMainAty(this);
        // INITED is set only after the first Plugins.onCreate, so that call runs once per process,
        // and later instances of this activity take the init branch.
        if (MyApplication.INITED) {
            Plugins.init(this);
        } else {
            Plugins.onCreate(this);
            MyApplication.INITED = true;
        }
        Plugins.adRequestBanner(this, AdBannerType.CENTER_BOTTOM);
        // The one second delay gives the window time to lay out, so the decor view reports a real
        // height when it is measured.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
                int height = getWindow().getDecorView().getHeight();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // The margin is the gap between display height and decor view height. For example,
                // a 1920 pixel display with a 1776 pixel decor view gives a 144 pixel bottom
                // margin. abs keeps the margin non-negative when the decor view is the taller one.
                params.bottomMargin = Math.abs(screenHeight - height);
                Plugins.setBannerPosition(RecordMainActivity.this, params);
            }
        }, 1000);

    }

    @Override
    protected void onResume() {
        // Plugins gets the resume callback before the superclass does, with the same fixed
        // "MainActivity" tag that onPause uses.
        Plugins.onResume(this, "MainActivity");
        super.onResume();
        reAddAD();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        Plugins.onPause(this, "MainActivity");
        super.onPause();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean ret = false;

        switch (item.getItemId()) {
            case R.id.action_licenses:
                // This menu item opens FileViewerActivity.
                startActivity(new Intent(getApplicationContext(), FileViewerActivity.class));
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Requests the two game ads, with indices 0 and 1; RecordManager calls it when a recording
     * starts.
     */
    public void showAd() {
        Plugins.showGameAd(this, 0);
        Plugins.showGameAd(this, 1);
    }

    /**
     * This runs on every resume, including the first. Right after onCreate, the banner request is
     * therefore issued a second time, along with an adRequestNgs call.
     */
    public void reAddAD() {
        Plugins.init(this);
        Plugins.adRequestBanner(this, AdBannerType.CENTER_BOTTOM);
        Plugins.adRequestNgs(this);
    }
}
