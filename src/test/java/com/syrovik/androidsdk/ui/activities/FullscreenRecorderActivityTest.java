package com.syrovik.androidsdk.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.ui.fragments.VideoRecorderFragment;
import com.syrovik.androidsdk.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class FullscreenRecorderActivityTest {

    @Test
    public void startOpensCameraAndShowsRecorder() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, FullscreenRecorderActivity.class)
                .putExtra(Constants.ARG_PATH, Syrovik.getCacheFolder())
                .putExtra(Constants.ARG_MAX_VIDEO_DURATION, 30000L);

        FullscreenRecorderActivity activity = Robolectric.buildActivity(FullscreenRecorderActivity.class, intent)
                .setup().get();
        View surface = activity.findViewById(R.id.sv_video);
        for (SurfaceHolder.Callback callback : shadowOf((android.view.SurfaceView) surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(((android.view.SurfaceView) surface).getHolder());
        }

        VideoRecorderFragment recorder = (VideoRecorderFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(VideoRecorderFragment.TAG);
        assertTrue(shadowOf(recorder.getCamera()).isPreviewing());
        assertEquals(View.VISIBLE, surface.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.v_start_stop).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.v_switch_camera).getVisibility());
    }
}
