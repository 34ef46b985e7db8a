/*
 * Base recorder fragment that reads recording and upload settings from its arguments, tracks the
 * elapsed recording time, asks for camera, audio and storage permissions, and uploads the recorded
 * file. createVideo picks an upload route from the tokens it holds and an optional snapshot path.
 * With neither token and no snapshot, the file goes up in one request. Otherwise the chain runs
 * create video, create stream, attach image when a snapshot exists, attach video, and then bind
 * the two tokens, each OkHttp callback starting the next step. Callbacks post camera-preview work
 * to mMainHandler, and the services and handler only exist after onResume, so an upload must start
 * after the fragment has resumed. Each request's Call is stored in Syrovik's
 * CreateVideoInfoEntity, which is created on first use, and results go to Syrovik's callback for
 * the last request.
 */
package com.syrovik.androidsdk.ui.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.io.IOUtils;
import com.syrovik.androidsdk.net.HttpStatusCodes;
import com.syrovik.androidsdk.net.entities.CreateVideoInfoEntity;
import com.syrovik.androidsdk.net.rest.ProgressCallback;
import com.syrovik.androidsdk.net.rest.exceptions.RestResponseException;
import com.syrovik.androidsdk.net.rest.services.streams.StreamsService;
import com.syrovik.androidsdk.net.rest.services.videos.VideosService;
import com.syrovik.androidsdk.recording.CameraHelper;
import com.syrovik.androidsdk.ui.dialogs.SelectCoverShotDialog;
import com.syrovik.androidsdk.utils.Constants;
import com.syrovik.androidsdk.utils.DateTimeUtils;
import com.syrovik.androidsdk.utils.ValidationHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the camera preview start and stop, sendAndClose and maxDurationReached; this
 * class owns the settings, the timer and the upload chain that calls back into the preview
 * methods.
 */
