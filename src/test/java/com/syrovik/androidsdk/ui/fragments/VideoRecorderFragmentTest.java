/*
 * Robolectric tests for the recorder fragment, driven through RecorderDriver. They cover recording
 * state and output, time status text, stop confirmation, autostart and maximum duration, camera
 * switching, playback of the take, permission requests and cache cleanup before recording. Most
 * tests use recorder(), which adds cameras, grants every permission, launches with the given
 * extras and creates the preview surface, so a tap on v_start_stop can start recording.
 * RecorderDriver.idle is given milliseconds, and the timer text and autostart checks depend on it.
 * resetSettings restores the Syrovik settings the tests change.
 */
package com.syrovik.androidsdk.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.utils.Constants;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoRecorderFragmentTest {

    @After
    public void resetSettings() {
        Syrovik.setTimeFormatFunction(null);
        Syrovik.setVideoRecordingProcessCallback(null);
        Syrovik.setMaxCachedVideosCount(100);
        Syrovik.setMaxCacheSize(500 * 1024 * 1024);
    }

    /**
     * Cameras and permissions are set up before launch, and the surface is created after it.
     */
    private static RecorderDriver recorder(Bundle extras) {
        RecorderDriver.addCameras();
        RecorderDriver.grantAll();
        RecorderDriver driver = RecorderDriver.launch(extras);
        driver.surfaceCreated();
        return driver;
    }

    private static Bundle maxDuration(long millis) {
        Bundle extras = new Bundle();
        extras.putLong(Constants.ARG_MAX_VIDEO_DURATION, millis);
        return extras;
    }

    private static int visibility(RecorderDriver driver, int id) {
        return driver.activity.findViewById(id).getVisibility();
    }

    /**
     * idle(0) runs whatever the button click posted to the main looper before the test asserts.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        RecorderDriver.idle(0);
    }

    private static String timeStatus(RecorderDriver driver) {
        return ((TextView) driver.activity.findViewById(R.id.tv_time_status)).getText().toString();
    }

    @Test
    public void recordsIntoThePathThenStopsOnSecondTap() throws Exception {
        AtomicInteger started = new AtomicInteger();
        // Counts calls of the recording-process callback; starting must call it exactly once.
        Syrovik.setVideoRecordingProcessCallback(started::incrementAndGet);
        RecorderDriver driver = recorder(maxDuration(30000));

        driver.activity.findViewById(R.id.v_start_stop).performClick();
        MediaRecorder mediaRecorder = driver.mediaRecorder();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(mediaRecorder).getState());
        // With no ARG_PATH in the extras, the take is written into the Syrovik cache folder.
        assertEquals(Syrovik.getCacheFolder(), new File(shadowOf(mediaRecorder).getOutputPath()).getParentFile());
        assertEquals(30000, shadowOf(mediaRecorder).getMaxDuration());
        assertEquals(1, started.get());
        // One second after the start, the text shows elapsed and maximum time: 00:01 and 00:30,
        // the latter from the 30000 ms limit.
        RecorderDriver.idle(1000);
        assertEquals("00:01 / 00:30", timeStatus(driver));
        // While recording, the switch and play buttons are hidden and send-and-close is shown.
        assertEquals(View.INVISIBLE, visibility(driver, R.id.v_switch_camera));
        assertEquals(View.INVISIBLE, visibility(driver, R.id.v_play));
        assertEquals(View.VISIBLE, visibility(driver, R.id.v_send_and_close));
        // The recorder reports no amplitude here, the low level: red.
        ImageView indicator = driver.activity.findViewById(R.id.iv_voice_indicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // The indicator image may be set later, so the test sleeps and runs the looper up to 100
        // times until a drawable appears.
        for (int i = 0; i < 100 && indicator.getDrawable() == null; i++) {
            Thread.sleep(10);
            RecorderDriver.idle(0);
        }
        assertEquals(R.drawable.ic_voice_indicator_red, shadowOf(indicator.getDrawable()).getCreatedFromResId());

        driver.tap(R.id.v_start_stop);
        driver.tap(R.id.v_start_stop);
        // Once recording has stopped, the recorder is released, the switch and play buttons return
        // and the voice indicator hides.
        assertFalse(driver.fragment.isRecording());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mediaRecorder).getState());
        assertEquals(View.VISIBLE, visibility(driver, R.id.v_switch_camera));
        assertEquals(View.VISIBLE, visibility(driver, R.id.v_play));
        assertEquals(View.INVISIBLE, indicator.getVisibility());
    }

    @Test
    public void sendInAnotherActivityStopsTheVoiceCheck() throws Exception {
        RecorderDriver.addCameras();
        RecorderDriver.grantAll();
        // host() is called without extras, unlike launch; send-and-close there must stop recording
        // and the voice check.
        RecorderDriver driver = RecorderDriver.host();
        driver.surfaceCreated();
        driver.tap(R.id.v_start_stop);

        driver.tap(R.id.v_send_and_close);
        assertFalse(driver.fragment.isRecording());
        driver.assertVoiceCheckStopped();
    }

    @Test
    public void goingToTheBackgroundWhileRecordingStopsTheScreenWithoutSending() throws Exception {
        Bundle extras = new Bundle();
        extras.putBoolean(Constants.ARG_SEND_IMMEDIATELY, true);
        RecorderDriver driver = recorder(extras);
        driver.tap(R.id.v_start_stop);

        // Pause and stop followed by the surface going away end the recording without sending,
        // even though ARG_SEND_IMMEDIATELY is set. The take stays playable, and the unchanged text
        // after 2000 ms of idling shows the timer stopped.
        driver.controller.pause().stop();
        driver.surfaceDestroyed();
        assertFalse(driver.fragment.isRecording());
        assertEquals(View.VISIBLE, visibility(driver, R.id.v_play));
        driver.assertVoiceCheckStopped();
        String time = timeStatus(driver);
        RecorderDriver.idle(2000);
        assertEquals(time, timeStatus(driver));
    }

    @Test
    public void timeStatusIsPlainWithoutMaxAndFormattedBySyrovikFunction() {
        RecorderDriver driver = recorder(new Bundle());
        driver.tap(R.id.v_start_stop);
        // With no ARG_MAX_VIDEO_DURATION, the text has only the elapsed part and no maximum.
        assertEquals("00:01", timeStatus(driver));

        // A custom format function replaces the default one. After one more second, elapsed / 1000
        // is 2 and max is 0, so the text reads "2s of 0".
        Syrovik.setTimeFormatFunction((elapsed, max) -> elapsed / 1000 + "s of " + max);
        RecorderDriver.idle(1000);
        assertEquals("2s of 0", timeStatus(driver));
    }

    @Test
    public void stopWaitsForTheConfirmDialog() {
        Bundle extras = new Bundle();
        extras.putBoolean(Constants.ARG_SHOW_STOP_RECORDING_CONFIRM_DIALOG, true);
        extras.putInt(Constants.ARG_STOP_RECORDING_CONFIRM_DIALOG_MESSAGE, R.string.no_free_space_left);
        extras.putInt(Constants.ARG_STOP_RECORDING_CONFIRM_DIALOG_POS_BTN, android.R.string.ok);
        extras.putInt(Constants.ARG_STOP_RECORDING_CONFIRM_DIALOG_NEG_BTN, android.R.string.cancel);
        RecorderDriver driver = recorder(extras);
        driver.tap(R.id.v_start_stop);

        // With the confirm dialog enabled, a stop tap only shows the dialog. The negative button
        // keeps recording going, and only the positive one stops it.
        driver.tap(R.id.v_start_stop);
        assertTrue(driver.fragment.isRecording());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(driver.fragment.isRecording());

        driver.tap(R.id.v_start_stop);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(driver.fragment.isRecording());
    }

    @Test
    public void autoStartsThenStopsAtMaxDuration() {
        Bundle extras = maxDuration(5000);
        extras.putLong(Constants.ARG_AUTOSTART_AFTER, 2000);
        RecorderDriver driver = recorder(extras);
        // Autostart fires at exactly 2000 ms: nothing has started at 1999 ms, and recording is
        // running after one more millisecond.
        RecorderDriver.idle(1999);
        assertFalse(driver.fragment.isRecording());
        RecorderDriver.idle(1);
        assertTrue(driver.fragment.isRecording());

        MediaRecorder mediaRecorder = driver.mediaRecorder();
        // Calling the info listener directly with MAX_DURATION_REACHED takes the fragment through
        // its maximum-duration path.
        shadowOf(mediaRecorder).getInfoListener().onInfo(mediaRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertFalse(driver.fragment.isRecording());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mediaRecorder).getState());
        // maxDurationReached() stopped the screen too: the take can be played.
        assertEquals(View.VISIBLE, visibility(driver, R.id.v_play));
    }

    @Test
    public void switchesToTheOtherCameraAndRecordsWithIt() {
        // With 270 for the front camera, adding 180 gives 450, outside 0..359. Starting a
        // recording on that camera therefore checks that the hint is brought back into range.
        RecorderDriver.addCameras(270);
        RecorderDriver driver = recorder(new Bundle());
        Camera back = driver.fragment.getCamera();

        driver.tap(R.id.v_switch_camera);
        // Switching opens camera 1, releases the back camera and previews with the new one.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(back).isReleased());
        assertTrue(shadowOf(driver.fragment.getCamera()).isPreviewing());

        // The front camera's hint is its preview turn plus 180, which must stay within 0..359.
        driver.tap(R.id.v_start_stop);
        assertTrue(driver.fragment.isRecording());
    }

    @Test
    public void switchButtonHiddenWhenSwitchingIsDisabled() {
        Bundle extras = new Bundle();
        extras.putBoolean(Constants.ARG_DISABLE_CAMERA_SWITCHING, true);
        RecorderDriver driver = recorder(extras);
        assertEquals(View.INVISIBLE, visibility(driver, R.id.v_switch_camera));
    }

    @Test
    public void playShowsTheTakeInTheRecordersContainer() throws Exception {
        Bundle extras = new Bundle();
        extras.putSerializable(Constants.ARG_PATH, new File(Environment.getExternalStorageDirectory(), "takes"));
        RecorderDriver driver = recorder(extras);
        driver.tap(R.id.v_start_stop);
        driver.writeTake(new byte[] {1, 2, 3});
        File take = new File(shadowOf(driver.mediaRecorder()).getOutputPath());
        driver.tap(R.id.v_start_stop);

        // Play puts a VideoPlayerFragment into android.R.id.content, and it plays the take as a
        // file Uri.
        driver.tap(R.id.v_play);
        VideoPlayerFragment player = (VideoPlayerFragment) driver.activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        ShadowVideoView video = shadowOf((VideoView) player.getView().findViewById(R.id.video_view));
        assertEquals(Uri.fromFile(take).toString(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    /**
     * Only storage is granted, and the camera permission is flagged to show a rationale, so the
     * fragment must explain before asking for video permissions.
     */
    private static RecorderDriver launchWithCameraRationale() {
        RecorderDriver.addCameras();
        RecorderDriver.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        RecorderDriver driver = RecorderDriver.launch(new Bundle());
        driver.surfaceCreated();
        return driver;
    }

    @Test
    public void missingVideoPermissionsAreAskedWithRationaleAndDenialExplained() {
        RecorderDriver driver = launchWithCameraRationale();
        RecorderDriver.idle(0);
        // Without the camera permission, no camera is opened.
        assertNull(driver.fragment.getCamera());

        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(driver.activity.getString(R.string.request_camera_permission),
                shadowOf(rationale).getMessage().toString());
        click(rationale, DialogInterface.BUTTON_POSITIVE);
        assertEquals(BaseRecorderFragment.REQUEST_VIDEO_PERMISSIONS,
                shadowOf(driver.activity).getLastRequestedPermission().requestCode);

        // Of the two results, the first is denied and the second granted. This must show a new
        // info dialog with the camera message, and accepting it leaves the activity open.
        driver.activity.onRequestPermissionsResult(BaseRecorderFragment.REQUEST_VIDEO_PERMISSIONS,
                BaseRecorderFragment.VIDEO_PERMISSIONS,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertNotEquals(rationale, info);
        assertEquals(driver.activity.getString(R.string.request_camera_permission), shadowOf(info).getMessage().toString());
        click(info, DialogInterface.BUTTON_POSITIVE);
        assertFalse(driver.activity.isFinishing());
    }

    @Test
    public void rationaleKeepsItsMessageAndRequestWhenTheActivityIsRecreated() {
        RecorderDriver driver = launchWithCameraRationale();

        // After recreation, the rationale must be showing again with the same message. Accepting
        // it requests permissions from the new activity instance.
        driver.controller.recreate();
        RecorderDriver.idle(0);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        assertEquals(driver.activity.getString(R.string.request_camera_permission),
                shadowOf(rationale).getMessage().toString());
        click(rationale, DialogInterface.BUTTON_POSITIVE);
        assertEquals(BaseRecorderFragment.REQUEST_VIDEO_PERMISSIONS,
                shadowOf(driver.controller.get()).getLastRequestedPermission().requestCode);
    }

    @Test
    public void declinedStoragePermissionClosesTheActivity() {
        RecorderDriver.addCameras();
        RecorderDriver.grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        RecorderDriver driver = RecorderDriver.launch(new Bundle());
        // Storage is not granted, so the launch itself requests it with
        // REQUEST_FILE_ACESS_PERMISSION.
        assertEquals(BaseRecorderFragment.REQUEST_FILE_ACESS_PERMISSION,
                shadowOf(driver.activity).getLastRequestedPermission().requestCode);

        // Declining storage shows an info dialog whose positive button finishes the activity,
        // unlike the declined camera case.
        driver.activity.onRequestPermissionsResult(BaseRecorderFragment.REQUEST_FILE_ACESS_PERMISSION,
                BaseRecorderFragment.FILE_ACCESS_PERMISSIONS, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(driver.activity.getString(R.string.request_file_access_permission), shadowOf(info).getMessage().toString());
        click(info, DialogInterface.BUTTON_POSITIVE);
        assertTrue(driver.activity.isFinishing());
    }

    /**
     * Deletes the files in the cache folder so the count and space checks start from an empty
     * cache.
     */
    private static File emptyCache() {
        File cache = Syrovik.getCacheFolder();
        for (File file : cache.listFiles()) {
            file.delete();
        }
        return cache;
    }

    @Test
    public void cacheOverTheCountLimitLosesItsOldestFileBeforeRecording() throws Exception {
        File cache = emptyCache();
        File older = new File(cache, "older.mp4");
        File newer = new File(cache, "newer.mp4");
        Files.write(older.toPath(), new byte[64]);
        Files.write(newer.toPath(), new byte[64]);
        // Modification times decide which file is oldest: older at 1,000,000 ms and newer at
        // 2,000,000 ms.
        older.setLastModified(1_000_000);
        newer.setLastModified(2_000_000);
        // A limit of 1 with two files present means starting a recording must delete the older
        // file and keep the newer one.
        Syrovik.setMaxCachedVideosCount(1);
        RecorderDriver driver = recorder(new Bundle());

        driver.tap(R.id.v_start_stop);
        assertFalse(older.exists());
        assertTrue(newer.exists());
        assertTrue(driver.fragment.isRecording());
    }

    @Test
    public void lowFreeSpaceWithNothingToDeleteShowsToastAndDoesNotRecord() {
        emptyCache();
        RecorderDriver driver = recorder(new Bundle());
        // 125 blocks of 4 KB free: 500 KB, under the 100 MB that IOUtils keeps free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 125, 125);

        // Too little space and an empty cache mean nothing can be freed. A toast is shown, no
        // recording starts and no output file is created.
        driver.tap(R.id.v_start_stop);
        assertEquals("No free space left.", ShadowToast.getTextOfLatestToast());
        assertFalse(driver.fragment.isRecording());
        assertEquals(0, Syrovik.getCacheFolder().listFiles().length);
    }
}
