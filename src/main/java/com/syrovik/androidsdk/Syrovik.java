package com.syrovik.androidsdk;

import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;
import com.syrovik.androidsdk.io.IOUtils;
import com.syrovik.androidsdk.net.entities.CreateVideoInfoEntity;
import com.syrovik.androidsdk.utils.SyrovikFileNameGenerator;

import java.io.File;

import io.reactivex.functions.BiFunction;
import okhttp3.Callback;

/**
 * Settings of the SDK, shared by all its screens and requests.
 */
public class Syrovik {

    /**
     * Told when a recording starts.
     */
    public interface VideoRecordingProcessCallback {
        void onStarted();
    }

    /**
     * Process-wide settings with no locking: only getProxy is synchronized, and every other field
     * is a plain static read by whichever screen or request comes next.
     */
    private static String sAppToken;
    private static String sServerUrl;
    private static Callback sCallbackForLastRequest;
    private static CreateVideoInfoEntity sCreateVideoInfoEntity;
    private static BiFunction<Long, Long, String> sTimeFormatFunction;
    private static VideoRecordingProcessCallback sVideoRecordingProcessCallback;
    /**
     * These start at the IOUtils defaults and keep them until a setter is called.
     */
    private static int sMaxCachedVideosCount = IOUtils.DEFAULT_MAX_VIDEOS_COUNT;
    private static long sMaxCacheSize = IOUtils.DEFAULT_MAX_VIDEOS_SIZE;
    private static HttpProxyCacheServer sProxy;

    public static String getAppToken() {
        return sAppToken;
    }

    /**
     * URLs built after this call carry the token in their path, as the tests show, so set it
     * before the first request.
     */
    public static void setAppToken(String appToken) {
        sAppToken = appToken;
    }

    /**
     * Scheme, host and port that requests go to in place of the video host, for example
     * "http://127.0.0.1:8080"; null keeps the video host.
     */
    public static String getServerUrl() {
        return sServerUrl;
    }

    public static void setServerUrl(String serverUrl) {
        sServerUrl = serverUrl;
    }

    /**
     * Gets the response of the last request of an upload; a {@link
     * com.syrovik.androidsdk.net.rest.ProgressCallback} is also told the upload progress.
     */
    public static Callback getCallbackForLastRequest() {
        return sCallbackForLastRequest;
    }

    public static void setCallbackForLastRequest(Callback callback) {
        sCallbackForLastRequest = callback;
    }

    public static CreateVideoInfoEntity getCreateVideoEntityInfo() {
        return sCreateVideoInfoEntity;
    }

    public static void setCreateVideoEntityInfo(CreateVideoInfoEntity createVideoInfoEntity) {
        sCreateVideoInfoEntity = createVideoInfoEntity;
    }

    /**
     * Formats the elapsed and the max recording time, both in milliseconds, for the time status.
     */
    public static BiFunction<Long, Long, String> getTimeFormatFunction() {
        return sTimeFormatFunction;
    }

    public static void setTimeFormatFunction(BiFunction<Long, Long, String> timeFormatFunction) {
        sTimeFormatFunction = timeFormatFunction;
    }

    public static VideoRecordingProcessCallback getVideoRecordingProcessCallback() {
        return sVideoRecordingProcessCallback;
    }

    public static void setVideoRecordingProcessCallback(VideoRecordingProcessCallback callback) {
        sVideoRecordingProcessCallback = callback;
    }

    public static int getMaxCachedVideosCount() {
        return sMaxCachedVideosCount;
    }

    public static void setMaxCachedVideosCount(int maxCachedVideosCount) {
        sMaxCachedVideosCount = maxCachedVideosCount;
    }

    /**
     * In bytes.
     */
    public static long getMaxCacheSize() {
        return sMaxCacheSize;
    }

    public static void setMaxCacheSize(long maxCacheSize) {
        sMaxCacheSize = maxCacheSize;
    }

    /**
     * The folder of recorded, cover and downloaded files, created when missing.
     */
    public static File getCacheFolder() {
        File folder = new File(IOUtils.DEFAULT_CACHE_FOLDER_PATH);
        // The check runs on every call, so a folder deleted in the meantime is made again.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * The one proxy that caches played videos into the cache folder.
     */
    public static synchronized HttpProxyCacheServer getProxy(Context context) {
        // Created once and reused for the rest of the process. The method is synchronized so that
        // two first callers don't each start a server.
        if (sProxy == null) {
            sProxy = new HttpProxyCacheServer(getCacheFolder(), new SyrovikFileNameGenerator());
        }
        return sProxy;
    }
}
