/*
 * Builds a dialog of up to five frames taken from a recorded video, laid out side by side in a
 * horizontal scroll. Tapping a frame closes the dialog and passes that frame's bitmap to the
 * listener. getInstance is the way to create it, since it stores the path in the arguments and
 * sets the listener. The listener is a plain field, so a dialog the system recreates has none, and
 * a tap then only dismisses.
 */
package com.syrovik.androidsdk.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Shows frames of a recorded video and hands the one the user taps to the listener.
 */
public class SelectCoverShotDialog extends DialogFragment {

    public static final String TAG = SelectCoverShotDialog.class.getSimpleName();

    private static final String ARG_VIDEO_PATH = "ARG_VIDEO_PATH";
    private static final int FRAMES_COUNT = 5;
    private static final int FRAME_HEIGHT = 240;

    public interface OnCoverSelectedListener {
        void onCoverSelected(Bitmap bitmap);
    }

    private OnCoverSelectedListener mListener;

    public static SelectCoverShotDialog getInstance(OnCoverSelectedListener listener, String videoPath) {
        SelectCoverShotDialog dialog = new SelectCoverShotDialog();
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_PATH, videoPath);
        dialog.setArguments(args);
        // The listener is not saved in the arguments bundle, unlike the path.
        dialog.mListener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout frames = new LinearLayout(getActivity());
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getArguments().getString(ARG_VIDEO_PATH));
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration metadata is in milliseconds, but getFrameAtTime takes microseconds.
            // When the metadata is missing the duration is 0, so every frame is asked for at time
            // 0.
            long durationUs = TimeUnit.MILLISECONDS.toMicros(duration == null ? 0 : Long.parseLong(duration));
            // Frames spread evenly over the video, the first at its start.
            for (int i = 0; i < FRAMES_COUNT; i++) {
                // For a 10 s video, durationUs is 10,000,000, so frames are taken at 0, 2, 4, 6
                // and 8 s. The last one falls a fifth of the video before its end.
                final Bitmap frame = retriever.getFrameAtTime(durationUs * i / FRAMES_COUNT);
                // Frames the retriever cannot produce are skipped, so the dialog may show fewer
                // than five frames, or none.
                if (frame == null) continue;
                ImageView view = new ImageView(getActivity());
                view.setAdjustViewBounds(true);
                // With adjustViewBounds, the cap keeps each frame's aspect ratio and limits its
                // height to 240 pixels, not dp.
                view.setMaxHeight(FRAME_HEIGHT);
                view.setImageBitmap(frame);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        if (mListener != null) mListener.onCoverSelected(frame);
                    }
                });
                frames.addView(view);
            }
        } finally {
            try {
                // Releasing in finally frees the retriever even when setDataSource throws; that
                // exception still propagates out of onCreateDialog.
                retriever.release();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
        HorizontalScrollView scroll = new HorizontalScrollView(getActivity());
        scroll.addView(frames);
        return new AlertDialog.Builder(getActivity()).setView(scroll).create();
    }
}
