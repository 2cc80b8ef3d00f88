package com.talbemex.dms.internal.resolve;

/**
 * Holds an error code and its message.
 */

public class ErrorInfo {
    /**
     * Immutable code and message pair, readable only within the package.
     */
    private final int code;
    private final String message;

    /**
     * Ctor for an error object.
     *
     * @param code The error code.
     * @param message The error message.
     */
    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    int getCode() {
        return code;
    }

    String getMessage() {
        return message;
    }
}
