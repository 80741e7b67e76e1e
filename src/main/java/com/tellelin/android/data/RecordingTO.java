package com.tellelin.android.data;

/**
 * A manual recording of a camera, as the server answers when it is started or stopped
 */
public class RecordingTO {

    private long recordId;
    private long cameraId;
}
