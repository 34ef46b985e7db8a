/*
 * Reduces a width and height by their greatest common divisor, so proportional ratios compare and
 * hash as equal.
 */
package com.syrovik.androidsdk.widgets.cameraview;

/**
 * Ratio of width to height, kept in lowest terms so 8:6 equals 4:3.
 */
class AspectRatio {

  private final int mX;
  private final int mY;

  private AspectRatio(int x, int y) {
    mX = x;
    mY = y;
  }

  static AspectRatio of(int x, int y) {
    int a = x;
    int b = y;
    // This is Euclid's algorithm: for 1920x1080, a ends at 120, which gives 16:9.
    while (b != 0) {
      int rest = a % b;
      a = b;
      b = rest;
    }
    return new AspectRatio(x / a, y / a);
  }

  @Override public boolean equals(Object o) {
    return o instanceof AspectRatio && ((AspectRatio) o).mX == mX && ((AspectRatio) o).mY == mY;
  }

  @Override public int hashCode() {
    return 31 * mX + mY;
  }

}
