package com.syrovik.androidsdk.widgets.cameraview;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Sizes grouped by their aspect ratio.
 */
class SizeMap {

  private final Map<AspectRatio, SortedSet<Size>> mRatios = new HashMap<>();

  void add(Size size) {
    AspectRatio ratio = AspectRatio.of(size.getWidth(), size.getHeight());
    // There is one sorted set per reduced ratio, so 1920x1080 and 1280x720 share the 16:9 set.
    if (!mRatios.containsKey(ratio)) {
      mRatios.put(ratio, new TreeSet<Size>());
    }
    mRatios.get(ratio).add(size);
  }

  /**
   * Sizes of that ratio, smallest first; empty when there are none.
   */
  SortedSet<Size> sizes(AspectRatio ratio) {
    SortedSet<Size> sizes = mRatios.get(ratio);
    // A missing ratio gets a new empty set that is not stored, so adding to it leaves the map
    // unchanged.
    return sizes != null ? sizes : new TreeSet<Size>();
  }

}
