package com.tellelin.android.network.rest.responses.data;

/**
 * An answer whose data is a number
 */
public class LongResponse extends BaseResponse {

    private Long data;

    /**
     * @return the number of the answer, or null
     */
    public Long getData() {
        return data;
    }
}
