package com.tellelin.android.network.rest.parsers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.tellelin.android.data.HeatmapIntervalsTO;

import java.lang.reflect.Type;

/**
 * Parses the answers of the heatmap web services
 */
public class HeatmapWSParsers {

    private static final String TAG = HeatmapWSParsers.class.getSimpleName();

    private static final Gson GSON = new Gson();

    /**
     * Parses the span in which heatmaps hold data
     *
     * @param json the answer of the server
     * @return the span, or null when the answer is malformed
     */
    public static HeatmapIntervalsTO parseHeatmapIntervalsTOResponse(String json) {
        return parseData(json, HeatmapIntervalsTO.class);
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
