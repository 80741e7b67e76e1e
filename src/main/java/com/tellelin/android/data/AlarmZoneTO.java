package com.tellelin.android.data;

/**
 * An alarm zone and its state, e.g. "ARMED", "DISARMED" or "ON_SCHEDULE"
 */
public class AlarmZoneTO {

    private long id;
    private String name;
    private String state;
}
