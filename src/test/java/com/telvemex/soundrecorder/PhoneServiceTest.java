/*
 * Tests PhoneService's call overlay by driving the shadow TelephonyManager and reading the views
 * held by the shadow WindowManager, while the real DBHelper decides which list a caller is on.
 * Each test instance builds and creates its own service, and ring then reaches the service's
 * phone-state listener through the shadow's setCallState. hangUp calls that listener directly with
 * IDLE. Touches are given in screen coordinates and converted to the overlay window's own, so a
 * drag can be checked against the window's LayoutParams x and y.
 */
package com.telvemex.soundrecorder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.telvemex.soundrecorder.activities.FileViewerActivity;
import com.telvemex.soundrecorder.activities.PhoneRemarkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The call overlay and call recording, with the calls coming through the phone's telephony.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneServiceTest {

    /**
     * UNLISTED is on no list; LISTED is put on list 1 or list 2 depending on the test;
     * NAMED_SECOND is a second caller with a different contact name.
     */
    private static final String UNLISTED = "13800138000";
    private static final String LISTED = "13900139000";
    private static final String NAMED_SECOND = "13700137000";

    private final Harness mHarness = new Harness();
    private final DBHelper mDb = new DBHelper(mHarness.app);
    private final ServiceController<PhoneService> mController = Robolectric.buildService(PhoneService.class).create();
    private final PhoneService mService = mController.get();
    private final ShadowTelephonyManager mTelephony = shadowOf(mService.getSystemService(TelephonyManager.class));
    /**
     * Shadow.extract gives Robolectric's window manager shadow, whose getViews lists the views
     * that are currently added.
     */
    private final ShadowWindowManagerImpl mWindowManager = Shadow.extract(mService.getSystemService(Context.WINDOW_SERVICE));

    private List<View> windows() {
        // The views are read only after Harness.idle(0).
        Harness.idle(0);
        return mWindowManager.getViews();
    }

    private void ring(String number) {
        mTelephony.setCallState(TelephonyManager.CALL_STATE_RINGING, number);
    }

    /** The call ends; telephony names the number of an incoming call, none of an outgoing one. */
    private void hangUp(String number) {
        // Bypasses setCallState so the test chooses the number sent with IDLE, including "" for an
        // outgoing call.
        mTelephony.getListener().onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, number);
    }

    private static boolean shows(View overlay, int id) {
        return overlay.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(View overlay, int id) {
        return ((TextView) overlay.findViewById(id)).getText().toString();
    }

    /** Where the overlay's window starts on the screen: below the status bar, at its x and y. */
    private static Point origin(View overlay) {
        Rect frame = new Rect();
        overlay.getWindowVisibleDisplayFrame(frame);
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) overlay.getLayoutParams();
        // For example, window x 0 and y 100 under a frame whose top is 24 give an origin of (0,
        // 124).
        return new Point(window.x, frame.top + window.y);
    }

    /** A touch at this point of the screen; the overlay gets it in its own window's coordinates. */
    private static void touch(View overlay, int action, float rawX, float rawY) {
        Point origin = origin(overlay);
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, rawX, rawY, 0);
        // offsetLocation shifts only getX/getY into the window's coordinates; getRawX/getRawY stay
        // at the screen point.
        event.offsetLocation(-origin.x, -origin.y);
        overlay.dispatchTouchEvent(event);
    }

    /** Presses 10 px inside the overlay's window, moves the finger by (dx, dy) and lifts it. */
    private static void drag(View overlay, float dx, float dy) {
        Point origin = origin(overlay);
        // The press starts 10 px in on each axis, e.g. at (10, 134) for an origin of (0, 124).
        float x = origin.x + 10, y = origin.y + 10;
        touch(overlay, MotionEvent.ACTION_DOWN, x, y);
        touch(overlay, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(overlay, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private static void assertDragMoves(View overlay, int dx, int dy) {
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) overlay.getLayoutParams();
        int x = window.x, y = window.y;
        drag(overlay, dx, dy);
        // The window must move by exactly dx and dy, and float_layout still showing means a drag
        // this long does not open the panel.
        assertEquals(x + dx, window.x);
        assertEquals(y + dy, window.y);
        assertTrue(shows(overlay, R.id.float_layout));
    }

    @Test
    public void callsShowThePanelOrForProhibitedNumbersTheFloatingButton() {
        Robolectric.setupContentProvider(Harness.Contacts.class, ContactsContract.AUTHORITY);
        // LISTED goes on list 1 with the category "Sales".
        mDb.addPhoneItem(LISTED, 1, "Sales");
        ring(UNLISTED);
        View overlay = windows().get(0);
        assertTrue(shows(overlay, R.id.recorder_layout));
        assertEquals(UNLISTED, text(overlay, R.id.phone_number));
        // The name view holds the contact name, a space and the category; UNLISTED has no
        // category, so it reads "Ann ".
        assertEquals("Ann ", text(overlay, R.id.phone_name));
        hangUp(UNLISTED);
        assertEquals(0, windows().size());
        ring(NAMED_SECOND);
        // Reads the overlay view kept from the first call, so this passes only if the service
        // shows that same view again.
        assertEquals("Dee ", text(overlay, R.id.phone_name));
        hangUp(NAMED_SECOND);

        ring(LISTED);
        // A number on list 1 gets the floating button instead of the panel, with its category
        // beside the name.
        assertTrue(shows(overlay, R.id.float_layout) && !shows(overlay, R.id.recorder_layout));
        assertEquals("Bob Sales", text(overlay, R.id.phone_name));
        // A 4 px drag opens the panel, while the 60/40 drag below moves the window; close_btn
        // brings the floating button back before that.
        drag(overlay, 4, -4);
        assertTrue(shows(overlay, R.id.recorder_layout));
        overlay.findViewById(R.id.close_btn).performClick();
        assertDragMoves(overlay, 60, 40);
        assertDragMoves(overlay, -40, -40);
        hangUp(LISTED);

        // For this outgoing call the number comes only from the broadcast.
        mHarness.app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, UNLISTED));
        Harness.idle(0);
        assertTrue(shows(windows().get(0), R.id.recorder_layout));
        // Clears the activities started so far, so the check below reads only the one started at
        // hang-up.
        shadowOf(mHarness.app).clearNextStartedActivities();
        mTelephony.getListener().onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
        hangUp("");
        // Although both OFFHOOK and IDLE carry "", the remark screen gets the number that the
        // broadcast gave.
        assertEquals(UNLISTED, shadowOf(mHarness.app).getNextStartedActivity().getStringExtra("phoneNumber"));

        // With call_recorder turned off, a ring adds no window.
        PreferenceManager.getDefaultSharedPreferences(mHarness.app).edit().putBoolean("call_recorder", false).apply();
        ring(UNLISTED);
        assertEquals(0, windows().size());
    }

    @Test
    public void aDestroyedServiceTakesItsOverlayAwayAndNoLongerWatchesCalls() {
        ring(UNLISTED);
        assertEquals(1, windows().size());
        // Destroying the service removes its window, and a later ring adds none.
        mController.destroy();
        assertEquals(0, windows().size());
        ring(LISTED);
        assertEquals(0, windows().size());
    }

    @Test
    public void aCallRecordingIsSavedAndTheRemarkOrTheFileViewerFollows() throws Exception {
        ring(UNLISTED);
        // OFFHOOK answers the call before the recorder button is pressed, and one second of speech
        // then reads "00:01".
        mTelephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        View overlay = windows().get(0);
        overlay.findViewById(R.id.recorder_btn).performClick();
        mHarness.services();
        mHarness.hear(Harness.speech(1));
        assertEquals("00:01", text(overlay, R.id.recorder_time));
        hangUp(UNLISTED);
        mHarness.services();
        // The hang-up saves one recording and starts PhoneRemarkActivity with the caller's number.
        assertEquals(1, mDb.getRecordings().size());
        Intent remark = shadowOf(mHarness.app).getNextStartedActivity();
        assertEquals(PhoneRemarkActivity.class.getName(), remark.getComponent().getClassName());
        assertEquals(UNLISTED, remark.getStringExtra("phoneNumber"));

        // This time LISTED is on list 2.
        mDb.addPhoneItem(LISTED, 2);
        ring(LISTED);
        overlay.findViewById(R.id.recorder_btn).performClick();
        mHarness.services();
        mHarness.hear(Harness.speech(1));
        // A second tap stops the recording during the call: it is saved at once and the overlay
        // window is taken away.
        overlay.findViewById(R.id.recorder_btn).performClick();
        mHarness.services();
        assertEquals(2, mDb.getRecordings().size());
        assertEquals(0, windows().size());
        hangUp(LISTED);
        // For a list-2 number the hang-up opens FileViewerActivity rather than the remark screen.
        assertEquals(FileViewerActivity.class.getName(), shadowOf(mHarness.app).getNextStartedActivity().getComponent().getClassName());
    }
}
