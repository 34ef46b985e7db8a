/*
 * Sizes a SurfaceView so its shape follows a camera preview size. setPreviewSize turns the camera
 * size to match the screen's orientation, stores it with a height-to-width ratio and requests
 * layout. onMeasure then takes a width from the width spec, derives the height from the ratio, and
 * shrinks both when a bounded height spec is too small. Until both stored sides are positive,
 * measuring falls back to SurfaceView's default.
 */
package com.syrovik.androidsdk.ui.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Surface view that keeps the aspect ratio of the camera preview.
 */
public class AdaptiveSurfaceView extends SurfaceView {

  public static final String TAG = AdaptiveSurfaceView.class.getSimpleName(); //NON-NLS

  private int mPreviewWidth;
  private int mPreviewHeight;
  /**
   * Height divided by width of the stored preview; a 1080x1920 preview gives about 1.778.
   */
  private float mRatio;

  public AdaptiveSurfaceView(Context context) {
    super(context);
  }

  public AdaptiveSurfaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AdaptiveSurfaceView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    int previewW = MeasureSpec.getSize(widthMeasureSpec);
    int previewWMode = MeasureSpec.getMode(widthMeasureSpec);

    int previewH = MeasureSpec.getSize(heightMeasureSpec);
    int previewHMode = MeasureSpec.getMode(heightMeasureSpec);

    if (mPreviewWidth > 0 && mPreviewHeight > 0) {

      int measuredWidth = defineWidth(previewW, previewWMode);
      int measuredHeight = (int) (measuredWidth * mRatio);

      // Height is capped only when the spec gives a bound. With width 1080 and ratio 1.778 the
      // height is 1920; under a 1500 limit it becomes 1500 tall and 843 wide, since the casts
      // truncate.
      if (previewHMode != MeasureSpec.UNSPECIFIED && measuredHeight > previewH) {
        measuredHeight = previewH;
        measuredWidth = (int) (measuredHeight / mRatio);
      }

      setMeasuredDimension(measuredWidth, measuredHeight);
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  public void setPreviewSize(Camera.Size size) {
    int screenW = getResources().getDisplayMetrics().widthPixels;
    int screenH = getResources().getDisplayMetrics().heightPixels;

    // A portrait screen makes the shorter camera side the width, and a landscape or square screen
    // makes the longer side the width, so 1920x1080 becomes 1080x1920 in portrait.
    if (screenW < screenH) {
      mPreviewWidth = size.width < size.height ? size.width : size.height;
      mPreviewHeight = size.width >= size.height ? size.width : size.height;
    } else {
      mPreviewWidth = size.width > size.height ? size.width : size.height;
      mPreviewHeight = size.width <= size.height ? size.width : size.height;
    }

    mRatio = (float) mPreviewHeight / (float) mPreviewWidth;

    requestLayout();
  }

  private int defineWidth(int previewW, int previewWMode) {
    int measuredWidth;

    if (previewWMode == MeasureSpec.UNSPECIFIED) {
      measuredWidth = mPreviewWidth;
    } else if (previewWMode == MeasureSpec.EXACTLY) {
      measuredWidth = previewW;
    } else {
      measuredWidth = Math.min(previewW, mPreviewWidth);
    }
    return measuredWidth;
  }
}
