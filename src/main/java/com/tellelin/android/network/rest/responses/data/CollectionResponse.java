package com.tellelin.android.network.rest.responses.data;

import java.util.Collection;

/**
 * An answer whose data is a list of strings
 */
public class CollectionResponse extends BaseResponse {

    private Collection<String> data;

    /**
     * @return the strings of the answer
     */
    public Collection<String> getData() {
        return data;
    }
}
