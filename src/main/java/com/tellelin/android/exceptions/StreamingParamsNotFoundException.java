package com.tellelin.android.exceptions;

/**
 * Thrown when no other streaming params than the ones in use can be found
 */
public class StreamingParamsNotFoundException extends Exception {

    /**
     * Constructor
     *
     * @param message the error message
     */
    public StreamingParamsNotFoundException(String message) {
        super(message);
    }
}
