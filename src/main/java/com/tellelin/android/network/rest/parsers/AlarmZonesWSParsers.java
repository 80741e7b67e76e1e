package com.tellelin.android.network.rest.parsers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.tellelin.android.data.AlarmZoneTO;
import com.tellelin.android.data.AlarmZonesSiteTO;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Parses the answers of the alarm zone web services
 */
public class AlarmZonesWSParsers {

    private static final String TAG = AlarmZonesWSParsers.class.getSimpleName();

    private static final Gson GSON = new Gson();

    /**
     * Parses an alarm zone in its new state
     *
     * @param json the answer of the server
     * @return the zone, or null when the answer is malformed
     */
    public static AlarmZoneTO parseAlarmZoneResponse(String json) {
        return parseData(json, AlarmZoneTO.class);
    }

    /**
     * Parses the alarm zones of a site
     *
     * @param json the answer of the server
     * @return the zones, or null when the answer is malformed
     */
    public static List<AlarmZoneTO> parseGetZonesResponse(String json) {
        return parseData(json, new TypeToken<List<AlarmZoneTO>>() {
        }.getType());
    }

    /**
     * Parses the sites that have alarm zones
     *
     * @param json the answer of the server
     * @return the sites, or null when the answer is malformed
     */
    public static List<AlarmZonesSiteTO> parseGetSitesResponse(String json) {
        return parseData(json, new TypeToken<List<AlarmZonesSiteTO>>() {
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
