package com.tellelin.android.data;

/**
 * A record of a camera. Dates are in milliseconds since the epoch.
 */
public class RecordTO {

    /**
     * Id of the record; 0 for the permanent record of the camera
     */
    private long recordId;
    private long cameraId;
    private long beginDate;
    /**
     * End of the record; null while it is still running
     */
    private Long endDate;

    /**
     * @return the record id, 0 for the permanent record
     */
    public long getRecordId() {
        return recordId;
    }

    /**
     * @return the id of the camera
     */
    public long getCameraId() {
        return cameraId;
    }

    /**
     * @return the begin of the record
     */
    public long getBeginDate() {
        return beginDate;
    }

    /**
     * @return the end of the record, or null while it is still running
     */
    public Long getEndDate() {
        return endDate;
    }
}
