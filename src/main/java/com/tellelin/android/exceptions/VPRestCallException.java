package com.tellelin.android.exceptions;

/**
 * Thrown when the server answers a web service call with an error. It carries the body of the
 * answer, which ErrorParsers reads.
 */
public class VPRestCallException extends Exception {

    /**
     * The body of the error answer
     */
    private final String jsonData;

    /**
     * Constructor
     *
     * @param message  the error message
     * @param jsonData the body of the error answer
     */
    public VPRestCallException(String message, String jsonData) {
        super(message);
        this.jsonData = jsonData;
    }

    /**
     * @return the body of the error answer, possibly null
     */
    public String getJsonData() {
        return jsonData;
    }
}
