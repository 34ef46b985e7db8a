package com.syrovik.androidsdk.ui.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.syrovik.androidsdk.ui.fragments.VideoRecorderFragment;

/**
 * Full screen recorder: a {@link VideoRecorderFragment} whose arguments are this activity's intent
 * extras, the {@link com.syrovik.androidsdk.utils.Constants} ARG_ keys.
 */
public class FullscreenRecorderActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // recorder, and adding another would stack a second one.
        if (savedInstanceState == null) {
            VideoRecorderFragment fragment = new VideoRecorderFragment();
            // Null extras leave the fragment without arguments.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, VideoRecorderFragment.TAG)
                    .commit();
        }
    }

    /**
     * The recorder asks for permissions with this activity, so their results are handed on to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The lookup uses the same tag the fragment was added under in onCreate; the two must stay
        // equal.
        Fragment recorder = getSupportFragmentManager().findFragmentByTag(VideoRecorderFragment.TAG);
        if (recorder != null) {
            recorder.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
