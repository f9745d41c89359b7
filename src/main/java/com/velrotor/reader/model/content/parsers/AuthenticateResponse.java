package com.velrotor.reader.model.content.parsers;

import org.json.JSONObject;

/**
 * The server's answer to an access check: either an error (not_logged_in, no_subscription,
 * invalid_login) with its message, or the token that opens the content.
 */
public class AuthenticateResponse {
    private final String error;
    private final String errorMessage;
    private final String token;

    public AuthenticateResponse(JSONObject json) {
        error = json.optString("error", null);
        errorMessage = json.optString("error_message", null);
        token = json.optString("token", null);
    }

    /**
     * The error code, or null when access is granted.
     */
    public String getError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getToken() {
        return token;
    }
}
