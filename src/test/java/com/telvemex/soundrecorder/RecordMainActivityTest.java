/*
 * Opens the main recording screen and checks that doing so starts PhoneService, that it shows the
 * idle texts "Tap to record", "00:00" and "Record", and where its three exits lead.
 */
package com.telvemex.soundrecorder;

import android.app.Activity;
import android.widget.TextView;

import com.telvemex.soundrecorder.activities.FileViewerActivity;
import com.telvemex.soundrecorder.activities.RecordMainActivity;
import com.telvemex.soundrecorder.activities.SetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordMainActivityTest {

    @Test
    public void opensOnTheRecordingScreenWhoseButtonsAndMenuOpenTheOtherScreens() {
        Activity activity = Robolectric.buildActivity(RecordMainActivity.class).setup().get();
        Harness.idle(0);
        // Opening the screen alone, after Harness.idle(0), starts PhoneService.
        assertEquals(PhoneService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals("Tap to record", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("00:00", ((TextView) activity.findViewById(R.id.chronometer)).getText().toString());
        assertEquals("Record", ((TextView) activity.findViewById(R.id.record_img)).getText().toString());

        // The action_licenses menu item and music_list_btn both open FileViewerActivity; set_btn
        // opens SetActivity.
        shadowOf(activity).clickMenuItem(R.id.action_licenses);
        assertEquals(FileViewerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.music_list_btn).performClick();
        assertEquals(FileViewerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.set_btn).performClick();
        assertEquals(SetActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
