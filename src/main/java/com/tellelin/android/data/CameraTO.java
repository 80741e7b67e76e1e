package com.tellelin.android.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A camera as the server describes it
 */
public class CameraTO {

    private long cameraId;
    private String name;
    /**
     * Group of the camera, used to filter the camera list by the selected groups
     */
    private long groupId;
    /**
     * Resolution of the stream through the cloud, e.g. "1280x720"
     */
    private String resolution;
    /**
     * Resolution of the stream on the local network; null when it is the same as resolution
     */
    private String resolutionEdge;
    private boolean audioInputEnabled;
    private boolean audioOutputEnabled;
    private boolean ptzCompatible;
    /**
     * Applications running on the camera, e.g. "HEATMAP"
     */
    private List<String> applications = new ArrayList<>();
    /**
     * Advanced settings; null when the camera has none
     */
    private CameraAdvancedTO cameraAdvanced;

    /**
     * @return the camera id
     */
    public long getCameraId() {
        return cameraId;
    }

    /**
     * @return the group id
     */
    public long getGroupId() {
        return groupId;
    }

    /**
     * @return the resolution of the stream through the cloud
     */
    public String getResolution() {
        return resolution;
    }

    /**
     * @return the resolution of the stream on the local network, or null
     */
    public String getResolutionEdge() {
        return resolutionEdge;
    }

    /**
     * @return true when the camera has a microphone
     */
    public boolean isAudioInputEnabled() {
        return audioInputEnabled;
    }

    /**
     * @return true when the camera has a speaker
     */
    public boolean isAudioOutputEnabled() {
        return audioOutputEnabled;
    }

    /**
     * @return true when the camera can pan, tilt and zoom
     */
    public boolean isPtzCompatible() {
        return ptzCompatible;
    }

    /**
     * @return the applications running on the camera
     */
    public List<String> getApplications() {
        return applications;
    }

    /**
     * @return the advanced settings, or null
     */
    public CameraAdvancedTO getCameraAdvanced() {
        return cameraAdvanced;
    }
}