public abstract class BaseRecorderFragment extends BaseFragment implements SelectCoverShotDialog.OnCoverSelectedListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Fragment-manager tag for ConfirmationPermissionDialog when a rationale is shown.
     */
    public static final String FRAGMENT_DIALOG = "dialog";

    /**
     * Tag for the {@link Log}.
     */
    public static final String TAG = BaseRecorderFragment.class.getSimpleName();

    /**
     * Request codes passed to ActivityCompat.requestPermissions and kept by
     * ConfirmationPermissionDialog, whose OK button switches on them to pick the permission set.
     */
    public static final int REQUEST_VIDEO_PERMISSIONS = 1;

    public static final int REQUEST_FILE_ACESS_PERMISSION = 2;

    /**
     * Camera and microphone are requested together under REQUEST_VIDEO_PERMISSIONS.
     */
    public static final String[] VIDEO_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };

    public static final String[] FILE_ACCESS_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // region Common Fragment Fields

    // SETTINGS
    protected boolean mTurnOffCameraWhileUploading;
    /**
     * Max duration of recording process.
     */
    protected long mMaxDuration;
    /**
     * Camera recording quality
     */
    protected CameraHelper.Quality mQuality;
    /**
     * Path to save video file.
     */
    protected File mDefaultPath;
    /**
     * Read from the arguments with a default of true when the key is absent; stays false when
     * there are no arguments at all.
     */
    protected boolean mSendImmediately;
    /**
     * Defaults to true when the arguments lack the key, false when there are no arguments.
     */
    protected boolean mShowCoverShotSelectedPopup;
    /**
     * Starts as the resource colour and is replaced only when the arguments contain
     * ARG_COLOR_FOR_STOPPED_CAMERA_OVERLAY.
     */
    @ColorInt
    protected int mColorForStoppedCameraOverlay;
    /**
     * Resolved from R.color.colorStoppedCameraOverlay in onCreateView, but only when arguments are
     * present; otherwise it stays 0.
     */
    @ColorInt
    protected int mColorForStoppedCameraOverlayDefault;
    /**
     * Defaults to false when the key is absent.
     */
    protected boolean mDisableCameraSwitching;
    protected int mContainerId;
    /**
     * Layout id from the arguments; 0 when absent.
     */
    protected int mRecorderLayoutResId;
    /**
     * Read with getLong, so an absent key gives 0.
     */
    protected long mAutoStartDelay;
    /**
     * Extra key-value pairs sent with both forms of VideosService.create; may be null.
     */
    protected HashMap<String, String> mExtraArgs;
    //endregion

    // region Inside Fields to hold state or other temp. components
    Handler mMainHandler;
    /**
     * This activity holder.
     */
    protected Activity mActivity;
    /**
     * File where video is saved after recording.
     */
    protected File mVideoFile;
    /**
     * Milliseconds; TimeStatusUpdater adds 1000 per tick and resetTimeStatus sets it back to 0.
     */
    protected long mElapsedTime;
    /**
     * Created in onCreateView; it counts only while messages are sent to it, and each handled
     * message schedules the next one.
     */
    protected TimeStatusUpdater mTimeStatusUpdater;

    /**
     * {@link Constants#NULL} stays here when the arguments carry no preferred camera id.
     */
    protected int mSelectedCameraId = Constants.NULL;

    //endregion

    // region UI Components
    protected TextView mTvTimeStatus;
    protected View mVStartStop;
    protected View mVPlay;
    protected View mVSwitchCamera;
    protected View mVSendAndClose;
    protected ImageView mIvVoiceIndicator;
    /**
     * This flag and the four string resources below come from the arguments; absent keys give
     * false and 0.
     */
    protected boolean mShowStopRecordConfirmDialog;
    @StringRes
    protected int mStopRecordConfirmDialogTitle;
    @StringRes
    protected int mStopRecordConfirmDialogMessage;
    @StringRes
    protected int mStopRecordConfirmDialogPositiveBtnText;
    @StringRes
    protected int mStopRecordConfirmDialogNegativeBtnText;
    //endregion

    // region Extra arguments for REST requests
    String mVideoToken;
    /**
     * Set from the arguments or from the create-stream response; with mVideoToken it decides which
     * step createVideo starts from.
     */
    String mStreamToken;
    /**
     * Set by createVideo; a non-empty value makes the chain attach the image before the video.
     */
    String mSnapshotPath;
    //endregion

    // region Services
    VideosService mVideosService;
    /**
     * Both services are rebuilt with the application context on every onResume and are null before
     * the first one.
     */
    StreamsService mStreamsService;
    //endregion

    // region Callbacks for REST requests
    ProgressCallback mAttachVideoToStreamCallback = new ProgressCallback() {

        // The preview restart is posted to the main thread, while the app's listener is told at
        // once on the thread that calls this method.
        @Override
        public void onFailure(Call call, final IOException e) {
            // If onPause has cleared mMainHandler's queue, this posted restart never runs.
            mMainHandler.post(new Runnable() {
                @SuppressLint("LogNotTimber")
                @Override
                public void run() {
                    Log.d(TAG, "Attach video failure. Exception:" + e.toString());
                    if (mTurnOffCameraWhileUploading) {
                        startCameraPreview();
                    }
                }
            });
            // The app's failure listener is optional; with none set, a failure is only logged.
            if (Syrovik.getCallbackForLastRequest() != null) {
                Syrovik.getCallbackForLastRequest().onFailure(call, e);
            }
        }

        @Override
        public void onResponse(Call call, final Response response) throws IOException {
            mMainHandler.post(new Runnable() {
                @SuppressLint("LogNotTimber")
                @Override
                public void run() {
                    try {
                        // A successful attach leads to bind, whose callback is the final one that
                        // reports to the app.
                        if (HttpStatusCodes.isSuccess(response.code()) && response.body() != null) {
                            Log.d(TAG, "Attach video success.");
                            mStreamsService.bind(mVideoToken, mStreamToken, getCallbackForFinalRequest());
                        } else {
                            // A non-2xx code is turned into a RestResponseException and sent
                            // through this callback's own onFailure, so it takes the same preview
                            // and listener path as a network error.
                            onFailure(call, new RestResponseException(response.code(), response.message()));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    } finally {
                        // The body is closed in finally whether the step succeeded or failed; the
                        // next request does not read it.
                        if (response.body() != null) {
                            response.body().close();
                        }
                    }
                }
            });
        }

        @Override
        public void onProgressUpdate(long sentBytes, long totalBytes) {
            // Upload progress reaches the app only when its callback is a ProgressCallback; other
            // listeners get no progress.
            if (Syrovik.getCallbackForLastRequest() instanceof ProgressCallback) {
                ((ProgressCallback) Syrovik.getCallbackForLastRequest()).onProgressUpdate(sentBytes, totalBytes);
            }
        }
    };

    /**
     * Runs after the image upload; on success it uploads the video file to the same stream,
     * continuing the cover-shot path.
     */
    okhttp3.Callback mAttachImageToStreamCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, final IOException e) {
            mMainHandler.post(new Runnable() {
                @SuppressLint("LogNotTimber")
                @Override
                public void run() {
                    Log.d(TAG, "Attach image failure. Exception:" + e.toString());
                    if (mTurnOffCameraWhileUploading) {
                        startCameraPreview();
                    }
                }
            });
            if (Syrovik.getCallbackForLastRequest() != null) {
                Syrovik.getCallbackForLastRequest().onFailure(call, e);
            }
        }

        @Override
        public void onResponse(Call call, final Response response) {
            mMainHandler.post(new Runnable() {
                @SuppressLint("LogNotTimber")
                @Override
                public void run() {
                    try {
                        if (HttpStatusCodes.isSuccess(response.code()) && response.body() != null) {
                            Log.d(TAG, "Attach image success.");
                            // The video attach uses mAttachVideoToStreamCallback, so bind follows
                            // it.
                            mStreamsService.attachVideo(mVideoToken, mStreamToken, mVideoFile, mAttachVideoToStreamCallback);
                        } else {
                            onFailure(call, new RestResponseException(response.code(), response.message()));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    } finally {
                        if (response.body() != null) {
                            response.body().close();
                        }
                    }
                }
            });
        }
    };

    /**
     * Reads the new stream token from the JSON field "token" and moves on to the attach step.
     * Missing JSON or a missing "token" field fails the chain as a network error does.
     */
    okhttp3.Callback mCreateStreamCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, final IOException e) {
            mMainHandler.post(new Runnable() {
                @SuppressLint("LogNotTimber")
                @Override
                public void run() {
                    Log.d(TAG, "Create stream failure. Exception:" + e.toString());
                    if (mTurnOffCameraWhileUploading) {
                        startCameraPreview();
                    }
                }
            });
            if (Syrovik.getCallbackForLastRequest() != null) {
                Syrovik.getCallbackForLastRequest().onFailure(call, e);
            }
        }

        @Override
        public void onResponse(Call call, final Response response) {
            mMainHandler.post(new Runnable() {
                @SuppressLint("LogNotTimber")
                @Override
                public void run() {
                    try {
                        if (HttpStatusCodes.isSuccess(response.code()) && response.body() != null) {
                            Log.d(TAG, "Create stream success.");
                            JSONObject responseJson = new JSONObject(response.body().string());
                            // getString throws JSONException when the field is missing, and the
                            // catch below turns that into the IOException failure.
                            mStreamToken = responseJson.getString(Constants.JSON_TOKEN);
                            // Continues with the attach step, which reads the mSnapshotPath saved
                            // earlier by createVideo.
                            onVideoAndStreamTokenExists();
                        } else {
                            onFailure(call, new RestResponseException(response.code(), response.message()));
                        }
                    } catch (IOException | JSONException e) {
                        Log.e(TAG, e.toString());
                        onFailure(call, new IOException(e));
                    } finally {
                        if (response.body() != null) {
                            response.body().close();
                        }
                    }
                }
            });
        }
    };

    /**
     * First step of the cover-shot path: the video is created without its file, the token is
     * stored both here and in Syrovik's CreateVideoInfoEntity, and then a stream is created for it.
     */
    okhttp3.Callback mCreateVideoCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, final IOException e) {
            mMainHandler.post(new Runnable() {
                @SuppressLint("LogNotTimber")
                @Override
                public void run() {
                    Log.d(TAG, "Create video failure. Exception:" + e.toString());
                    if (mTurnOffCameraWhileUploading) {
                        startCameraPreview();
                    }
                }
            });
            if (Syrovik.getCallbackForLastRequest() != null) {
                Syrovik.getCallbackForLastRequest().onFailure(call, e);
            }
        }

        @Override
        public void onResponse(Call call, final Response response) throws IOException {
            mMainHandler.post(new Runnable() {
                @SuppressLint("LogNotTimber")
                @Override
                public void run() {
                    try {
                        if (HttpStatusCodes.isSuccess(response.code()) && response.body() != null) {
                            Log.d(TAG, "Create video success.");
                            JSONObject responseJson = new JSONObject(response.body().string());
                            mVideoToken = responseJson.getString(Constants.JSON_TOKEN);
                            // The entity is created on first use here and in every later step, so
                            // whichever step runs first sets it up.
                            if (Syrovik.getCreateVideoEntityInfo() == null) {
                                Syrovik.setCreateVideoEntityInfo(new CreateVideoInfoEntity());
                            }
                            Syrovik.getCreateVideoEntityInfo().setVideoToken(mVideoToken);
                            // With the video token saved, the next step creates a stream for it.
                            onVideoTokenOnlyExists();
                        } else {
                            // On an error response the body text is appended to the message: "Bad
                            // Request" becomes "Bad Request. Error details: " followed by the
                            // body.
                            String responseBody = "";
                            if (response.body() != null) {
                                responseBody = ". Error details: " + response.body().string();
                            }
                            onFailure(call, new RestResponseException(response.code(), response.message() + responseBody));
                        }
                    } catch (IOException | JSONException e) {
                        Log.e(TAG, e.toString());
                        // IO and JSON errors are wrapped as an IOException so the app sees a
                        // single failure type.
                        onFailure(call, new IOException(e));
                    } finally {
                        if (response.body() != null) {
                            response.body().close();
                        }
                    }
                }
            });
        }
    };
    //endregion

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // read main params
        Bundle arguments = getArguments();
        // With no arguments every setting keeps its field default: false, 0 or null, and NULL for
        // the camera id.
        if (!ValidationHelper.isNullOrEmpty(arguments)) {

            mRecorderLayoutResId = arguments.getInt(Constants.ARG_RESOURCE_LAYOUT_ID);
            mDefaultPath = (File) arguments.getSerializable(Constants.ARG_PATH);
            mMaxDuration = arguments.getLong(Constants.ARG_MAX_VIDEO_DURATION);
            // getBoolean with a default of true, so an absent key enables sending; the other flags
            // below default to false unless a default is given.
            mSendImmediately = arguments.getBoolean(Constants.ARG_SEND_IMMEDIATELY, true);
            mShowCoverShotSelectedPopup = arguments.getBoolean(Constants.ARG_SHOW_COVER_SHOT_SELECTION_POPUP, true);
            mTurnOffCameraWhileUploading = arguments.getBoolean(Constants.ARG_TURN_OFF_CAMERA_WHILE_UPLOADING, true);
            // Needs an attached activity, since the colour is resolved through getActivity.
            mColorForStoppedCameraOverlayDefault = ContextCompat.getColor(getActivity(), R.color.colorStoppedCameraOverlay);
            mColorForStoppedCameraOverlay = mColorForStoppedCameraOverlayDefault;
            if (arguments.containsKey(Constants.ARG_COLOR_FOR_STOPPED_CAMERA_OVERLAY)) {
                mColorForStoppedCameraOverlay = arguments.getInt(Constants.ARG_COLOR_FOR_STOPPED_CAMERA_OVERLAY);
            }
            mDisableCameraSwitching = arguments.getBoolean(Constants.ARG_DISABLE_CAMERA_SWITCHING, false);
            mQuality = (CameraHelper.Quality) arguments.getSerializable(Constants.ARG_VIDEO_QUALITY);
            // An absent key leaves Constants.NULL, meaning no preferred camera.
            mSelectedCameraId = arguments.getInt(Constants.ARG_PREFERRED_CAMERA_ID, Constants.NULL);
            mExtraArgs = (HashMap<String, String>) arguments.getSerializable(Constants.ARG_EXTRA_ARGS);
            // Tokens passed in here make createVideo skip the steps that would create them.
            mVideoToken = arguments.getString(Constants.ARG_TOKEN_VIDEO);
            mStreamToken = arguments.getString(Constants.ARG_TOKEN_STREAM);
            mShowStopRecordConfirmDialog = arguments.getBoolean(Constants.ARG_SHOW_STOP_RECORDING_CONFIRM_DIALOG);
            mStopRecordConfirmDialogTitle = arguments.getInt(Constants.ARG_STOP_RECORDING_CONFIRM_DIALOG_TITLE);
            mStopRecordConfirmDialogMessage = arguments.getInt(Constants.ARG_STOP_RECORDING_CONFIRM_DIALOG_MESSAGE);
            mStopRecordConfirmDialogPositiveBtnText = arguments.getInt(Constants.ARG_STOP_RECORDING_CONFIRM_DIALOG_POS_BTN);
            mStopRecordConfirmDialogNegativeBtnText = arguments.getInt(Constants.ARG_STOP_RECORDING_CONFIRM_DIALOG_NEG_BTN);
            // Read with getLong, so an absent key gives 0.
            mAutoStartDelay = arguments.getLong(Constants.ARG_AUTOSTART_AFTER);
        }

        // Does nothing while mTvTimeStatus is still null; otherwise it shows the starting time.
        updateTimeStatus();
        // The handler is bound to the looper of the thread running onCreateView and keeps a strong
        // reference to this fragment.
        mTimeStatusUpdater = new TimeStatusUpdater(this);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The activity, both services and the handler are replaced on every resume, so an upload
        // started before the first onResume would find them null.
        mActivity = getActivity();

        mVideosService = new VideosService(getActivity().getApplicationContext());
        mStreamsService = new StreamsService(getActivity().getApplicationContext());

        // Callbacks post their preview work here so that it runs on the main thread.
        mMainHandler = new Handler(getActivity().getMainLooper());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops runnables that have been posted but not yet run, so a preview restart queued by a
        // callback while paused is lost; TimeStatusUpdater is a separate handler and keeps
        // ticking.
        mMainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Called on the main thread from the upload callbacks after a request ends, when
     * mTurnOffCameraWhileUploading is set.
     */
    public abstract void startCameraPreview();

    public abstract void stopCameraPreview();

    /**
     * Called with the chosen cover frame; it resets the timer, saves the bitmap off the main
     * thread, and then starts the cover-shot upload on the UI thread. A null bitmap stops after
     * the timer reset.
     */
    @Override
    public void onCoverSelected(final Bitmap bitmap) {
        resetTimeStatus();
        // save cover shot and attach it to video
        final String[] coverShotPath = {null};

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                    // Reports 0 bytes sent against the video file length before any request
                    // starts; mVideoFile must already be set.
                    if (Syrovik.getCallbackForLastRequest() instanceof ProgressCallback) {
                        ((ProgressCallback) Syrovik.getCallbackForLastRequest()).onProgressUpdate(0, mVideoFile.length());
                    }
                    // The preview is stopped here because createVideo skips stopping it when it
                    // gets a snapshot path.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mTurnOffCameraWhileUploading) {
                                stopCameraPreview();
                            }
                        }
                    });
                    // Writing the image runs on the worker thread to keep disk work off the main
                    // thread.
                    coverShotPath[0] = IOUtils.saveSnapshot(bitmap);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If saveSnapshot returns null, createVideo takes the single-request
                            // route without a cover and stops the preview itself.
                            createVideo(coverShotPath[0]);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Creates the whole directory tree for mDefaultPath when it is missing; mDefaultPath must not
     * be null.
     */
    protected void startRecording() throws InterruptedException {
        if (!mDefaultPath.exists()) {
            mDefaultPath.mkdirs();
        }
    }

    /**
     * Update recording status, called every second by {@link TimeStatusUpdater}
     */
    public void updateTimeStatus() {
        // Priority: the app's format function, then a duration-against-limit status when
        // mMaxDuration is above 0, then plain elapsed time. With no function, elapsed 5000 and max
        // 60000 use getTimeStatus; with max 0 only formatTime(5000) is shown.
        if (mTvTimeStatus != null) {
            if (Syrovik.getTimeFormatFunction() != null) {
                try {
                    mTvTimeStatus.setText(Syrovik.getTimeFormatFunction().apply(mElapsedTime, mMaxDuration));
                } catch (Exception e) {
                    // An exception from the app's formatter clears the text rather than leaving a
                    // stale value.
                    Log.e(TAG, e.toString());
                    mTvTimeStatus.setText(null);
                }
            } else if (mMaxDuration > 0) {
                mTvTimeStatus.setText(DateTimeUtils.getTimeStatus(mElapsedTime, mMaxDuration));
            } else {
                mTvTimeStatus.setText(DateTimeUtils.formatTime(mElapsedTime));
            }
        }
    }

    /**
     * Reset time status to zero.
     */
    public void resetTimeStatus() {
        // Called when the cover is chosen, so the display goes back to zero before the upload
        // starts.
        mElapsedTime = 0;
        updateTimeStatus();
    }

    public void showCoverShotSelectionDialog(String path) {
        // Registers this fragment as the listener, so the chosen frame arrives in onCoverSelected.
        DialogFragment dialog = SelectCoverShotDialog.getInstance(this, path);
        dialog.show(getFragmentManager(), SelectCoverShotDialog.TAG);
    }

    /**
     * True as soon as any one permission needs a rationale; the loop stops at the first.
     */
    public boolean shouldShowRequestPermissionRationale(String[] permissions) {
        boolean shouldShow = false;
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    permission)) {
                shouldShow = true;
                break;
            }
        }
        return shouldShow;
    }

    public void requestVideoPermissions() {
        // With a rationale, the dialog's OK button makes the same request later; otherwise the
        // system prompt appears at once and its result goes to the activity.
        if (shouldShowRequestPermissionRationale(VIDEO_PERMISSIONS)) {
            DialogFragment dialog = ConfirmationPermissionDialog.getInstance(getString(R.string.request_camera_permission), REQUEST_VIDEO_PERMISSIONS);
            dialog.show(getFragmentManager(), FRAGMENT_DIALOG);
        } else {
            ActivityCompat.requestPermissions(mActivity, VIDEO_PERMISSIONS, REQUEST_VIDEO_PERMISSIONS);
        }
    }

    public void requestFileAccessPermissions() {
        if (shouldShowRequestPermissionRationale(FILE_ACCESS_PERMISSIONS)) {
            DialogFragment dialog = ConfirmationPermissionDialog.getInstance(getString(R.string.request_file_access_permission), REQUEST_FILE_ACESS_PERMISSION);
            dialog.show(getFragmentManager(), FRAGMENT_DIALOG);
        } else {
            ActivityCompat.requestPermissions(mActivity, FILE_ACCESS_PERMISSIONS, REQUEST_FILE_ACESS_PERMISSION);
        }
    }

    /**
     * Every permission must be granted; an empty array gives true.
     */
    public boolean hasPermissionsGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    /**
     * This should be called every time you need to send video and optionally preview to backend.
     */
    protected void createVideo() {
        // A null snapshot path means no cover shot, so the video is uploaded without an image.
        createVideo(null);
    }

    /**
     * This should be called every time you need to send video and optionally preview to backend.
     * @param snapshotPath path to snapshot image
     */
    protected void createVideo(String snapshotPath) {

        // The preview is stopped only on the no-snapshot path, because onCoverSelected has already
        // stopped it for the cover-shot path.
        if (mTurnOffCameraWhileUploading && snapshotPath == null) {
            stopCameraPreview();
        }

        // Kept in a field because onVideoAndStreamTokenExists may run later, from the
        // create-stream callback.
        mSnapshotPath = snapshotPath;

        // Route: both tokens go straight to attaching; a video token alone creates a stream; no
        // token and no snapshot upload the file in one request to the final callback; no token
        // with a snapshot creates the video record first.
        if (!ValidationHelper.isNullOrEmpty(mStreamToken) && !ValidationHelper.isNullOrEmpty(mVideoToken)) {
            onVideoAndStreamTokenExists();
        } else if (!ValidationHelper.isNullOrEmpty(mVideoToken)) {
            onVideoTokenOnlyExists();
        } else if (snapshotPath == null) {
            Call call = mVideosService.create(mVideoFile, mExtraArgs, getCallbackForFinalRequest());
            if (Syrovik.getCreateVideoEntityInfo() == null) {
                Syrovik.setCreateVideoEntityInfo(new CreateVideoInfoEntity());
            }
            // Each step replaces the stored Call, so the entity holds the request currently in
            // flight.
            Syrovik.getCreateVideoEntityInfo().setCall(call);
        } else {
            // This form of create sends no file; the file is attached later through the stream.
            Call call = mVideosService.create(mExtraArgs, mCreateVideoCallback);
            if (Syrovik.getCreateVideoEntityInfo() == null) {
                Syrovik.setCreateVideoEntityInfo(new CreateVideoInfoEntity());
            }
            Syrovik.getCreateVideoEntityInfo().setCall(call);
        }
    }

    void onVideoAndStreamTokenExists() {

        // A null or empty snapshot path skips the image and attaches the video directly.
        if (ValidationHelper.isNullOrEmpty(mSnapshotPath)) {
            Call call = mStreamsService.attachVideo(mVideoToken, mStreamToken, mVideoFile, mAttachVideoToStreamCallback);
            if (Syrovik.getCreateVideoEntityInfo() == null) {
                Syrovik.setCreateVideoEntityInfo(new CreateVideoInfoEntity());
            }
            Syrovik.getCreateVideoEntityInfo().setCall(call);
        } else {
            // The image goes first, and its callback then attaches the video.
            Call call = mStreamsService.attachImage(mVideoToken, mStreamToken, new File(mSnapshotPath), mAttachImageToStreamCallback);
            if (Syrovik.getCreateVideoEntityInfo() == null) {
                Syrovik.setCreateVideoEntityInfo(new CreateVideoInfoEntity());
            }
            Syrovik.getCreateVideoEntityInfo().setCall(call);
        }
    }

    void onVideoTokenOnlyExists() {
        // Its callback saves the stream token and then runs onVideoAndStreamTokenExists.
        Call call = mStreamsService.create(mVideoToken, mCreateStreamCallback);
        if (Syrovik.getCreateVideoEntityInfo() == null) {
            Syrovik.setCreateVideoEntityInfo(new CreateVideoInfoEntity());
        }
        Syrovik.getCreateVideoEntityInfo().setCall(call);
    }

    /**
     * A new callback on each call. It restarts the preview and then passes the raw response to the
     * app's listener, which is responsible for the body; with no listener the response is closed.
     */
    okhttp3.Callback getCallbackForFinalRequest() {
        // A new instance is returned on each call; it ends both the single-request route and the
        // bind step.
        return new ProgressCallback() {
            @Override
            public void onProgressUpdate(long sentBytes, long totalBytes) {
                if (Syrovik.getCallbackForLastRequest() instanceof ProgressCallback) {
                    ((ProgressCallback) Syrovik.getCallbackForLastRequest()).onProgressUpdate(sentBytes, totalBytes);
                }
            }

            @Override
            public void onFailure(Call call, final IOException e) {
                mMainHandler.post(new Runnable() {
                    @SuppressLint("LogNotTimber")
                    @Override
                    public void run() {
                        Log.e(TAG, "Failure:" + e.toString());
                        if (mTurnOffCameraWhileUploading) {
                            startCameraPreview();
                        }
                    }
                });
                if (Syrovik.getCallbackForLastRequest() != null) {
                    Syrovik.getCallbackForLastRequest().onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mMainHandler.post(new Runnable() {
                    @SuppressLint("LogNotTimber")
                    @Override
                    public void run() {
                        Log.d(TAG, "Success");
                        if (mTurnOffCameraWhileUploading) {
                            startCameraPreview();
                        }
                    }
                });
                // The response is handed over unclosed, so the app's listener must close it.
                if (Syrovik.getCallbackForLastRequest() != null) {
                    Syrovik.getCallbackForLastRequest().onResponse(call, response);
                } else {
                    // With no listener the response is closed here so that it is released.
                    response.close();
                }
            }
        };
    }


    public abstract void sendAndClose();

    public abstract void maxDurationReached();

    /**
     * Updates recording status.
     */
    public static class TimeStatusUpdater extends Handler {

        /**
         * A strong reference, so the fragment stays reachable while ticks are queued.
         */
        private BaseRecorderFragment mFragment;

        /**
         * The no-argument Handler constructor binds to the looper of the creating thread.
         */
        public TimeStatusUpdater(BaseRecorderFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each message adds one second and schedules the next one, so after three ticks
            // mElapsedTime is 3000 and the display shows that.
            mFragment.mElapsedTime += TimeUnit.SECONDS.toMillis(1);
            mFragment.updateTimeStatus();
            // The chain keeps going until someone removes this handler's messages.
            sendEmptyMessageDelayed(0, TimeUnit.SECONDS.toMillis(1));
        }
    }

    /**
     * Shows alert dialog with request permissions.
     */
    public static class ConfirmationPermissionDialog extends DialogFragment {

        private String mMessage;
        /**
         * Either REQUEST_VIDEO_PERMISSIONS or REQUEST_FILE_ACESS_PERMISSION; any other value makes
         * the OK button do nothing.
         */
        int mPermRequestId;

        /**
         * A public no-argument constructor lets the system recreate the dialog.
         */
        public ConfirmationPermissionDialog() {
        }

        /**
         * The values are set on fields rather than in the arguments, so they survive recreation
         * only through onSaveInstanceState.
         */
        public static ConfirmationPermissionDialog getInstance(String msg, int permRequestId) {
            ConfirmationPermissionDialog dialog = new ConfirmationPermissionDialog();
            dialog.setMessage(msg);
            dialog.setPermRequestId(permRequestId);
            return dialog;
        }

        public int getPermRequestId() {
            return mPermRequestId;
        }

        public void setPermRequestId(int permRequestId) {
            this.mPermRequestId = permRequestId;
        }

        public String getMessage() {
            return mMessage;
        }

        public void setMessage(String message) {
            this.mMessage = message;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // These keys must match the ones read back in onCreateDialog.
            outState.putString("mMessage", mMessage);
            outState.putInt("mPermRequestId", mPermRequestId);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity parent = getActivity();
            // A dialog recreated by the system, for example on rotation, gets back its message
            // and request id.
            if (savedInstanceState != null) {
                mMessage = savedInstanceState.getString("mMessage");
                mPermRequestId = savedInstanceState.getInt("mPermRequestId");
            }

            return new AlertDialog.Builder(parent)
                    .setMessage(mMessage)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Requests are made through the host activity, so the result reaches
                            // the activity's permission callback.
                            switch (mPermRequestId) {
                                case REQUEST_VIDEO_PERMISSIONS: {
                                    ActivityCompat.requestPermissions(parent, VIDEO_PERMISSIONS, REQUEST_VIDEO_PERMISSIONS);
                                    break;
                                }
                                case REQUEST_FILE_ACESS_PERMISSION: {
                                    ActivityCompat.requestPermissions(parent, FILE_ACCESS_PERMISSIONS, REQUEST_FILE_ACESS_PERMISSION);
                                    break;
                                }
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling closes the host activity, not just the dialog.
                                    parent.finish();
                                }
                            })
                    .create();
        }
    }

}
