package com.velrotor.reader.exception;

import java.io.IOException;

/**
 * A server answer with a status code outside 200-299.
 */
public class HttpException extends IOException {
    private final int statusCode;

    public HttpException(int statusCode, String message) {
        super(statusCode + " " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
