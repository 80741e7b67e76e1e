package com.tellelin.android.network.rest.parsers;

import com.google.gson.reflect.TypeToken;
import com.tellelin.android.data.RecordChunksTO;
import com.tellelin.android.data.RecordTO;
import com.tellelin.android.data.RecordUrlTO;

import java.util.List;

/**
 * Parses the answers of the record web services. Chunk dates are read in the web service format
 * (see {@link JsonDateSerializer}).
 */
public class RecordWSParsers {

    /**
     * Parses the chunks of a record
     *
     * @param json the answer of the server
     * @return the chunks, or null when the answer is malformed
     */
    public static RecordChunksTO parseGetPlayBackRecordChunksResponse(String json) {
        return WSResponseParser.parseData(json, RecordChunksTO.class);
    }

    /**
     * Parses the stream url of a chunk
     *
     * @param json the answer of the server
     * @return the url, or null when the answer is malformed
     */
    public static RecordUrlTO parseRecordUrlTO(String json) {
        return WSResponseParser.parseData(json, RecordUrlTO.class);
    }

    /**
     * Parses the records list
     *
     * @param json the answer of the server
     * @return the records, or null when the answer is malformed
     */
    public static List<RecordTO> parseRecordTOs(String json) {
        return WSResponseParser.parseData(json, new TypeToken<List<RecordTO>>() {
        }.getType());
    }
}
