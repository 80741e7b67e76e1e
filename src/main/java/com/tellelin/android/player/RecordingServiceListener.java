package com.tellelin.android.player;

/**
 * Receives the outcome of starting or stopping a manual recording
 */
public interface RecordingServiceListener {

    /**
     * @param success true when the recording started
     */
    void handleRecordStart(boolean success);

    /**
     * @param success true when the recording stopped
     */
    void handleRecordStop(boolean success);
}
