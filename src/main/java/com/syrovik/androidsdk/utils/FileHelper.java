package com.syrovik.androidsdk.utils;

/**
 * Helper for file names.
 */
public final class FileHelper {

  private FileHelper() {
  }

  /**
   * Returns the part of the name after its last dot, or {@code null} when the name has no dot.
   */
  public static String getExtension(String name) {
    int dot = name.lastIndexOf('.');
    // Only the last dot counts, so "a.tar.gz" gives "gz".
    return dot < 0 ? null : name.substring(dot + 1);
  }
}
