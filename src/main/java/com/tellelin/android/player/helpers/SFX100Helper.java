package com.tellelin.android.player.helpers;

import android.net.Uri;

import com.eyespyfx.sfx100.RTSPTime;
import com.eyespyfx.sfx100.RTSPUrl;

/**
 * Parses a stream url into the SFX100 player's address and range. The url's query may give the
 * range of a recorded stream as RTSP clock values and the frame rate, e.g.
 * rtsp://host:554/record/5?from=20240501T080000Z&amp;to=20240501T081000Z&amp;fps=25
 */
public class SFX100Helper {

    private static final int DEFAULT_RTSP_PORT = 554;

    private RTSPUrl rtspUrl = new RTSPUrl();
    private RTSPTime rtspTime = new RTSPTime();
    private int sfxFPS;

    /**
     * @param url an rtsp url
     */
    public void parse(String url) {
        Uri uri = Uri.parse(url);
        rtspUrl.setHost(uri.getHost());
        rtspUrl.setPort(uri.getPort() < 0 ? DEFAULT_RTSP_PORT : uri.getPort());
        rtspUrl.setPath(uri.getEncodedPath() + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery()));
        if (uri.getQueryParameter("from") != null) {
            rtspTime.setRangeType("clock");
            rtspTime.setRangeFrom(uri.getQueryParameter("from"));
            rtspTime.setRangeTo(uri.getQueryParameter("to"));
        }
        String fps = uri.getQueryParameter("fps");
        sfxFPS = fps == null ? 0 : Integer.parseInt(fps);
    }

    public RTSPTime getRTSPTime() {
        return rtspTime;
    }

    public RTSPUrl getRTSPUrl() {
        return rtspUrl;
    }

    /**
     * @return the frame rate the url gives, 0 when it gives none
     */
    public int getSfxFPS() {
        return sfxFPS;
    }
}
