/*
 * Tests the number-list screen under Robolectric against the real DBHelper, checking both the
 * RecyclerView rows and the database. A list is opened either by clicking a Settings row and
 * replaying the Intent Settings started, or through the remark screen. Contacts come from
 * Harness.Contacts, registered at the contacts authority, and are chosen by faking the ACTION_PICK
 * result. getPhoneStateByNumber reports which list a number is in, or 0 when it is in neither.
 */
package com.telvemex.soundrecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.telvemex.soundrecorder.activities.FileViewerActivity;
import com.telvemex.soundrecorder.activities.PhoneListActivity;
import com.telvemex.soundrecorder.activities.PhoneRemarkActivity;
import com.telvemex.soundrecorder.activities.SetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The prohibited (1) and allowed (2) number lists, opened from Settings or from the remark screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneListTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own Harness and a
     * DBHelper built on mHarness.app.
     */
    private final Harness mHarness = new Harness();
    private final DBHelper mDb = new DBHelper(mHarness.app);

    /** Opens the list that the Settings row opens, as Settings starts it. */
    private Activity openFromSettings(int row) {
        Activity settings = Robolectric.buildActivity(SetActivity.class).setup().get();
        settings.findViewById(row).performClick();
        // The list activity is built from the exact Intent that Settings started, so what Settings
        // put in it decides which list opens.
        return Robolectric.buildActivity(PhoneListActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    private static String row(Activity list, int index) {
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // Rows are read only after Harness.idle(0), and the index counts laid-out children, so 0
        // is the first row shown.
        Harness.idle(0);
        // The number view holds the number, a space and the category, e.g. "13800138000 " with no
        // category or "13700137000 Sales".
        return ((TextView) rows.getChildAt(index).findViewById(R.id.number)).getText().toString();
    }

    private void pick(Activity list, String contactId) {
        list.findViewById(R.id.add_btn).performClick();
        Intent picker = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
        // receiveResult hands the picker's result back to the list as the user's choice, with a
        // data URI of Contacts.CONTENT_URI plus the id, e.g. ".../contacts/1".
        shadowOf(list).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(contact));
    }

    @Test
    public void addsAPickedContactOnceToTheOpenList() {
        // The provider is registered before the list opens, so that picks can resolve a contact id
        // to a number.
        Robolectric.setupContentProvider(Harness.Contacts.class, ContactsContract.AUTHORITY);
        // Seeds the allowed list, so the test can also pick a number that is already on the other
        // list.
        mDb.addPhoneItem("13900139000", 2);
        Activity list = openFromSettings(R.id.black_layout);
        assertEquals("Prohibited numbers", ((TextView) list.findViewById(R.id.title)).getText().toString());

        pick(list, "1");
        assertEquals("Number added", ShadowToast.getTextOfLatestToast());
        // Contact "1" becomes 13800138000, and it lands on list 1 because the open list is the
        // prohibited one.
        assertEquals(1, mDb.getPhoneStateByNumber("13800138000"));
        assertEquals("13800138000 ", row(list, 0));
        // Picking the same contact again is refused, and the toast names the list the number is
        // already on.
        pick(list, "1");
        assertEquals("This number is already in the prohibited numbers", ShadowToast.getTextOfLatestToast());
        pick(list, "2");
        assertEquals("This number is already in the allowed numbers", ShadowToast.getTextOfLatestToast());
        pick(list, "3");
        // Contact "3" changes neither list: each still holds exactly one number.
        assertEquals(1, mDb.getPhoneList(1).size());
        assertEquals(1, mDb.getPhoneList(2).size());
    }

    @Test
    public void aRemarkAddsTheNumberWithItsCategoryThenTheFileViewerOpens() {
        Intent remark = new Intent(mHarness.app, PhoneRemarkActivity.class).putExtra("phoneNumber", "13700137000");
        Activity remarkActivity = Robolectric.buildActivity(PhoneRemarkActivity.class, remark).setup().get();
        assertEquals("Mark 13700137000", ((TextView) remarkActivity.findViewById(R.id.mark_phone)).getText().toString());
        // sell_btn finishes the remark screen and starts the list screen, whose Intent the next
        // step replays.
        remarkActivity.findViewById(R.id.sell_btn).performClick();
        assertTrue(remarkActivity.isFinishing());

        ActivityController<PhoneListActivity> list = Robolectric.buildActivity(PhoneListActivity.class,
                shadowOf(remarkActivity).getNextStartedActivity()).setup();
        // The category is stored only once the dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle(0);
        assertEquals("Sales", mDb.getPhoneStyleByNumber("13700137000"));
        assertEquals("13700137000 Sales", row(list.get(), 0));

        // FileViewerActivity is expected to start only after the list is destroyed, and it is
        // flagged with EXTRA_FROM_PHONE.
        list.pause().stop().destroy();
        Intent next = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(FileViewerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(FileViewerActivity.EXTRA_FROM_PHONE, false));
    }

    @Test
    public void theRowMenuDeletesTheNumber() {
        mDb.addPhoneItem("13800138000", 2);
        mDb.addPhoneItem("13900139000", 2);
        Activity list = openFromSettings(R.id.whilte_layout);
        assertEquals("Allowed numbers", ((TextView) list.findViewById(R.id.title)).getText().toString());
        // Called only for its Harness.idle(0), so that child 0 exists before its delete button is
        // clicked; the returned text is ignored.
        row(list, 0);
        ((RecyclerView) list.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.delete_btn).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // performIdentifierAction runs the item's action just as a tap on it would.
        menu.getMenu().performIdentifierAction(R.id.delete_item, 0);
        assertEquals(0, mDb.getPhoneStateByNumber("13800138000"));
        // After the deletion the other number moves up to row 0, and it is the only row left.
        assertEquals("13900139000 ", row(list, 0));
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.recyclerView)).getChildCount());
    }
}
