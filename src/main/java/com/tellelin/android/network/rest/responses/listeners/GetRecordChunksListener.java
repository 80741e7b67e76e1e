package com.tellelin.android.network.rest.responses.listeners;

import com.tellelin.android.data.RecordChunksTO;
import com.tellelin.android.data.RecordUrlTO;

/**
 * Receives the chunks and stream urls of a record
 */
public interface GetRecordChunksListener {

    /**
     * @param recordChunks the chunks
     */
    void onRecordChunksRetrievedSuccessfully(RecordChunksTO recordChunks);

    /**
     * Called when the chunks could not be retrieved
     */
    void onRecordChunksRetrievedFailure();

    /**
     * @param recordUrl the stream url of a chunk
     */
    void onRecordChunksUrlRetrievedSuccessfully(RecordUrlTO recordUrl);

    /**
     * Called when the stream url could not be retrieved
     */
    void onRecordChunksUrlRetrievedFailure();
}
