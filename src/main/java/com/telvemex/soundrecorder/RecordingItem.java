package com.telvemex.soundrecorder;

import java.io.Serializable;

/**
 * One saved recording: its name, the path of its MP3 file and its length in milliseconds.
 */
public class RecordingItem implements Serializable {

    private String mName;
    private String mFilePath;
    private long mLength;

    public RecordingItem(String name, String filePath, long length) {
        mName = name;
        mFilePath = filePath;
        mLength = length;
    }

    public String getName() {
        return mName;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public long getLength() {
        return mLength;
    }
}
