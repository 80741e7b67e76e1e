package com.tellelin.android.data;

/**
 * A streaming setting: the port that the player uses for local streams
 */
public class StreamingParamsDTO {

    private String name;
    private int port;

    /**
     * @return the port of local streams
     */
    public int getPort() {
        return port;
    }
}
