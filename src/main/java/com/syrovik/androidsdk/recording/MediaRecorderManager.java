package com.syrovik.androidsdk.recording;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;

import com.syrovik.androidsdk.ui.fragments.BaseRecorderFragment;
import com.syrovik.androidsdk.utils.Constants;

import java.io.File;
import java.io.IOException;

/**
 * Records the camera and the microphone into a file through {@link MediaRecorder}.
 */
public class MediaRecorderManager implements MediaRecorder.OnInfoListener {

  private static final String TAG = MediaRecorderManager.class.getSimpleName();

  /**
   * Amplitudes, out of 32767, from which the voice counts as high or middle.
   */
  private static final int HIGH_AMPLITUDE = 10000;
  private static final int MIDDLE_AMPLITUDE = 3000;

  private final BaseRecorderFragment mFragment;
  private MediaRecorder mRecorder;
  private boolean mIsRecording;

  public MediaRecorderManager(BaseRecorderFragment fragment) {
    mFragment = fragment;
  }

  /**
   * @param maxDurationMs 0 or less records without a limit
   * @param quality       null records in {@link CameraHelper.Quality#HIGH}
   * @return true when recording started
   */
  public boolean startRecording(Camera camera, int cameraId, File file, int degrees, int maxDurationMs,
      CameraHelper.Quality quality) {
    // The setters below follow the order MediaRecorder requires: sources before the profile, the
    // profile before the output file, and all of them before prepare.
    mRecorder = new MediaRecorder();
    // The camera locks itself again when the recorder starts and stops.
    camera.unlock();
    mRecorder.setCamera(camera);
    mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
    mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
    mRecorder.setProfile(CamcorderProfile.get(cameraId,
        (quality != null ? quality : CameraHelper.Quality.HIGH).mProfileQuality));
    mRecorder.setOutputFile(file.getPath());
    mRecorder.setOrientationHint(degrees);
    // Without setMaxDuration there is no limit, so MAX_DURATION_REACHED never arrives.
    if (maxDurationMs > 0) {
      mRecorder.setMaxDuration(maxDurationMs);
    }
    mRecorder.setOnInfoListener(this);
    try {
      mRecorder.prepare();
      mRecorder.start();
      mIsRecording = true;
    } catch (IOException | RuntimeException e) {
      // A failed prepare or start leaves mIsRecording false and the recorder released, so the
      // method returns false.
      Log.e(TAG, e.toString());
      releaseRecorder();
    }
    return mIsRecording;
  }

  public void stopRecording() {
    if (mIsRecording) {
      // The flag is cleared before stop, so a stop that throws still leaves the manager not
      // recording.
      mIsRecording = false;
      try {
        mRecorder.stop();
      } catch (RuntimeException e) {
        // Thrown when nothing was recorded yet.
        Log.e(TAG, e.toString());
      }
    }
    // Runs whether or not recording was on, so calling stop also cleans up after a failed start.
    releaseRecorder();
  }

  public void releaseRecorder() {
    if (mRecorder != null) {
      mRecorder.reset();
      mRecorder.release();
      // Nulling the field makes a second release do nothing.
      mRecorder = null;
    }
  }

  public boolean isRecording() {
    return mIsRecording;
  }

  /**
   * The voice level since the last call: {@link Constants#HIGH_VOLUME}, {@link
   * Constants#MIDLE_VOLUME} or {@link Constants#LOW_VOLUME}.
   */
  public int getVoiceLevel() {
    // getMaxAmplitude gives the peak since its last call, so each poll resets it. When not
    // recording the amplitude is 0, which gives LOW_VOLUME.
    int amplitude = mIsRecording ? mRecorder.getMaxAmplitude() : 0;
    // For example, 12000 is high, 5000 is middle and 2999 is low.
    if (amplitude >= HIGH_AMPLITUDE) {
      return Constants.HIGH_VOLUME;
    }
    return amplitude >= MIDDLE_AMPLITUDE ? Constants.MIDLE_VOLUME : Constants.LOW_VOLUME;
  }

  @Override
  public void onInfo(MediaRecorder mr, int what, int extra) {
    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
      // The recorder is stopped and released before the fragment is told.
      stopRecording();
      mFragment.maxDurationReached();
    }
  }
}
