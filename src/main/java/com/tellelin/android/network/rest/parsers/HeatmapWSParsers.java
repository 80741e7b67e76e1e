package com.tellelin.android.network.rest.parsers;

import com.tellelin.android.data.HeatmapIntervalsTO;

/**
 * Parses the answers of the heatmap web services
 */
public class HeatmapWSParsers {

    /**
     * Parses the span in which heatmaps hold data
     *
     * @param json the answer of the server
     * @return the span, or null when the answer is malformed
     */
    public static HeatmapIntervalsTO parseHeatmapIntervalsTOResponse(String json) {
        return WSResponseParser.parseData(json, HeatmapIntervalsTO.class);
    }
}
