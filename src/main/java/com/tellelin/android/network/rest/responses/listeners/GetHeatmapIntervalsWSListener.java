package com.tellelin.android.network.rest.responses.listeners;

import com.tellelin.android.data.HeatmapIntervalsTO;

/**
 * Receives the span in which heatmaps hold data
 */
public interface GetHeatmapIntervalsWSListener {

    /**
     * @param heatmapIntervals the span
     */
    void onGetHeatmapIntervalsSuccesfully(HeatmapIntervalsTO heatmapIntervals);

    /**
     * Called when the span could not be retrieved
     */
    void onGetHeatmapIntervalsFailure();
}
