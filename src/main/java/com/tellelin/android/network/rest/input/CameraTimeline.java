package com.tellelin.android.network.rest.input;

import com.tellelin.android.data.enums.CameraURLType;

import java.util.Date;
import java.util.List;

/**
 * Body of the request for the timeline of cameras in a time window
 */
public class CameraTimeline {

    private List<Long> cameras;
    private Date start;
    private Date end;
    private List<CameraURLType> urlTypes;

    /**
     * @param cameras the camera ids
     */
    public void setCameras(List<Long> cameras) {
        this.cameras = cameras;
    }

    /**
     * @param start the begin of the window
     */
    public void setStart(Date start) {
        this.start = start;
    }

    /**
     * @param end the end of the window
     */
    public void setEnd(Date end) {
        this.end = end;
    }

    /**
     * @param urlTypes the protocols the player accepts
     */
    public void setUrlTypes(List<CameraURLType> urlTypes) {
        this.urlTypes = urlTypes;
    }
}
