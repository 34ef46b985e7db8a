/*
 * Runs a camera preview and video recording screen inside a fragment. It opens an
 * android.hardware.Camera onto an AdaptiveSurfaceView, records through MediaRecorderManager, then
 * stops, plays back, or hands the file on for sending. The camera opens only once a preview
 * surface exists: onResume calls startCamera, which opens at once when a holder is known and
 * otherwise waits for surfaceCreated. openCamera then takes size and rotation from the inner
 * VideoRecordingHandler and calls setupCameraAndStartPreview. startRecording also starts a Timer
 * that polls the voice level, plus the inherited time-status handler; stop, send and sendAndClose
 * undo those and lead to the cover-shot dialog or createVideo.
 */
package com.syrovik.androidsdk.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.io.IOUtils;
import com.syrovik.androidsdk.recording.CameraHelper;
import com.syrovik.androidsdk.recording.MediaRecorderManager;
import com.syrovik.androidsdk.recording.VideoRecordingHandler;
import com.syrovik.androidsdk.ui.activities.FullscreenRecorderActivity;
import com.syrovik.androidsdk.ui.views.AdaptiveSurfaceView;
import com.syrovik.androidsdk.utils.Constants;

import io.reactivex.functions.Action;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens to its own buttons and to its preview surface's lifecycle; view fields and settings such
 * as mVStartStop, mSendImmediately and mAutoStartDelay are inherited rather than declared here.
 */
