package com.syrovik.androidsdk.net.rest;

import com.syrovik.androidsdk.Syrovik;

import java.util.Map;

import okhttp3.HttpUrl;

/**
 * Extended class util to build urls fir requests
 */

public class ZUrlHelper {
    public static final String URI_SCHEME = "https";

    public static final String SERVICE_VIDEOS = "videos";
    public static final String SERVICE_AUTH_TOKENS = "authtokens";
    public static final String SERVICE_STREAMS = "streams";
    public static final String SUBMIT_URI_PART = "/recordersubmit/";

    public static final String EU_URL_TOKEN_PREFIX = "r1";
    public static final String EU_SERVER_URL = "embed-eu-west-1.videohost.example";
    public static final String EU_CDN_SERVER_URL = "embed-cdn-eu-west-1.videohost.example";
    public static final String SERVER_URL = "embed.videohost.example";
    public static final String CDN_SERVER_URL = "embed-cdn.videohost.example";

    public static final String BODY_PART_FILE = "file";
    public static final String URL_PATH_TOKEN = "token";
    public static final String URL_PATH_VIDEO = "video";
    public static final String URL_PATH_VIDEO_ATTACH = "videoattach";
    public static final String URL_PATH_IMAGE_ATTACH = "imageattach";
    public static final String URL_PATH_VIDEO_TOKEN_OR_KEY = "video_token_or_key";
    public static final String URL_PATH_TOKEN_OR_KEY = "token_or_key";
    public static final String URL_PATH_DOWNLOAD_VIDEO = "download_video.mp4";
    public static final String URL_PATH_VIDEO_DOWNLOAD = "video.mp4";
    public static final String URL_PATH_IMAGE_DOWNLOAD = "image";
    public static final String URL_PATH_IMAGE = "image";
    public static final String URL_PATH_BIND_STREAM = "recordersubmit";

    public static final String QUERY_PART_STATES = "states";


    /**
     * Main method used for creating url
     *
     * @return url which may be extended later
     */
    public static HttpUrl.Builder prepareCreateVideoUrl() {
        // Throws if no app token has been set.
        String appToken = Syrovik.getAppToken();
        // Tokens beginning with r1 go to the EU host; all others use the default host.
        String serverUrl = appToken.startsWith(ZUrlHelper.EU_URL_TOKEN_PREFIX) ? ZUrlHelper.EU_SERVER_URL : ZUrlHelper.SERVER_URL;
        // A server url set in Syrovik takes the place of the scheme and host.
        HttpUrl.Builder urlBuilder = Syrovik.getServerUrl() != null ? HttpUrl.get(Syrovik.getServerUrl()).newBuilder()
                : new HttpUrl.Builder().scheme(URI_SCHEME).host(serverUrl);
        urlBuilder.addPathSegment("v1")
                .addPathSegment("applications")
                .addPathSegment(appToken)
                .addPathSegment(SERVICE_VIDEOS);

        return urlBuilder;
    }

    /**
     * Util method for creating HttpUrl with region information and adding path information
     *
     * @return url which may be extended later
     */
    public static HttpUrl.Builder prepareIndexVideosUrl() {
        // Creating and listing videos share one URL; only the HTTP method differs.
        return prepareCreateVideoUrl();
    }

    /**
     * Util method for creating HttpUrl for action on video and adding path information
     *
     * @param videoTokenOrKey string value of video token or key
     * @return url which may be extended later
     */
    public static HttpUrl.Builder prepareActionOnVideoUrl(String videoTokenOrKey) {
        // Appends the token or key as one encoded path segment.
        return prepareCreateVideoUrl().addPathSegment(videoTokenOrKey);
    }


    /**
     * Util method for creating HttpUrl for downloding video, adding path information
     *
     * @param videoTokenOrKey string value of video token or key
     * @return url which may be extended later
     */
    public static HttpUrl.Builder prepareDownloadVideoUrl(String videoTokenOrKey) {
        return prepareActionOnVideoUrl(videoTokenOrKey).addPathSegment(ZUrlHelper.URL_PATH_VIDEO_DOWNLOAD);
    }

    /**
     * Util method for creating HttpUrl for downloding image, adding path information
     *
     * @param videoTokenOrKey string value of video token or key
     * @return url which may be extended later
     */
    public static HttpUrl.Builder prepareDownloadImageUrl(String videoTokenOrKey) {
        return prepareActionOnVideoUrl(videoTokenOrKey).addPathSegment(ZUrlHelper.URL_PATH_IMAGE_DOWNLOAD);
    }

    /*--- SREAMS ---*/

    /**
     * Util method for creating HttpUrl for create stream request, adding path information
     *
     * @param videoTokenOrKey string value of video token or key
     * @return url which may be extended later
     */
    public static HttpUrl.Builder prepareCreateStreamUrl(String videoTokenOrKey) {
        return prepareActionOnVideoUrl(videoTokenOrKey).addPathSegment(SERVICE_STREAMS);
    }

