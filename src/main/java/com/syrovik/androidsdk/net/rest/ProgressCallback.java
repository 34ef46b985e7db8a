package com.syrovik.androidsdk.net.rest;

import okhttp3.Callback;

/**
 * {@link Callback} that is also told how many bytes of a request body have been sent.
 */
public interface ProgressCallback extends Callback {

    /**
     * For example, 2048 sent of a 5000-byte file, as the tests check.
     */
    void onProgressUpdate(long sentBytes, long totalBytes);
}
