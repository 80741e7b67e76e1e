package com.tellelin.android.data;

import com.tellelin.android.data.enums.CameraURLType;

import java.util.Date;

/**
 * A part of a record that is streamed by one url
 */
public class PlayBackChunkTO {

    private Date beginDate;
    private Date endDate;
    /**
     * True when the stream of the chunk can be started at any position
     */
    private boolean seekable;
    private CameraURLType urlType;

    /**
     * @return the begin of the chunk
     */
    public Date getBeginDate() {
        return beginDate;
    }

    /**
     * @param beginDate the begin of the chunk
     */
    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    /**
     * @return the end of the chunk
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * @return true when the stream can be started at any position
     */
    public boolean isSeekable() {
        return seekable;
    }

    /**
     * @return the protocol of the chunk's stream
     */
    public CameraURLType getUrlType() {
        return urlType;
    }
}
