/*
 * OkHttpClient subclass that logs each new call's method and URL at debug level. Its static
 * factory builds a plain OkHttpClient, not this subclass, that has the app-name interceptor and
 * 30-second timeouts.
 */
package com.syrovik.androidsdk.net.rest;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Own implementation of class {@link OkHttpClient} for debug implementation
 */
public class ZHttpClient extends OkHttpClient {
    public static final String TAG = ZHttpClient.class.getSimpleName();

    /**
     * Values are in milliseconds and are applied with TimeUnit.MILLISECONDS, so each timeout is 30
     * seconds.
     */
    private static final long CONNECTION_TIMEOUT = 30 * 1000;
    private static final long WRITE_TIMEOUT = 30 * 1000;
    private static final long READ_TIMEOUT = 30 * 1000;

    @Override
    public Call newCall(Request request) {
        // Logged as method, colon, full URL, for example "POST:" followed by the request URL.
        Log.d(TAG, request.method() + ":" + request.url());
        return super.newCall(request);
    }

    @NonNull
    public static OkHttpClient getDefaultClient(@Nullable Context context) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.addInterceptor(new RequestInterceptor(context));

        clientBuilder.connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
        clientBuilder.readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS);
        clientBuilder.writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS);

        // The result is a plain OkHttpClient, so calls made through it are not logged by newCall
        // above.
        return clientBuilder.build();
    }
}
