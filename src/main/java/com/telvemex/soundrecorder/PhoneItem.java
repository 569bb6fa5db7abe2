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

    public int getId() {
        return mId;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getStyle() {
        return mStyle;
    }
}
