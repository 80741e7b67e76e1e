package com.tellelin.android.data;

/**
 * The live stream of a camera
 */
public class LiveStreamCameraTO {

    private PlayBackUrlTO playBackUrl;
    /**
     * True when a manual recording of the camera is running
     */
    private boolean recordingOnLiveView;

    /**
     * @return the stream url
     */
    public PlayBackUrlTO getPlayBackUrl() {
        return playBackUrl;
    }

    /**
     * @return true when a manual recording of the camera is running
     */
    public boolean isRecordingOnLiveView() {
        return recordingOnLiveView;
    }
}
