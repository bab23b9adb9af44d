/*
 * Status values sent to the page as the first argument of NativeApi.call, each with a fixed
 * numeric code.
 */
package com.renralia.joshige.mirror.webapi;

public enum WebApiStatus {

    SUCCESS(0),
    UNHANDLED_ERROR(1),
    CLASS_NOT_FOUND_ERROR(101),
    PARAM_ERROR(201);

    private final int statusCode;

    WebApiStatus(final int code) {
        this.statusCode = code;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
