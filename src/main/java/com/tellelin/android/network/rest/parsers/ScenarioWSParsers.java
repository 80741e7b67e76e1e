package com.tellelin.android.network.rest.parsers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.tellelin.android.data.ScenarioTO;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Parses the answers of the scenario web services
 */
public class ScenarioWSParsers {

    private static final String TAG = ScenarioWSParsers.class.getSimpleName();

    private static final Gson GSON = new Gson();

    /**
     * Parses a scenario in its new state
     *
     * @param json the answer of the server
     * @return the scenario, or null when the answer is malformed
     */
    public static ScenarioTO parseScenarioTOResponse(String json) {
        return parseData(json, ScenarioTO.class);
    }

    /**
     * Parses a list of scenarios
     *
     * @param json the answer of the server
     * @return the scenarios, or null when the answer is malformed
     */
    public static List<ScenarioTO> parseListScenarioTOResponse(String json) {
        return parseData(json, new TypeToken<List<ScenarioTO>>() {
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
