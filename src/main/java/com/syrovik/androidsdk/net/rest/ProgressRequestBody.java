/*
 * Streams a file as an OkHttp request body and reports upload progress to a listener on the main
 * thread. The content type comes from the file name's extension and the length from the file size.
 * writeTo copies the file in 2048-byte reads into the sink and computes a percent after each read.
 * The two progress fields persist between reads, so a callback fires only when the percent has
 * grown and more than 300 ms have passed since the last one.
 */
package com.syrovik.androidsdk.net.rest;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;

import com.syrovik.androidsdk.utils.FileHelper;
import com.syrovik.androidsdk.utils.ValidationHelper;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ProgressRequestBody extends RequestBody {

    private ProgressCallback mListener;
    private File mFile;
    private static final int DEFAULT_BUFFER_SIZE = 2048;
    /**
     * Last percent and time passed to the listener, kept across reads so progress can be
     * throttled.
     */
    private int mPrevPercent;
    private long mPrevTime;


    public ProgressRequestBody(File file, ProgressCallback listener) {
        mFile = file;
        mListener = listener;
    }

    @Override
    public MediaType contentType() {
        // Stays null when the name has no extension or the platform knows no MIME type for it.
        MediaType mediaType = null;
        String ext = FileHelper.getExtension(mFile.getName());
        if (ext != null) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

            if (!ValidationHelper.isNullOrEmpty(mime)) {
                mediaType = MediaType.parse(mime);
            }
        }
        return mediaType;
    }

    @Override
    public long contentLength() throws IOException {
        // A missing file gives length 0, which makes writeTo skip all progress callbacks.
        return mFile.length();
    }

    @Override
    public void writeTo(@NonNull final BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(mFile);
            // A retried write of the same body reports its progress from the start again.
            mPrevPercent = 0;
            Buffer buf = new Buffer();
            long total = 0;

            // writeTo runs on the network thread, so callbacks are posted to the main looper to
            // reach the listener on the UI thread.
            Handler uiThreadTaskHandler = new Handler(Looper.getMainLooper());
            for (long readCount; (readCount = source.read(buf, DEFAULT_BUFFER_SIZE)) != -1; ) {
                sink.write(buf, readCount);
                total += readCount;
                if (mListener != null && contentLength() > 0) {
                    final long totalSize = contentLength();
                    // Multiplying before dividing keeps integer precision: 1024 of 4096 bytes
                    // gives 102400 / 4096 = 25 percent.
                    int percent = (int) ((100 * total) / totalSize);
                    long time = System.currentTimeMillis();

                    // Throttle progress callbacks to percent increases at most every 300 ms
                    if ((mPrevPercent < percent) && ((time - mPrevTime) > 300)) {
                        mPrevPercent = percent;
                        mPrevTime = time;
                        // The anonymous Runnable can only capture an effectively final local, so
                        // the running total is copied.
                        final long finalTotal = total;
                        uiThreadTaskHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onProgressUpdate(finalTotal, totalSize);
                            }
                        });
                    }
                }
            }
        } finally {
            if (source != null) {
                // Checked close failures are dropped so they cannot replace an exception thrown by
                // the write loop, while runtime ones still propagate.
                try {
                    source.close();
                } catch (RuntimeException rethrown) {
                    throw rethrown;
                } catch (Exception ignored) {
                }
            }
        }
    }

}
