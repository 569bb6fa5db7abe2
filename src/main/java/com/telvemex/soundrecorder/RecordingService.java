/*
 * Drives one recording at a time from onStartCommand commands, with a RecordThread doing the
 * capture and encoding. START creates the file name, resets the time and starts the thread, or,
 * while a thread exists, only clears the pause. PAUSE sets a volatile flag the thread checks on
 * each block. CANCEL and SAVE stop the thread and wait for it before deleting the file or adding a
 * row. Between the two threads, state flows one way: the worker posts level, time and skip values
 * through a main-thread Handler, and the main thread alone writes RecordManager.
 */
package com.telvemex.soundrecorder;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telvemex.soundrecorder.activities.SetActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * Records the microphone into an MP3 file in the save folder. The RecordManager.RECORD_KEY extra
 * is the command: START_RECORD (also when absent) starts, or resumes into the same file after a
 * pause; PAUSE_RECORD pauses; CANCEL_RECORD drops the file; SAVE_RECORD closes it and adds it to the
 * recordings table. The sound is read and encoded on a thread of its own, which hands the level,
 * the recorded time and the skip state to the main thread, where RecordManager is kept.
 */
public class RecordingService extends Service {

    private static final String LOG_TAG = RecordingService.class.getSimpleName();

    /**
     * Used as the AudioRecord rate, the encoder's input rate, and the divisor that turns written
     * samples into seconds and milliseconds.
     */
    private static final int SAMPLE_RATE = 44100;
    /**
     * In skip-silence mode, sound under this level (dB of the 16-bit samples) is not written.
     */
    private static final int SILENCE_DB = 40;

    /**
     * Built when the service object is constructed on the main thread, so its posts from
     * RecordThread run on the main looper.
     */
    private Handler mHandler = new Handler();
    private SharedPreferences mSetPre = null;
    private DBHelper mDbHelper = null;
    private RecordThread mThread = null;
    private File mFile = null;
    /**
     * Written on the main thread, read by the recording thread: nothing is written while true.
     */
    private volatile boolean mPause = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSetPre = PreferenceManager.getDefaultSharedPreferences(this);
        mDbHelper = new DBHelper(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as a start command, as does one without the extra.
        int state = intent == null ? RecordManager.START_RECORD
                : intent.getIntExtra(RecordManager.RECORD_KEY, RecordManager.START_RECORD);
        switch (state) {
            case RecordManager.START_RECORD:
                startRecording();
                break;
            case RecordManager.PAUSE_RECORD:
                // Pause only takes effect while a thread exists. The thread keeps reading the
                // microphone but discards what it reads until startRecording clears the flag.
                if (mThread != null) {
                    mPause = true;
                    RecordManager.getInstance().setRecordState(false);
                    RecordManager.getInstance().setSkipState(false);
                    RecordManager.getInstance().setPauseState(true);
                }
                break;
            case RecordManager.CANCEL_RECORD:
                stopRecording(false);
                break;
            case RecordManager.SAVE_RECORD:
                stopRecording(true);
                break;
        }
        return START_NOT_STICKY;
    }

    private void startRecording() {
        mPause = false;
        RecordManager.getInstance().setPauseState(false);
        RecordManager.getInstance().setSkipState(false);
        RecordManager.getInstance().setRecordState(true);
        // On resume, the running thread, its file and its sample count carry on, so the paused
        // stretch simply leaves no audio in the file.
        if (mThread != null) {
            return;
        }
        // The name is the start time in the fixed pattern yyyyMMdd_HHmmss, formatted with
        // Locale.US so the digits don't depend on the device language.
        String name = "Recording_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp3";
        // The default folder is SoundRecorder under external storage, the same folder
        // Harness.saveDir names.
        mFile = new File(mSetPre.getString(SetActivity.SAVE_DIR, Environment.getExternalStorageDirectory().getAbsolutePath() + "/SoundRecorder/"), name);
        RecordManager.getInstance().setTime(0);
        // The bitrate in kbps comes from the settings, or 32 when none was chosen.
        mThread = new RecordThread(mSetPre.getInt(SetActivity.MP3_QUALITY, 32));
        mThread.start();
        RecordManager.getInstance().showAd();
    }

