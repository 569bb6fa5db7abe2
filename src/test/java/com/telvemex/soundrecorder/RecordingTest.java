/*
 * Records from the main screen and checks the title, the chronometer, the RecordManager state and
 * what is saved. Each tap and each opening of the screen is followed by mHarness.services(), and
 * sound is given as whole seconds of speech or silence through mHarness.hear. saved() cross-checks
 * the single file in the save folder against the single DBHelper row for bitrate and length,
 * returning {bitrate, length in ms} so a test can assert both at once.
 */
package com.telvemex.soundrecorder;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.telvemex.soundrecorder.activities.RecordMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;

import static com.telvemex.soundrecorder.Harness.silence;
import static com.telvemex.soundrecorder.Harness.speech;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Recording from the main screen, through RecordFragment and RecordingService.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private final Harness mHarness = new Harness();
    /**
     * Set by open(), or directly in the closed-screen test, and used by tap and text.
     */
    private Activity mActivity;

    private void open() {
        mActivity = Robolectric.buildActivity(RecordMainActivity.class).setup().get();
        mHarness.services();
    }

    private void tap(int id) throws InterruptedException {
        mActivity.findViewById(id).performClick();
        mHarness.services();
    }

    /** The record button takes one tap in 1.5 s. */
    private void tapRecordAgain() throws InterruptedException {
        // 1600 ms stays just past the 1.5 s window, so the second tap is not ignored.
        Thread.sleep(1600);
        tap(R.id.record_img);
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /** The one recording saved: its MP3 bitrate and length, checked against its row. */
    private int[] saved() throws Exception {
        File[] files = Harness.saveDir().listFiles();
        // Exactly one file and one row are required, and the row's path must be that file.
        assertEquals(1, files.length);
        ArrayList<RecordingItem> rows = new DBHelper(mActivity).getRecordings();
        assertEquals(1, rows.size());
        assertEquals(files[0].getAbsolutePath(), rows.get(0).getFilePath());
        int[] mp3 = Harness.mp3(files[0]);
        // The MP3's own length must be within 100 ms of the length stored in the row.
        assertTrue(mp3[1] + " ms of MP3 for " + rows.get(0).getLength(), Math.abs(mp3[1] - rows.get(0).getLength()) < 100);
        return new int[]{mp3[0], (int) rows.get(0).getLength()};
    }

    @Test
    public void recordsAndSavesAnMp3AtTheChosenBitrate() throws Exception {
        // Sets a bitrate of 64 before the screen opens; the other tests leave it unset and save at
        // 32.
        PreferenceManager.getDefaultSharedPreferences(mHarness.app).edit().putInt("mp3_quality", 64).apply();
        open();
        tap(R.id.record_img);
        mHarness.hear(speech(2));
        assertEquals("Recording…", text(R.id.title));
        assertEquals("00:02", text(R.id.chronometer));
        // Two seconds of speech must push the level reading above 60.
        assertTrue(RecordManager.getInstance().getDb() > 60);

        tap(R.id.save_btn);
        assertArrayEquals(new int[]{64, 2000}, saved());
        assertEquals("Tap to record", text(R.id.title));
        assertEquals("00:00", text(R.id.chronometer));
        // Saving resets the title, the chronometer and RecordManager's time to zero.
        assertEquals(0, RecordManager.getInstance().getTime());
    }

    @Test
    public void pausedSoundIsNotRecordedAndResumingGoesOnInTheSameFile() throws Exception {
        open();
        tap(R.id.record_img);
        mHarness.hear(speech(1));
        tapRecordAgain();
        assertEquals("Paused", text(R.id.title));
        mHarness.hear(speech(1));
        // Speech heard while paused is not counted: 1 s recorded, then 1 s paused, still reads
        // "00:01".
        assertEquals("00:01", text(R.id.chronometer));
        tapRecordAgain();
        mHarness.hear(speech(1));
        assertEquals("Recording…", text(R.id.title));
        assertEquals("00:02", text(R.id.chronometer));

        tap(R.id.save_btn);
        // The two recorded seconds end up in one file of 2000 ms.
        assertArrayEquals(new int[]{32, 2000}, saved());
    }

    @Test
    public void cancelDropsTheRecording() throws Exception {
        open();
        tap(R.id.record_img);
        mHarness.hear(speech(1));
        tap(R.id.cancel_btn);
        // Cancel leaves neither a file nor a row, and recording stops.
        assertEquals(0, Harness.saveDir().listFiles().length);
        assertEquals(0, new DBHelper(mActivity).getRecordings().size());
        assertEquals("Tap to record", text(R.id.title));
        assertEquals(false, RecordManager.getInstance().IsRecording());
    }

    @Test
    public void aScreenClosedWhileRecordingStopsUpdatingAndTheNextOneTakesOver() throws Exception {
        ActivityController<RecordMainActivity> first = Robolectric.buildActivity(RecordMainActivity.class).setup();
        mActivity = first.get();
        tap(R.id.record_img);
        mHarness.hear(speech(1));
        TextView chronometer = mActivity.findViewById(R.id.chronometer);
        first.pause().stop().destroy();
        mHarness.hear(speech(1));
        // The destroyed screen's chronometer stays at "00:01" while recording goes on.
        assertEquals("00:01", chronometer.getText().toString());

        open();
        // The new screen shows the full "00:02", so the recording carried on while no screen was
        // open.
        assertEquals("00:02", text(R.id.chronometer));
        tap(R.id.save_btn);
        assertEquals(1, new DBHelper(mActivity).getRecordings().size());
    }

    @Test
    public void skipsSilenceUntilSoundComesBackOrSkippingIsTurnedOff() throws Exception {
        open();
        tap(R.id.skip_silence_btn);
        tap(R.id.record_img);
        mHarness.hear(speech(1));
        // With skipping on, silence switches the title to "Skipping silence…" and is not counted.
        mHarness.hear(silence(1));
        assertEquals("Skipping silence…", text(R.id.title));
        mHarness.hear(speech(1));
        assertEquals("Recording…", text(R.id.title));
        mHarness.hear(silence(1));
        assertEquals("Skipping silence…", text(R.id.title));

        tap(R.id.skip_silence_btn);
        // Turning skipping off mid-recording returns the title to "Recording…".
        assertEquals("Recording…", text(R.id.title));
        mHarness.hear(silence(1));
        // Only the speech, the speech and the last silence count: 1 + 1 + 1 = 3 s, so "00:03" and
        // 3000 ms.
        assertEquals("00:03", text(R.id.chronometer));
        tap(R.id.save_btn);
        assertArrayEquals(new int[]{32, 3000}, saved());
    }
}
