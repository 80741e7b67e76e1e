package com.tellelin.android.network.rest.input;

import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.enums.CameraURLType;

import java.util.Date;

/**
 * Body of the request for the stream url of a chunk of a camera's permanent record
 */
public class CameraPermanentRecordUrl {

    private long cameraId;
    private CameraURLType urlType;
    private Date beginDate;
    private Date endDate;
    private Csts.CommunicationType comType;

    /**
     * @param cameraId the camera id
     */
    public void setCameraId(long cameraId) {
        this.cameraId = cameraId;
    }

    /**
     * @param urlType the protocol of the chunk
     */
    public void setUrlType(CameraURLType urlType) {
        this.urlType = urlType;
    }

    /**
     * @param beginDate the begin of the chunk
     */
    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    /**
     * @param endDate the end of the chunk
     */
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * @param comType the way to reach the camera
     */
    public void setComType(Csts.CommunicationType comType) {
        this.comType = comType;
    }
}
