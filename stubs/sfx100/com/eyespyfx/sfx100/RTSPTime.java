/*
 * Stand-in for the SFX100 RTSP player library (not served by any registry): the range of a stream
 * that the player plays.
 */
package com.eyespyfx.sfx100;

/**
 * Range of a stream: its type ("clock" for dates) and its bounds, as RTSP clock values
 * (yyyyMMdd'T'HHmmss'Z'); a range without an end plays until it is stopped
 */
public class RTSPTime {

    String rangeType;
    String rangeFrom;
    String rangeTo;

    public void setRangeType(String rangeType) {
        this.rangeType = rangeType;
    }

    public void setRangeFrom(String rangeFrom) {
        this.rangeFrom = rangeFrom;
    }

    public void setRangeTo(String rangeTo) {
        this.rangeTo = rangeTo;
    }
}
