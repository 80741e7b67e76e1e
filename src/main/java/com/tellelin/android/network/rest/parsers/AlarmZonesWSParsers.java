package com.tellelin.android.network.rest.parsers;

import com.google.gson.reflect.TypeToken;
import com.tellelin.android.data.AlarmZoneTO;
import com.tellelin.android.data.AlarmZonesSiteTO;

import java.util.List;

/**
 * Parses the answers of the alarm zone web services
 */
public class AlarmZonesWSParsers {

    /**
     * Parses an alarm zone in its new state
     *
     * @param json the answer of the server
     * @return the zone, or null when the answer is malformed
     */
    public static AlarmZoneTO parseAlarmZoneResponse(String json) {
        return WSResponseParser.parseData(json, AlarmZoneTO.class);
    }

    /**
     * Parses the alarm zones of a site
     *
     * @param json the answer of the server
     * @return the zones, or null when the answer is malformed
     */
    public static List<AlarmZoneTO> parseGetZonesResponse(String json) {
        return WSResponseParser.parseData(json, new TypeToken<List<AlarmZoneTO>>() {
        }.getType());
    }

    /**
     * Parses the sites that have alarm zones
     *
     * @param json the answer of the server
     * @return the sites, or null when the answer is malformed
     */
    public static List<AlarmZonesSiteTO> parseGetSitesResponse(String json) {
        return WSResponseParser.parseData(json, new TypeToken<List<AlarmZonesSiteTO>>() {
        }.getType());
    }
}
