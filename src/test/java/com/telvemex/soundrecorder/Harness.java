/*
 * Stands in for the device. It is the audio source the shadow AudioRecord reads from, and the
 * runner for RecordingService commands, which are replayed on one reused service controller. It
 * also sets storage to mounted, builds test sounds, and parses the MP3 files the recorder writes.
 * hear and readInShortArray meet on this object's monitor: the test thread hands over a sound and
 * waits, and the recording thread reads it out and signals once it is used up.
 */
package com.telvemex.soundrecorder;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone does around the app in the tests: a microphone, the services started, storage,
 * contacts, and a reader of the MP3 frames written.
 */
class Harness implements ShadowAudioRecord.AudioRecordSource {

    static final int RATE = 44100;

    /**
     * These three fields are shared between the test thread and the recording thread and are only
     * touched inside the synchronized methods.
     */
    final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<RecordingService> mRecordingService = null;
    private short[] mSound = new short[0];
    private int mPosition = 0;
    private boolean mDrained = false;

    Harness() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAudioRecord.setSource(this);
    }

    /** Runs each started RecordingService command in one service, as Android does. */
    void services() {
        // Takes every start intent the app has issued so far, in order. Intents for other services
        // are consumed without running.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(RecordingService.class.getName())) {
                if (mRecordingService == null) {
                    // One controller serves all commands, so the service keeps its thread and file
                    // between START, PAUSE and SAVE, as a single running service would.
                    mRecordingService = Robolectric.buildService(RecordingService.class).create();
                }
                mRecordingService.withIntent(intent).startCommand(0, 1);
            }
        }
        // Runs what the commands posted to the main thread.
        idle(0);
    }

    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Gives the microphone this sound and waits until the recorder has taken and handed it on. */
    synchronized void hear(short[] sound) throws InterruptedException {
        // Replaces any sound still unread and clears the signal before waiting for it.
        mSound = sound;
        mPosition = 0;
        mDrained = false;
        // Waits at most about 1000 × 10 ms, i.e. 10 seconds, for the recorder to use up the sound.
        // wait releases the monitor so the recording thread can read.
        for (int i = 0; i < 1000 && !mDrained; i++) {
            wait(10);
        }
        assertTrue("the recorder took the sound", mDrained);
        // By the time mDrained is set, the recorder has come back for a read after its last block,
        // so that block's level and time are already posted; advancing 200 ms runs them.
        idle(200);
    }

    @Override
    public synchronized int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
        // An exhausted sound sets mDrained and wakes hear, then pauses briefly and returns 0,
        // which RecordThread treats as an empty read and retries.
        if (mPosition == mSound.length) {
            mDrained = true;
            notifyAll();
            try {
                wait(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return 0;
        }
        // Hands out at most what the recorder asked for: a 1-second sound of 44100 samples read
        // 4410 at a time takes ten reads, and the eleventh read finds it drained.
        int n = Math.min(size, mSound.length - mPosition);
        System.arraycopy(mSound, mPosition, buffer, offset, n);
        mPosition += n;
        return n;
    }

    static short[] speech(double seconds) {
        short[] sound = new short[(int) (seconds * RATE)];
        for (int i = 0; i < sound.length; i++) {
            // A 220 Hz tone with a peak of 8000, scaled by an envelope that rises and falls three
            // times a second between 0 and 1.
            sound[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 220 / RATE) * (1 + Math.sin(i * 2 * Math.PI * 3 / RATE)) / 2);
        }
        return sound;
    }

    static short[] silence(double seconds) {
        return new short[(int) (seconds * RATE)];
    }

    /**
     * The same folder RecordingService falls back to when no save folder is set.
     */
    static File saveDir() {
        return new File(Environment.getExternalStorageDirectory(), "SoundRecorder");
    }

    /** Reads every frame of an MP3 file; returns its bitrate in kbps and its length in ms. */
    static int[] mp3(File file) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        int[] v1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] v2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int kbps = -1;
        double millis = 0;
        int position = 0;
        while (position < data.length) {
            // Takes three bytes of the frame header into the top of an int, then checks that the
            // top 11 bits are all set, which is the MPEG audio frame sync.
            int header = ((data[position] & 0xff) << 24) | ((data[position + 1] & 0xff) << 16) | ((data[position + 2] & 0xff) << 8);
            assertEquals("frame sync at " + position, 0x7ff, header >>> 21);
            int version = (header >> 19) & 3;
            // The sample rate comes from a base table chosen by bits 10 and 11, then shifted by
            // the version: version 3 keeps it, version 2 halves it, any other quarters it.
            int rate = new int[]{44100, 48000, 32000}[(header >> 10) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            // Version 3 frames use the v1 bitrate table and all others the v2 table, indexed by
            // bits 12 to 15.
            int frameKbps = (version == 3 ? v1 : v2)[(header >> 12) & 15];
            if (kbps < 0) {
                kbps = frameKbps;
            }
            assertEquals("constant bitrate", kbps, frameKbps);
            // The frame length in bytes plus the padding bit. At version 3, 32 kbps and 44100 Hz,
            // that is 144 * 32 * 1000 / 44100 = 104 bytes, or 105 when padded.
            position += (version == 3 ? 144 : 72) * frameKbps * 1000 / rate + ((header >> 9) & 1);
            // Each frame adds 1152 or 576 samples of playing time: 1152 * 1000 / 44100 ≈ 26.1 ms
            // at 44100 Hz.
            millis += (version == 3 ? 1152 : 576) * 1000.0 / rate;
        }
        // The last frame has to end exactly at the end of the file, so a truncated frame or
        // trailing data fails the test.
        assertEquals("whole frames", data.length, position);
        return new int[]{kbps, (int) millis};
    }

    /**
     * The contacts: an id, a name and a number each; a contact with no number has none, and one
     * number is saved twice, first without a name.
     */
    public static class Contacts extends ContentProvider {
        static final String[][] ROWS = {{"1", "Ann", "138 0013 8000"}, {"2", "Bob", "13900139000"}, {"3", "Cy", null},
                {"4", "", "13700137000"}, {"5", "Dee", "13700137000"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns are _id, display_name, data1 (the number), has_phone_number and data2.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "display_name", "data1", "has_phone_number", "data2"}) {
                /** Like a cursor from the contacts' own process, it can't be read once closed. */
                @Override
                public boolean onMove(int oldPosition, int newPosition) {
                    // Throws like a cursor from another process once closed, so code that reads a
                    // cursor after closing it fails here too.
                    if (isClosed()) {
                        throw new StaleDataException("Attempted to access a cursor after it has been closed.");
                    }
                    return true;
                }
            };
            for (String[] row : ROWS) {
                // The ternary binds last. With no args, a row matches when its id equals the URI's
                // last path segment. Otherwise a row matches when its id or its number is among
                // the args.
                if (args == null ? uri.getLastPathSegment().equals(row[0]) : Arrays.asList(args).contains(row[0])
                        || Arrays.asList(args).contains(row[2])) {
                    // has_phone_number is 0 only for the row with a null number, and data2 is
                    // always 2.
                    cursor.addRow(new Object[]{row[0], row[1], row[2], row[2] == null ? 0 : 1, 2});
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
