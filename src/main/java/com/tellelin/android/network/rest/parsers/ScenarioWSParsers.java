package com.tellelin.android.network.rest.parsers;

import com.google.gson.reflect.TypeToken;
import com.tellelin.android.data.ScenarioTO;

import java.util.List;

/**
 * Parses the answers of the scenario web services
 */
public class ScenarioWSParsers {

    /**
     * Parses a scenario in its new state
     *
     * @param json the answer of the server
     * @return the scenario, or null when the answer is malformed
     */
    public static ScenarioTO parseScenarioTOResponse(String json) {
        return WSResponseParser.parseData(json, ScenarioTO.class);
    }

    /**
     * Parses a list of scenarios
     *
     * @param json the answer of the server
     * @return the scenarios, or null when the answer is malformed
     */
    public static List<ScenarioTO> parseListScenarioTOResponse(String json) {
        return WSResponseParser.parseData(json, new TypeToken<List<ScenarioTO>>() {
        }.getType());
    }
}
