package com.telvemex.soundrecorder;

/**
 * One number of the prohibited (state 1) or allowed (state 2) list, as DBHelper stores it.
 */
public class PhoneItem {

    private int mId;
    private String mPhoneNumber;
    private String mStyle;

    public PhoneItem(int id, String phoneNumber, String style) {
        mId = id;
        mPhoneNumber = phoneNumber;
        mStyle = style;
    }

    public int getmId() {
        return mId;
    }

    public String getmPhoneNumber() {
        return mPhoneNumber;
    }

    public String getmStyle() {
        return mStyle;
    }
}