    /**
     * Util method for creating HttpUrl for index stream request, adding path information
     *
     * @param videoTokenOrKey string value of video token or key
     * @return url which may be extended later
     */
    public static HttpUrl.Builder prepareIndexStreamUrl(String videoTokenOrKey) {
        // Same URL as stream creation; only the HTTP method differs.
        return prepareCreateStreamUrl(videoTokenOrKey);
    }

    /**
     * Util method for creating HttpUrl for stream download video request, adding path information
     *
     * @param videoTokenOrKey string value of video token or key
     * @param streamTokenOrKey string value of stream token or key
     * @return url which may be extended later
     */
    public static HttpUrl.Builder prepareDownloadVideoFromStreamUrl(String videoTokenOrKey, String streamTokenOrKey) {
        return prepareActionOnStreamUrl(videoTokenOrKey, streamTokenOrKey).addPathSegment(ZUrlHelper.URL_PATH_VIDEO_DOWNLOAD);
    }

    /**
     * Util method for creating HttpUrl for stream download image request, adding path information
     *
     * @param videoTokenOrKey string value of video token or key
     * @param streamTokenOrKey string value of stream token or key
     * @return url which may be extended later
     */
    public static HttpUrl.Builder prepareDownloadImageFromStreamUrl(String videoTokenOrKey, String streamTokenOrKey) {
        return prepareActionOnStreamUrl(videoTokenOrKey, streamTokenOrKey).addPathSegment(ZUrlHelper.URL_PATH_IMAGE_DOWNLOAD);
    }

    public static HttpUrl.Builder prepareActionOnStreamUrl(String videoTokenOrKey, String streamTokenOrKey) {
        // Produces .../videos/{video}/streams/{stream}.
        return prepareCreateStreamUrl(videoTokenOrKey).addPathSegment(streamTokenOrKey);
    }

    /**
     * Util method for creating HttpUrl for get video stream
     *
     * @param videoTokenOrKey string value of video token or key
     * @return url which may be extended later
     */
    public static HttpUrl.Builder prepareVideoStreamUrl(String videoTokenOrKey) {
        // Identical to prepareDownloadVideoUrl.
        return prepareActionOnVideoUrl(videoTokenOrKey).addPathSegment(ZUrlHelper.URL_PATH_VIDEO_DOWNLOAD);
    }

    /**
     * Util method for creating HttpUrl for get video stream with query params
     *
     * @param videoTokenOrKey string value of video token or key
     * @param videoSourceData dictionary with query params to be added to the end of url
     * @return url which may be extended later
     */
    public static HttpUrl.Builder prepareVideoStreamUrl(String videoTokenOrKey, Map<String, String> videoSourceData) {
        HttpUrl.Builder urlBuilder = prepareActionOnVideoUrl(videoTokenOrKey).addPathSegment(ZUrlHelper.URL_PATH_VIDEO_DOWNLOAD);
        // Insertion order of the map decides parameter order; a null value becomes the text
        // "null".
        for (Map.Entry<String, String> entry : videoSourceData.entrySet()) {
            urlBuilder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return urlBuilder;
    }

    /**
     * Util method for creating HttpUrl for image-attach stream request, adding path information
     *
     * @param videoTokenOrKey string value of video token or key
     * @param streamTokenOrKey string value of stream token or key
     * @return url which may be extended later
     */
    public static HttpUrl.Builder prepareImageAttachStreamUrl(String videoTokenOrKey, String streamTokenOrKey) {
        return prepareActionOnStreamUrl(videoTokenOrKey, streamTokenOrKey).addPathSegment(ZUrlHelper.URL_PATH_IMAGE_ATTACH);
    }


    /**
     * Util method for creating HttpUrl for video-attach stream request, adding path information
     *
     * @param videoTokenOrKey string value of video token or key
     * @param streamTokenOrKey string value of stream token or key
     * @return url which may be extended later
     */
    public static HttpUrl.Builder prepareVideoAttachStreamUrl(String videoTokenOrKey, String streamTokenOrKey) {
        return prepareActionOnStreamUrl(videoTokenOrKey, streamTokenOrKey).addPathSegment(ZUrlHelper.URL_PATH_VIDEO_ATTACH);
    }

    public static HttpUrl.Builder prepareBindStreamUrl(String videoTokenOrKey, String streamTokenOrKey) {
        // Appends recordersubmit without slashes, unlike SUBMIT_URI_PART.
        return prepareActionOnStreamUrl(videoTokenOrKey, streamTokenOrKey).addPathSegment(ZUrlHelper.URL_PATH_BIND_STREAM);
    }

}
