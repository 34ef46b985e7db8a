/*
 * Adds the app's package name as an "appname" query parameter to each request when a Context was
 * supplied, then passes it down the chain. Any exception from the first attempt triggers exactly
 * one more attempt with the same request. A failure there is logged and rethrown as an
 * IOException.
 */
package com.syrovik.androidsdk.net.rest;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class RequestInterceptor implements Interceptor {
    private static final String TAG = RequestInterceptor.class.getSimpleName();

    private String packageName;

    public RequestInterceptor(@Nullable Context context) {
        if (context != null) {
            packageName = context.getPackageName();
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response;
        Request request = chain.request();
        try {
            // Without a Context, the request goes out unchanged.
            if (packageName != null) {
                HttpUrl url = chain.request().url().newBuilder().addQueryParameter("appname", packageName).build();
                request = request.newBuilder().url(url).build();
            }
            response = chain.proceed(request);
        } catch (Exception e) {
            Log.e(TAG, "Error occupied, trying to resend request. " + e.toString());
            try {
                // The retry reuses the already rewritten request, so it keeps the appname
                // parameter.
                response = chain.proceed(request);
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
                throw new IOException(ex.toString());
            }
        }
        return response;
    }
}
