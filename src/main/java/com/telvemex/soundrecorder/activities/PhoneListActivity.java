/*
 * Shows and edits one of two stored phone lists: list 2 when the "IsRecorder" extra is true, list
 * 1 otherwise. A number can be added from a "phone" extra confirmed in a dialog, or from a contact
 * picked in the system contacts picker. Each addition writes through DBHelper, reloads mList for
 * the current list and refreshes PhoneAdapter, which reads mList directly. Rows are deleted from a
 * popup menu. When the activity was opened with a non-empty "style" extra, destroying it opens
 * FileViewerActivity with EXTRA_FROM_PHONE set.
 */
package com.telvemex.soundrecorder.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.telvemex.soundrecorder.DBHelper;
import com.telvemex.soundrecorder.PhoneItem;
import com.telvemex.soundrecorder.R;

import java.util.ArrayList;

public class PhoneListActivity extends FragmentActivity implements View.OnClickListener {

    private DBHelper mDbHelper = null;
    /**
     * True selects list 2, false list 1. It decides which list is loaded, which dialog text is
     * used and which state new numbers are stored with.
     */
    private boolean mIsRecorder = false;

    private RecyclerView mRecyclerView = null;
    /**
     * Replaced rather than changed on each reload. The adapter reads this field at bind time, so
     * it must be notified after every reassignment.
     */
    private ArrayList<PhoneItem> mList = null;
    private PhoneAdapter mAdapter = null;

