package com.tellelin.android.network.rest.parsers;

import com.google.gson.reflect.TypeToken;
import com.tellelin.android.data.OrganizationGroupTreeTO;
import com.tellelin.android.data.OrganizationTO;
import com.tellelin.android.data.ScenarioTO;

import java.util.List;

/**
 * Parses the answers of the customer web services
 */
public class CustomerWSParsers {

    /**
     * Parses a list of customers
     *
     * @param json the answer of the server
     * @return the customers, or null when the answer is malformed
     */
    public static List<OrganizationTO> parseGetOrganizationTOResponse(String json) {
        return WSResponseParser.parseData(json, new TypeToken<List<OrganizationTO>>() {
        }.getType());
    }

    /**
     * Parses the scenarios that a customer can activate
     *
     * @param json the answer of the server
     * @return the scenarios, or null when the answer is malformed
     */
    public static List<ScenarioTO> parseGetActivableScenariosResponse(String json) {
        return WSResponseParser.parseData(json, new TypeToken<List<ScenarioTO>>() {
        }.getType());
    }

    /**
     * Parses the camera groups trees of customers
     *
     * @param json the answer of the server
     * @return the trees, or null when the answer is malformed
     */
    public static List<OrganizationGroupTreeTO> parseGetOrganizationGroupsTreeTOResponse(String json) {
        return WSResponseParser.parseData(json, new TypeToken<List<OrganizationGroupTreeTO>>() {
        }.getType());
    }
}
