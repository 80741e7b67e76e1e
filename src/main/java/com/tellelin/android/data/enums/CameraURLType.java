package com.tellelin.android.data.enums;

/**
 * Protocols of the stream urls that the server can give
 */
public enum CameraURLType {
    RTSP,
    HTTP
}
