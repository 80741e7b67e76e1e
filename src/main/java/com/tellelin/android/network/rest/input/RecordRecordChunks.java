package com.tellelin.android.network.rest.input;

import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.enums.CameraURLType;

import java.util.List;

/**
 * Body of the request for the chunks of a record
 */
public class RecordRecordChunks {

    private long recordId;
    private List<CameraURLType> urlTypes;
    private Csts.CommunicationType comType;

    /**
     * @param recordId the record id
     */
    public void setRecordId(long recordId) {
        this.recordId = recordId;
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