public class VideoRecorderFragment extends BaseRecorderFragment
                                   implements View.OnClickListener, SurfaceHolder.Callback {

    public static final String TAG = VideoRecorderFragment.class.getSimpleName();

    /**
     * Voice-indicator polling starts at once and repeats every 500 ms while a recording runs.
     */
    private static final int TIMER_DELAY = 0;
    private static final int TIMER_PERIOD = 500;

    Camera mCamera;
    MediaRecorderManager mRecorderManager;

    /**
     * Index passed to Camera.open; switchCamera cycles it through 0 to mCamerasCount - 1.
     */
    private int mDefaultCameraID;
    private int mCamerasCount;
    /**
     * Last rotation given to setupCameraAndStartPreview, kept so switchCamera can set up the next
     * camera the same way.
     */
    private int mDisplayRotation;
    /**
     * Degrees applied to the preview by CameraHelper; getCameraDisplayOrientation turns this into
     * the recording orientation.
     */
    private int mCameraRotationDegree;
    /**
     * True from startCameraPreview on an open camera until the next stopCameraPreview, so a second
     * stop does nothing.
     */
    private boolean mIsPreviewStarted;
    private AdaptiveSurfaceView mSVPreview;
    /**
     * Set in surfaceCreated and cleared in play; while non-null, startCamera opens the camera at
     * once instead of waiting for a surface.
     */
    private SurfaceHolder mSurfaceHolder;
    /**
     * Last requested size, reused by switchCamera.
     */
    private Camera.Size mSize;

    /**
     * Container painted with the stopped-camera overlay colour while the preview is hidden.
     */
    private View mVgRecorder;

    /**
     * Created by each successful startRecording; stop() cancels it with no null check, so stop
     * needs a recording that actually started.
     */
    private Timer timer;

    /**
     * Set only when an auto-start delay is configured; onPause drops its pending message.
     */
    protected Handler mAutoStartHandler;


    /**
     * Packs the target path and maximum duration into the arguments Bundle under Constants keys.
     */
    public static VideoRecorderFragment getInstance(File path, long maxVideoDuration) {
        VideoRecorderFragment fragment = new VideoRecorderFragment();

        Bundle args = new Bundle();
        args.putLong(Constants.ARG_MAX_VIDEO_DURATION, maxVideoDuration);
        args.putSerializable(Constants.ARG_PATH, path);
        fragment.setArguments(args);

        return fragment;
    }

    public static VideoRecorderFragment getInstance(File path, long maxVideoDuration, Map<String, String> extraArgs) {
        VideoRecorderFragment fragment = new VideoRecorderFragment();

        Bundle args = new Bundle();
        args.putLong(Constants.ARG_MAX_VIDEO_DURATION, maxVideoDuration);
        args.putSerializable(Constants.ARG_PATH, path);
        // Bundle takes only Serializable values, so any other map is copied into a HashMap first;
        // a null map throws in that copy.
        if (!(extraArgs instanceof Serializable)) extraArgs = new HashMap<>(extraArgs);
        args.putSerializable(Constants.ARG_EXTRA_ARGS, (Serializable) extraArgs);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Supplies the setup used by openCamera. dispose and onDestroy null it, after which openCamera
     * still opens the camera but sets up no preview.
     */
    private VideoRecordingHandler mRecordingHandler = new VideoRecordingHandler() {

        @Override
        public boolean onPrepareRecording() {
            // Returning false tells openCamera to go on and set up the preview itself.
            return false;
        }

        @Override
        public Camera.Size getVideoSize() {
            // Falls back to preview sizes when the device reports no separate video sizes (null).
            // The first entry's fields are then overwritten to 800x480, so the request is 800x480
            // whatever the device lists. The same object is handed to the preview view.
            List<Camera.Size> sizes = mCamera.getParameters().getSupportedVideoSizes();
            if (sizes == null) {
                sizes = mCamera.getParameters().getSupportedPreviewSizes();
            }
            Camera.Size videoSize = sizes.get(0);
            videoSize.height = 480;
            videoSize.width = 800;
            setPreviewSize(videoSize);

            return videoSize;
        }

        @Override
        public int getDisplayRotation() {
            // One of the Surface.ROTATION_* constants for the current display.
            return mActivity.getWindowManager().getDefaultDisplay().getRotation();
        }
    };

    public Camera getCamera() {
        return mCamera;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Kept so play() can add the player fragment to the same container.
        mContainerId = container.getId();
        View root;
        // A positive custom layout id replaces the default layout; views are then found by the
        // same ids.
        if (mRecorderLayoutResId > 0) {
            root = inflater.inflate(mRecorderLayoutResId, container, false);
        } else {
            root = inflater.inflate(R.layout.fragment_video_recorder, container, false);
        }
        mSVPreview = (AdaptiveSurfaceView) root.findViewById(R.id.sv_video);
        mTvTimeStatus = (TextView) root.findViewById(R.id.tv_time_status);

        mVStartStop = root.findViewById(R.id.v_start_stop);
        // The start/stop button gets its listener now. The switch button waits for
        // onActivityCreated, where mDisableCameraSwitching is read.
        setStartListener();

        mVPlay = root.findViewById(R.id.v_play);
        if (mVPlay != null) mVPlay.setOnClickListener(this);
        mVSendAndClose = root.findViewById(R.id.v_send_and_close);
        if (mVSendAndClose != null) mVSendAndClose.setOnClickListener(this);
        mVSwitchCamera = root.findViewById(R.id.v_switch_camera);

        mVgRecorder = root.findViewById(R.id.vg_recorder);

        mIvVoiceIndicator = (ImageView) root.findViewById(R.id.iv_voice_indicator);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The camera count is read each time the view is created; switchCamera wraps the index
        // modulo this count.
        mCamerasCount = CameraHelper.getAvailableCamerasCount();
        mDefaultCameraID = CameraHelper.getDefaultCameraID(mSelectedCameraId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With switching disabled, the button is hidden but keeps its layout space (INVISIBLE) and
        // gets no listener.
        if (mVSwitchCamera != null) {
            if (mDisableCameraSwitching) {
                mVSwitchCamera.setVisibility(View.INVISIBLE);
            } else {
                mVSwitchCamera.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.v_start_stop) {
            try {
                // The button is disabled for the whole press and re-enabled 1500 ms later, so
                // rapid taps cannot start and stop a recording twice.
                removeStartListener();
                if (isRecording()) { //stop is pressed
                    // With a confirm dialog configured, confirmStop returns false and the stop
                    // runs later from the dialog. The action rechecks isRecording because the
                    // recording may have ended while the dialog was open.
                    boolean stop = confirmStop(new Action() {
                        @Override
                        public void run() throws Exception {
                            if (isRecording()) onStopClicked();
                        }
                    });

                    if (stop) onStopClicked();
                } else {
                    startRecording();
                }
                // A Handler on the UI thread re-enables the button after either branch, unless
                // startRecording threw.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setStartListener();
                    }
                }, 1500);
            } catch (InterruptedException e) {
                Log.e(TAG, e.toString());
            }
        } else if (id == R.id.v_play) {
            play();
        } else if (id == R.id.v_send_and_close) {
            // Same confirm pattern as stopping: this runs immediately when no dialog is
            // configured, and otherwise from the dialog's positive button.
            boolean send = confirmStop(new Action() {
                @Override
                public void run() throws Exception {
                    onSendAndCloseClicked();
                }
            });

            if (send) onSendAndCloseClicked();
        } else if (id == R.id.v_switch_camera) {
            switchCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Drops a pending auto-start click so it cannot fire while paused; the next surfaceCreated
        // posts a fresh one.
        if (mAutoStartHandler != null) {
            mAutoStartHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDestroy() {
        // Frees the camera, recorder and voice timer before the base class tears down.
        dispose();
        mRecordingHandler = null;

        super.onDestroy();
    }

    @Override
    public void sendAndClose() {
        // Stops any active recording before finishing the host activity and passing the file to
        // createVideo.
        if (isRecording()) mRecorderManager.stopRecording();

        mActivity.finish();
        createVideo();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult");
        switch (requestCode) {
            case REQUEST_VIDEO_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == VIDEO_PERMISSIONS.length) {
                    // If every result is granted, nothing more happens here. A single denial shows
                    // an info dialog and leaves the screen open, while a cancelled request below
                    // shows a dialog whose action finishes the activity.
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            showInfoDialog(0, R.string.request_camera_permission);
                            return;
                        }
                    }
                } else {
                    showInfoDialogWithAction(0, R.string.request_camera_permission, new Action() {
                        @Override
                        public void run() throws Exception {
                            getActivity().finish();
                        }
                    });
                }
                break;
            }
            case REQUEST_FILE_ACESS_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == FILE_ACCESS_PERMISSIONS.length) {
                    // For file access, both a denial and a cancelled request end in a dialog whose
                    // action finishes the activity.
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            showInfoDialogWithAction(0, R.string.request_file_access_permission, new Action() {
                                @Override
                                public void run() throws Exception {
                                    getActivity().finish();
                                }
                            });
                            return;
                        }
                    }
                } else {
                    showInfoDialogWithAction(0, R.string.request_file_access_permission, new Action() {
                        @Override
                        public void run() throws Exception {
                            getActivity().finish();
                        }
                    });
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // isRecording needs mRecorderManager, which is set only on a resume that finds file access
        // granted; each such resume replaces it with a new manager.
        if (!hasPermissionsGranted(FILE_ACCESS_PERMISSIONS)) {
            // Request permissions
            requestFileAccessPermissions();

        } else {
            mRecorderManager = new MediaRecorderManager(this);
        }
        // Runs whether or not file access was granted; openCamera checks the video permissions
        // itself.
        startCamera();
    }

    private void startCamera() {
        // A remembered holder means the surface still exists, so the camera opens now; otherwise
        // surfaceCreated opens it once the surface appears.
        if (mSurfaceHolder != null) {
            openCamera();

        } else if (mSVPreview != null) {
            mSVPreview.getHolder().addCallback(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        // The holder is saved first so later startCamera and switchCamera calls reuse it.
        mSurfaceHolder = holder;
        openCamera();

        // The auto-start delay counts from each surface creation, so it restarts when the surface
        // is recreated.
        launchAutoStartHandler();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        // Read before stopRecording, so the flag reflects whether a recording was running when the
        // surface went away.
        boolean wasRecording = mRecorderManager != null && mRecorderManager.isRecording();
        if (mRecorderManager != null) mRecorderManager.stopRecording();
        releaseCamera();
        if (wasRecording) {
            // The screen stops with the recording but sends nothing from here: the cover-shot
            // dialog cannot be shown once the activity has saved its state.
            boolean sendImmediately = mSendImmediately;
            mSendImmediately = false;
            stop();
            mSendImmediately = sendImmediately;
        }
    }

    @Override
    public void maxDurationReached() {
        // Calls stop() only; unlike onStopClicked, it does not call
        // mRecorderManager.stopRecording.
        stop();
    }

    @UiThread
    @Override
    public void stopCameraPreview() {
        // Does nothing when detached or when no preview is running. Otherwise it stops the
        // preview, hides the surface and paints the recorder container with the stopped-camera
        // colour.
        if (getActivity() == null) return;

        if (mIsPreviewStarted && mCamera != null) {
            Log.d(TAG, "stopCameraPreview()");
            mIsPreviewStarted = false;
            mCamera.stopPreview();
            if (mSVPreview != null) {
                mSVPreview.setVisibility(View.GONE);
            }
            if (mVgRecorder != null) {
                mVgRecorder.setBackgroundColor(mColorForStoppedCameraOverlay);
            }
        }
    }

    @UiThread
    @Override
    public void startCameraPreview() {
        if (getActivity() == null) return;

        Log.d(TAG, "startCameraPreview()");
        // With no open camera this goes through startCamera, whose openCamera ends in
        // setupCameraAndStartPreview and so returns here with a camera when the surface and
        // handler allow it.
        if (mCamera != null) {
            mCamera.startPreview();
            if (mSVPreview != null) {
                mSVPreview.setVisibility(View.VISIBLE);
            }
            mIsPreviewStarted = true;
        } else {
            startCamera();
        }

        // The default overlay colour is restored in both branches.
        if (mVgRecorder != null) {
            mVgRecorder.setBackgroundColor(mColorForStoppedCameraOverlayDefault);
        }
    }

    @Override
    protected void startRecording() throws InterruptedException {
        // Base-class work runs first, even if the cache check below then stops the start.
        super.startRecording();
        File cache = Syrovik.getCacheFolder();

        boolean available = true;
        // When IOUtils reports the cache folder as filled, deleteLastFile must succeed before
        // recording goes on; if it fails, a toast is shown and nothing starts.
        if (IOUtils.isCacheFilled(cache)) {
            available = IOUtils.deleteLastFile(cache);
        }

        if (!available) {
            Toast.makeText(mActivity, R.string.no_free_space_left, Toast.LENGTH_SHORT).show();
            return;
        }

        // Elapsed time is reset and shown before the recorder starts, so the label reads zero even
        // if starting fails.
        mElapsedTime = 0;
        updateTimeStatus();

        mVideoFile = new File(mDefaultPath, IOUtils.getVideoFileName());
        // The orientation hint comes from the last preview setup; for example, a front camera
        // previewed at 90 degrees records with (90 + 180) % 360 = 270.
        int degree = getCameraDisplayOrientation();
        // mMaxDuration is narrowed to int for the recorder; mQuality and mDefaultPath are
        // inherited settings.
        boolean isRecording = mRecorderManager.startRecording(mCamera, mDefaultCameraID, mVideoFile, degree, (int) mMaxDuration, mQuality);
        if (isRecording) {
            // Update views
            if (mIvVoiceIndicator != null) {
                mIvVoiceIndicator.setVisibility(View.VISIBLE);
            }
            if (mVPlay != null) {
                mVPlay.setVisibility(View.INVISIBLE);
            }

            // Starts the inherited time-status updater after Constants.UPDATE_DELAY.
            mTimeStatusUpdater.sendEmptyMessageDelayed(0, Constants.UPDATE_DELAY);

            if (Syrovik.getVideoRecordingProcessCallback() != null) {
                Syrovik.getVideoRecordingProcessCallback().onStarted();
            }

            if (mVPlay != null) {
                mVPlay.setVisibility(View.INVISIBLE);
            }

            if (mVSwitchCamera != null) {
                mVSwitchCamera.setVisibility(View.INVISIBLE);
            }

            if (mVSendAndClose != null) {
                mVSendAndClose.setVisibility(View.VISIBLE);
            }

            // A new Timer for each recording; its thread hands voice-level checks back to the UI
            // thread.
            timer = new Timer();
            timer.scheduleAtFixedRate(new VoiceCheckerTask(), TIMER_DELAY, TIMER_PERIOD);

        } else {
            // A failed start releases the camera, recorder and timer and clears mSVPreview and
            // mRecordingHandler, so later openCamera calls open the camera without setting up a
            // preview.
            dispose();
        }
    }

    void onSendAndCloseClicked() {
        // In the fullscreen activity a running recording ends with the activity closing; every
        // other case stops in place and sends.
        if (getActivity() instanceof FullscreenRecorderActivity && isRecording()) {
            sendAndClose();
        } else {
            send();
        }
    }

    void onStopClicked() {
        // Stops the recorder, then runs the UI and send handling in stop().
        mRecorderManager.stopRecording();
        stop();
    }

    private void play() {
        FragmentManager manager = getFragmentManager();

        // A player is added only when no VideoPlayerFragment is registered under its tag, which
        // prevents duplicate players from repeated taps.
        if (manager.findFragmentByTag(VideoPlayerFragment.TAG) == null
                || !(manager.findFragmentByTag(VideoPlayerFragment.TAG) instanceof VideoPlayerFragment)) {
            FragmentTransaction transaction = manager.beginTransaction();
            // This fragment is removed, and clearing mSurfaceHolder makes the next startCamera
            // wait for a fresh surface. The back stack entry under TAG lets back navigation bring
            // the recorder back.
            transaction.remove(this);

            mSurfaceHolder = null;
            transaction.add(mContainerId, VideoPlayerFragment.getInstance(Uri.fromFile(mVideoFile)), VideoPlayerFragment.TAG)
                    .addToBackStack(TAG)
                    .commit();
        }
    }

    public void stop() {
        // Needs the timer created by a successful startRecording.
        timer.cancel();

        if (mIvVoiceIndicator != null) {
            mIvVoiceIndicator.setVisibility(View.INVISIBLE);
        }
        if (mVPlay != null) {
            mVPlay.setVisibility(View.VISIBLE);
        }
        mTimeStatusUpdater.removeCallbacksAndMessages(null);
        if (!mDisableCameraSwitching && mVSwitchCamera != null) {
            mVSwitchCamera.setVisibility(View.VISIBLE);
        }

        // With immediate sending on, the cover-shot dialog is shown when enabled, and otherwise
        // the file goes straight to createVideo. With it off, the file stays for play or a later
        // send.
        if (mSendImmediately) {
            if (mShowCoverShotSelectedPopup) {
                showCoverShotSelectionDialog(mVideoFile.getPath());
                if (mVSendAndClose != null)
                    mVSendAndClose.setVisibility(View.INVISIBLE);
            } else {
                createVideo();
            }
        }

    }


    public void openCamera() {
        // Without camera permissions this only requests them; onRequestPermissionsResult handles
        // the answer and nothing opens here.
        if (!hasPermissionsGranted(VIDEO_PERMISSIONS)) {
            // Request permissions
            requestVideoPermissions();
            return;
        }
        // Any open camera is released first, so reopening or switching never holds two cameras at
        // once.
        if (mCamera != null) {
            releaseCamera();
        }
        mCamera = Camera.open(mDefaultCameraID);
        Log.d(TAG, "Camera.open();");
        // The view first gets the camera's current preview size, which getVideoSize then replaces
        // with the 800x480 request.
        setPreviewSize(mCamera.getParameters().getPreviewSize());

        // Preview setup runs only while both the recording handler and the preview view still
        // exist.
        if (mRecordingHandler != null && !mRecordingHandler.onPrepareRecording() && mSVPreview != null) {
            setupCameraAndStartPreview(
                    mSVPreview.getHolder(),
                    mRecordingHandler.getVideoSize(),
                    mRecordingHandler.getDisplayRotation()
            );
        }
    }

    public void releaseCamera() {
        if (mCamera != null) {
            Log.d(TAG, "mCamera.release();");
            mCamera.release();
            mCamera = null;
        }
    }

    public void switchCamera() {
        stopCameraPreview();
        // Cycles through the cameras; with 2 cameras, index 1 becomes 0 and index 0 becomes 1.
        mDefaultCameraID = (mDefaultCameraID + 1) % mCamerasCount;
        openCamera();
        // Setup then runs with the saved holder, size and rotation, which also covers the case
        // where openCamera skipped setup because the handler was cleared.
        setupCameraAndStartPreview(
                mSurfaceHolder,
                mSize,
                mDisplayRotation
        );
    }


    public void setupCameraAndStartPreview(SurfaceHolder sf, Camera.Size sz, int displayRotation) {
        // Stored for switchCamera.
        mSize = sz;
        mDisplayRotation = displayRotation;

        // The degree applied to the preview is saved for getCameraDisplayOrientation when
        // recording starts.
        mCameraRotationDegree = CameraHelper.setCameraDisplayOrientation(mDefaultCameraID, mCamera, displayRotation);

        final Camera.Parameters param = mCamera.getParameters();
        // Picks the largest supported preview no wider and no taller than the request. For 800x480
        // with 640x480, 720x480 and 1280x720 listed, 720x480 wins (345600 against 307200 pixels).
        final Camera.Size size = getBestPreviewSize(param.getSupportedPreviewSizes(), sz.width, sz.height);
        param.setPreviewSize(size.width, size.height);
        mCamera.setParameters(param);

        // The preview starts only if the surface was attached; if not, the camera stays open with
        // no preview.
        if (setDisplay(sf)) startCameraPreview();
    }

    public boolean setDisplay(SurfaceHolder sf) {
        // An IOException from setPreviewDisplay is logged and reported as false.
        boolean result = true;
        try {
            mCamera.setPreviewDisplay(sf);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            result = false;
        }
        return result;
    }

    public int getCameraDisplayOrientation() {
        // Front-facing cameras get the saved preview rotation plus 180, kept within 0..359 as
        // MediaRecorder's orientation hint must be.
        return CameraHelper.isCameraFacingBack(mDefaultCameraID) ? mCameraRotationDegree : (mCameraRotationDegree + 180) % 360;
    }

    public void setPreviewSize(Camera.Size videoSize) {
        Log.d(TAG, "setPreviewSize");
        // Does nothing once dispose has cleared the view.
        if (mSVPreview != null) {
            mSVPreview.setPreviewSize(videoSize);
        }
    }

    /**
     * Clears the preview view and the recording handler so later openCamera calls set up no
     * preview, and releases the camera, recorder and voice timer, each behind a null check.
     */
    public void dispose() {
        mSVPreview = null;
        releaseCamera();
        if (mRecorderManager != null) mRecorderManager.releaseRecorder();
        if (timer != null) timer.cancel();
        mRecordingHandler = null;
    }

    public boolean isRecording() {
        // Requires mRecorderManager, which onResume creates only when file access is granted.
        return mRecorderManager.isRecording();
    }

    private void send() {
        // Unlike stop(), this sends regardless of mSendImmediately and hides both the play and
        // send buttons.
        if (isRecording()) mRecorderManager.stopRecording();
        if (timer != null) timer.cancel();

        if (mVPlay != null) {
            mVPlay.setVisibility(View.INVISIBLE);
        }
        mTimeStatusUpdater.removeCallbacksAndMessages(null);
        if (!mDisableCameraSwitching && mVSwitchCamera != null) {
            mVSwitchCamera.setVisibility(View.VISIBLE);
        }
        if (mVSendAndClose != null) {
            mVSendAndClose.setVisibility(View.INVISIBLE);
        }

        if (mShowCoverShotSelectedPopup) {
            showCoverShotSelectionDialog(mVideoFile.getPath());
        } else {
            createVideo();
        }
    }

    private Camera.Size getBestPreviewSize(List<Camera.Size> supportedPreviews, int width, int height) {
        // Returns null when no supported size fits. On equal areas the earlier entry is kept,
        // because only a strictly larger area replaces it.
        Camera.Size result = null;
        for (Camera.Size size : supportedPreviews) {
            if (size.width <= width && size.height <= height) {
                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;

                    if (newArea > resultArea) result = size;
                }
            }
        }
        return result;
    }

    void setStartListener() {
        // findViewById gives null when the layout lacks the button, hence the check here and in
        // removeStartListener.
        if (mVStartStop != null) {
            mVStartStop.setOnClickListener(this);
            mVStartStop.setEnabled(true);
        }
    }

    private void removeStartListener() {
        if (mVStartStop != null) {
            mVStartStop.setOnClickListener(null);
            mVStartStop.setEnabled(false);
        }
    }

    /**
     * Returns true when no confirmation is configured, telling the caller to act now. Otherwise it
     * shows a non-cancelable dialog and returns false, and positiveAction runs only from the
     * positive button. Message, title and each button are added only when their resource id is
     * non-zero.
     */
    private boolean confirmStop(@NonNull final Action positiveAction) {
        boolean result = false;
        if (mShowStopRecordConfirmDialog) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            if (mStopRecordConfirmDialogMessage != 0) {
                dialogBuilder.setMessage(mStopRecordConfirmDialogMessage);
            }
            if (mStopRecordConfirmDialogTitle != 0) {
                dialogBuilder.setTitle(mStopRecordConfirmDialogTitle);
            }
            if (mStopRecordConfirmDialogPositiveBtnText != 0) {
                dialogBuilder.setPositiveButton(mStopRecordConfirmDialogPositiveBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Exceptions from the action are logged, not rethrown, because
                        // DialogInterface.OnClickListener.onClick cannot throw checked exceptions.
                        try {
                            positiveAction.run();
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                });
            }
            if (mStopRecordConfirmDialogNegativeBtnText != 0) {
                dialogBuilder.setNegativeButton(mStopRecordConfirmDialogNegativeBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
            dialogBuilder.setCancelable(false);
            dialogBuilder.show();
        } else {
            result = true;
        }
        return result;
    }

    private void launchAutoStartHandler() {
        // A zero or negative delay disables auto-start.
        if (mAutoStartDelay>0) {
            // Handler() binds to the calling thread's looper, here the UI thread from
            // surfaceCreated. After the delay it clicks the start button only if not already
            // recording, so the click takes the normal onClick path.
            mAutoStartHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (!isRecording()) mVStartStop.performClick();
                }
            };
            mAutoStartHandler.sendEmptyMessageDelayed(0, mAutoStartDelay);
        }
    }

    /**
     * Run by the recording Timer every 500 ms on the timer thread; it only posts work, leaving
     * view updates to the UI thread.
     */
    class VoiceCheckerTask
            extends TimerTask {
        /**
         * Created with the task in startRecording on the UI thread, so its posts land on the main
         * looper.
         */
        final Handler mHandler = new Handler();

        public void run() {

            runOnUiThread(new Runnable() {
                public void run() {
                    if (mIvVoiceIndicator != null) {
                        // Voice levels high, middle and low map to green, yellow and red; any
                        // other value leaves the icon unchanged.
                        if (mRecorderManager.getVoiceLevel() == Constants.HIGH_VOLUME) {
                            mIvVoiceIndicator.setImageResource(R.drawable.ic_voice_indicator_green);
                        } else if (mRecorderManager.getVoiceLevel() == Constants.MIDLE_VOLUME) {
                            mIvVoiceIndicator.setImageResource(R.drawable.ic_voice_indicator_yellow);
                        } else if (mRecorderManager.getVoiceLevel() == Constants.LOW_VOLUME) {
                            mIvVoiceIndicator.setImageResource(R.drawable.ic_voice_indicator_red);
                        }
                    }
                }
            });

        }

        /**
         * Hands the action to mHandler's looper.
         */
        final void runOnUiThread(Runnable action) {
            mHandler.post(action);
        }
    }
}
