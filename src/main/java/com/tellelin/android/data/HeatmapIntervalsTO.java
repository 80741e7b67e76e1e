package com.tellelin.android.data;

/**
 * The span in which heatmaps hold data. Dates are in milliseconds since the epoch.
 */
public class HeatmapIntervalsTO {

    private long startDate;
    private long stopDate;

    /**
     * @return the begin of the span
     */
    public long getStartDate() {
        return startDate;
    }

    /**
     * @return the end of the span
     */
    public long getStopDate() {
        return stopDate;
    }
}
