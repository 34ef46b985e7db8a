/*
 * Holds a pixel width and height, and orders sizes by area so a sorted set lists them smallest
 * first.
 */
package com.syrovik.androidsdk.widgets.cameraview;

/**
 * Width and height in pixels, ordered by area.
 */
class Size implements Comparable<Size> {

  private final int mWidth;
  private final int mHeight;

  Size(int width, int height) {
    mWidth = width;
    mHeight = height;
  }

  int getWidth() {
    return mWidth;
  }

  int getHeight() {
    return mHeight;
  }

  @Override public int compareTo(Size another) {
    // Sizes of equal area compare as equal, so a TreeSet keeps only one of them.
    return Integer.compare(mWidth * mHeight, another.mWidth * another.mHeight);
  }

}
