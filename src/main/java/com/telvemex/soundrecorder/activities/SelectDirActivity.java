/*
 * Lets the user browse directories below the external storage root and store one as the recording
 * folder under SetActivity.SAVE_DIR. mBaseFile holds the current directory and mFiles holds its
 * sorted subdirectories. The adapter reads mFiles directly, so every move calls getDirectoryFiles,
 * which also updates the path label, and then calls notifyDataSetChanged. Tapping a row goes down
 * one level, back goes up one level until the root, and the buttons store the default folder,
 * confirm the current folder, or close the screen.
 */
package com.telvemex.soundrecorder.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telvemex.soundrecorder.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class SelectDirActivity extends FragmentActivity implements View.OnClickListener {

    private RecyclerView mRecyclerView = null;
    private File mBaseFile = null;
    private FileAdapter mAdapter = null;
    private File[] mFiles = null;
    private TextView mFilepath = null;
    private SharedPreferences mSetPre = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_dir_layout);

        // If storage is not mounted, the screen shows a toast and finishes without setting up any
        // fields or views.
        if (isExternalStorageWritable()) {

            mSetPre = PreferenceManager.getDefaultSharedPreferences(this);

            mFilepath = findViewById(R.id.filepath);
            mFilepath.setFocusable(true);
            mFilepath.requestFocus();

            findViewById(R.id.back_btn).setOnClickListener(this);

            findViewById(R.id.default_btn).setOnClickListener(this);

            findViewById(R.id.ok_btn).setOnClickListener(this);

            // The external storage root is both the starting directory and the upper limit that
            // onKeyDown will not go above.
            mBaseFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath());

            mRecyclerView = findViewById(R.id.recyclerView);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

            mRecyclerView.setLayoutManager(linearLayoutManager);

            mRecyclerView.setHasFixedSize(true);

            // mFilepath and mBaseFile must be assigned before this call, because getDirectoryFiles
            // writes the label and lists mBaseFile.
            mFiles = getDirectoryFiles();

            mAdapter = new FileAdapter();

            mRecyclerView.setAdapter(mAdapter);
        } else {
            Toast.makeText(this, R.string.sd_error, Toast.LENGTH_SHORT).show();

            finish();
        }
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }


    /**
     * Returns only the subdirectories of mBaseFile, never plain files, and updates the path label
     * as a side effect.
     */
    private File[] getDirectoryFiles() {

        mFilepath.setText(mBaseFile.getAbsolutePath());

        File[] files = mBaseFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    return true;
                }
                return false;
            }
        });
        // listFiles returns null for unreadable directories
        if (files == null) {
            // Replacing null with an empty array keeps getItemCount and the index access in
            // onBindViewHolder valid.
            files = new File[0];
        }
        // File compares by pathname, so rows appear in pathname order, for example Alarms before
        // Music before Podcasts.
        Arrays.sort(files);
        return files;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // While above the root, back moves up one level, for example from root/Music/Rock to
        // root/Music. It returns false so the superclass does not close the screen. At the root,
        // the key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && !mBaseFile.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            mBaseFile = mBaseFile.getParentFile();
            mFiles = getDirectoryFiles();
            mAdapter.notifyDataSetChanged();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.default_btn:
                // Both stored paths end with a slash, which matches the default that SetActivity
                // shows when nothing is stored.
                mSetPre.edit().putString(SetActivity.SAVE_DIR, Environment.getExternalStorageDirectory().getAbsolutePath() + "/SoundRecorder/").apply();
                Toast.makeText(this, R.string.save_ok, Toast.LENGTH_SHORT).show();
                break;
            case R.id.ok_btn:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.dialog_setdir_title);
                builder.setCancelable(true);
                builder.setMessage(R.string.dialog_setdir_msg);
                builder.setPositiveButton(R.string.dialog_action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // mBaseFile is read when the positive button is pressed, and it is the
                        // directory still shown behind the dialog.
                        mSetPre.edit().putString(SetActivity.SAVE_DIR, mBaseFile.getAbsolutePath() + "/").apply();
                        Toast.makeText(SelectDirActivity.this, R.string.save_ok, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.dialog_action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                break;

        }
    }


    /**
     * Reads the outer mFiles array on every call, so every reassignment of mFiles must be followed
     * by notifyDataSetChanged.
     */
    class FileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SelectDirActivity.this).inflate(R.layout.file_item_layout, parent, false);

            ViewHolder holder = new ViewHolder(view);

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ViewHolder viewholder = (ViewHolder) holder;
            viewholder.mFilePath.setText(mFiles[position].getName());
            viewholder.mItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position was captured at bind time. notifyDataSetChanged rebinds every row,
                    // so each listener is replaced once the listing changes.
                    mBaseFile = mFiles[position];
                    mFiles = getDirectoryFiles();
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mFiles.length;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView mFilePath = null;
            View mItem = null;

            public ViewHolder(View itemView) {
                super(itemView);

                mFilePath = itemView.findViewById(R.id.dir);
                mItem = itemView.findViewById(R.id.file_item);
            }
        }
    }
}
