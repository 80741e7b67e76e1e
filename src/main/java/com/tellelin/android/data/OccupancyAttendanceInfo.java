package com.tellelin.android.data;

/**
 * Live counts of a people counter that also counts the people inside
 */
public class OccupancyAttendanceInfo extends AttendanceInfo {

    /**
     * People inside
     */
    private int occupancy;

    /**
     * @return the number of people inside
     */
    public int getOccupancy() {
        return occupancy;
    }
}
