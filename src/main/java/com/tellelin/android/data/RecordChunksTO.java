package com.tellelin.android.data;

import java.util.List;

/**
 * A record cut into the chunks that can be streamed
 */
public class RecordChunksTO {

    /**
     * Id of the record; 0 for the permanent record of a camera
     */
    private long recordId;
    /**
     * Begin of the record, in milliseconds since the epoch
     */
    private Long beginDate;
    private List<PlayBackChunkTO> playBackChunks;

    /**
     * @return the record id, 0 for the permanent record
     */
    public long getRecordId() {
        return recordId;
    }

    /**
     * @return the begin of the record, in milliseconds since the epoch
     */
    public Long getBeginDate() {
        return beginDate;
    }

    /**
     * @return the chunks, in time order
     */
    public List<PlayBackChunkTO> getPlayBackChunks() {
        return playBackChunks;
    }
}
