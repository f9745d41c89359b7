package com.velrotor.reader.activityhelper;

/**
 * The server's answer to a login check: VALID, INVALID (wrong login) or NONE (no login given),
 * with a message for the user.
 */
public class ValidationResponse {

    public enum ValidationStatus {
        NONE,
        INVALID,
        VALID
    }

    private final ValidationStatus status;
    private final String message;

    public ValidationResponse(ValidationStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    public boolean isValid() {
        return status == ValidationStatus.VALID;
    }

    public ValidationStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