    private TextView mTitle = null;
    /**
     * Empty unless the "style" extra is present. A non-empty value is stored with numbers added
     * through the dialog and starts the file viewer in onDestroy.
     */
    private String mStyle = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_list_layout);
        mDbHelper = new DBHelper(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.add_btn).setOnClickListener(this);
        mRecyclerView = findViewById(R.id.recyclerView);
        mTitle = findViewById(R.id.title);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setHasFixedSize(true);
        // Extras are read before the dialog is built, because ShowAddDialog picks its message from
        // mIsRecorder.
        if(getIntent().hasExtra("IsRecorder")) {
            mIsRecorder = getIntent().getBooleanExtra("IsRecorder", false);
        }
        if(getIntent().hasExtra("style")){
            mStyle = getIntent().getStringExtra("style");
        }
        // The dialog is only shown at this point. mList and mAdapter are set below, before the
        // user can press OK, so the OK handler can use them.
        if(getIntent().hasExtra("phone")) {
            String phone = getIntent().getStringExtra("phone");
            ShowAddDialog(mStyle, phone);
        }
        if(mIsRecorder) {
            mList = mDbHelper.getPhoneList(2);
            mTitle.setText(R.string.allow_recorder_title);
        } else {
            mList = mDbHelper.getPhoneList(1);
            mTitle.setText(R.string.prohibited_recorder_title);
        }
        mAdapter = new PhoneAdapter();
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * OK stores the number with the list state and the style, reloads mList and refreshes the
     * adapter. Cancel only dismisses the dialog. Unlike the contact-picker path, no duplicate
     * check is made here.
     */
    private void ShowAddDialog(final String style, final String phone) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message;
        if(mIsRecorder) {
            message = String.format(getString(R.string.add_whilte_dialog_message), phone);
        } else {
            message = String.format(getString(R.string.add_black_dialog_message), phone);
        }
        builder.setCancelable(true);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.dialog_action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Fixed when the dialog is built: 2 when mIsRecorder is true, 1 otherwise.
        final int state = mIsRecorder ? 2 : 1;
        builder.setPositiveButton(R.string.dialog_action_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDbHelper.addPhoneItem(phone, state, style);
                if (mIsRecorder) {
                    mList = mDbHelper.getPhoneList(2);
                } else {
                    mList = mDbHelper.getPhoneList(1);
                }
                mAdapter.notifyDataSetChanged();
                Toast.makeText(PhoneListActivity.this, R.string.phone_add_success, Toast.LENGTH_SHORT).show();
            }
        });
        builder.create().show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn: {
                finish();
            }
            break;
            case R.id.add_btn: {
                // The chosen contact comes back in onActivityResult under request code 100.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, 100);
            }
            default: {
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A non-empty style means the activity was opened with a style extra. Leaving it opens the
        // file viewer with EXTRA_FROM_PHONE true, so that activity shows its full-screen ads after
        // its five-second delay.
        if(mStyle.length() > 0) {
            Intent intent = new Intent(PhoneListActivity.this, FileViewerActivity.class);
            intent.putExtra(FileViewerActivity.EXTRA_FROM_PHONE, true);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and results without a contact URI, such as a cancelled pick, are
        // ignored.
        if (requestCode == 100 && data != null && data.getData() != null) {
            Uri contactData = data.getData();
            Cursor cursor = managedQuery(contactData, null, null, null, null);
            cursor.moveToFirst();
            String num = getContactPhone(cursor);
            // Spaces are removed so that a number such as 555 0100 is stored and looked up as
            // 5550100.
            num = num.replaceAll(" ","");
            // An empty result means the picked contact has no phone number, and nothing is added.
            if (num.length() > 0) {
                // A number already in either list is not added again. The toast names the list
                // holding it: list 2 gets one message, any other state the other.
                if (mDbHelper.getHavePhoneItemByNumber(num)) {
                    int state = mDbHelper.getPhoneStateByNumber(num);
                    if (state == 2) {
                        Toast.makeText(this, R.string.phone_whilte_error, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, R.string.phone_black_error, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (mIsRecorder) {
                        mDbHelper.addPhoneItem(num, 2);
                        mList = mDbHelper.getPhoneList(2);
                    } else {
                        mDbHelper.addPhoneItem(num, 1);
                        mList = mDbHelper.getPhoneList(1);
                    }
                    mAdapter.notifyDataSetChanged();
                    Toast.makeText(this, R.string.phone_add_success, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Reads HAS_PHONE_NUMBER from the picked contact row. If it is positive, it queries the phone
     * data rows whose CONTACT_ID matches the contact's _ID. Otherwise it returns an empty string.
     */
    private String getContactPhone(Cursor cursor) {
        int phoneColumn = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
        int hasPhoneNumber = cursor.getInt(phoneColumn);
        String result = "";
        if (hasPhoneNumber > 0) {
            int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
            String contactId = cursor.getString(idColumn);
            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                    new String[]{contactId}, null);
            if (phones.moveToFirst()) {
                // the last number of the contact wins
                for (; !phones.isAfterLast(); phones.moveToNext()) {
                    int index = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int typeindex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                    phones.getInt(typeindex);
                    String phoneNumber = phones.getString(index);
                    result = phoneNumber;
                }
            }
            if (!phones.isClosed()) {
                phones.close();
            }
        }
        return result;
    }

    /**
     * Binds each entry of mList to a row that shows its number followed by its style, with a
     * delete popup on each row.
     */
    class PhoneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with a null parent, so layout parameters from the row layout's root are not
            // applied against the RecyclerView.
            View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.phone_item_layout, null);
            PhoneHolder holder = new PhoneHolder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            PhoneHolder phoneHolder = (PhoneHolder) holder;
            phoneHolder.mNumber.setText(mList.get(position).getPhoneNumber() + " " + mList.get(position).getStyle());
            phoneHolder.mMenuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
                    popupMenu.getMenuInflater().inflate(R.menu.phone_delete_menu, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.delete_item) {
                                // The entry leaves mList only when the database reports exactly
                                // one row removed, which keeps the list and the table in step.
                                if (mDbHelper.removePhoneItemWithId(mList.get(position).getId()) == 1) {
                                    mList.remove(position);
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                            return false;
                        }
                    });
                    popupMenu.show();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns 0 while mList is null.
            return mList == null ? 0 : mList.size();
        }

        class PhoneHolder extends RecyclerView.ViewHolder {
            protected TextView mNumber;
            protected ImageButton mMenuBtn;

            public PhoneHolder(View itemView) {
                super(itemView);
                mNumber = itemView.findViewById(R.id.number);
                mMenuBtn = itemView.findViewById(R.id.delete_btn);
            }
        }
    }
}
