package com.eyespyfx.sfx100;

import android.content.Context;
import android.view.Surface;

public class SFX100Player {

    public SFX100Player(Context context, SFX100PlayerListener listener) {
    }

    public Live555State getLive555State() {
        return Live555State.STOPPED;
    }

    public void setSurface(Surface surface) {
    }

    public void setVideoResolution(String resolution) {
    }

    public void setVideoFrameRate(int frameRate) {
    }

    public void initRTSP(RTSPUrl url, RTSPTime time, boolean a, boolean b) {
    }

    public void startRTSP() {
    }

    public void stopRTSP() {
    }

    public boolean isRunning() {
        return false;
    }

    public void setVolume(float volume) {
    }

    public int getVideoWidth() {
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }

    public enum Live555State {
        STOPPED, STOPPING, PLAYING
    }

    public interface SFX100PlayerListener {
        void playerBuffering(boolean buffering);

        void playerEndReached();

        void playerError(int error);

        void playerMediaCodecError();

        void playerPaused();

        void playerPlaying();

        void playerStopped();

        void playerTick(long timestamp);
    }
}
