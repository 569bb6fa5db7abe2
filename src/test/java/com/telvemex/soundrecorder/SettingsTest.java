/*
 * Tests the settings screen and the save-folder chooser against the default SharedPreferences and
 * Robolectric's external storage. Toggles, MP3 quality and the save folder are each checked both
 * as stored values and as the text shown. The chooser lists only folders under the storage root,
 * goes down on a click and up on back, and stores the folder shown once its OK dialog is
 * confirmed.
 */
package com.telvemex.soundrecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telvemex.soundrecorder.activities.SelectDirActivity;
import com.telvemex.soundrecorder.activities.SetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Harness mHarness = new Harness();
    private final SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(mHarness.app);
    /**
     * Robolectric's external storage root; every path checked below is built from it.
     */
    private final String mRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsStoreTheTogglesQualityAndShowTheSaveFolder() {
        Activity settings = Robolectric.buildActivity(SetActivity.class).setup().get();
        // With nothing stored, the save folder is the SoundRecorder folder under the root, with a
        // trailing slash.
        assertEquals(mRoot + "/SoundRecorder/", text(settings, R.id.save_dir));
        settings.findViewById(R.id.skip_layout).performClick();
        assertTrue(mSettings.getBoolean("skip_silence_mode", false));
        settings.findViewById(R.id.call_recorder_layout).performClick();
        // call_recorder is read with a default of true, so false here proves the click wrote it.
        assertFalse(mSettings.getBoolean("call_recorder", true));
        // Clears the services started so far, so the check below sees only the one started by
        // turning recording back on.
        shadowOf(mHarness.app).clearStartedServices();
        settings.findViewById(R.id.call_recorder_layout).performClick();
        assertTrue(mSettings.getBoolean("call_recorder", false));
        assertEquals(PhoneService.class.getName(), shadowOf(mHarness.app).getNextStartedService().getComponent().getClassName());

        assertEquals("Medium (32 kbps)", text(settings, R.id.mp3_quality));
        settings.findViewById(R.id.quality_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog opens with the current 32 kbps choice checked.
        assertTrue(((RadioButton) dialog.findViewById(R.id.midle_btn)).isChecked());
        ((RadioButton) dialog.findViewById(R.id.lower_btn)).setChecked(true);
        // Checking another option closes the dialog at once and stores 16, with no OK needed.
        assertFalse(dialog.isShowing());
        assertEquals(16, mSettings.getInt("mp3_quality", 32));
        assertEquals("Lowest (16 kbps)", text(settings, R.id.mp3_quality));
    }

    @Test
    public void theFolderChooserBrowsesFoldersAndStoresOne() throws Exception {
        new File(mRoot, "Music/Rock").mkdirs();
        new File(mRoot, "Alarms").mkdirs();
        new File(mRoot, "note.txt").createNewFile();
        Activity chooser = Robolectric.buildActivity(SelectDirActivity.class).setup().get();
        RecyclerView list = chooser.findViewById(R.id.recyclerView);
        Harness.idle(0);
        assertEquals(mRoot, text(chooser, R.id.filepath));
        // The file note.txt is left out, so only the two folders are listed, Alarms first.
        assertEquals(2, list.getChildCount());
        assertEquals("Alarms", ((TextView) list.getChildAt(0).findViewById(R.id.dir)).getText().toString());

        list.getChildAt(1).performClick();
        Harness.idle(0);
        assertEquals(mRoot + "/Music", text(chooser, R.id.filepath));
        list.getChildAt(0).performClick();
        chooser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Rock was clicked, but back returns the path to Music.
        assertEquals(mRoot + "/Music", text(chooser, R.id.filepath));

        chooser.findViewById(R.id.ok_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle(0);
        // After the dialog is confirmed, the stored folder gets a trailing slash.
        assertEquals(mRoot + "/Music/", mSettings.getString("save_dir", null));
        chooser.findViewById(R.id.default_btn).performClick();
        // default_btn stores the default folder again and shows a toast.
        assertEquals(mRoot + "/SoundRecorder/", mSettings.getString("save_dir", null));
        assertEquals("Save folder stored", ShadowToast.getTextOfLatestToast());

        chooser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back from Music goes up to the root; another back leaves the path at the root.
        assertEquals(mRoot, text(chooser, R.id.filepath));
        chooser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(mRoot, text(chooser, R.id.filepath));
    }

    @Test
    public void theFolderChooserClosesWhenStorageIsNotMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Activity chooser = Robolectric.buildActivity(SelectDirActivity.class).setup().get();
        assertEquals("External storage is not mounted", ShadowToast.getTextOfLatestToast());
        // When storage is unmounted, the chooser shows a toast and finishes while opening.
        assertTrue(chooser.isFinishing());
    }
}
