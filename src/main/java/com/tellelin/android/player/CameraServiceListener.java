package com.tellelin.android.player;

import com.tellelin.android.data.LiveStreamCameraTO;

/**
 * Receives the live stream of the camera shown
 */
public interface CameraServiceListener {

    /**
     * @param liveStream the live stream, or null when none was retrieved
     */
    void handleLiveStreamWithToken(LiveStreamCameraTO liveStream);
}
