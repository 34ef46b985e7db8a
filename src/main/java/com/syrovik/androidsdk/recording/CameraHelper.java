package com.syrovik.androidsdk.recording;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.view.Surface;

/**
 * Camera look-ups and orientation for the recorder.
 */
public final class CameraHelper {

  /**
   * Recording quality, mapped to a {@link CamcorderProfile} quality.
   */
  public enum Quality {
    LOW(CamcorderProfile.QUALITY_LOW),
    HIGH(CamcorderProfile.QUALITY_HIGH);

    final int mProfileQuality;

    Quality(int profileQuality) {
      mProfileQuality = profileQuality;
    }
  }

  private CameraHelper() {
  }

  public static int getAvailableCamerasCount() {
    return Camera.getNumberOfCameras();
  }

  /**
   * The preferred camera when it exists, else the first back-facing one, else camera 0.
   */
  public static int getDefaultCameraID(int preferredCameraId) {
    int count = getAvailableCamerasCount();
    // An id outside 0..count-1, such as -1, falls through to the search for a back camera.
    if (preferredCameraId >= 0 && preferredCameraId < count) {
      return preferredCameraId;
    }
    for (int id = 0; id < count; id++) {
      if (isCameraFacingBack(id)) {
        return id;
      }
    }
    // This is also reached when there are no cameras, so 0 may name no camera.
    return 0;
  }

  public static boolean isCameraFacingBack(int cameraId) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, info);
    return info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
  }

  /**
   * Turns the preview to match the display; a front camera's preview is mirrored.
   *
   * @param displayRotation one of the {@link Surface} ROTATION_ values
   * @return the degrees the preview was turned by
   */
  public static int setCameraDisplayOrientation(int cameraId, Camera camera, int displayRotation) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, info);
    int degrees = 0;
    // Any other value, ROTATION_0 included, counts as 0 degrees.
    switch (displayRotation) {
      case Surface.ROTATION_90:
        degrees = 90;
        break;
      case Surface.ROTATION_180:
        degrees = 180;
        break;
      case Surface.ROTATION_270:
        degrees = 270;
        break;
    }
    int result;
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      // The front preview is mirrored, so the sum is negated. Orientation 270 at rotation 0 gives
      // 90; at rotation 90 it gives 0.
      result = (360 - (info.orientation + degrees) % 360) % 360;
    } else {
      // Back camera: orientation 90 at rotation 90 gives 0. Adding 360 keeps the value
      // non-negative before the modulo.
      result = (info.orientation - degrees + 360) % 360;
    }
    camera.setDisplayOrientation(result);
    return result;
  }
}
