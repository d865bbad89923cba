package com.belronor.android.framework.exception;

/**
 * Stand-in for the map SDK's ConnectionException: a resource could not be fetched.
 */
public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
