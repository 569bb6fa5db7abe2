/*
 * Checks the recordings list and the player together through FileViewerActivity. Two rows are
 * inserted through DBHelper before the activity starts, and the shadow MediaPlayer is given a 1500
 * ms duration for each file. The test reads the list's texts, taps a row, and advances the main
 * looper clock to see the player appear, end, and later leave its container.
 */
package com.telvemex.soundrecorder;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvemex.soundrecorder.activities.FileViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FileViewerTest {

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheRecordingsAndPlaysTheTappedOneUntilItEnds() {
        Harness harness = new Harness();
        DBHelper db = new DBHelper(harness.app);
        db.addRecording("first.mp3", "/sdcard/first.mp3", 2000);
        db.addRecording("second.mp3", "/sdcard/second.mp3", 61500);
        // The media info gives each file a 1500 ms duration and no preparation delay, so playback
        // completes 1500 ms after the tap.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/first.mp3"), new ShadowMediaPlayer.MediaInfo(1500, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/second.mp3"), new ShadowMediaPlayer.MediaInfo(1500, 0));

        ActivityController<FileViewerActivity> viewer = Robolectric.buildActivity(FileViewerActivity.class).setup();
        FileViewerActivity activity = viewer.get();
        Harness.idle(0);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // 2000 ms formats as "00:02" and 61500 ms as "01:01", because formatLength truncates to
        // whole seconds.
        assertEquals(2, list.getChildCount());
        assertEquals("first.mp3", text(list, 0, R.id.file_name_text));
        assertEquals("00:02", text(list, 0, R.id.file_length_text));
        assertEquals("01:01", text(list, 1, R.id.file_length_text));

        list.getChildAt(1).performClick();
        Harness.idle(0);
        ViewGroup player = activity.findViewById(R.id.play_container);
        assertEquals("second.mp3", ((TextView) player.findViewById(R.id.file_name_text)).getText().toString());
        // At 1500 ms the playback has ended but the player is still in the container; by 2000 ms
        // it is gone.
        Harness.idle(1500);
        assertEquals(1, player.getChildCount());
        Harness.idle(500);
        assertEquals(0, player.getChildCount());

        // The viewer is left 200 ms after a playback ends, before its player is due to go.
        list.getChildAt(0).performClick();
        Harness.idle(1700);
        activity.onBackPressed();
        viewer.pause().stop().destroy();
        // Nothing is asserted after this point; the test fails only if the delayed work that runs
        // here throws on the destroyed activity.
        Harness.idle(500);
    }
}
