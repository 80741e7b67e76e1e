package com.tellelin.android.network.rest.responses.data;

import com.tellelin.android.data.MobileDeviceTO;

/**
 * An answer whose data is a push device
 */
public class MobileDeviceTOResponse extends BaseResponse {

    private MobileDeviceTO data;

    /**
     * @return the push device of the answer, or null
     */
    public MobileDeviceTO getData() {
        return data;
    }
}
