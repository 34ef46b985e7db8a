package com.syrovik.androidsdk.net.entities;

import okhttp3.Call;

/**
 * Entity object containing info this Call's request - the identity of the call object, and the video token of the resulting video.
 */
public class CreateVideoInfoEntity {
    /**
     * The call may be null; callers must check before cancelling or executing it.
     */
    private Call mCall;       // Call object. May contain null object
    private String mVideoToken;

    public Call getCall() {
        return mCall;
    }

    public void setCall(Call call) {
        mCall = call;
    }

    public String getVideoToken() {
        return mVideoToken;
    }

    public void setVideoToken(String videoToken) {
        mVideoToken = videoToken;
    }
}
