package com.tellelin.android.data;

/**
 * A stream url and the way it reaches the camera
 */
public class PlayBackUrlTO {

    private String url;
    /**
     * True when the url is on the local network, false when it goes through the cloud
     */
    private boolean lan;

    /**
     * @return the stream url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return true when the url is on the local network
     */
    public boolean isLan() {
        return lan;
    }
}
