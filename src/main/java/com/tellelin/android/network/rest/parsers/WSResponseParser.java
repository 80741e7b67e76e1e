package com.tellelin.android.network.rest.parsers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Reads the data of the server's answers {"data": ..., "message": ...} for the parsers; dates are
 * read in the web service format (see {@link JsonDateSerializer})
 */
final class WSResponseParser {

    private static final String TAG = WSResponseParser.class.getSimpleName();

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new JsonDateSerializer())
            .create();

    private WSResponseParser() {
    }

    /**
     * @return the data, or null when the answer has none or is malformed
     */
    static <T> T parseData(String json, Type typeOfData) {
        try {
            JsonObject response = GSON.fromJson(json, JsonObject.class);
            return response == null ? null : GSON.<T>fromJson(response.get("data"), typeOfData);
        } catch (JsonParseException e) {
            Log.e(TAG, "Could not parse the answer : " + json, e);
            return null;
        }
    }
}
