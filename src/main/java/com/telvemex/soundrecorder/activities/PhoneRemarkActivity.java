/*
 * Lets the user pick one of seven categories for a phone number and passes the choice on to
 * PhoneListActivity. onCreate reads the "phoneNumber" and "IsRecorder" extras into fields. It also
 * tags each category button with its localized title string. onClick forwards that tag as "style",
 * together with the stored number and flag, and then closes this screen. The back key is
 * swallowed, so the only way out is a category button.
 */
package com.telvemex.soundrecorder.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.telvemex.soundrecorder.R;

public class PhoneRemarkActivity extends FragmentActivity implements View.OnClickListener {

    private TextView mPhoneNumber = null;
    private String mPhone = null;
    private boolean mIsRecorder = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.remark_layout);

        mPhoneNumber = findViewById(R.id.mark_phone);

        if (getIntent().hasExtra("phoneNumber")) {
            // Without this extra, mPhone stays null, the label keeps its layout text, and onClick
            // forwards null as "phone". Note that the incoming key is "phoneNumber" while the
            // outgoing one is "phone".
            mPhone = getIntent().getStringExtra("phoneNumber");
            mPhoneNumber.setText("Mark "+mPhone);
        }

        if (getIntent().hasExtra("IsRecorder")) {
            mIsRecorder = getIntent().getBooleanExtra("IsRecorder", false);
        }

        // The tag is the only per-button data onClick uses. A new category therefore needs a
        // listener and a tag here, plus a case in the onClick switch.
        findViewById(R.id.harassment_btn).setOnClickListener(this);
        findViewById(R.id.harassment_btn).setTag(getString(R.string.Harassment_title));

        findViewById(R.id.sell_btn).setOnClickListener(this);
        findViewById(R.id.sell_btn).setTag(getString(R.string.Sell_title));

        findViewById(R.id.bilk_btn).setOnClickListener(this);
        findViewById(R.id.bilk_btn).setTag(getString(R.string.Bilk_title));

        findViewById(R.id.express_btn).setOnClickListener(this);
        findViewById(R.id.express_btn).setTag(getString(R.string.Express_Delivery_title));

        findViewById(R.id.intermediary_btn).setOnClickListener(this);
        findViewById(R.id.intermediary_btn).setTag(getString(R.string.Intermediary_title));


        findViewById(R.id.takeout_btn).setOnClickListener(this);
        findViewById(R.id.takeout_btn).setTag(getString(R.string.Takeout_title));

        findViewById(R.id.decoration_btn).setOnClickListener(this);
        findViewById(R.id.decoration_btn).setTag(getString(R.string.Decoration_title));

    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.harassment_btn:
            case R.id.sell_btn:
            case R.id.bilk_btn:
            case R.id.express_btn:
            case R.id.intermediary_btn:
            case R.id.takeout_btn:
            case R.id.decoration_btn:
                intent = new Intent(this, PhoneListActivity.class);
                intent.putExtra("IsRecorder", mIsRecorder);
                intent.putExtra("style", (String) v.getTag());
                intent.putExtra("phone",mPhone);
                startActivity(intent);
                // Finishing here means that leaving PhoneListActivity does not come back to this
                // screen.
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning false without calling super keeps the superclass from handling the back key,
        // so back never dismisses this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }
}
