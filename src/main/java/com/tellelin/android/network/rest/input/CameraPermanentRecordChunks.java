package com.tellelin.android.network.rest.input;

import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.enums.CameraURLType;

import java.util.Date;
import java.util.List;

/**
 * Body of the request for the chunks of a camera's permanent record in a time span
 */
public class CameraPermanentRecordChunks {

    private long cameraId;
    private Date beginDate;
    private Date endDate;
    private List<CameraURLType> urlTypes;
    private Csts.CommunicationType comType;

    /**
     * @param cameraId the camera id
     */
    public void setCameraId(long cameraId) {
        this.cameraId = cameraId;
    }

    /**
     * @param beginDate the begin of the span
     */
    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    /**
     * @param endDate the end of the span
     */
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * @param urlTypes the protocols the player accepts
     */
    public void setUrlTypes(List<CameraURLType> urlTypes) {
        this.urlTypes = urlTypes;
    }

    /**
     * @param comType the way to reach the camera
     */
    public void setComType(Csts.CommunicationType comType) {
        this.comType = comType;
    }
}
