package com.velrotor.reader.model;

/**
 * Which issues of the list the server gives around a date key.
 */
public enum Bias {
    /** Those around the key, some newer and more older. */
    EMPTY("");

    private final String value;

    Bias(String value) {
        this.value = value;
    }

    /**
     * The value of the issue list's bias parameter.
     */
    @Override
    public String toString() {
        return value;
    }
}
