package com.tellelin.android.network.rest.parsers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.tellelin.android.data.RecordChunksTO;
import com.tellelin.android.data.RecordTO;
import com.tellelin.android.data.RecordUrlTO;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

/**
 * Parses the answers of the record web services. Chunk dates are read in the web service format
 * (see {@link JsonDateSerializer}).
 */
public class RecordWSParsers {

    private static final String TAG = RecordWSParsers.class.getSimpleName();

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new JsonDateSerializer())
            .create();

    /**
     * Parses the chunks of a record
     *
     * @param json the answer of the server
     * @return the chunks, or null when the answer is malformed
     */
    public static RecordChunksTO parseGetPlayBackRecordChunksResponse(String json) {
        return parseData(json, RecordChunksTO.class);
    }

    /**
     * Parses the stream url of a chunk
     *
     * @param json the answer of the server
     * @return the url, or null when the answer is malformed
     */
    public static RecordUrlTO parseRecordUrlTO(String json) {
        return parseData(json, RecordUrlTO.class);
    }

    /**
     * Parses the records list
     *
     * @param json the answer of the server
     * @return the records, or null when the answer is malformed
     */
    public static List<RecordTO> parseRecordTOs(String json) {
        return parseData(json, new TypeToken<List<RecordTO>>() {
        }.getType());
    }

    /**
     * Reads the data of an answer {"data": ..., "message": ...}
     *
     * @return the data, or null when the answer has none or is malformed
     */
    private static <T> T parseData(String json, Type typeOfData) {
        try {
            JsonObject response = GSON.fromJson(json, JsonObject.class);
            return response == null ? null : GSON.<T>fromJson(response.get("data"), typeOfData);
        } catch (JsonParseException e) {
            Log.e(TAG, "Could not parse the answer : " + json, e);
            return null;
        }
    }
}
