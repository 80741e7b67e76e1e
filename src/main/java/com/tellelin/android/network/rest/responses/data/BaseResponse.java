package com.tellelin.android.network.rest.responses.data;

/**
 * An answer of the server: {"data": ..., "message": ...}. Subclasses add the data field of their
 * type.
 */
public class BaseResponse {

    private String message;

    /**
     * @return the message of the server, or null
     */
    public String getMessage() {
        return message;
    }
}
