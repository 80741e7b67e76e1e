package com.tellelin.android.network.rest.parsers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.tellelin.android.data.OrganizationGroupTreeTO;
import com.tellelin.android.data.OrganizationTO;
import com.tellelin.android.data.ScenarioTO;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Parses the answers of the customer web services
 */
public class CustomerWSParsers {

    private static final String TAG = CustomerWSParsers.class.getSimpleName();

    private static final Gson GSON = new Gson();

    /**
     * Parses a list of customers
     *
     * @param json the answer of the server
     * @return the customers, or null when the answer is malformed
     */
    public static List<OrganizationTO> parseGetOrganizationTOResponse(String json) {
        return parseData(json, new TypeToken<List<OrganizationTO>>() {
        }.getType());
    }

    /**
     * Parses the scenarios that a customer can activate
     *
     * @param json the answer of the server
     * @return the scenarios, or null when the answer is malformed
     */
    public static List<ScenarioTO> parseGetActivableScenariosResponse(String json) {
        return parseData(json, new TypeToken<List<ScenarioTO>>() {
        }.getType());
    }

    /**
     * Parses the camera groups trees of customers
     *
     * @param json the answer of the server
     * @return the trees, or null when the answer is malformed
     */
    public static List<OrganizationGroupTreeTO> parseGetOrganizationGroupsTreeTOResponse(String json) {
        return parseData(json, new TypeToken<List<OrganizationGroupTreeTO>>() {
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
