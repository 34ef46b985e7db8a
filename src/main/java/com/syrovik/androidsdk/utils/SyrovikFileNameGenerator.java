/*
 * Builds a cache file name from a video URL by taking its second-to-last path segment and passing
 * it to IOUtils.getVideoFileName.
 */
package com.syrovik.androidsdk.utils;

import android.net.Uri;

import com.danikula.videocache.file.FileNameGenerator;
import com.syrovik.androidsdk.io.IOUtils;

import java.util.List;

/**
 * Implementation of {@link FileNameGenerator} for local  media cache and Syrovik Videos.
 */
public class SyrovikFileNameGenerator implements FileNameGenerator {

  private static final int VIDEO_TOKEN_POSITION_OFFSET = -2;

  @Override public String generate(String source) {
    Uri uri = Uri.parse(source);
    List<String> pathSegments = uri.getPathSegments();
    // For the path /a/b/c the index is 3 - 2 = 1, which gives b; a URL with fewer than two
    // segments throws.
    String videoToken = pathSegments.get(pathSegments.size() + VIDEO_TOKEN_POSITION_OFFSET);
    return IOUtils.getVideoFileName(videoToken);
  }
}
