/*
 * Receives one RecordingItem as a Serializable argument, shows its name and length, and starts a
 * MediaPlayer on the item's file as the view is created. On completion it calls onCompletion on
 * the host activity, so it only works inside FileViewerActivity. The player lives as long as the
 * view: onDestroyView releases it.
 */
package com.telvemex.soundrecorder.fragments;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvemex.soundrecorder.R;
import com.telvemex.soundrecorder.RecordingItem;
import com.telvemex.soundrecorder.activities.FileViewerActivity;

import java.io.IOException;

/**
 * Plays one recording, showing its name and length, and tells FileViewerActivity when it ends.
 */
public class PlaybackFragment extends Fragment {

    private static final String ARG_ITEM = "recording_item";

    private MediaPlayer mMediaPlayer = null;

    public static PlaybackFragment newInstance(RecordingItem item) {
        PlaybackFragment fragment = new PlaybackFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_playback, container, false);
        // The item comes from the arguments, so a fragment recreated by the system still knows
        // which file to play.
        final RecordingItem item = (RecordingItem) getArguments().getSerializable(ARG_ITEM);
        ((TextView) view.findViewById(R.id.file_name_text)).setText(item.getName());
        ((TextView) view.findViewById(R.id.file_length_text)).setText(FileViewerFragment.formatLength(item.getLength()));

        mMediaPlayer = new MediaPlayer();
        // The listener is set before start so that even a very short file reports its end.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                ((FileViewerActivity) getActivity()).onCompletion(item);
            }
        });
        try {
            mMediaPlayer.setDataSource(item.getFilePath());
            // prepare is synchronous, so start follows at once. If the file can't be opened, the
            // error is logged and the view still shows the name and length.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IOException e) {
            Log.e(PlaybackFragment.class.getSimpleName(), "cannot play " + item.getFilePath(), e);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releasing frees the player when the fragment is replaced or removed.
        mMediaPlayer.release();
        mMediaPlayer = null;
    }
}
