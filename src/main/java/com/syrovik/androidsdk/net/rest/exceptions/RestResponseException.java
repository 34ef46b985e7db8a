package com.syrovik.androidsdk.net.rest.exceptions;

import java.io.IOException;

/**
 * A response whose status code is not a success, kept as an {@link IOException} so it reaches
 * {@link okhttp3.Callback#onFailure}. The message starts with the status code.
 */
public class RestResponseException extends IOException {

    public RestResponseException(int code, String message) {
        // For example, code 404 with message "Not Found" gives "404 Not Found".
        super(code + " " + message);
    }
}
