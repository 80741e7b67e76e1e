package com.tellelin.android.network.rest.responses.listeners;

import com.tellelin.android.data.RecordChunksTO;
import com.tellelin.android.data.RecordUrlTO;

/**
 * Receives the chunks and stream urls of a camera's permanent record
 */
public interface GetPermanentRecordListener {

    /**
     * @param permanentRecord the chunks, or null when they could not be retrieved
     */
    void onPermanentRecordRetrievedSuccessfully(RecordChunksTO permanentRecord);

    /**
     * @param recordUrl the stream url of a chunk, or null when it could not be retrieved
     */
    void onPermanentRecordUrlRetrievedSuccessfully(RecordUrlTO recordUrl);
}
