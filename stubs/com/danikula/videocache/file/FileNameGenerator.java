/*
 * Stand-in for the video cache library's FileNameGenerator, which no package registry serves.
 * Only what this SDK calls.
 */
package com.danikula.videocache.file;

/**
 * Names the cache file of a source url.
 */
public interface FileNameGenerator {

    String generate(String url);
}
