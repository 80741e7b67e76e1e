package com.tellelin.android.data;

/**
 * The stream of a record chunk
 */
public class RecordUrlTO {

    private PlayBackUrlTO playBackUrl;

    /**
     * @return the stream url
     */
    public PlayBackUrlTO getPlayBackUrl() {
        return playBackUrl;
    }
}
