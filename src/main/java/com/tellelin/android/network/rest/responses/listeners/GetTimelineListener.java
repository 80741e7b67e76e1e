package com.tellelin.android.network.rest.responses.listeners;

import com.tellelin.android.data.CameraTimelineTO;

import java.util.Date;

/**
 * Receives the timeline of a camera
 */
public interface GetTimelineListener {

    /**
     * @param timeline the timeline, or null when it could not be retrieved
     * @param begin    the begin of the requested window
     * @param end      the end of the requested window
     */
    void onTimelineRetrievedSuccessfully(CameraTimelineTO timeline, Date begin, Date end);
}
