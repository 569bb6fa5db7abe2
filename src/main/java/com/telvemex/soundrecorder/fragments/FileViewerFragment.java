/*
 * Reads the recordings table once when its view is made and feeds the rows to a RecyclerView
 * adapter. Each row shows a name and an mm:ss length. A tap replaces whatever is in
 * play_container, through the child fragment manager, with a PlaybackFragment for that item.
 * RemovePlayFragment takes the player out again once the fragment is still attached.
 */
package com.telvemex.soundrecorder.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvemex.soundrecorder.DBHelper;
import com.telvemex.soundrecorder.R;
import com.telvemex.soundrecorder.RecordingItem;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the saved recordings with their lengths; a tap on one plays it in a PlaybackFragment below
 * the list.
 */
public class FileViewerFragment extends Fragment {

    private static final String ARG_POSITION = "position";

    public FileViewerAdapter mFileViewerAdapter = null;

    public static FileViewerFragment newInstance(int position) {
        FileViewerFragment fragment = new FileViewerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A length in milliseconds as mm:ss.
     */
    static String formatLength(long length) {
        // Milliseconds are truncated to whole seconds first: 61500 ms gives 61 s, shown as
        // "01:01". Minutes are not capped, so 100 minutes or more prints more than two digits.
        long seconds = length / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_viewer, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The list is a snapshot taken at view creation; recordings saved later appear only when
        // the view is made again.
        DBHelper dbHelper = new DBHelper(getActivity());
        mFileViewerAdapter = new FileViewerAdapter(dbHelper.getRecordings());
        dbHelper.close();
        recyclerView.setAdapter(mFileViewerAdapter);
        return view;
    }

    public class FileViewerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final ArrayList<RecordingItem> mItems;

        FileViewerAdapter(ArrayList<RecordingItem> items) {
            mItems = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recording_item_layout, parent, false);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass. Rows are
            // found by id on every bind.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final RecordingItem item = mItems.get(position);
            ((TextView) holder.itemView.findViewById(R.id.file_name_text)).setText(item.getName());
            ((TextView) holder.itemView.findViewById(R.id.file_length_text)).setText(formatLength(item.getLength()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replacing keeps at most one player in the container. The one replaced loses
                    // its view, and onDestroyView releases its MediaPlayer.
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.play_container, PlaybackFragment.newInstance(item)).commit();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        public void RemovePlayFragment() {
            // getChildFragmentManager throws once the fragment is detached, so a call that comes
            // after the screen was left does nothing.
            if (!isAdded()) {
                return;
            }
            Fragment playFragment = getChildFragmentManager().findFragmentById(R.id.play_container);
            if (playFragment != null) {
                getChildFragmentManager().beginTransaction().remove(playFragment).commit();
            }
        }
    }
}
