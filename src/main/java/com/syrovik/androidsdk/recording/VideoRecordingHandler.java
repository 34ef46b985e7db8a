package com.syrovik.androidsdk.recording;

import android.hardware.Camera;

/**
 * Lets the recorder screen decide how the camera preview is prepared.
 */
public interface VideoRecordingHandler {

  /**
   * @return true when the handler prepares the camera itself and the default setup is skipped
   */
  boolean onPrepareRecording();

  Camera.Size getVideoSize();

  int getDisplayRotation();
}
