package com.tellelin.android.data;

/**
 * An event of a camera, shown as a marker on the timeline
 */
public class CameraMarkerTO {

    /**
     * Date of the event, in milliseconds since the epoch
     */
    private long eventDate;

    /**
     * @return the date of the event, in milliseconds since the epoch
     */
    public long getEventDate() {
        return eventDate;
    }
}