    private void stopRecording(boolean save) {
        if (mThread != null) {
            // Clearing mRunning ends the loop after the current block. Joining makes sure the
            // flush and the file close are done before the row is added or the file deleted.
            mThread.mRunning = false;
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "interrupted while closing " + mFile, e);
            }
            if (save) {
                // Only written samples are counted, so pauses and skipped silence shorten the
                // length: 88200 samples give 88200 * 1000 / 44100 = 2000 ms.
                mDbHelper.addRecording(mFile.getName(), mFile.getAbsolutePath(), mThread.mSamples * 1000 / SAMPLE_RATE);
            } else {
                mFile.delete();
            }
            // From here on, runnables the old thread already posted see a different mThread and
            // drop their values.
            mThread = null;
        }
        // The shared state is reset even when no thread was running, so a cancel without a
        // recording still leaves the UI idle.
        mPause = false;
        RecordManager.getInstance().setRecordState(false);
        RecordManager.getInstance().setPauseState(false);
        RecordManager.getInstance().setSkipState(false);
        RecordManager.getInstance().setTime(0);
        RecordManager.getInstance().setDb(0);
        stopSelf();
    }

    private class RecordThread extends Thread {

        private final int mKbps;
        private volatile boolean mRunning = true;
        /**
         * The samples written to the file so far.
         */
        private long mSamples = 0;

        RecordThread(int kbps) {
            mKbps = kbps;
        }

        @Override
        public void run() {
            // 4410 samples, so each read holds a tenth of a second and the level is updated about
            // ten times a second.
            short[] pcm = new short[SAMPLE_RATE / 10];
            int[] samples = new int[pcm.length];
            byte[] mp3 = new byte[Lame.LAME_MAXMP3BUFFER];
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // 4410 samples of 2 bytes are 8820 bytes, so the 17640-byte floor lets the recorder
            // hold two reads, unless the device minimum is larger.
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, pcm.length * 4));
            Lame lame = new Lame();
            LameGlobalFlags flags = newEncoder(lame, mKbps);
            try (FileOutputStream out = new FileOutputStream(mFile)) {
                record.startRecording();
                while (mRunning) {
                    int n = record.read(pcm, 0, pcm.length);
                    // A negative count is an AudioRecord error code and ends the recording, which
                    // then goes on to the flush.
                    if (n < 0) {
                        break;
                    }
                    // An empty read, such as the test microphone gives once its sound is used up,
                    // just tries again.
                    if (n == 0) {
                        continue;
                    }
                    double sum = 0;
                    for (int i = 0; i < n; i++) {
                        sum += pcm[i] * pcm[i];
                        // the encoder takes 32-bit samples
                        samples[i] = pcm[i] << 16;
                    }
                    // The level is 10 * log10 of the mean square of the block. A steady amplitude
                    // of 100 gives 10000, i.e. 40 dB, which is not below SILENCE_DB and so is
                    // kept. An all-zero block gives 0.
                    double db = sum == 0 ? 0 : 10 * Math.log10(sum / n);
                    // The preference is read on every block, so switching skip-silence takes
                    // effect during a recording.
                    boolean skip = mSetPre.getBoolean(SetActivity.SKIP_SILENCE_MODE, false) && db < SILENCE_DB;
                    if (!mPause && !skip) {
                        out.write(mp3, 0, lame.lame_encode_buffer_int(flags, samples, samples, n, mp3, 0, mp3.length));
                        mSamples += n;
                    }
                    // Whole seconds of written audio, truncated: 66150 samples show as 1.
                    post(db, skip, (int) (mSamples / SAMPLE_RATE));
                }
                // Writes the frames the encoder still holds. This only runs when the loop ended
                // without an exception.
                out.write(mp3, 0, lame.lame_encode_flush(flags, mp3, 0, mp3.length));
            } catch (IOException e) {
                Log.e(LOG_TAG, "cannot write " + mFile, e);
            } finally {
                // Runs on every exit, including write errors, so the microphone and the encoder
                // are released either way.
                record.stop();
                record.release();
                lame.lame_close(flags);
            }
        }

        /**
         * Hands the state to the main thread; dropped while paused or once this recording ended.
         */
        private void post(final double db, final boolean skip, final int seconds) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops values posted by a thread that has since been stopped, and values
                    // posted while paused, so the pause state set in onStartCommand is not
                    // overwritten.
                    if (mThread != RecordThread.this || mPause) {
                        return;
                    }
                    RecordManager.getInstance().setDb(db);
                    RecordManager.getInstance().setTime(seconds);
                    RecordManager.getInstance().setSkipState(skip);
                    // While silence is skipped, the record state is false and the skip state true,
                    // so the two never show at once.
                    RecordManager.getInstance().setRecordState(!skip);
                }
            });
        }
    }

    /**
     * A mono constant-bitrate MP3 encoder for SAMPLE_RATE input. LAME resamples where the bitrate
     * asks for it.
     */
    private static LameGlobalFlags newEncoder(Lame lame, int kbps) {
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets p = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        // jump3r's parts reference one another and must all be wired with setModules before
        // lame_init and lame_init_params use them.
        lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        p.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);
        LameGlobalFlags flags = lame.lame_init();
        flags.num_channels = 1;
        flags.in_samplerate = SAMPLE_RATE;
        flags.mode = MPEGMode.MONO;
        flags.brate = kbps;
        flags.quality = 5;
        flags.write_id3tag_automatic = false;
        // With no ID3 tag and no VBR tag, the file holds nothing but MPEG audio frames, which is
        // what Harness.mp3 checks frame by frame.
        flags.bWriteVbrTag = false;
        lame.lame_init_params(flags);
        return flags;
    }
}
