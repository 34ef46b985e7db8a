/*
 * A test helper that fakes a device with back and front cameras, camcorder profiles, granted
 * permissions and free storage. It launches the recorder either through FullscreenRecorderActivity
 * or hosted in a plain FragmentActivity, and exposes the activity and the VideoRecorderFragment
 * found by its tag. Tests then drive it by firing surface callbacks, tapping views and advancing
 * the main looper. addCameras and grant must come before launch or host. The helper also reaches
 * into the recorder manager for its MediaRecorder and writes fake recorded bytes to that
 * recorder's output path.
 */
package com.syrovik.androidsdk.ui.fragments;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.ui.activities.FullscreenRecorderActivity;
import com.syrovik.androidsdk.utils.Constants;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the device and the user of FullscreenRecorderActivity under Robolectric.
 */
public final class RecorderDriver {

    public final ActivityController<? extends FragmentActivity> controller;
    public final FragmentActivity activity;
    public final VideoRecorderFragment fragment;

    private RecorderDriver(ActivityController<? extends FragmentActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        // Both launch paths add the fragment under this tag, so the lookup finds it once the
        // activity has been set up.
        fragment = (VideoRecorderFragment) activity.getSupportFragmentManager().findFragmentByTag(VideoRecorderFragment.TAG);
    }

    /** Adds the cameras (the first facing back, then front ones at the given orientations). */
    public static void addCameras(int... frontOrientations) {
        // Camera 0 always faces back with sensor orientation 90. With addCameras(270), camera 1
        // faces front at 270.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        for (int i = 0; i < frontOrientations.length; i++) {
            addCamera(i + 1, Camera.CameraInfo.CAMERA_FACING_FRONT, frontOrientations[i]);
        }
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        // Only QUALITY_HIGH is registered, which is the profile startRecording uses when no
        // quality is given. It is an 800x480 H.264 MPEG-4 profile at 2 Mbit/s and 30 fps, with AAC
        // audio at 128 kbit/s, 44.1 kHz, mono.
        ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4,
                        MediaRecorder.VideoEncoder.H264, 2_000_000, 30, 800, 480, MediaRecorder.AudioEncoder.AAC, 128_000, 44_100, 1));
    }

    public static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    public static void grantAll() {
        // Tests of denied permissions call grant with only some of these instead.
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Starts the activity with ARG_PATH in the cache folder, no immediate send, and the extras,
     * on a device with about 4 GB free.
     */
    public static RecorderDriver launch(Bundle extras) {
        registerFreeSpace();
        Application app = RuntimeEnvironment.getApplication();
        // ARG_PATH holds the cache folder File as a Serializable extra. The caller's extras are
        // added last, so they can override ARG_PATH or ARG_SEND_IMMEDIATELY.
        Intent intent = new Intent(app, FullscreenRecorderActivity.class)
                .putExtra(Constants.ARG_PATH, Syrovik.getCacheFolder())
                .putExtra(Constants.ARG_SEND_IMMEDIATELY, false)
                .putExtras(extras);
        // setup takes the activity through create, start, postCreate, resume and visible, so the
        // fragment's views exist before the driver looks the fragment up.
        return new RecorderDriver(Robolectric.buildActivity(FullscreenRecorderActivity.class, intent).setup());
    }

    /** Hosts the recorder, ARG_PATH in the cache folder, in a plain FragmentActivity. */
    public static RecorderDriver host() {
        registerFreeSpace();
        // Unlike launch, there are no intent extras, so ARG_PATH is the fragment's only argument.
        // commitNow adds the fragment at once, so the constructor finds it by tag.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        Bundle args = new Bundle();
        args.putSerializable(Constants.ARG_PATH, Syrovik.getCacheFolder());
        VideoRecorderFragment fragment = new VideoRecorderFragment();
        fragment.setArguments(args);
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, VideoRecorderFragment.TAG).commitNow();
        return new RecorderDriver(controller);
    }

    private static void registerFreeSpace() {
        // Robolectric's StatFs shadow uses 4096-byte blocks, so 1,000,000 free and available
        // blocks come to about 4 GB out of about 8 GB in total.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2_000_000, 1_000_000, 1_000_000);
    }

    public void surfaceCreated() {
        SurfaceView surface = activity.findViewById(R.id.sv_video);
        // Every callback registered on the fake holder is called with the view's own holder, as
        // the system would when the surface appears.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    public void surfaceDestroyed() {
        SurfaceView surface = activity.findViewById(R.id.sv_video);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface.getHolder());
        }
    }

    /** Fails if the voice-level timer still sets the indicator. */
    public void assertVoiceCheckStopped() throws InterruptedException {
        ImageView indicator = fragment.mIvVoiceIndicator;
        // The first idle(0) runs anything already due, so a drawable set before the check is
        // cleared by the next line, not counted against it.
        idle(0);
        indicator.setImageDrawable(null);
        // The wait is real time, not looper time. The second idle(0) then runs whatever was posted
        // meanwhile, and a check that still ran would have set a drawable again.
        Thread.sleep(600);
        idle(0);
        assertNull(indicator.getDrawable());
    }

    /** Taps a view, then lets the start button's 1.5 s lock pass. */
    public void tap(int id) {
        activity.findViewById(id).performClick();
        // Advancing the looper by 1.5 s runs every task due in that span.
        idle(1500);
    }

    public static void idle(long millis) {
        // idleFor moves the main looper's clock forward and runs the tasks due by then; idle(0)
        // runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the latch opens, as network answers reach it. */
    public static void await(CountDownLatch done) throws InterruptedException {
        // Polls up to 1000 times with 10 ms real-time waits, about 10 s, and runs the main looper
        // between waits. If the latch never opens, the loop just ends and returns without failing.
        for (int i = 0; i < 1000 && !done.await(10, TimeUnit.MILLISECONDS); i++) {
            idle(0);
        }
        // A final run handles tasks posted just before the latch opened.
        idle(0);
    }

    public MediaRecorder mediaRecorder() {
        // Reads the private field by reflection. It is null when no recording has started, and
        // after releaseRecorder sets it to null.
        return ReflectionHelpers.getField(fragment.mRecorderManager, "mRecorder");
    }

    /** Writes what the device would have recorded into the recorder's output file. */
    public void writeTake(byte[] bytes) throws IOException {
        // The shadow's output path is the path that startRecording passed to setOutputFile, so
        // this only works while that recorder exists.
        try (FileOutputStream out = new FileOutputStream(shadowOf(mediaRecorder()).getOutputPath())) {
            out.write(bytes);
        }
    }
}
