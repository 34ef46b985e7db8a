/*
 * Checks that starting the full-screen recorder opens the camera, starts its preview once the
 * surface exists, and shows the recording controls. The device has one back camera, every
 * permission granted and a 30 s limit.
 */
package com.syrovik.androidsdk.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.ui.fragments.RecorderDriver;
import com.syrovik.androidsdk.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullscreenRecorderActivityTest {

    @Test
    public void startOpensCameraAndShowsRecorder() {
        // The camera and the permissions are set up before launch, so they are in place when the
        // activity starts.
        RecorderDriver.addCameras();
        RecorderDriver.grantAll();
        Bundle extras = new Bundle();
        extras.putLong(Constants.ARG_MAX_VIDEO_DURATION, 30000L);
        RecorderDriver driver = RecorderDriver.launch(extras);
        // Robolectric's fake surface does not call its callbacks itself, so the driver fires
        // surfaceCreated before the preview is checked.
        driver.surfaceCreated();

        assertTrue(shadowOf(driver.fragment.getCamera()).isPreviewing());
        for (int id : new int[] {R.id.sv_video, R.id.v_start_stop, R.id.v_switch_camera, R.id.tv_time_status}) {
            assertEquals(View.VISIBLE, driver.activity.findViewById(id).getVisibility());
        }
    }
}
