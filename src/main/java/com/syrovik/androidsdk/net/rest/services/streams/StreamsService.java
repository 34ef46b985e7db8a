/*
 * Wraps the stream endpoints as asynchronous POST calls. Each public method gets a URL builder
 * from ZUrlHelper for the video and stream tokens and builds a body. It then hands both to post,
 * which enqueues the call on the client from ZHttpClient and returns the Call so the caller can
 * cancel it. Results reach the given Callback, not the return value. create and bind send an empty
 * body, while attachImage and attachVideo send the file as one multipart form part.
 */
package com.syrovik.androidsdk.net.rest.services.streams;

import android.content.Context;

import com.syrovik.androidsdk.net.rest.ProgressCallback;
import com.syrovik.androidsdk.net.rest.ProgressRequestBody;
import com.syrovik.androidsdk.net.rest.ZHttpClient;
import com.syrovik.androidsdk.net.rest.ZUrlHelper;

import java.io.File;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Requests of the streams service: a stream of a video gets an image and a video attached, then
 * is bound to the video.
 */
public class StreamsService {

    private final OkHttpClient mClient;

    public StreamsService(Context context) {
        mClient = ZHttpClient.getDefaultClient(context);
    }

    public Call create(String videoToken, Callback callback) {
        // An empty byte array with a null media type gives a zero-length body, because OkHttp's
        // post needs a body even when nothing is sent.
        return post(ZUrlHelper.prepareCreateStreamUrl(videoToken), RequestBody.create(null, new byte[0]), callback);
    }

    public Call attachImage(String videoToken, String streamToken, File image, Callback callback) {
        // The null listener means no progress is reported for the image upload; only attachVideo
        // passes its callback on as the listener.
        return post(ZUrlHelper.prepareImageAttachStreamUrl(videoToken, streamToken), filePart(image, null), callback);
    }

    public Call attachVideo(String videoToken, String streamToken, File video, ProgressCallback callback) {
        return post(ZUrlHelper.prepareVideoAttachStreamUrl(videoToken, streamToken), filePart(video, callback), callback);
    }

    /**
     * Makes the stream's video the video's own.
     */
    public Call bind(String videoToken, String streamToken, Callback callback) {
        return post(ZUrlHelper.prepareBindStreamUrl(videoToken, streamToken), RequestBody.create(null, new byte[0]), callback);
    }

    private static RequestBody filePart(File file, ProgressCallback listener) {
        return new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(ZUrlHelper.BODY_PART_FILE, file.getName(), new ProgressRequestBody(file, listener))
                .build();
    }

    private Call post(HttpUrl.Builder url, RequestBody body, Callback callback) {
        Call call = mClient.newCall(new Request.Builder().url(url.build()).post(body).build());
        // enqueue runs the call on OkHttp's dispatcher, so the callback is invoked off the calling
        // thread.
        call.enqueue(callback);
        return call;
    }
}
