/*
 * Stand-in for the SFX100 RTSP player library (not served by any registry): the address of a
 * stream, as the player connects to it.
 */
package com.eyespyfx.sfx100;

/**
 * Address of an RTSP stream
 */
public class RTSPUrl {

    String host;
    int port;
    /**
     * Path of the stream with its query, e.g. "/live/7?fps=25"
     */
    String path;

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return "rtsp://" + host + ":" + port + path;
    }
}
