package com.tellelin.android.network.rest.responses.listeners;

import com.tellelin.android.data.LiveStreamCameraTO;

/**
 * Receives the live stream of a camera
 */
public interface GetLiveStreamListener {

    /**
     * @param liveStream the live stream
     */
    void onLiveStreamRetrievedSuccessfully(LiveStreamCameraTO liveStream);

    /**
     * Called when the live stream could not be retrieved
     */
    void onLiveStreamRetrievedFailure();
}
