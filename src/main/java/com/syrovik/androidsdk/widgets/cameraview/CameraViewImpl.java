/*
 * Base class for camera backends. It holds the callback that receives camera and recording events
 * and the preview that supplies the displayed view, and it declares the operations each backend
 * provides: starting and stopping, aspect ratio, focus, facing, flash, pictures and recording. It
 * also keeps the MediaRecorder state shared with subclasses (the recorder, its two listeners and
 * the recording flag), which releaseMediaRecorder tears down. Two static tables map display
 * rotation to degrees, and chooseVideoSize picks a recording size for an aspect ratio.
 */
package com.syrovik.androidsdk.widgets.cameraview;

import android.media.MediaRecorder;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.View;

import java.io.IOException;
import java.util.Set;
import java.util.SortedSet;

abstract class CameraViewImpl {

  private static final String TAG = CameraViewImpl.class.getSimpleName();
  static final int SENSOR_ORIENTATION_DEFAULT_DEGREES = 90;
  static final int SENSOR_ORIENTATION_INVERSE_DEGREES = 270;
  /**
   * Both tables map a Surface rotation to degrees. Values fall by 90 as rotation rises, and the
   * two tables differ by 180 at each rotation, so ROTATION_0 gives 90 in one and 270 in the other.
   */
  static final SparseIntArray DEFAULT_ORIENTATIONS = new SparseIntArray();
  static final SparseIntArray INVERSE_ORIENTATIONS = new SparseIntArray();

  static {
    DEFAULT_ORIENTATIONS.append(Surface.ROTATION_0, 90);
    DEFAULT_ORIENTATIONS.append(Surface.ROTATION_90, 0);
    DEFAULT_ORIENTATIONS.append(Surface.ROTATION_180, 270);
    DEFAULT_ORIENTATIONS.append(Surface.ROTATION_270, 180);
    INVERSE_ORIENTATIONS.append(Surface.ROTATION_0, 270);
    INVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 180);
    INVERSE_ORIENTATIONS.append(Surface.ROTATION_180, 90);
    INVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 0);
  }

  interface Callback {

    void onPictureTaken(byte[] data);

    void onCameraOpened();

    void onCameraClosed();

    void onRecordingStarted();

    void onRecordingStopped();

    void onRecordingError(Throwable throwable);

  }

  protected boolean mIsRecording;

  protected MediaRecorder mMediaRecorder;
  /**
   * The setters below only store these listeners; nothing in this class attaches them to a
   * recorder.
   */
  protected MediaRecorder.OnErrorListener mMROnErrorListener;
  protected MediaRecorder.OnInfoListener mMROnInfoListener;

  protected final Callback mCallback;

  protected final PreviewImpl mPreview;

  CameraViewImpl(Callback callback, PreviewImpl preview) {
    mCallback = callback;
    mPreview = preview;
  }

  View getView() {
    return mPreview.getView();
  }

  abstract boolean isCameraOpened();

  abstract boolean start();

  abstract void stop();

  abstract boolean setAspectRatio(AspectRatio aspectRatio);

  abstract Set<AspectRatio> getSupportedAspectRatios();

  abstract AspectRatio getAspectRatio();

  abstract void setAutoFocus(boolean autoFocus);

  abstract boolean getAutoFocus();

  abstract void setFacing(int facing);

  abstract int getFacing();

  abstract void setFlash(int flash);

  abstract int getFlash();

  abstract void takePicture();

  abstract void startRecording(@NonNull String filePath, int videoQualityFromSettings);

  abstract void stopRecording();

  public void setMROnErrorListener(MediaRecorder.OnErrorListener listener) {
    mMROnErrorListener = listener;
  }

  public void setMROnInfoListener(MediaRecorder.OnInfoListener listener) {
    mMROnInfoListener = listener;
  }

  abstract MediaRecorder prepareMediaRecorder(@NonNull String filePath,
      int videoQualityFromSettings) throws IOException;

  abstract void setDisplayOrientation(int displayOrientation);

  /**
   * stop() runs only while recording, since MediaRecorder.stop throws if recording never started;
   * it also throws when stopped right after the start, which is logged. Then reset, release and
   * null the field so a second call does nothing.
   */
  void releaseMediaRecorder() {
    if (mMediaRecorder != null) {
      if (isRecording()) {
        // The flag is cleared before stop() so the recording counts as ended even when stop()
        // throws.
        mIsRecording = false;
        try {
          mMediaRecorder.stop();
        } catch (RuntimeException e) {
          Log.e(TAG, e.toString());
        }
        if (null != mCallback) {
          mCallback.onRecordingStopped();
        }
      }
      mMediaRecorder.reset();
      mMediaRecorder.release();
      mMediaRecorder = null;
    }
  }

  // Walks the sizes from the end and takes the first one at most 1080 wide,
  // otherwise falls back to the last size.
  static Size chooseVideoSize(SizeMap choices, AspectRatio aspectRatio) {
    SortedSet<Size> sizeSortedSet = choices.sizes(aspectRatio);
    Size[] sizes = new Size[sizeSortedSet.size()];
    // toArray fills the presized array in the set's iteration order, and the backward walk relies
    // on that order.
    sizeSortedSet.toArray(sizes);
    // Sizes 720, 1080 and 1440 wide, in the set's order, give 1080; an empty set skips the loop
    // and then throws ArrayIndexOutOfBoundsException at index -1.
    for (int pos = sizes.length - 1; pos >= 0; pos -= 1) {
      Size size = sizes[pos];
      if (size.getWidth() <= 1080) {
        return size;
      }
    }
    Log.e(TAG, "Couldn't find any suitable video size");
    return sizes[sizes.length - 1];
  }

  boolean isRecording() {
    return mIsRecording;
  }

}
