package com.tellelin.android.player.helpers;

import com.eyespyfx.sfx100.RTSPTime;
import com.eyespyfx.sfx100.RTSPUrl;

public class SFX100Helper {

    private RTSPUrl rtspUrl = new RTSPUrl();
    private RTSPTime rtspTime = new RTSPTime();

    public void parse(String url) {
    }

    public RTSPTime getRTSPTime() {
        return rtspTime;
    }

    public RTSPUrl getRTSPUrl() {
        return rtspUrl;
    }

    public int getSfxFPS() {
        return 0;
    }
}
