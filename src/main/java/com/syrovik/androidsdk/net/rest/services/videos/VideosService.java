package com.syrovik.androidsdk.net.rest.services.videos;

import android.content.Context;

import com.syrovik.androidsdk.net.rest.ProgressCallback;
import com.syrovik.androidsdk.net.rest.ProgressRequestBody;
import com.syrovik.androidsdk.net.rest.ZHttpClient;
import com.syrovik.androidsdk.net.rest.ZUrlHelper;

import java.io.File;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Requests of the videos service.
 */
public class VideosService {

    private final OkHttpClient mClient;

    public VideosService(Context context) {
        mClient = ZHttpClient.getDefaultClient(context);
    }

    /**
     * Creates a video from a file; a {@link ProgressCallback} is told the upload progress.
     *
     * @param extraArgs fields sent with the file, may be null
     */
    public Call create(File file, Map<String, String> extraArgs, Callback callback) {
        // Only a ProgressCallback is told the progress; a plain Callback leaves the file body
        // without a listener.
        ProgressCallback listener = callback instanceof ProgressCallback ? (ProgressCallback) callback : null;
        // The file part comes first, and the extra fields follow it in the map's iteration order.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(ZUrlHelper.BODY_PART_FILE, file.getName(), new ProgressRequestBody(file, listener));
        if (extraArgs != null) {
            for (Map.Entry<String, String> entry : extraArgs.entrySet()) {
                body.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }
        return post(body.build(), callback);
    }

    /**
     * Creates a video without a file, to which a stream is attached later.
     *
     * @param extraArgs fields of the video, may be null
     */
    public Call create(Map<String, String> extraArgs, Callback callback) {
        // Form-encoded rather than multipart because there is no file. A null or empty extraArgs
        // sends an empty form.
        FormBody.Builder body = new FormBody.Builder();
        if (extraArgs != null) {
            for (Map.Entry<String, String> entry : extraArgs.entrySet()) {
                body.add(entry.getKey(), entry.getValue());
            }
        }
        return post(body.build(), callback);
    }

    private Call post(RequestBody body, Callback callback) {
        // Both create overloads post to the same create-video URL.
        Request request = new Request.Builder().url(ZUrlHelper.prepareCreateVideoUrl().build()).post(body).build();
        Call call = mClient.newCall(request);
        call.enqueue(callback);
        return call;
    }
}
