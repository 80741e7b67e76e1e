package com.tellelin.android.data;

/**
 * The span in which heatmaps hold data. Dates are in milliseconds since the epoch.
 */
public class HeatmapIntervalsTO {

    private long startDate;
    private long stopDate;
}
