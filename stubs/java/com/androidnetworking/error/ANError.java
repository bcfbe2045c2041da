/*
 * Stand-in for Fast Android Networking's error: the HTTP status (0 when no answer came), the
 * answer's body (null when none came) and a line saying what went wrong.
 */
package com.androidnetworking.error;

public class ANError extends Exception {
    private final int errorCode;
    private final String errorBody;

    public ANError(int errorCode, String errorBody, String errorDetail) {
        super(errorDetail);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public String getErrorDetail() {
        return getMessage();
    }
}
