package com.syrovik.androidsdk.net;

/**
 * HTTP status code checks.
 */
public class HttpStatusCodes {

    /**
     * Checks if the given status code is a 2xx success code.
     */
    public static boolean isSuccess(int code) {
        // This covers 200 through 299 inclusive, so 3xx codes count as failures.
        return code >= 200 && code < 300;
    }
}
